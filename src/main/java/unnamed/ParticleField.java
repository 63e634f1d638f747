package unnamed;

import javax.microedition.lcdui.Graphics;

/*
  This class handles all the particle effects in the game.

  Particle properties (particleData, positions and velocities in 16.16 fixed point):
  0   x position
  1   y position
  2   emitter
  3   duration in frames
  4   age in frames
  6   x velocity
  7   y velocity
  16  old x (used by drawing functions)
  17  old y (used by drawing functions)
  18  explode timer
  19  draw layer
  20  explode count
  21  explode duration

  Emitter properties (emitterData, 16.16 fixed point):
  0   flags (1 = move x, 2 = move y, 4 = gravity)
  5   start size
  8   red delta per frame
  9   green delta per frame
  10  blue delta per frame
  11  start red
  12  start green
  13  start blue
  14  size delta per frame
  15  shape
 */

public final class ParticleField {
	// The number of particles available to use at one time
	public int maxParticles = 512;

	// Storage area for particle slots
	//   particle slots are reused once they are no longer active
	public int particleData[][] = new int[maxParticles][22];
	public boolean particleActive[] = new boolean[maxParticles];

	// Loop cursor over the particle slots
	public int cursor;

	// Storage area for the particle emitter definitions
	public int[][] emitterData = new int[256][16];

	// The last emitter index that was allocated
	public int emitterCount = 0x7f;

	// Working variables
	public int drawSize, drawColor, cameraX, cameraY;

	// Unused offset table
	static {
		int[][][] offsetTable = {{{5, 5}, {-8, -5}, {5, -7}, {0, 4}}, {{5, 0}, {-5, -1}, {-1, -8}, {3, 4}},
				{{10, 10}, {-15, -10}, {10, -15}, {0, 8}}};
	}

	// Mark all particle slots as not in use
	public final void clearActive() {
		for (cursor = 0; cursor < maxParticles; cursor++)
			particleActive[cursor] = false;
	}

	// Adds a new particle emitter to the set of emitter definitions
	public final int addEmitter(int flags, int shape, int startSize, int endSize, int startRed, int startGreen,
			int startBlue, int endRed, int endGreen, int endBlue, int frames) {
		// Emitter ids run from 128 to 255 because the count starts at 0x7f. renderParticles skips
		// ids below 128, and -1 is returned once all 128 are taken.
		if (emitterCount >= 255) return -1;
		emitterCount++;

		emitterData[emitterCount][0] = flags;
		// Deltas divide by frames + 1, so zero frames still works, and the end value is not
		// reached until age frames + 1. Example: size 2 to 10 over 7 frames gives (8 << 16) / 8 =
		// 0x10000, one pixel per frame, so size is 9 at age 7.
		emitterData[emitterCount][14] = ((endSize - startSize) << 16) / (frames + 1);
		emitterData[emitterCount][15] = shape;

		emitterData[emitterCount][5] = startSize << 16;

		// Colour deltas are signed 16.16 steps, so a fade from 255 down to 0 gives a negative
		// step.
		emitterData[emitterCount][8]  = ((endRed - startRed) << 16) / (frames + 1);
		emitterData[emitterCount][9]  = ((endGreen - startGreen) << 16) / (frames + 1);
		emitterData[emitterCount][10] = ((endBlue - startBlue) << 16) / (frames + 1);
		emitterData[emitterCount][11] = startRed << 16;
		emitterData[emitterCount][12] = startGreen << 16;
		emitterData[emitterCount][13] = startBlue << 16;
		return emitterCount;
	}

	// Creates a particle without an explode timer
	public final void emitParticles(int emitter, int startX, int startY, int startVX, int startVY, int startDuration, int layer) {
		emitParticlesTimed(emitter, startX, startY, startVX, startVY, startDuration, 0, layer);
	}

	// Launches a particle into an emitter
	private void emitParticlesTimed(int emitter, int startX, int startY, int startVX, int startVY, int startDuration, int explodeTimer, int layer) {
		activateParticle(emitter, startX, startY, startVX, startVY, startDuration, explodeTimer, layer, 0, 0);
	}

	// Launches a particle into an emitter
	private void activateParticle(int emitter, int startX, int startY, int startVX, int startVY, int startDuration, int explodeTimer, int layer, int explodeCount, int explodeDuration) {
		try {
			// Find the first free particle slot
			cursor = 0;
			// If every slot is busy the scan runs past the end of the array. The exception is
			// caught below and the particle is dropped.
			while (particleActive[cursor] && cursor < maxParticles)
				cursor++;

			// Launch a particle if we did not run out of available slots
			if (cursor < maxParticles) {
				particleActive[cursor] = true;

				// Positions arrive in whole pixels and are stored as 16.16. Velocities are taken
				// as already 16.16.
				particleData[cursor][0] = startX << 16;
				particleData[cursor][1] = startY << 16;

				// The old position starts equal to the new one, so a line shape draws as a point
				// on its first frame.
				particleData[cursor][16] = startX << 16;
				particleData[cursor][17] = startY << 16;

				particleData[cursor][2] = emitter;
				particleData[cursor][3] = startDuration;
				particleData[cursor][4] = 0;
				particleData[cursor][6] = startVX;
				particleData[cursor][7] = startVY;

				particleData[cursor][18] = explodeTimer;
				particleData[cursor][19] = layer;
				particleData[cursor][20] = explodeCount;
				particleData[cursor][21] = explodeDuration;
			}
		} catch (Exception e) {
			return;
		}
	}

