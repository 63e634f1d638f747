/*
 * Runs one match screen of a turn-based artillery game. init is called repeatedly until it returns
 * true. Then update and draw are called once per frame. update reads keys and steps a state
 * machine over six states (cursor targeting, following the player, following a projectile, camera
 * pan, end of match, idle), each of which writes offsetX/offsetY as the view's top-left world
 * position. draw centres the camera on that position and paints sky, landscape, scenery, units,
 * shot flashes, particles, dust, water and the HUD. Flash slots, dust slots and pan variables are
 * fields shared between the update and draw paths, and much of the other state lives in static
 * fields of GameView, State0 and Map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShotScreen {

	/**
	 * Whole level image, drawn with its top-left at minus the camera origin so world pixels map
	 * straight onto screen pixels.
	 */
	public static Image landscape;
	/**
	 * Default screen size. The clip rectangles set in the draw helpers use 176 by 220 as literals,
	 * so changing these fields alone does not move the clip.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	/**
	 * Selects how update maps raw keys to directions: 0 maps them directly, and 1 and 2 rotate
	 * them a quarter turn in opposite ways. Any other value leaves last frame's mapping in place.
	 * reset sets it back to 0.
	 */
	public static int keyLayout = 0;
	public int barLength;
	/**
	 * Charge state: startCharge begins it, drawHud grows chargeLevel by 6 per drawn frame up to
	 * 200 unless fired has frozen it, and stopCharge clears all three fields.
	 */
	public boolean charging = false;
	public boolean fired = false;
	public int chargeLevel;
	/**
	 * Signed value drawn as a bar out from the centre marker, to the left when negative. setPower
	 * keeps it within -100..100; this initial -60 never passes through setPower.
	 */
	public int power = -60;
	public int timerMargin = 20;
	public int barWidth;
	public int barX;
	public int barY;
	public int barHeight = 8;
	public int barShadowColor = 6316128;
	public int barBorderColor = 13684944;
	public int markerColor = 160;
	public int markerTipColor = 41120;
	public int powerColor = 8388608;
	/**
	 * Bar pixels per unit in 16.16 fixed point, rebuilt on every HUD draw as barWidth * 65536 /
	 * 200.
	 */
	public int barScale;
	public int chargeColor = 15790080;
	/**
	 * Slots filled by loadSprite. images is static, so a loaded bitmap outlives this instance and
	 * is shared by every instance.
	 */
	public Sprite[] sprites = new Sprite[16];
	public static Image[] images = new Image[16];
	/**
	 * Set while the view toggle key is held. The switch between states 0 and 1 happens on the
	 * first update after the key is released, not while it is down.
	 */
	public boolean pendingReturn = false;
	/**
	 * Read by update and draw: 0 moves a target cursor, 1 follows the active player, 2 follows the
	 * projectile, 3 pans the camera, 4 shows the end of the match, and 5 only updates the teams.
	 */
	public int state;
	/**
	 * Cursor step in state 0. It is 16 with one step per key press when State0.returnState is 27,
	 * and 4 with repeated steps otherwise. canSteer allows at most one step per update.
	 */
	public int speed = 4;
	public boolean canSteer = true;
	public static int levelIndex = 1;
	public int loadStep = 0;
	public static boolean paused = false;
	/**
	 * Parallel arrays with one entry per flash slot; a timer above 0 marks a slot in use. With ten
	 * slots, a flash added while all ten are busy is dropped.
	 */
	public int[] shotFlashTimers = new int[10];
	public int[] shotFlashX = new int[10];
	public int[] shotFlashY = new int[10];
	public int[] shotFlashSize = new int[10];
	/**
	 * Loop counter kept as a field and shared by the flash methods, so none of them may be called
	 * from inside another's loop.
	 */
	public int flashIndex;
	public int spriteSize = 32;
	public int frameWidth = 32;
	public int frameHeight = 32;
	public int cameraX;
	public int cameraY;
	/**
	 * End-of-match data set by focusOn; endPending forces state 4 on every update until something
	 * clears it.
	 */
	public boolean stalemate = false;
	public boolean endPending = false;
	public int winnerTeam;
	public int winnerWorm;
	public Image waveImage;
	public static int smokeType;
	public static int blueSparkType;
	public static int yellowSparkType;
	public static int redSparkType;
	/**
	 * Guards setupParticles so particle types are created only once per instance.
	 */
	public boolean particlesLoaded = false;
	public boolean gameStarted = false;
	public static boolean preloaded = false;
	public static int levelMode = 0;
	/**
	 * Which kind of pan state 3 runs: directPan waits on the target for panFrames frames, and
	 * delayedPan waits panFrames frames before moving.
	 */
	public boolean directPan = false;
	public boolean delayedPan = false;
	/**
	 * panX/panY hold the pan's current top-left in pixels and panFixedX/Y the same in 16.16.
	 * panSpeedX/Y give the top speed per axis and panVelX/Y the current velocity, both in 16.16.
	 * panThreshold is a squared pixel distance that switches the pan to its slow approach.
	 */
	public int panFrames;
	public int distSq;
	public int panTargetX;
	public int panTargetY;
	public int panX;
	public int panY;
	public int panFixedX;
	public int panFixedY;
	public boolean panNear;
	public int panSpeedX;
	public int panSpeedY;
	public int panThreshold;
	public int panVelX;
	public int panVelY;
	/**
	 * Set in state 2 when a key is pressed and the weapon allows it. The HUD then counts down to
	 * triggerTime in whole seconds, and keys keep reaching the teams until that time passes.
	 */
	public static boolean remoteTriggered = false;
	public static long triggerTime = 0L;
	/**
	 * Directions after keyLayout remapping; update clears them in states 0 and 2 after use.
	 */
	public boolean pressUp;
	public boolean pressDown;
	public boolean pressLeft;
	public boolean pressRight;
	public boolean pressFire;
	public boolean pressAction1;
	public boolean pressAction2;
	public int angle = 0;
	public int tilt = 0;
	/**
	 * Top-left of the view in world pixels. Every update state writes it, and draw turns it into
	 * the camera centre.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * World y of the water surface; draw fills everything below it.
	 */
	public static int waterLine = 115;
	public static int waveX;
	public int groundY;
	public int waveOffset;
	public int aimAngle;
	public boolean followingDrop = false;
	public int bandIndex;
	public int horizonY;
	/**
	 * One row per dust mote: [0] x and [1] y in 16.16, [2] x and [3] y velocity in 16.16, [6]
	 * frames until the respawn check, and [7] a frame counter from 0 to 15.
	 */
	public int[][] effects = new int[16][8];
	/**
	 * Dust speed multipliers in 16.16, roughly 1/3, 2/3, 4/3 and 5/3, one per group of four effect
	 * slots. With 16 slots, m >> 2 indexes 0..3, so effects must not grow past 16 rows.
	 */
	public static final int[] speedTable = { 21845, 43691, 87381, 109227 };
	/**
	 * Dust radius per group of four slots, indexed the same way as speedTable.
	 */
	public static final int[] dustSizes = { 2, 4, 6, 8 };
	public int dustIndex;

	/**
	 * Restores the default key layout and clears every live particle.
	 */
	public static void reset() {
		keyLayout = 0;
		GameView.particles.reset();
	}

	/**
	 * Clamps to -100..100, so 150 becomes 100 and -130 becomes -100.
	 */
	public final void setPower(int value) {
		power = value;
		if (power > 100) {
			power = 100;
		}
		if (power < -100) {
			power = -100;
		}
	}

	public final void startCharge() {
		charging = true;
		chargeLevel = 0;
	}

	public final void stopCharge() {
		charging = false;
		fired = false;
		chargeLevel = 0;
	}

	/**
	 * Stops chargeLevel from growing while the charge bar stays drawn; stopCharge undoes this.
	 */
	public final void freezeCharge() {
		fired = true;
	}

	/**
	 * Draws a two-line bar whose length is a quarter of width per unit of value, so width 55 and
	 * value 4 give 13 * 4 = 52 pixels. A value below 1 draws nothing.
	 */
	private void drawHealthBar(Graphics g, int value, int width, int x, int y, int color) {
		if (value < 1) {
			return;
		}
		barLength = (width >> 2) * value;
		// Clearing each channel's low bit before shifting halves all three channels without a bit
		// spilling into the next, which gives a darker shadow line one pixel below.
		g.setColor((color & 0xFEFEFE) >> 1);
		g.drawLine(x, y + 1, x + barLength, y + 1);
		g.setColor(color);
		g.drawLine(x, y, x + barLength, y);
	}

	private void drawHud(Graphics g) {
		// The end screen shows no HUD.
		if (state == 4) {
			return;
		}
		// With the default width of 176 this is 88 + 44 - 22 = 110 pixels, centred on the screen
		// and placed a bar height plus 2 above the bottom.
		barWidth = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
		barX = screenWidth >> 1;
		barY = screenHeight - (barHeight + 2);
		GameView.weapon.drawIcon(g, barX - (barWidth >> 1) - 22, barY - (barHeight >> 1) - 8,
				GameView.teams.getSelectedWeapon(), 1);
		GameView.weapon.drawIcon(g, barX + (barWidth >> 1) + 3, barY - (barHeight >> 1) - 8, 0, 1);
		g.setColor(0);
		g.fillRect(barX + (barWidth >> 1) + 5, barY - (barHeight >> 1) - 6, 16, 16);
		g.setColor(255, 0, 0);
		g.fillRect(barX + (barWidth >> 1) + 8, barY - (barHeight >> 1) - 3, 3, 10);
		g.fillRect(barX + (barWidth >> 1) + 15, barY - (barHeight >> 1) - 3, 3, 10);
		g.setColor(0);
		g.fillRect(barX - (barWidth >> 1), barY - (barHeight >> 1) - 4, barWidth, 4);
		if (GameView.teams.mode == 2) {
			drawHealthBar(g, GameView.teams.getHealth(0), barWidth >> 1, barX - (barWidth >> 1) + 1,
					barY - (barHeight >> 1) - 3, 16711680);
			drawHealthBar(g, GameView.teams.getHealth(1), barWidth >> 1, barX + 1, barY - (barHeight >> 1) - 3,
					65280);
		}
		// power * barScale >> 16 is power * barWidth / 200. For barWidth 110, barScale is 3604480
		// / 100 = 36044, so power 100 gives 3604400 >> 16 = 54 pixels, about half the bar.
		barScale = barWidth << 15;
		barScale /= 100;
		if (GameView.teams.getTurnTime() > 0) {
			if (remoteTriggered) {
				// While a triggered countdown runs, the remaining milliseconds divided by 1000 are
				// shown lower down in place of the turn time. After the deadline nothing is shown.
				if ((triggerTime - System.currentTimeMillis()) > 0L) {
					GameView.camera.drawNumber((int) ((triggerTime - System.currentTimeMillis()) / 1000L),
							screenWidth - timerMargin + 8, 26, GameView.timerColor);
				}
			} else {
				GameView.camera.drawNumber(GameView.teams.getTurnTime(), screenWidth - timerMargin + 8, 8,
						GameView.textColor);
			}
		}
		g.setColor(powerColor);
		// A negative power starts the rectangle left of centre and makes its width positive by
		// negating the scaled value.
		if (power < 0) {
			g.fillRect(barX + (power * barScale >> 16), barY - (barHeight >> 1), -(power * barScale >> 16), barHeight);
		} else {
			g.fillRect(barX, barY - (barHeight >> 1), power * barScale >> 16, barHeight);
		}
		// Resets the clip that weapon.drawIcon may have narrowed before the bars are painted.
		g.setClip(0, 0, screenWidth, screenHeight);
		// Charge grows from the bar's left edge, and 200 maps to 200 * 36044 >> 16 = 109 pixels,
		// almost the full 110-pixel width.
		if (charging) {
			if (!fired) {
				chargeLevel += 6;
			}
			if (chargeLevel > 200) {
				chargeLevel = 200;
			}
			g.setColor(chargeColor);
			g.fillRect(barX - (barWidth >> 1), barY - (barHeight >> 1), chargeLevel * barScale >> 16, barHeight);
		}
		// Centre marker, with a short tip of a quarter bar height above the middle.
		g.setColor(markerColor);
		g.fillRect(barX - 1, barY - (barHeight >> 1), 2, barHeight);
		g.setColor(markerTipColor);
		g.fillRect(barX - 1, barY - (barHeight >> 2), 2, barHeight >> 2);
		g.setColor(barShadowColor);
		g.drawRect(barX - (barWidth >> 1) + 1, barY - (barHeight >> 1) + 1, barWidth, barHeight);
		g.setColor(barBorderColor);
		g.drawRect(barX - (barWidth >> 1), barY - (barHeight >> 1), barWidth, barHeight);
	}

	/**
	 * Any image already in the slot is released first, with a short sleep and a gc, so the old
	 * bitmap can be reclaimed before the new one is decoded. The file name is taken relative to
	 * the resource root. A failed load is only printed, leaving the image slot null.
	 */
	public final void loadSprite(int index, String file) {
		try {
			if (images[index] != null) {
				images[index] = null;
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
				System.gc();
			}
			images[index] = Image.createImage("/" + file);
			// The sprite takes the current frameWidth/frameHeight, which drawLandscape resets to
			// spriteSize on each frame.
			sprites[index] = new Sprite(images[index], frameWidth, frameHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets init run its three steps again; without this, further init calls just return true
	 * without doing anything.
	 */
	public final void resetLoading() {
		GameView.loader.progress = 0;
		loadStep = 0;
	}

	private void clearFlashes() {
		flashIndex = 0;
		while (flashIndex < shotFlashTimers.length) {
			shotFlashTimers[flashIndex] = 0;
			shotFlashX[flashIndex] = 0;
			shotFlashY[flashIndex] = 0;
			shotFlashSize[flashIndex] = 0;
			flashIndex++;
		}
	}

	/**
	 * Takes the first idle slot and gives it 6 frames, returning at once so only one slot is used
	 * per call.
	 */
	public final void addFlash(int x, int y, int size) {
		flashIndex = 0;
		while (flashIndex < shotFlashTimers.length) {
			if (shotFlashTimers[flashIndex] < 1) {
				shotFlashTimers[flashIndex] = 6;
				shotFlashX[flashIndex] = x;
				shotFlashY[flashIndex] = y;
				shotFlashSize[flashIndex] = size;
				return;
			}
			flashIndex++;
		}
	}

	/**
	 * Only slots with a live timer are drawn, at twice their stored size.
	 */
	private void drawFlashes() {
		flashIndex = 0;
		while (flashIndex < shotFlashTimers.length) {
			if (shotFlashTimers[flashIndex] > 0) {
				GameView.camera.fillCircle(shotFlashX[flashIndex], shotFlashY[flashIndex],
						shotFlashSize[flashIndex] << 1, 16777215);
			}
			flashIndex++;
		}
	}

	/**
	 * A new flash ticks 6 to 5, 4, then 3 on its third update, which is when the terrain blast is
	 * applied. It is drawn for three more updates after that.
	 */
	private void updateFlashes() {
		flashIndex = 0;
		while (flashIndex < shotFlashTimers.length) {
			if (shotFlashTimers[flashIndex] > 0) {
				shotFlashTimers[flashIndex]--;
				// the explosion itself happens halfway through the flash
				if (shotFlashTimers[flashIndex] == 3) {
					Background.explode(shotFlashX[flashIndex], shotFlashY[flashIndex], shotFlashSize[flashIndex]);
				}
			}
			flashIndex++;
		}
	}

	/**
	 * Throws eight sparks and sixteen smoke puffs from the point. Sparks get a random sideways and
	 * upward velocity; smoke puffs are scattered within size pixels of the point on each axis.
	 */
	public static void spawnExplosion(int x, int y, int size) {
		// Subtraction binds tighter than the shift, so the whole random(8) - 4 offset is converted
		// to 16.16 velocity.
		GameView.particles.spawn(redSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(yellowSparkType, x, y, GameView.random(8) - 4 << 16, -GameView.random(6) << 16, 20, 0);
		GameView.particles.spawn(blueSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(redSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(yellowSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(blueSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(redSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		GameView.particles.spawn(redSparkType, x, y, GameView.random(8) - 4 << 16, -(2 + GameView.random(6)) << 16, 20, 0);
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
		spawnSmoke(x + (GameView.random(size << 1) - size), y + (GameView.random(size << 1) - size));
	}

	/**
	 * Spawns two smoke particles jittered around the point, each rising at -131072, which is -2
	 * pixels per step in 16.16.
	 */
	private static void spawnSmoke(int x, int y) {
		GameView.particles.spawn(smokeType, x + (GameView.random(8) - 4), y + (GameView.random(8) - 4), 0, -131072, 20, 0);
		GameView.particles.spawn(smokeType, x + (GameView.random(8) - 4), y + (GameView.random(8) - 4), 0, -131072, 20, 0);
	}

	/**
	 * Hands the view to state 2, where update keeps it centred on the weapon.
	 */
	public final void followProjectile() {
		state = 2;
	}

	/**
	 * Caches the camera origin and draws the level image so that world (0, 0) sits at screen
	 * (-cameraX, -cameraY). Anchor 20 is Graphics.TOP | LEFT.
	 */
	private void drawLandscape(Graphics g) {
		cameraX = GameView.camera.originX;
		cameraY = GameView.camera.getOriginY();
		// Sets the frame size loadSprite uses back to spriteSize.
		frameWidth = spriteSize;
		frameHeight = spriteSize;
		g.setClip(0, 0, 176, 220);
		g.drawImage(landscape, -cameraX, -cameraY, 20);
	}

	/**
	 * Entering state 4 through endPending makes update keep forcing state 4 until endPending is cleared.
	 */
	public final void focusOn(boolean stalemate, int winnerTeam, int winnerWorm) {
		this.stalemate = stalemate;
		this.winnerTeam = winnerTeam;
		this.winnerWorm = winnerWorm;
		state = 4;
		endPending = true;
	}

	/**
	 * Particle types are created once per instance and the returned handles kept in statics. All
	 * four team slots are reset on every call.
	 */
	private void setupParticles() {
		if (!particlesLoaded) {
			GameView.particles.createType(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
			blueSparkType = GameView.particles.createType(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
			yellowSparkType = GameView.particles.createType(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
			redSparkType = GameView.particles.createType(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
			smokeType = GameView.particles.createType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
			GameView.particles.createType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
			particlesLoaded = true;
		}
		GameView.teams.resetTeam(0);
		GameView.teams.resetTeam(1);
		GameView.teams.resetTeam(2);
		GameView.teams.resetTeam(3);
	}

	/**
	 * Returns true only once loadStep reaches 3. Step 0 resets the scene and picks a level, step 1
	 * repeats until the loader reports done, and step 2 builds the teams, camera, dust and ammo.
	 * Each call also clears charging and State0.menuState.
	 */
	public final boolean init() {
		charging = false;
		State0.menuState = 0;
		// One step per call at most, so a caller polling once per frame spreads loading over
		// several frames.
		switch (loadStep) {
			case 0:
				if (!preloaded) {
					setupParticles();
				}
				// result unused, only advances the random sequence
				GameView.random(8);
				followingDrop = false;
				GameView.scenery.reset();
				State0.degreesPerX = -65536;
				Map.theme = 2;
				levelIndex = GameView.random(5);
				clearFlashes();
				Map.phase = 0;
				GameView.teams.activeUnit = 0;
				gameStarted = false;
				// Maps random(5) to 3 * r + 1: 0 gives 1, 2 gives 7 and 4 gives 13.
				switch (levelIndex) {
					case 0:
						levelIndex = 1;
						break;
					case 1:
						levelIndex = 4;
						break;
					case 2:
						levelIndex = 7;
						break;
					case 3:
						levelIndex = 10;
						break;
					case 4:
						levelIndex = 13;
						break;
					default:
						break;
				}
				loadStep += 1;
				break;
			// Stays on this step, and keeps returning false, until load reports completion.
			case 1:
				if (GameView.loader.load())
					loadStep += 1;
				break;
			case 2:
				GameView.teams.resetTeam(0);
				GameView.teams.resetTeam(1);
				GameView.teams.resetTeam(2);
				GameView.teams.resetTeam(3);

				// Every listed mode sets up the same team layout and differs only in AI flags:
				// modes 2 to 4 make team 1 AI, mode 5 makes both AI, and the others leave both
				// human. An unlisted mode skips setup entirely.
				switch (levelMode) {
					case 0:
					case 1:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, false);
						break;
					case 2:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, true);
						break;
					case 3:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, true);
						break;
					case 4:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, true);
						break;
					case 5:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, true);
						GameView.teams.setAi(1, true);
						break;
					case 6:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, false);
						break;
					case 7:
						GameView.teams.setup(2, 3, 0, 1, -1, -1);
						GameView.teams.setAi(0, false);
						GameView.teams.setAi(1, false);
						break;
					default:
						break;
				}

				GameView.teams.roundCount = 0;
				GameView.teams.moveCount = 0;
				stalemate = false;
				endPending = false;
				state = 1;
				// Unlike state 1, the starting view uses the player x uncentred and a y 100 pixels
				// above the player.
				offsetX = GameView.teams.getPlayerX();
				offsetY = GameView.teams.getPlayerY() - 100;
				GameView.scenery.add(4);
				GameView.scenery.add(4);
				GameView.scenery.add(0);
				GameView.scenery.add(0);
				GameView.scenery.add(1);
				GameView.scenery.add(1);
				GameView.wind.setup(GameView.teams.getPlayerX(), GameView.teams.getPlayerY(), 1);
				GameView.camera.setCenter(offsetX + (screenWidth >> 1), offsetY + (screenHeight >> 1));
				// Dust needs the wind set up first, because each mote's drift comes from the wind
				// speed.
				initDust();
				State0.setAmmo(0, 2, -1);
				State0.setAmmo(0, 5, 1);
				State0.setAmmo(0, 1, 1);
				State0.setAmmo(0, 4, 2);
				State0.setAmmo(0, 3, 2);
				State0.setAmmo(1, 2, -1);
				State0.setAmmo(1, 5, 1);
				State0.setAmmo(1, 1, 1);
				State0.setAmmo(1, 4, 2);
				State0.setAmmo(1, 3, 2);
				stalemate = false;
				endPending = false;
				winnerTeam = -1;
				// Clears particles spawned during loading and restores the default key layout.
				reset();
				loadStep += 1;
				break;
			default:
				break;
		}
		if (loadStep == 3)
			return true;
		return false;
	}

	/**
	 * A target of exactly (0, 0) is ignored. frames becomes the number of frames the pan
	 * must sit on its target before control returns.
	 */
	public final void panTo(int x, int y, int frames) {
		// No pan starts once the end screen is showing.
		if (state == 4) {
			return;
		}
		if (x == 0 && y == 0) {
			return;
		}
		directPan = true;
		state = 3;
		panFrames = frames;
		startPan(x, y);
	}

	/**
	 * Here frames is instead a count of frames to wait before the pan starts moving.
	 */
	public final void panToDelayed(int x, int y, int frames) {
		if (state == 4) {
			return;
		}
		// A delayed pan is refused while a drop is being followed.
		if (followingDrop) {
			return;
		}
		delayedPan = true;
		state = 3;
		panFrames = frames;
		startPan(x, y);
	}

	/**
	 * The target is turned into a view top-left, and top speed is distance << 11, so the pan needs
	 * 32 frames at full speed. For 320 pixels that is 655360, or 10 pixels per frame. The
	 * threshold (10 * 655360) >> 14 = 400 means slow approach starts within 20 pixels, and it is
	 * never below 64, or 8 pixels.
	 */
	private void startPan(int targetX, int targetY) {
		state = 3;
		panTargetX = targetX - (screenWidth >> 1);
		panTargetY = targetY - (screenHeight >> 1);
		panX = offsetX;
		panY = offsetY;
		// pan positions are kept in 16.16 fixed point
		panFixedX = panX << 16;
		panFixedY = panY << 16;
		panNear = false;
		panSpeedX = Math.abs(panX - panTargetX) << 11;
		panSpeedY = Math.abs(panY - panTargetY) << 11;
		if (panSpeedX > panSpeedY) {
			panThreshold = (panSpeedX >> 16) * panSpeedX;
		} else {
			panThreshold = (panSpeedY >> 16) * panSpeedY;
		}
		panThreshold >>= 14;
		if (panThreshold < 64) {
			panThreshold = 64;
		}
		panVelX = 0;
		panVelY = 0;
	}

	/**
	 * Called once per frame before draw. It refreshes the pause flag and key mapping, may open the
	 * menu, runs the current state, then always updates particles, scenery, flashes, weapon
	 * effects and dust, whatever the state.
	 */
	public final void update() {
		if (GameView.pauseKey) {
			paused = true;
		} else {
			paused = false;
		}

		// map the raw keys to directions for the current key layout
		switch (keyLayout) {
			case 0:
				pressUp = GameView.keyUp;
				pressDown = GameView.keyDown;
				pressLeft = GameView.keyLeft;
				pressRight = GameView.keyRight;
				pressFire = GameView.keyFire;
				pressAction1 = GameView.keyAction1;
				pressAction2 = GameView.keyAction2;
				break;
			// Layouts 1 and 2 rotate the directional keys a quarter turn in opposite directions;
			// fire and the action keys never move.
			case 1:
				pressUp = GameView.keyLeft;
				pressDown = GameView.keyRight;
				pressLeft = GameView.keyDown;
				pressRight = GameView.keyUp;
				pressFire = GameView.keyFire;
				pressAction1 = GameView.keyAction1;
				pressAction2 = GameView.keyAction2;
				break;
			case 2:
				pressDown = GameView.keyLeft;
				pressUp = GameView.keyRight;
				pressLeft = GameView.keyUp;
				pressRight = GameView.keyDown;
				pressFire = GameView.keyFire;
				pressAction1 = GameView.keyAction1;
				pressAction2 = GameView.keyAction2;
				break;
			default:
				break;
		}

		// && binds before ||, so a menu request opens the menu even in state 4, while the menu key
		// is only checked outside state 4.
		if ((state != 4) && GameView.menuKeyPressed() || GameView.menuRequested) {
			GameView.menu.open();
		}
		if (endPending) {
			state = 4;
		}
		switch (state) {
			case 0:
				// Action keys are cleared on both sides of the mapping, so they never reach the
				// teams while targeting.
				GameView.keyAction1 = false;
				GameView.keyAction2 = false;
				pressAction1 = false;
				pressAction2 = false;
				if (GameView.keyToggleView) {
					pendingReturn = true;
					State0.returnState = 2;
				} else if (pendingReturn) {
					state = 1;
					State0.returnState = 2;
					pendingReturn = false;
				}
				if (State0.menuState == 0) {
					// With returnState 27 the cursor is snapped to a 32-pixel grid (x plus 22) on
					// every frame. A new step is allowed only after all four directions are
					// released, so each press moves exactly one cell.
					if (State0.returnState == 27) {
						speed = 16;
						offsetX = (offsetX & 0xFFFFFFE0) + 22;
						offsetY = offsetY & 0xFFFFFFE0;
						if ((!pressLeft) && ((!pressRight) && ((!pressUp) && (!pressDown)))) {
							canSteer = true;
						}
					} else {
						speed = 4;
						canSteer = true;
					}
					// Each step moves the view by twice the speed, with x kept within -256..256
					// and y within -128..32. angle is masked to 0..127.
					if (pressLeft && canSteer) {
						angle += speed;
						angle &= 0x7F;
						offsetX -= speed << 1;
						if (offsetX < -256) {
							offsetX = -256;
						}
						canSteer = false;
					}
					if (pressRight && canSteer) {
						angle -= speed;
						angle &= 0x7F;
						offsetX += speed << 1;
						if (offsetX > 256) {
							offsetX = 256;
						}
						canSteer = false;
					}
					if (pressDown && canSteer) {
						tilt -= speed;
						angle &= 0x7F;
						offsetY += speed << 1;
						if (offsetY > 32) {
							offsetY = 32;
						}
						canSteer = false;
					}
					if (pressUp && canSteer) {
						tilt += speed;
						angle &= 0x7F;
						offsetY -= speed << 1;
						if (offsetY < -128) {
							offsetY = -128;
						}
						canSteer = false;
					}
					// Firing needs the enter flag, an open spot at the camera centre and the fire
					// key. The flag is cleared so that one shot is taken per entry.
					if (State0.enterState0 && !Map.isSolid(GameView.camera.centerX, GameView.camera.getCenterY())
							&& pressFire) {
						State0.targetX = GameView.camera.centerX;
						State0.targetY = GameView.camera.getCenterY();
						State0.enterState0 = false;
						// Return states 21, 25 and 27 launch from y -200 with 1024 and switch to
						// state 2. For 27 this happens only if isNearUnit accepts the spot;
						// otherwise the view returns to state 1. Every other return state fires
						// straight at the target and stays in state 0.
						if ((State0.returnState != 21) && (State0.returnState != 25)
								&& (State0.returnState != 27)) {
							GameView.weapon.fire(State0.returnState, State0.targetX, State0.targetY, 0, 0);
						} else if (State0.returnState == 27) {
							if (GameView.teams.isNearUnit(GameView.camera.centerX, GameView.camera.getCenterY(), 9216)) {
								state = 2;
								GameView.weapon.fire(State0.returnState, State0.targetX, -200, 1024, 0);
							} else {
								state = 1;
							}
						} else {
							state = 2;
							GameView.weapon.fire(State0.returnState, State0.targetX, -200, 1024, 0);
						}
					}
					// Direction keys are consumed here so they do not leak into the team update.
					pressUp = false;
					pressDown = false;
					pressLeft = false;
					pressRight = false;
					pressFire = false;
					GameView.teams.update();
				}
				GameView.teams.updateControls();

				// A negative turn time ends the turn.
				if (GameView.teams.getTurnTime() < 0)
					GameView.weapon.endTurn(0, 0);
				break;
			case 1:
				// Resetting the trigger and pushing its deadline 5 seconds ahead on every frame
				// means the countdown effectively starts from the last frame spent here.
				State0.returnState = 2;
				if (GameView.keyToggleView && (State0.menuState == 0)) {
					pendingReturn = true;
					State0.returnState = 2;
				} else if (pendingReturn) {
					state = 0;
					State0.returnState = 2;
					pendingReturn = false;
				}
				remoteTriggered = false;
				triggerTime = System.currentTimeMillis() + 5000L;
				Map.trackingEnabled = true;
				// Keeps the active player at the centre of the view.
				offsetX = GameView.teams.getPlayerX() - (screenWidth >> 1);
				offsetY = GameView.teams.getPlayerY() - (screenHeight >> 1);
				GameView.teams.update();

				GameView.teams.updateControls();

				if (GameView.teams.getTurnTime() < 0)
					GameView.weapon.endTurn(0, 0);
				break;
			case 2:
				// Any direction or fire key arms the trigger once per flight, if the weapon allows
				// it.
				if ((pressLeft || pressRight || pressDown || pressUp || pressFire) && !remoteTriggered
						&& GameView.weapon.canTrigger()) {
					remoteTriggered = true;
				}
				if (remoteTriggered) {
					Map.trackingEnabled = true;
				}
				// keys stay held while a triggered countdown is still running
				if (!remoteTriggered || triggerTime < System.currentTimeMillis()) {
					if (remoteTriggered) {
						triggerTime = 0L;
					}
					pressLeft = false;
					pressRight = false;
					pressDown = false;
					pressUp = false;
					pressFire = false;
					Map.trackingEnabled = false;
				}
				// The view follows the weapon's position before its flight step, so the camera
				// lags it by one update.
				offsetX = GameView.weapon.x - (screenWidth >> 1);
				offsetY = GameView.weapon.y - (screenHeight >> 1);
				GameView.weapon.updateFlight();
				GameView.teams.update();
				break;
			case 3:
				Map.trackingEnabled = false;
				// Accelerates by an eighth of the top speed per frame, capped per axis. Inside the
				// threshold it moves 3 pixels per axis while both axes are more than 8 away,
				// otherwise 1 pixel, until it is exactly on target.
				if (directPan) {
					if (!panNear) {
						if (panX < panTargetX) {
							panVelX += panSpeedX >> 3;
							if (panVelX > panSpeedX)
								panVelX = panSpeedX;
						}
						if (panX > panTargetX) {
							panVelX -= panSpeedX >> 3;
							if (panVelX < -panSpeedX)
								panVelX = -panSpeedX;
						}
						if (panY < panTargetY) {
							panVelY += panSpeedY >> 3;
							if (panVelY > panSpeedY)
								panVelY = panSpeedY;
						}
						if (panY > panTargetY) {
							panVelY -= panSpeedY >> 3;
							if (panVelY < -panSpeedY)
								panVelY = -panSpeedY;
						}
						panFixedX += panVelX;
						panFixedY += panVelY;
					} else {
						if ((Math.abs(panX - panTargetX) > 8) && (Math.abs(panY - panTargetY) > 8)) {
							if (panX < panTargetX) {
								panFixedX += 196608;
							}
							if (panX > panTargetX) {
								panFixedX -= 196608;
							}
							if (panY < panTargetY) {
								panFixedY += 196608;
							}
							if (panY > panTargetY) {
								panFixedY -= 196608;
							}
						} else {
							if (panX < panTargetX) {
								panFixedX += 65536;
							}
							if (panX > panTargetX) {
								panFixedX -= 65536;
							}
							if (panY < panTargetY) {
								panFixedY += 65536;
							}
							if (panY > panTargetY) {
								panFixedY -= 65536;
							}
						}
					}
					panX = panFixedX >> 16;
					panY = panFixedY >> 16;
					offsetX = panX;
					offsetY = panY;
					distSq = (panX - panTargetX) * (panX - panTargetX) + (panY - panTargetY) * (panY - panTargetY);
					// The first time the threshold is met only switches to the slow approach; the
					// dwell count starts once the pan sits exactly on the target.
					if (distSq <= panThreshold) {
						if (!panNear) {
							panNear = true;
						} else {
							if ((panTargetX == panX) && (panTargetY == panY)) {
								// Counts frames spent on target. When the count reaches zero, play
								// resumes in state 5 if followingDrop is set, otherwise state 1.
								panFrames -= 1;
								offsetX = panTargetX;
								offsetY = panTargetY;
								if (panFrames <= 0) {
									if (followingDrop) {
										state = 5;
									} else {
										state = 1;
									}
									GameView.teams.turnDelay = 64;
									GameView.teams.startTimer(60);
									directPan = false;
								}
							}
						}
					}
				} else {
					// Counts down the wait first, then moves the same way as a direct pan. It
					// hands control back as soon as it lands on target, with no dwell.
					if (delayedPan) {
						if (panFrames > 0) {
							panFrames -= 1;
						} else {
							if (!panNear) {
								if (panX < panTargetX) {
									panVelX += panSpeedX >> 3;
									if (panVelX > panSpeedX)
										panVelX = panSpeedX;
								}
								if (panX > panTargetX) {
									panVelX -= panSpeedX >> 3;
									if (panVelX < -panSpeedX)
										panVelX = -panSpeedX;
								}
								if (panY < panTargetY) {
									panVelY += panSpeedY >> 3;
									if (panVelY > panSpeedY)
										panVelY = panSpeedY;
								}
								if (panY > panTargetY) {
									panVelY -= panSpeedY >> 3;
									if (panVelY < -panSpeedY)
										panVelY = -panSpeedY;
								}
								panFixedX += panVelX;
								panFixedY += panVelY;
							} else {
								if ((Math.abs(panX - panTargetX) > 8) && (Math.abs(panY - panTargetY) > 8)) {
									if (panX < panTargetX) {
										panFixedX += 196608;
									}
									if (panX > panTargetX) {
										panFixedX -= 196608;
									}
									if (panY < panTargetY) {
										panFixedY += 196608;
									}
									if (panY > panTargetY) {
										panFixedY -= 196608;
									}
								} else {
									if (panX < panTargetX) {
										panFixedX += 65536;
									}
									if (panX > panTargetX) {
										panFixedX -= 65536;
									}
									if (panY < panTargetY) {
										panFixedY += 65536;
									}
									if (panY > panTargetY) {
										panFixedY -= 65536;
									}
								}
							}
							panX = panFixedX >> 16;
							panY = panFixedY >> 16;
							offsetX = panX;
							offsetY = panY;
							distSq = (panX - panTargetX) * (panX - panTargetX)
									+ (panY - panTargetY) * (panY - panTargetY);
							if (distSq <= panThreshold) {
								if (!panNear) {
									panNear = true;
								} else {
									if ((panTargetX == panX) && (panTargetY == panY)) {
										if (followingDrop) {
											state = 5;
										} else {
											state = 1;
										}
										delayedPan = false;
										GameView.teams.turnDelay = 64;
										GameView.teams.startTimer(60);
										directPan = false;
										delayedPan = false;
									}
								}
							}
						}
					}
				}

				GameView.teams.update();
				break;
			case 4:
				Map.trackingEnabled = false;
				// In a stalemate the view stays where it was.
				if (!stalemate) {
					offsetX = GameView.teams.getUnitX(winnerTeam, winnerWorm) - (screenWidth >> 1);
					offsetY = GameView.teams.getUnitY(winnerTeam, winnerWorm) - (screenHeight >> 1);
				}
				GameView.teams.update();

				if (GameView.selectKeyPressed()) {
					GameView.menu.proceed();
				}
				break;
			case 5:
				Map.trackingEnabled = false;
				GameView.teams.update();
				break;
			default:
				break;
		}
		// Runs in every state, including the end screen.
		GameView.particles.update(128);
		GameView.scenery.update();
		updateFlashes();
		GameView.weapon.updateEffects();
		updateDust();
	}

	/**
	 * Paints one frame from the state update left. Any exception is printed and the rest of that
	 * frame is skipped.
	 */
	public final void draw(Graphics g) {
		try {
			// The camera is centred here, so everything drawn afterwards sees the position update
			// chose.
			GameView.camera.setCenter(offsetX + (screenWidth >> 1), offsetY + (screenHeight >> 1));
			drawSky(g);
			drawLandscape(g);
			GameView.scenery.draw();
			switch (state) {
				// Deliberate fall-through: state 2 draws the projectile and then reaches
				// teams.draw. The cursor block checks state == 0 again because state 2 also passes
				// through it.
				case 2:
					GameView.weapon.drawProjectile();
				case 0:
					if ((state == 0) && (State0.returnState != 27)) {
						if (!Map.isSolid(GameView.camera.centerX, GameView.camera.getCenterY())) {
							if ((State0.returnState != 21) && (State0.returnState != 25)) {
								GameView.camera.drawCursor(16, 8, 65280);
							} else {
								groundY = GameView.camera.getCenterY();
								// For return states 21 and 25 this scans upward from the cursor
								// until it hits solid map or drops below 0. A groundY below 1
								// means open sky above, so the cursor gets the same colour as an
								// open spot; otherwise it gets the blocked colour.
								while (!Map.isSolid(GameView.camera.centerX, groundY) && (groundY >= 0)) {
									groundY -= 1;
								}
								if (groundY < 1) {
									GameView.camera.drawCursor(16, 8, 65280);
								} else {
									GameView.camera.drawCursor(16, 8, 16711680);
								}
							}
						} else {
							GameView.camera.drawCursor(16, 8, 16711680);
						}
					}
				case 1:
				case 3:
				case 5:
					GameView.teams.draw();
					break;
				case 4:
					GameView.teams.draw();
					break;
				default:
					break;
			}

			drawFlashes();
			GameView.particles.draw(g, 128, 0);
			drawDust(g);
			// Water shows once the view's bottom edge is within 16 pixels of the water line. Its
			// screen top is waterLine - offsetY, so with offsetY 0 it starts at y 115 and is 105
			// pixels tall.
			if (offsetY + screenHeight > waterLine - 16) {
				g.setColor(50, 137, 251);
				g.fillRect(0, screenHeight - (offsetY + screenHeight - waterLine), screenWidth,
						offsetY + screenHeight - waterLine);
				// Wave tiles are 12 pixels wide and shifted by offsetX mod 12, so they scroll with
				// the camera. Running from -12 to 188 covers the 176-pixel screen, and each tile
				// sits 12 pixels above the surface.
				waveOffset = offsetX % 12;
				waveX = -12;
				while (waveX < 188) {
					g.drawImage(waveImage, waveX - waveOffset, screenHeight - (offsetY + screenHeight - waterLine) - 12, 20);
					waveX += 12;
				}
			}
			drawHud(g);
			if (state == 4) {
				if (!gameStarted) {
					GameView.texts.draw(g, 23, (screenWidth >> 1) + 2, (screenHeight >> 2) + 2, 17,
							GameView.shadowColor);
					GameView.texts.draw(g, 23, screenWidth >> 1, screenHeight >> 2, 17, GameView.textColor);
				}
				if (stalemate) {
					GameView.texts.draw(g, 29, (screenWidth >> 1) + 2, (screenHeight >> 1) + 2, 17,
							GameView.shadowColor);
					GameView.texts.draw(g, 29, screenWidth >> 1, screenHeight >> 1, 17, GameView.textColor);
				}
				// Softkey label goes in the left or right bottom corner, with anchor 36 being
				// BOTTOM | LEFT and 40 being BOTTOM | RIGHT, plus a 2-pixel shadow offset.
				if (GameView.softkeysLeft) {
					GameView.texts.draw(g, 61, 0, 222, 36, GameView.shadowColor);
					GameView.texts.draw(g, 61, 2, 220, 36, GameView.softkeyColor);
				} else {
					GameView.texts.draw(g, 61, 176, 222, 40, GameView.shadowColor);
					GameView.texts.draw(g, 61, 174, 220, 40, GameView.softkeyColor);
				}
			}
			GameView.weapon.drawOverlay(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only points the camera does not claim itself change the aim, using the angle from the camera
	 * centre to the point.
	 */
	public final void pointAt(int x, int y) {
		if (!GameView.camera.handlesPoint(x, y)) {
			aimAngle = SpriteCanvas.atan2Fixed(x - GameView.camera.centerX,
					y - GameView.camera.getCenterY());
			Background.setAimAngle(aimAngle);
			Background.updateAim(aimAngle);
			// A point lower than y 640 also switches the view back to state 1.
			if (y > 640)
				state = 1;
		}
	}

	/**
	 * Fills above the horizon with the base sky colour, then 16 bands of 8 pixels below it. Band b
	 * adds step * b / 16 to each channel, so band 8 is halfway through the step.
	 */
	private void drawSky(Graphics g) {
		g.setClip(0, 0, 176, 220);
		horizonY = GameView.camera.toScreenY(0);
		g.setColor(Background.skyRed, Background.skyGreen, Background.skyBlue);
		g.fillRect(0, 0, screenWidth, horizonY);
		bandIndex = 0;
		while (bandIndex < 16) {
			g.setColor((Background.skyRed + ((Background.skyRedStep * bandIndex) >> 4)),
					(Background.skyGreen + ((Background.skyGreenStep * bandIndex) >> 4)),
					(Background.skyBlue + ((Background.skyBlueStep * bandIndex) >> 4)));
			g.fillRect(0, horizonY + bandIndex * 8, 256, 8);
			bandIndex++;
		}
	}

	/**
	 * Places a mote 16 pixels outside the view. In half the cases it goes above or below the view,
	 * mostly below, at a random x. In the other half it goes left or right at a random height. The
	 * timer is set to 2 so the next visibility check comes soon.
	 */
	private void spawnDust(int m) {
		if (GameView.random(100) > 50) {
			if (GameView.random(100) > 75) {
				effects[m][1] = GameView.camera.getOriginY() - 16 << 16;
				// The shift applies to the whole sum, converting the pixel position to 16.16.
				effects[m][0] = GameView.camera.originX + (GameView.random(screenWidth + 32) - 16) << 16;
			} else {
				effects[m][1] = GameView.camera.getOriginY() + screenHeight + 16 << 16;
				effects[m][0] = GameView.camera.originX + (GameView.random(screenWidth + 32) - 16) << 16;
			}
		} else {
			if (GameView.random(100) > 50) {
				effects[m][0] = GameView.camera.centerX + (screenWidth >> 1) + 16 << 16;
			} else {
				effects[m][0] = GameView.camera.centerX - (screenWidth >> 1) - 16 << 16;
			}
			effects[m][1] = GameView.camera.getOriginY() + GameView.random(screenHeight) << 16;
		}
		effects[m][6] = 2;
		effects[m][7] = GameView.random(16);
		// Each group of four slots shares one multiplier from speedTable, so higher groups
		// drift faster with the wind and fall faster.
		effects[m][2] = (GameView.wind.speed * speedTable[m >> 2]) >> 4;
		// Fall speed is (3..5) * multiplier / 2 in 16.16: group 0 with 3 gives 32767, about half a
		// pixel per frame, and group 3 with 5 gives about 4.2 pixels.
		effects[m][3] = ((3 + GameView.random(3)) * speedTable[m >> 2]) >> 1;
	}

	/**
	 * Fills every dust slot around the current view; called from init after the camera and wind
	 * are set.
	 */
	private void initDust() {
		dustIndex = 0;
		while (dustIndex < effects.length) {
			spawnDust(dustIndex);
			dustIndex++;
		}
	}

	/**
	 * Drift is recomputed from the current wind on every update. When a mote's timer runs out, it
	 * is respawned only if it has left the view by at least 16 pixels, and the timer restarts at 8
	 * plus random(8). Visible motes therefore keep flying.
	 */
	private void updateDust() {
		dustIndex = 0;
		while (dustIndex < effects.length) {
			effects[dustIndex][6] -= 1;
			effects[dustIndex][2] = (GameView.wind.speed * speedTable[dustIndex >> 2]) >> 4;
			if (effects[dustIndex][6] < 0) {
				if (!GameView.camera.isVisible(
						effects[dustIndex][0] >> 16, effects[dustIndex][1] >> 16, 16))
					spawnDust(dustIndex);
				effects[dustIndex][6] = 8 + GameView.random(8);
			}
			effects[dustIndex][0] += effects[dustIndex][2];
			effects[dustIndex][1] += effects[dustIndex][3];
			dustIndex++;
		}
	}

	private void drawDustBack(Graphics g) {
		try {
			g.setClip(0, 0, 176, 220);
			dustIndex = 0;
			// The first half of the slots is hidden where the map is solid, giving dust behind the
			// terrain. The second half in drawDust is always drawn, and dustSizes sets the
			// radius per group of four.
			while (dustIndex < (effects.length >> 1)) {
				if (!Map.isSolid(effects[dustIndex][0] >> 16,
						effects[dustIndex][1] >> 16))
					GameView.camera.fillCircle(effects[dustIndex][0] >> 16,
							effects[dustIndex][1] >> 16, dustSizes[dustIndex >> 2], 11554816);
				// The frame counter wraps to 0..15 and advances once per draw.
				effects[dustIndex][7] = (effects[dustIndex][7] + 1) & 15;
				dustIndex++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the back half of the dust first, then the front half, which ignores the map.
	 * Exceptions are swallowed, so a bad mote only ends that half's drawing for the frame.
	 */
	private void drawDust(Graphics g) {
		drawDustBack(g);

		try {
			g.setClip(0, 0, 176, 220);
			dustIndex = (effects.length >> 1);
			while (dustIndex < effects.length) {
				GameView.camera.fillCircle(effects[dustIndex][0] >> 16,
						effects[dustIndex][1] >> 16, dustSizes[dustIndex >> 2], 11554816);
				effects[dustIndex][7] = effects[dustIndex][7] + 1 & 15;
				dustIndex++;
			}
		} catch (Exception e) {
		}
	}
}
