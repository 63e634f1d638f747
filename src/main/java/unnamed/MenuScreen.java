/*
 * Runs a fixed pool of fixed-point particles. Sprite definitions registered through addSprite hold
 * per-frame size and color steps. spawnParticle claims the lowest free slot and records position,
 * velocity, lifetime and theme. updateParticles then advances position and age each frame, and
 * drawParticles turns age into an interpolated size and color and draws each particle relative to
 * the camera. Positions, velocities and interpolation values are 16.16 fixed point, so 65536 is
 * one pixel. Every loop uses the shared cursor field as its index, so these methods must not be
 * nested inside one another.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	/** Maximum number of concurrent particles. */
	public int maxParticles = 512;
	/** Per-particle data:
	 *  [0] x position (fixed 16.16)
	 *  [1] y position (fixed 16.16)
	 *  [2] sprite ID
	 *  [3] lifetime
	 *  [4] current frame
	 *  [6] x velocity (fixed 16.16)
	 *  [7] y velocity (fixed 16.16)
	 *  [16] previous x position (fixed 16.16)
	 *  [17] previous y position (fixed 16.16)
	 *  [18..21] extra values; [19] is the theme used to filter drawing
	 */
	public int[][] particleData = new int[maxParticles][22];
	/** Whether each particle is alive. */
	public boolean[] particleAlive = new boolean[maxParticles];
	/** Loop index over the particle slots. */
	public int cursor = 0;

	/** Sprite definitions. Each sprite has 16 fields:
	 *  [0] behavior type (bitmask)
	 *  [5] start size (fixed 16.16)
	 *  [8] color delta R (fixed 16.16)
	 *  [9] color delta G (fixed 16.16)
	 *  [10] color delta B (fixed 16.16)
	 *  [11] start color R (fixed 16.16)
	 *  [12] start color G (fixed 16.16)
	 *  [13] start color B (fixed 16.16)
	 *  [14] size delta per frame (fixed 16.16)
	 *  [15] shape (0..4)
	 */
	public int[][] spriteData = new int[256][16];
	/** Index of the last registered sprite definition. */
	public int spriteCount = 127;

	static {
		// Unused preset table.
		final int[][][] presets = {
			{ { 5, 5 }, { -8, -5 }, { 5, -7 }, { 0, 4 } },
			{ { 5, 0 }, { -5, -1 }, { -1, -8 }, { 3, 4 } },
			{ { 10, 10 }, { -15, -10 }, { 10, -15 }, { 0, 8 } }
		};
	}

	/** Deactivates all particles. */
	public final void deactivateAll() {
		// Only the alive flags are cleared; particleData keeps its old values until a later spawn
		// overwrites the slot.
		cursor = 0;
		while (cursor < this.maxParticles) {
			this.particleAlive[cursor] = false;
			cursor++;
		}
	}

	// Registers a new sprite definition with color and size interpolation ranges.
	// Returns the sprite ID, or -1 if the table is full.
	public final int addSprite(int flags, int shape, int startSize, int endSize,
				  int startR, int startG, int startB, int endR, int endG, int endB, int lifetime) {
		// spriteCount starts at 127, so the first registered ID is 128 and at most 128 definitions
		// (IDs 128..255) fit. drawParticles never draws IDs below 128.
		if (this.spriteCount < 255) {
			this.spriteCount++;
			// The flags argument is stored in [0], which updateParticles reads as the behavior
			// bitmask. shape goes to [15], which drawParticles uses to choose the draw call.
			this.spriteData[this.spriteCount][0] = flags;
			// The step is divided by lifetime + 1 so the value reaches its end after that many
			// frames; the subtraction binds tighter than the shift. Example: startSize 4, endSize
			// 12, lifetime 7 gives (8 << 16) / 8 = 65536, one pixel per frame, so at frame 4 the
			// drawn size is 8.
			this.spriteData[this.spriteCount][14] = (endSize - startSize << 16) / (lifetime + 1);
			this.spriteData[this.spriteCount][15] = shape;
			this.spriteData[this.spriteCount][5] = startSize << 16;
			// Each color channel follows the same rule. Example: startR 255, endR 0, lifetime 15
			// gives (-255 << 16) / 16 = -1044480, so at frame 8 red is (16711680 - 8355840) >> 16
			// = 127.
			this.spriteData[this.spriteCount][8] = (endR - startR << 16) / (lifetime + 1);
			this.spriteData[this.spriteCount][9] = (endG - startG << 16) / (lifetime + 1);
			this.spriteData[this.spriteCount][10] = (endB - startB << 16) / (lifetime + 1);
			this.spriteData[this.spriteCount][11] = startR << 16;
			this.spriteData[this.spriteCount][12] = startG << 16;
			this.spriteData[this.spriteCount][13] = startB << 16;
			return this.spriteCount;
		}
		// The table is full once spriteCount reaches 255; definitions are never removed or reused.
		return -1;
	}

	// Spawns a particle with zeroed initial fields.
	public final void spawnParticle(int spriteId, int x, int y, int velocityX, int velocityY, int lifetime, int theme) {
		// Velocities are taken as 16.16 values exactly as given, unlike x and y, which are whole
		// pixels shifted up by initParticle. The explode timer, count and duration are passed as
		// 0.
		this.spawnParticleTimed(spriteId, x, y, velocityX, velocityY, lifetime, 0, theme);
	}

	private void spawnParticleTimed(int spriteId, int x, int y, int velocityX, int velocityY,
									   int lifetime, int explodeTimer, int theme) {
		this.initParticle(spriteId, x, y, velocityX, velocityY, lifetime, explodeTimer, theme, 0, 0);
	}

	// Internal particle initializer. Allocates a slot and writes all fields.
	private void initParticle(int spriteId, int startX, int startY, int velocityX, int velocityY,
							  int lifetime, int explodeTimer, int theme, int explodeCount, int explodeDuration) {
		try {
			cursor = 0;
			// Takes the lowest free slot, so a scan over the first count slots in updateParticles
			// or drawParticles only sees particles whose slot index is below count.
			while (this.particleAlive[cursor] && cursor < this.maxParticles) {
				cursor++;
			}
			if (cursor < this.maxParticles) {
				this.particleAlive[cursor] = true;
				// The previous position starts equal to the current one, so a streak-shaped
				// particle draws as a single point until its first update.
				this.particleData[cursor][0] = startX << 16;
				this.particleData[cursor][1] = startY << 16;
				this.particleData[cursor][16] = startX << 16;
				this.particleData[cursor][17] = startY << 16;
				this.particleData[cursor][2] = spriteId;
				this.particleData[cursor][3] = lifetime;
				// Age always starts at 0. The explodeTimer argument is only stored in [18], and
				// explodeCount and explodeDuration land in [20] and [21].
				this.particleData[cursor][4] = 0;
				this.particleData[cursor][6] = velocityX;
				this.particleData[cursor][7] = velocityY;
				this.particleData[cursor][18] = explodeTimer;
				this.particleData[cursor][19] = theme;
				this.particleData[cursor][20] = explodeCount;
				this.particleData[cursor][21] = explodeDuration;
			}
		} catch (Exception ignored) {
		}
	}

	// Advances the first count particles: moves them, applies behaviors, and kills expired ones.
	public final void updateParticles(int count) {
		cursor = 0;
		while (cursor < count) {
			if (this.particleAlive[cursor]) {
				// The old position is saved before moving so shapes 2 and 3 can draw a streak from
				// it to the new position.
				this.particleData[cursor][16] = this.particleData[cursor][0];
				this.particleData[cursor][17] = this.particleData[cursor][1];
				// Age counts up before the lifetime test, so a particle with lifetime 3 is marked
				// dead on its fourth update. It still moves during that update but is no longer
				// drawn afterwards.
				this.particleData[cursor][4]++;
				if (this.particleData[cursor][4] > this.particleData[cursor][3]) {
					this.particleAlive[cursor] = false;
				}
				// In the sprite's [0] field, bit 1 enables horizontal motion, bit 2 vertical
				// motion and bit 4 gravity. The row is indexed by the sprite ID, and addSprite
				// never writes rows below 128.
				if ((this.spriteData[this.particleData[cursor][2]][0] & 1) > 0) {
					this.particleData[cursor][0] += this.particleData[cursor][6];
				}
				if ((this.spriteData[this.particleData[cursor][2]][0] & 2) > 0) {
					this.particleData[cursor][1] += this.particleData[cursor][7];
				}
				if ((this.spriteData[this.particleData[cursor][2]][0] & 4) > 0) {
					// 32768 is half a pixel per frame added to the downward speed on every update.
					this.particleData[cursor][7] += 32768;
				}
			}
			cursor++;
		}
	}

	// Renders the particles of the given theme that use a registered sprite (ID >= 128).
	// Each particle's color is linearly interpolated between start and end values,
	// and its shape (circle, rectangle, line, cross) determines the draw call.
	public int currentSize;
	/**
	 * Packed 0xRRGGBB color of the particle currently being drawn, rebuilt for each particle.
	 */
	public int currentColor;
	/**
	 * Camera offset copied from spriteLoader at the start of each draw; a particle's whole-pixel
	 * world position minus this offset gives its screen position.
	 */
	public int originX;
	public int originY;

	public final void drawParticles(Graphics graphics, int count, int theme) {
		this.originX = WormsCanvas.spriteLoader.viewLeft;
		this.originY = WormsCanvas.spriteLoader.viewTop;
		// The clip is forced to the full 240 x 298 area, replacing any clip the caller set.
		graphics.setClip(0, 0, 240, 298);
		cursor = 0;
		while (cursor < count) {
			// Only alive particles of the requested theme that use a registered sprite (ID 128 or
			// above) are drawn.
			if (this.particleAlive[cursor] && this.particleData[cursor][19] == theme && this.particleData[cursor][2] >= 128) {
				// Size is the start size plus one step per age frame, shifted back to whole
				// pixels.
				this.currentSize = this.spriteData[this.particleData[cursor][2]][5]
						+ this.spriteData[this.particleData[cursor][2]][14] * this.particleData[cursor][4] >> 16;
				// Each channel is interpolated the same way, truncated to whole units and packed
				// by shifting red 16 bits and green 8 bits. Start and end values must stay within
				// 0..255 for the packing to hold.
				this.currentColor = (this.spriteData[this.particleData[cursor][2]][11]
						+ this.spriteData[this.particleData[cursor][2]][8] * this.particleData[cursor][4] >> 16 << 16)
						+ (this.spriteData[this.particleData[cursor][2]][12]
								+ this.spriteData[this.particleData[cursor][2]][9] * this.particleData[cursor][4] >> 16 << 8)
						+ (this.spriteData[this.particleData[cursor][2]][13]
								+ this.spriteData[this.particleData[cursor][2]][10] * this.particleData[cursor][4] >> 16);
				// Only orientation 0 draws; for any other GameView.orientation value the particle
				// is skipped.
				switch (GameView.orientation) {
					case 0: {
						switch (this.spriteData[this.particleData[cursor][2]][15]) {
							case 0: {
								graphics.setColor(this.currentColor);
								// Circle of diameter currentSize, centered on the particle by
								// subtracting half the size from each axis.
								graphics.fillArc((this.particleData[cursor][0] >> 16) - this.originX - (this.currentSize >> 1),
										(this.particleData[cursor][1] >> 16) - this.originY - (this.currentSize >> 1),
										this.currentSize, this.currentSize, 0, 360);
								break;
							}
							case 1: {
								graphics.setColor(this.currentColor);
								graphics.fillRect((this.particleData[cursor][0] >> 16) - this.originX - (this.currentSize >> 1),
										(this.particleData[cursor][1] >> 16) - this.originY - (this.currentSize >> 1),
										this.currentSize, this.currentSize);
								break;
							}
							case 2: {
								graphics.setColor(this.currentColor);
								// Draws a streak from the current position back to the position
								// saved before the last update; its length equals the distance
								// moved in one frame.
								graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX,
										(this.particleData[cursor][1] >> 16) - this.originY,
										(this.particleData[cursor][16] >> 16) - this.originX,
										(this.particleData[cursor][17] >> 16) - this.originY);
								break;
							}
							case 3: {
								graphics.setColor(this.currentColor);
								// Draws the same streak as shape 2.
								graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX,
										(this.particleData[cursor][1] >> 16) - this.originY,
										(this.particleData[cursor][16] >> 16) - this.originX,
										(this.particleData[cursor][17] >> 16) - this.originY);
								break;
							}
							case 4: {
								graphics.setColor(this.currentColor);
								// The parity of the whole-pixel x picks the form: even x draws an
								// upright plus, odd x a diagonal cross, so a particle moving
								// sideways alternates between them.
								if ((this.particleData[cursor][0] >> 16 & 1) == 0) {
									graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX - (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY,
											(this.particleData[cursor][0] >> 16) - this.originX + (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY);
									graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX,
											(this.particleData[cursor][1] >> 16) - this.originY - (this.currentSize >> 1),
											(this.particleData[cursor][0] >> 16) - this.originX,
											(this.particleData[cursor][1] >> 16) - this.originY + (this.currentSize >> 1));
								} else {
									graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX - (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY - (this.currentSize >> 1),
											(this.particleData[cursor][0] >> 16) - this.originX + (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY + (this.currentSize >> 1));
									graphics.drawLine((this.particleData[cursor][0] >> 16) - this.originX + (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY - (this.currentSize >> 1),
											(this.particleData[cursor][0] >> 16) - this.originX - (this.currentSize >> 1),
											(this.particleData[cursor][1] >> 16) - this.originY + (this.currentSize >> 1));
								}
								break;
							}
						}
						break;
					}
				}
			}
			cursor++;
		}
	}
}