	// Updates position and moves active particles if they can be reused
	public final void updateParticles(int maxCount) {
		// Only the first maxCount slots are visited, so maxCount must not exceed maxParticles.
		for (cursor = 0; cursor < maxCount; cursor++) {
			if (particleActive[cursor]) {
				// The old position is saved before moving so that line shapes 2 and 3 trail from
				// last frame's position to this one.
				particleData[cursor][16] = particleData[cursor][0];
				particleData[cursor][17] = particleData[cursor][1];

				particleData[cursor][4]++;
				// A particle is retired on its duration + 1'th update, and that update still moves
				// it.
				if (particleData[cursor][4] > particleData[cursor][3])
					particleActive[cursor] = false;

				if ((emitterData[particleData[cursor][2]][0] & 0x1) > 0)
					particleData[cursor][0] += particleData[cursor][6];
				// Gravity of 0x8000 adds half a pixel per frame to the y velocity. It is applied
				// after the move, so it first shows on the next frame.
				if ((emitterData[particleData[cursor][2]][0] & 0x2) > 0)
					particleData[cursor][1] += particleData[cursor][7];

				// Add gravity
				if ((emitterData[particleData[cursor][2]][0] & 0x4) > 0)
					particleData[cursor][7] += 0x8000;
			}
		}
	}

	// Renders particle set in the specified layer
	public final void renderParticles(Graphics g, int maxParticles, int layer) {
		cameraX = WormsCanvas.spriteLoader.viewLeft;
		cameraY = WormsCanvas.spriteLoader.viewTop;
		// The clip is reset to the full 320 x 240 screen so earlier clipping cannot cut particles
		// off.
		g.setClip(0, 0, 320, 240);

		// The parameter hides the field of the same name and limits how many slots are scanned.
		for (cursor = 0; cursor < maxParticles; cursor++) {
			// Size is start plus delta times age in 16.16, then cut to whole pixels.
			if (particleActive[cursor] && particleData[cursor][19] == layer && particleData[cursor][2] >= 128) {
				// Calculate the particle size
				drawSize = (emitterData[particleData[cursor][2]][5] + emitterData[particleData[cursor][2]][14] * particleData[cursor][4]) >> 16;

				// And it's color
				drawColor = ((emitterData[particleData[cursor][2]][11] + emitterData[particleData[cursor][2]][8]  * particleData[cursor][4]) >> 16) << 16;
				// Each channel's whole part is shifted into 0xRRGGBB. Channels are not clamped, so
				// start and end colours must stay within 0..255 or they spill into the
				// neighbouring channel.
				drawColor = drawColor + ((emitterData[particleData[cursor][2]][12] + emitterData[particleData[cursor][2]][9]  * particleData[cursor][4]) >> 16 << 8);
				drawColor = drawColor + ((emitterData[particleData[cursor][2]][13] + emitterData[particleData[cursor][2]][10] * particleData[cursor][4]) >> 16);

				// Only display mode 0 draws anything.
				switch (GameView.orientation) {
				case 0:
					// Draw it according to it's type
					switch (emitterData[particleData[cursor][2]][15]) {
					case 0: // ellipse
						g.setColor(drawColor);
						// Ellipses and rectangles are centred on the position by subtracting half
						// the size.
						g.fillArc((particleData[cursor][0] >> 16) - cameraX - (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY - (drawSize >> 1), drawSize, drawSize, 0, 360);
						break;
					case 1: // rectangle
						g.setColor(drawColor);
						g.fillRect((particleData[cursor][0] >> 16) - cameraX - (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY - (drawSize >> 1), drawSize, drawSize);
						break;
					case 2: // line
						g.setColor(drawColor);
						g.drawLine((particleData[cursor][0] >> 16) - cameraX, (particleData[cursor][1] >> 16) - cameraY, (particleData[cursor][16] >> 16) - cameraX, (particleData[cursor][17] >> 16) - cameraY);
						break;
					case 3: // line
						g.setColor(drawColor);
						g.drawLine((particleData[cursor][0] >> 16) - cameraX, (particleData[cursor][1] >> 16) - cameraY, (particleData[cursor][16] >> 16) - cameraX, (particleData[cursor][17] >> 16) - cameraY);
						break;
					case 4: // jacks
						g.setColor(drawColor);
						// Jacks switch between a plus and a cross on the parity of the whole-pixel
						// x, so a moving particle flickers between the two.
						if (((particleData[cursor][0] >> 16) & 1) == 0) {
							g.drawLine((particleData[cursor][0] >> 16) - cameraX - (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY, (particleData[cursor][0] >> 16) - cameraX + (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY);
							g.drawLine((particleData[cursor][0] >> 16) - cameraX, (particleData[cursor][1] >> 16) - cameraY - (drawSize >> 1), (particleData[cursor][0] >> 16) - cameraX, (particleData[cursor][1] >> 16) - cameraY + (drawSize >> 1));
						} else {
							g.drawLine((particleData[cursor][0] >> 16) - cameraX - (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY - (drawSize >> 1), (particleData[cursor][0] >> 16) - cameraX + (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY + (drawSize >> 1));
							g.drawLine((particleData[cursor][0] >> 16) - cameraX + (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY - (drawSize >> 1), (particleData[cursor][0] >> 16) - cameraX - (drawSize >> 1), (particleData[cursor][1] >> 16) - cameraY + (drawSize >> 1));
						}
						break;
					}
					break;
				}
			}
		}
	}
}
