/*
 * Runs a shooter on a 1024-pixel-wide world whose background scrolls with the player. update reads
 * keys, moves the player's saucer and its shots, scores hits, and then steps the ground units and
 * the targets, while render draws the same state plus a radar strip and a HUD. Positions are
 * mostly 16.16 fixed point, and each layer-0 target is paired by index with the ground unit of the
 * same index. Targets move through states 0 chase unit, 1 carry it up, 2 chase the player, 3
 * inactive; units move through 0 walk, 1 carried, 2 fall, 3 inactive. begin must run before
 * update, because its resetLevel call fills the wave and clears shots and explosions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shooting minigame.
 *
 * The player moves a saucer left, right, up and down and fires shots
 * sideways. Targets chase the units on the ground, lift them up and, once
 * high enough, turn into chasers that go after the player. A chaser that
 * reaches the player throws it off and costs a life.
 */
public final class NetworkTeam extends BaseScreen {
	// Downward acceleration of falling units (16.16 fixed point).
	public static int gravity = 32768;
	/**
	 * Same slot layout as playerShots; render draws a slot while its [0] is nonzero, and the sign
	 * of [0] chooses the sprite frame.
	 */
	public int[][] enemyShots = new int[10][4];
	/**
	 * Slots filled by the fire key: [0] is horizontal speed in pixels per update (the facing
	 * value, -12 or 12), and zero means the slot is free; [1] is x and [2] is y in whole world
	 * pixels. Only these slots are moved and tested against targets.
	 */
	public int[][] playerShots = new int[10][4];
	// Target entities per layer. Shown on the radar as colored pixel blocks.
	public int[][][] targets = new int[5][8][10];
	// Units on the ground that the targets go after.
	public int[][] units = new int[8][10];
	// Heights of the radar's ground line.
	public int[] terrainHeights = new int[8];
	// Ground strip offset.
	public int scrollOffset = 0;
	/**
	 * rowIndex (layers) and index (entities) are loop counters kept as fields, so they are shared
	 * by every method; a method that loops on one must not be called from inside another loop on
	 * the same counter.
	 */
	public int rowIndex;
	// Colors for the different layer target types.
	public int[] targetColors = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff };
	/**
	 * Radar scale factors in 16.16. 15360/65536 maps the 1024-pixel world onto the 240-pixel
	 * screen (1024 * 15360 >> 16 = 240), and 9536/65536 shrinks heights so a y of 298 lands at 43,
	 * above the radar's bottom line at 52.
	 */
	public int scaleX = 15360;
	public int scaleY = 9536;
	public int index;
	/**
	 * cannonX is the player's x in 16.16 and is recomputed each update from cannonPos. cannonY is
	 * the y in 16.16, kept between 32 and 298 pixels by update.
	 */
	public int cannonX;
	public int cannonY;
	/**
	 * Cycles 0..3; sprites use frame >> 1, so each of their two frames lasts two updates.
	 */
	public int frame;
	/**
	 * Raised by every resetLevel call; with fromMap set the game ends once it passes 3.
	 */
	public int levelCount = 0;
	/**
	 * Lowered by 2 per level in resetLevel, never below 2.
	 */
	public int difficulty = 34;
	public int score = 0;
	public int shotIndex;
	public boolean fromMap;
	public int waves = 0;
	public boolean allClear = false;
	/**
	 * Horizontal direction, which is also the speed given to new shots. The keys set it to -12 or
	 * 12, and its sign picks the side and flip of the rider sprite.
	 */
	public int facing = 8;
	/**
	 * Sprite set index for the rider drawn on chaser targets (state 2); skinIndex is the set for
	 * the player, walking units and carried units.
	 */
	public int spriteKind = 2;
	public int skinIndex = 0;
	/**
	 * Fire cooldown: set to 16 on a shot and counted down to -1 each update. Firing needs a
	 * negative value, so shots are at least 17 updates apart.
	 */
	public int reloadTimer = -1;
	/**
	 * True while the player has been thrown off by a chaser. Input is ignored, and the thrown body
	 * follows bodyX, bodyY, velocityX and velocityY under gravity.
	 */
	public boolean launched = false;
	public int lives = 3;
	public int velocityX;
	public int velocityY;
	public int bodyX;
	public int bodyY;
	public int bodyFrame = 0;
	public boolean ready = true;
	/**
	 * Player x in whole world pixels; moving left past -120 jumps to 1143, and moving right past
	 * 1143 jumps to -120.
	 */
	public int cannonPos;
	public int backgroundY = 149;
	public boolean gameOver = false;
	/**
	 * Updates since game over; render grows a black curtain from it.
	 */
	public int overTimer;
	/**
	 * Scratch distance, in whole pixels, from a target to what it chases.
	 */
	public int deltaY;
	public int deltaX;
	/**
	 * Explosion slots: [0] x, [1] y, [2] animation step 0..5, or -1 when free.
	 */
	public int[][] explosions = new int[16][4];
	public int explosionIndex;
	/**
	 * Countdown for the pause icon in drawHint; a negative value hides it.
	 */
	public int hintTimer = -1;
	// Time of the last drawn frame
	public long lastTickTime = 0L;

	/**
	 * Draw background and ground strip.
	 */
	private void drawSky() {
		WormsCanvas.battleScreen.drawSkyGradient(SpriteLoader.overlayGraphics);
		// The offset steps by 128 from -(cannonPos mod 128) until it reaches the screen width;
		// cannonPos 300 starts it at -44, giving passes at -44, 84 and 212.
		scrollOffset = -(this.cannonPos & 0x7F);
		while (this.scrollOffset < 240) {
			SpriteLoader.overlayGraphics.setColor(32, 128, 0);
			// Each pass fills the green band from y 266 to the bottom of the 298-pixel screen.
			SpriteLoader.overlayGraphics.fillRect(0, 266, 240, 32);
			this.scrollOffset += 128;
		}
	}

	/**
	 * Draw the radar map with ground line, targets and units.
	 */
	private void drawRadar(Graphics g) {
		g.setColor(0x00ff00);
		// Bottom edge of the radar strip.
		g.drawLine(0, 52, 240, 52);
		// Two vertical lines mark the visible window, 120 pixels either side of the player; with
		// cannonPos 512 they fall at radar x 91 and 148.
		g.drawLine(this.scaleX * (this.cannonPos - 120) >> 16, 0, this.scaleX * (this.cannonPos - 120) >> 16, 52);
		g.drawLine(this.scaleX * (this.cannonPos + 120) >> 16, 0, this.scaleX * (this.cannonPos + 120) >> 16, 52);
		g.setColor(0xffff00);
		this.rowIndex = 0;
		while (this.rowIndex < 7) {
			g.drawLine(this.scaleX * (this.rowIndex << 7) >> 16, this.scaleY * (290 - (this.terrainHeights[this.rowIndex] << 6)) >> 16, this.scaleX * (this.rowIndex + 1 << 7) >> 16, this.scaleY * (290 - (this.terrainHeights[this.rowIndex + 1] << 6)) >> 16);
			this.rowIndex++;
		}
		// The closing segment runs from the last height back to terrainHeights[0], so the line
		// wraps around the world.
		g.drawLine(this.scaleX * (this.rowIndex << 7) >> 16, this.scaleY * (290 - (this.terrainHeights[this.rowIndex] << 6)) >> 16, this.scaleX * (this.rowIndex + 1 << 7) >> 16, this.scaleY * (290 - (this.terrainHeights[0] << 6)) >> 16);
		this.rowIndex = 0;
		while (this.rowIndex < 5) {
			g.setColor(this.targetColors[this.rowIndex]);
			this.index = 0;
			while (this.index < 8) {
				// State 3 marks an inactive slot; every other state gets a 2x2 dot in its layer's
				// color.
				if (this.targets[this.rowIndex][this.index][5] != 3) {
					// Positions are 16.16, so >> 16 gives pixels before the radar scale is
					// applied.
					g.fillRect(this.scaleX * (this.targets[this.rowIndex][this.index][0] >> 16) >> 16, this.scaleY * (this.targets[this.rowIndex][this.index][1] >> 16) >> 16, 2, 2);
				}
				this.index++;
			}
			this.rowIndex++;
		}
		g.setColor(0xf08040);
		this.index = 0;
		while (this.index < 8) {
			// Units use the same inactive marker and are drawn in orange.
			if (this.units[this.index][5] != 3) {
				g.fillRect(this.scaleX * (this.units[this.index][0] >> 16) >> 16, this.scaleY * (this.units[this.index][1] >> 16) >> 16, 2, 2);
			}
			this.index++;
		}
	}

	/**
	 * Initialize units at start of each wave.
	 */
	private void initUnits() {
		this.index = 0;
		while (this.index < 8) {
			// Random x in the world, standing on the ground line at y 266.
			units[this.index][0] = WormsCanvas.randomBelow(1024) << 16;
			units[this.index][1] = 266 << 16;
			// Walk speed is 1 pixel per update. [3] starts at -2 pixels per update and is used
			// only once the unit falls.
			units[this.index][2] = 1 << 16;
			units[this.index][3] = -2 << 16;
			units[this.index][4] = 0;
			units[this.index][5] = 0;
			units[this.index][6] = 0;
			units[this.index][7] = 0;
			units[this.index][8] = 0;
			// When the random value exceeds 50, the unit walks left instead, and [6] = 1 is the
			// flip flag passed when drawing it.
			if (WormsCanvas.randomBelow(100) > 50) {
				units[this.index][2] = -1 << 16;
				units[this.index][6] = 1;
			}
			this.index++;
		}
	}

	/**
	 * Spawn a wave of targets above the top of the screen.
	 */
	private void spawnTargets(int type, int count) {
		this.index = 0;
		while (this.index < count) {
			// Only type 0 is filled; any other type leaves the slots as they are.
			switch (type) {
			case 0:
				targets[type][this.index][0] = WormsCanvas.randomBelow(1024) << 16;
				// Spawns above the screen, at least 64 pixels up, with an upward speed of 2 pixels
				// per update that moveTargets then steers toward the unit.
				targets[type][this.index][1] = -64 - WormsCanvas.randomBelow(128) << 16;
				targets[type][this.index][2] = 0;
				targets[type][this.index][3] = -2 << 16;
				targets[type][this.index][4] = 0;
				targets[type][this.index][5] = 0;
				targets[type][this.index][6] = 0;
				targets[type][this.index][7] = 0;
				targets[type][this.index][8] = 0;
				targets[type][this.index][9] = 0;
				break;
			}
			this.index++;
		}
	}

	/**
	 * Start a new game.
	 */
	public final void begin(boolean fromMap) {
		this.fromMap = fromMap;
		this.gameOver = false;
		this.levelCount = 0;
		this.difficulty = 30;
		this.score = 0;
		this.cannonX = 512 << 16;
		this.cannonPos = 512;
		// Player starts at y 149 in 16.16.
		this.cannonY = 149 << 16;
		this.lives = 3;
		this.launched = false;
		this.ready = true;
		// resetLevel also raises levelCount to 1 and lowers difficulty to 28.
		resetLevel();
		WormsCanvas.particles.deactivateAll();
	}

	/**
	 * Reset level state.
	 */
	private void resetLevel() {
		// Assets are loaded only on the first reset; later resets skip this.
		if (!GameView.assetsLoaded) {
			WormsCanvas.battleScreen.loadAssets();
		}
		this.rowIndex = 0;
		// Marks every target in all 5 layers inactive, although only layer 0 is refilled below.
		while (this.rowIndex < 5) {
			this.index = 0;
			while (this.index < 8) {
				this.targets[this.rowIndex][this.index][5] = 3;
				this.index++;
			}
			this.rowIndex++;
		}
		this.index = 0;
		while (this.index < 8) {
			// Units are marked inactive here, and then initUnits reactivates all 8.
			this.units[this.index][5] = 3;
			this.terrainHeights[this.index] = 0;
			if (this.index > 0 && this.terrainHeights[this.index - 1] > 0 && this.terrainHeights[this.index] > 0) {
				this.terrainHeights[this.index] = 0;
			}
			this.index++;
		}
		// Refills all 8 units and 8 layer-0 targets, so every target again has a partner unit at
		// its own index.
		initUnits();
		spawnTargets(0, 8);
		this.levelCount++;
		// From the map the game ends on the fourth call. A lost life also calls resetLevel, so it
		// counts toward this limit.
		if (this.fromMap && this.levelCount > 3) {
			this.gameOver = true;
			this.overTimer = 0;
		}
		// From begin's 30 this steps 28, 26 and so on down to 2, where it stays.
		if (this.difficulty > 2) {
			this.difficulty -= 2;
		}
		// A new wave starts with no explosions or shots left over from the previous one.
		clearExplosions();
		clearShots();
	}

	/**
	 * Clear all projectiles on screen.
	 */
	private void clearShots() {
		this.shotIndex = 0;
		while (this.shotIndex < 10) {
			// A zero [0] marks the slot free for fireShot and hides it from movement and drawing.
			this.enemyShots[this.shotIndex][0] = 0;
			this.enemyShots[this.shotIndex][1] = 0;
			this.enemyShots[this.shotIndex][2] = 0;
			this.playerShots[this.shotIndex][0] = 0;
			this.playerShots[this.shotIndex][1] = 0;
			this.playerShots[this.shotIndex][2] = 0;
			this.shotIndex++;
		}
	}

	/**
	 * Check collision between point and target bounding box.
	 */
	private static boolean isHit(int px, int py, int tx, int ty, int width, int height) {
		// The point must be less than width pixels from tx horizontally and strictly between ty -
		// height and ty vertically. update passes ty as the target y plus 12 with height 24, so a
		// target at y 100 is hit by shots with y 89 to 111.
		if (Math.abs(tx - px) < width && py < ty && py > ty - height) {
			return true;
		}
		return false;
	}

	/**
	 * Update game state: movement, shooting, collisions.
	 */
	public final void update() {
		// The soft-left key or pause leaves through restart, but not once the game is over.
		if ((WormsCanvas.consumeSoftLeft() || WormsCanvas.paused) && !this.gameOver) {
			WormsCanvas.screenManager.openPauseMenu(false);
		}
		if (this.gameOver) {
			// After game over only the action key is read. It finishes with the fromMap flag, while
			// overTimer keeps counting for the curtain in render.
			if (WormsCanvas.consumeAction()) {
				WormsCanvas.screenManager.openSelectMenu(this.fromMap);
			}
			this.overTimer++;
			return;
		}
		this.frame = this.frame + 1 & 3;
		// The thrown body moves by its velocity and gains 2 pixels per update downward. From y 149
		// with velocity -16 it passes 480 after 29 updates.
		if (this.launched) {
			this.bodyX += this.velocityX;
			this.bodyY += this.velocityY;
			this.velocityY += 2;
			this.bodyFrame++;
			if (this.bodyFrame > 15) {
				this.bodyFrame = 0;
			}
			// Falling off the bottom costs a life, puts the player back at 512, 149 and restarts
			// the wave through resetLevel. On the last life gameOver is set first.
			if (this.bodyY > 480) {
				this.cannonX = 512 << 16;
				this.cannonPos = 512;
				this.cannonY = 149 << 16;
				this.lives--;
				if (this.lives == 0) {
					this.overTimer = 0;
					this.gameOver = true;
				}
				resetLevel();
				this.launched = false;
			}
		}
		// A wave is cleared when all 8 layer-0 targets are inactive, and the next wave starts at
		// once.
		this.allClear = true;
		this.index = 0;
		while (this.index < 8) {
			if (this.targets[0][this.index][5] != 3) {
				this.allClear = false;
			}
			this.index++;
		}
		if (this.allClear) {
			this.waves++;
			resetLevel();
		}
		this.shotIndex = 0;
		while (this.shotIndex < 10) {
			// Shots are tested at their position from the previous update, since they move further
			// down in this method.
			if (this.playerShots[this.shotIndex][0] != 0) {
				this.index = 0;
				while (this.index < 8) {
					if (this.targets[0][this.index][5] != 3 && NetworkTeam.isHit(this.playerShots[this.shotIndex][1], this.playerShots[this.shotIndex][2], this.targets[0][this.index][0] >> 16, (this.targets[0][this.index][1] >> 16) + 12, 16, 24)) {
						// Points depend on the state at the hit: 200 for a target still chasing
						// its unit, 125 for one carrying it, 55 for a chaser.
						switch (this.targets[0][this.index][5]) {
						case 0:
							this.score += 200;
							break;
						case 1:
							this.score += 125;
							break;
						case 2:
							this.score += 55;
							break;
						}
						// States 0, 1 and 2 go on to deactivate the target and add an explosion.
						// The default branch leaves the labeled block and does neither, but the
						// guard above already rules out state 3.
						hitCheck: {
							switch (this.targets[0][this.index][5]) {
							case 0:
							case 2:
								break;
							case 1:
								// A carried unit is released and falls back down.
								this.units[this.index][5] = 2;
								break;
							default:
								break hitCheck;
							}
							this.targets[0][this.index][5] = 3;
							addExplosion(this.targets[0][this.index][0] >> 16, this.targets[0][this.index][1] >> 16);
						}
					}
					this.index++;
				}
			}
			this.shotIndex++;
		}
		WormsCanvas.particles.updateParticles(512);
		// Movement and firing are locked while the player is thrown.
		if (!this.launched) {
			if (WormsCanvas.key4Held) {
				this.cannonPos -= 8;
				if (this.cannonPos < -120) {
					this.cannonPos = 1143;
				}
				this.facing = -12;
			}
			if (WormsCanvas.key6Held) {
				this.cannonPos += 8;
				if (this.cannonPos > 1143) {
					this.cannonPos = -120;
				}
				this.facing = 12;
			}
			if (WormsCanvas.key2Held) {
				// Up and down move 4 pixels per update (262144 is 4 in 16.16). The y is clamped to
				// 32..298 pixels (2097152 and 19529728).
				this.cannonY -= 262144;
				if (this.cannonY < 2097152) {
					this.cannonY = 2097152;
				}
			}
			if (WormsCanvas.key8Held) {
				this.cannonY += 262144;
				if (this.cannonY > 19529728) {
					this.cannonY = 19529728;
				}
			}
			// Fires from cannonX, which still holds last update's position because it is refreshed
			// from cannonPos only after input. If all 10 slots are busy no shot appears, but the
			// cooldown still starts.
			if (WormsCanvas.key5Held && this.reloadTimer < 0) {
				fireShot(this.cannonX >> 16, this.cannonY >> 16, this.facing);
				this.reloadTimer = 16;
			}
		}
		if (this.reloadTimer >= 0) {
			this.reloadTimer--;
		}
		// cannonX follows cannonPos from here on, so moveTargets below chases the position just
		// set by input.
		this.cannonX = this.cannonPos << 16;
		this.shotIndex = 0;
		while (this.shotIndex < 10) {
			if (this.playerShots[this.shotIndex][0] != 0) {
				this.playerShots[this.shotIndex][1] += this.playerShots[this.shotIndex][0];
				// A shot is freed once it is more than 240 pixels left or right of the player.
				if (this.playerShots[this.shotIndex][1] < (this.cannonX >> 16) - 240) {
					this.playerShots[this.shotIndex][0] = 0;
				}
				if (this.playerShots[this.shotIndex][1] > (this.cannonX >> 16) + 240) {
					this.playerShots[this.shotIndex][0] = 0;
				}
			}
			if (this.enemyShots[this.shotIndex][0] != 0) {
				this.enemyShots[this.shotIndex][1] += this.enemyShots[this.shotIndex][0];
				if (this.enemyShots[this.shotIndex][1] > (this.cannonX >> 16) + 240) {
					this.enemyShots[this.shotIndex][0] = 0;
				}
			}
			this.shotIndex++;
		}
		// Units move before targets, so a target steers toward where its unit stands in this
		// update.
		moveUnits();
		moveTargets();
	}

	/**
	 * Render everything: background, units, targets, player, projectiles, HUD.
	 */
	public final void render(Graphics g) {
		// Fixed layout of 240 by 298 pixels.
		GameView.orientation = 0;
		GameView.screenWidth = 240;
		GameView.screenHeight = 298;
		g.setClip(0, 0, 240, 298);
		// The background scrolls with cannonPos, the player's x in whole pixels.
		WormsCanvas.spriteLoader.setCamera(this.cannonPos, this.backgroundY);
		// Draw order sets the layering: ground, units, targets, explosions, particles, shots,
		// player, radar, then the HUD on top.
		drawSky();
		drawUnits();
		drawTargets();
		drawExplosions();
		WormsCanvas.particles.drawParticles(g, 512, 0);
		this.shotIndex = 0;
		while (this.shotIndex < 10) {
			if (this.enemyShots[this.shotIndex][0] != 0) {
				// The sign of [0] picks the sprite frame for the travel direction. The flame is
				// drawn 8 pixels above with a small random jitter.
				if (this.enemyShots[this.shotIndex][0] > 0) {
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.rocketFlameFrames, this.enemyShots[this.shotIndex][1], this.enemyShots[this.shotIndex][2] - 8 + (WormsCanvas.randomBelow(4) - 2), 0, 0);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.impactFragFrames, this.enemyShots[this.shotIndex][1], this.enemyShots[this.shotIndex][2], 0, 0);
				} else {
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.rocketFlameFrames, this.enemyShots[this.shotIndex][1], this.enemyShots[this.shotIndex][2] - 8 + (WormsCanvas.randomBelow(4) - 2), 15, 0);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.impactFragFrames, this.enemyShots[this.shotIndex][1], this.enemyShots[this.shotIndex][2], 15, 0);
				}
				GameView.spawnSmoke(this.enemyShots[this.shotIndex][1], this.enemyShots[this.shotIndex][2]);
			}
			if (this.playerShots[this.shotIndex][0] != 0) {
				// For these shots the flame sits 8 pixels behind in x, opposite the travel
				// direction. Frame 4 is used for rightward travel and 12 for leftward.
				if (this.playerShots[this.shotIndex][0] > 0) {
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.rocketFlameFrames, this.playerShots[this.shotIndex][1] - 8 - (WormsCanvas.randomBelow(4) - 2), this.playerShots[this.shotIndex][2] - 1, 4, 0);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.impactFragFrames, this.playerShots[this.shotIndex][1], this.playerShots[this.shotIndex][2], 4, 0);
				} else {
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.rocketFlameFrames, this.playerShots[this.shotIndex][1] + 8 - (WormsCanvas.randomBelow(4) - 2), this.playerShots[this.shotIndex][2] - 1, 12, 0);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.impactFragFrames, this.playerShots[this.shotIndex][1], this.playerShots[this.shotIndex][2], 12, 0);
				}
				GameView.spawnSmoke(this.playerShots[this.shotIndex][1], this.playerShots[this.shotIndex][2]);
			}
			this.shotIndex++;
		}
		// The rider is drawn on the saucer only while the player has not been thrown; facing picks
		// the offset and the flip flag.
		if (!this.launched) {
			if (this.facing > 0) {
				WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormMoveFrames[this.skinIndex], (this.cannonX >> 16) - 5, (this.cannonY >> 16) - 10, this.frame >> 1, 0);
			} else {
				WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormMoveFrames[this.skinIndex], (this.cannonX >> 16) + 4, (this.cannonY >> 16) - 10, this.frame >> 1, 1);
			}
		}
		// The saucer stays drawn even while the rider is thrown.
		WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerFrames, this.cannonX >> 16, this.cannonY >> 16, this.frame >> 1, 0);
		if (this.launched) {
			WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormBigHitFrames[this.skinIndex], this.bodyX, this.bodyY, this.bodyFrame, 0);
		}
		drawRadar(g);
		// Score panel at the top left and lives panel at the right edge. The lives number is
		// centered on panel 55 by subtracting half its width from 240.
		WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 2, 70, 20, WormsCanvas.styleYellow);
		WormsCanvas.spriteLoader.drawScreenNumber(this.score, 24, 98, WormsCanvas.styleYellow);
		WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 55, 240, 70, 24, WormsCanvas.styleYellow);
		WormsCanvas.spriteLoader.drawScreenNumber(this.lives, 240 - (WormsCanvas.renderer.textWidth(55) >> 1), 98, WormsCanvas.styleYellow);
		if (this.gameOver) {
			// The black curtain grows 18 pixels per update, reaching 270 at step 15. From step 16
			// the whole screen is black, and the final score and overlay are shown.
			if (this.overTimer < 16) {
				g.setColor(0);
				g.fillRect(0, 0, 240, this.overTimer * 18);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, 240, 298);
				WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 120, 149, 17, WormsCanvas.styleYellow);
				WormsCanvas.spriteLoader.drawScreenNumber(this.score, 120, 173, WormsCanvas.styleYellow);
				WormsCanvas.screenManager.paintSoftKeys(g, -1, 0);
			}
		}
		drawHint(g);
	}

	/**
	 * Update unit physics.
	 */
	private void moveUnits() {
		this.index = 0;
		while (this.index < 8) {
			// State 1 (carried) has no case here because moveTargets lifts the unit together with
			// its target.
			if (this.units[this.index][5] != 3) {
				switch (this.units[this.index][5]) {
				case 0:
					// A walking unit bounces at the world edges. Below 0 it turns right, and above
					// 1024 pixels (67108864 in 16.16) it turns left, with [6] set to match.
					this.units[this.index][0] += this.units[this.index][2];
					if (this.units[this.index][0] >> 16 < 0) {
						this.units[this.index][0] = 0;
						this.units[this.index][6] = 0;
						this.units[this.index][2] = 0x10000;
					}
					if (this.units[this.index][0] >> 16 > 1024) {
						this.units[this.index][0] = 67108864;
						this.units[this.index][6] = 1;
						this.units[this.index][2] = -65536;
					}
					break;
				case 2:
					// Gravity, 0.5 pixel per update, is added to velocity before position. A unit
					// released with its initial -2 moves -1.5, -1, -0.5, then 0, so it climbs 3
					// pixels before falling.
					this.units[this.index][3] += gravity;
					this.units[this.index][1] += this.units[this.index][3];
					// On reaching the ground line at 266 the unit lands, stops vertically and
					// walks again with its old x speed.
					if (this.units[this.index][1] > 266 << 16) {
						this.units[this.index][1] = 266 << 16;
						this.units[this.index][3] = 0;
						this.units[this.index][5] = 0;
					}
					break;
				}
			}
			this.index++;
		}
	}

	/**
	 * Update target physics and state transitions.
	 */
	private void moveTargets() {
		this.index = 0;
		while (this.index < 8) {
			if (this.targets[0][this.index][5] != 3) {
				switch (this.targets[0][this.index][5]) {
				case 0:
					// A chasing target steers toward the unit at its own index by changing
					// velocity 0.5 pixel per update. Speed is capped at 8 pixels per update
					// horizontally and 1 vertically, so it closes in slowly from above.
					this.targets[0][this.index][0] += this.targets[0][this.index][2];
					this.targets[0][this.index][1] += this.targets[0][this.index][3];
					if (this.targets[0][this.index][0] > this.units[this.index][0]) {
						this.targets[0][this.index][2] -= 32768;
						if (this.targets[0][this.index][2] >> 16 < -8) {
							this.targets[0][this.index][2] = -8 << 16;
						}
					}
					if (this.targets[0][this.index][0] < this.units[this.index][0]) {
						this.targets[0][this.index][2] += 32768;
						if (this.targets[0][this.index][2] >> 16 > 8) {
							this.targets[0][this.index][2] = 8 << 16;
						}
					}
					if (this.targets[0][this.index][1] < this.units[this.index][1]) {
						this.targets[0][this.index][3] += 32768;
						if (this.targets[0][this.index][3] >> 16 > 1) {
							this.targets[0][this.index][3] = 1 << 16;
						}
					}
					if (this.targets[0][this.index][1] > this.units[this.index][1]) {
						this.targets[0][this.index][3] -= 32768;
						if (this.targets[0][this.index][3] >> 16 < -1) {
							this.targets[0][this.index][3] = -1 << 16;
						}
					}
					// Distances are cut to whole pixels. A squared distance below 16 means closer
					// than 4 pixels, and the target picks the unit up.
					this.deltaY = (this.targets[0][this.index][1] - this.units[this.index][1]) >> 16;
					this.deltaX = (this.targets[0][this.index][0] - this.units[this.index][0]) >> 16;
					if (this.deltaY * this.deltaY + this.deltaX * this.deltaX < 16) {
						this.targets[0][this.index][5] = 1;
						this.units[this.index][5] = 1;
					}
					break;
				case 1:
					// Target and unit rise together by half a pixel per update.
					targets[0][this.index][1] -= 32768;
					units[this.index][1] -= 32768;
					// Above y 32 the unit vanishes in an explosion, and the target turns into a
					// chaser.
					if (this.targets[0][this.index][1] >> 16 < 32) {
						addExplosion(this.targets[0][this.index][0] >> 16, this.targets[0][this.index][1] >> 16);
						this.units[this.index][5] = 3;
						this.targets[0][this.index][5] = 2;
					}
					break;
				case 2:
					// A chaser drifts up half a pixel per update on top of its steered velocity.
					// That velocity follows the player's position with the same rates and caps as
					// in state 0.
					this.targets[0][this.index][1] -= 32768;
					this.targets[0][this.index][0] += this.targets[0][this.index][2];
					this.targets[0][this.index][1] += this.targets[0][this.index][3];
					if (this.targets[0][this.index][0] > this.cannonX) {
						this.targets[0][this.index][2] -= 32768;
						if (this.targets[0][this.index][2] >> 16 < -8) {
							this.targets[0][this.index][2] = -8 << 16;
						}
					}
					if (this.targets[0][this.index][0] < this.cannonX) {
						this.targets[0][this.index][2] += 32768;
						if (this.targets[0][this.index][2] >> 16 > 8) {
							this.targets[0][this.index][2] = 8 << 16;
						}
					}
					if (this.targets[0][this.index][1] < this.cannonY) {
						this.targets[0][this.index][3] += 32768;
						if (this.targets[0][this.index][3] >> 16 > 1) {
							this.targets[0][this.index][3] = 1 << 16;
						}
					}
					if (this.targets[0][this.index][1] > this.cannonY) {
						this.targets[0][this.index][3] -= 32768;
						if (this.targets[0][this.index][3] >> 16 < -1) {
							this.targets[0][this.index][3] = -1 << 16;
						}
					}
					// Contact within 4 pixels throws the player off. The body starts at the
					// player's position with an x speed of randomBelow(8) - 4 and an upward speed
					// of 16; only one throw can run at a time.
					if (!this.launched) {
						this.deltaY = (this.targets[0][this.index][1] - this.cannonY) >> 16;
						this.deltaX = (this.targets[0][this.index][0] - this.cannonX) >> 16;
						if (this.deltaY * this.deltaY + this.deltaX * this.deltaX < 16) {
							this.launched = true;
							this.bodyX = this.cannonX >> 16;
							this.bodyY = this.cannonY >> 16;
							this.velocityX = WormsCanvas.randomBelow(8) - 4;
							this.velocityY = -16;
							this.bodyFrame = 0;
							addExplosion(this.bodyX, this.bodyY);
						}
					}
					break;
				}
			}
			this.index++;
		}
	}

	/**
	 * Draw all targets with appropriate sprites.
	 */
	private void drawTargets() {
		this.index = 0;
		while (this.index < 8) {
			if (this.targets[0][this.index][5] != 3) {
				// The frame counter [4] cycles 0..2 and advances each time the target is drawn, so
				// animation speed follows render calls rather than updates.
				switch (this.targets[0][this.index][5]) {
				case 0:
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerFrames, this.targets[0][this.index][0] >> 16, this.targets[0][this.index][1] >> 16, this.targets[0][this.index][4], this.targets[0][this.index][6]);
					this.targets[0][this.index][4]++;
					if (this.targets[0][this.index][4] > 2) {
						this.targets[0][this.index][4] = 0;
					}
					break;
				case 1:
					// A carrier draws the unit under its saucer in the player's skin, while a
					// chaser below uses spriteKind for its rider instead.
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormMoveFrames[this.skinIndex], (this.targets[0][this.index][0] >> 16) - 5, (this.targets[0][this.index][1] >> 16) - 10, 0, this.targets[0][this.index][6]);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerFrames, this.targets[0][this.index][0] >> 16, this.targets[0][this.index][1] >> 16, this.targets[0][this.index][4], this.targets[0][this.index][6]);
					this.targets[0][this.index][4]++;
					if (this.targets[0][this.index][4] > 2) {
						this.targets[0][this.index][4] = 0;
					}
					break;
				case 2:
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormMoveFrames[this.spriteKind], (this.targets[0][this.index][0] >> 16) - 5, (this.targets[0][this.index][1] >> 16) - 10, 0, this.targets[0][this.index][6]);
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerFrames, this.targets[0][this.index][0] >> 16, this.targets[0][this.index][1] >> 16, this.targets[0][this.index][4], this.targets[0][this.index][6]);
					this.targets[0][this.index][4]++;
					if (this.targets[0][this.index][4] > 2) {
						this.targets[0][this.index][4] = 0;
					}
					break;
				}
			}
			this.index++;
		}
	}

	/**
	 * Draw the units.
	 */
	private void drawUnits() {
		this.index = 0;
		while (this.index < 8) {
			if (this.units[this.index][5] != 3) {
				// Only walking and falling units are drawn here; a carried unit is drawn by
				// drawTargets together with its target.
				switch (this.units[this.index][5]) {
				case 0:
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormMoveFrames[this.skinIndex], this.units[this.index][0] >> 16, this.units[this.index][1] >> 16, this.units[this.index][4], this.units[this.index][6]);
					this.units[this.index][4]++;
					if (this.units[this.index][4] > 2) {
						this.units[this.index][4] = 0;
					}
					break;
				case 2:
					// Falling units show frame 0 of the jump sprite and do not animate.
					WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.wormJumpFrames[this.skinIndex], this.units[this.index][0] >> 16, this.units[this.index][1] >> 16, 0, this.units[this.index][6]);
					break;
				}
			}
			this.index++;
		}
	}

	/**
	 * Fire a projectile from the player's position.
	 */
	private void fireShot(int x, int y, int direction) {
		this.shotIndex = 0;
		// Takes the first free slot, one whose [0] is zero. When all 10 are busy the call returns
		// without firing.
		while (this.shotIndex < 10) {
			if (this.playerShots[this.shotIndex][0] == 0) {
				this.playerShots[this.shotIndex][0] = 0;
				// The direction doubles as the speed in pixels per update.
				this.playerShots[this.shotIndex][0] = direction;
				this.playerShots[this.shotIndex][1] = x;
				this.playerShots[this.shotIndex][2] = y;
				return;
			}
			this.shotIndex++;
		}
	}

	/**
	 * Deactivate all explosion effects.
	 */
	private void clearExplosions() {
		this.explosionIndex = 0;
		while (this.explosionIndex < this.explosions.length) {
			// -1 marks a slot as free for addExplosion.
			this.explosions[this.explosionIndex][2] = -1;
			this.explosionIndex++;
		}
	}

	/**
	 * Create a new explosion at world coordinates (x, y) in the first free slot.
	 */
	private void addExplosion(int x, int y) {
		this.explosionIndex = 0;
		while (this.explosionIndex < this.explosions.length) {
			// The first free slot is used; with all 16 busy, the explosion is dropped.
			if (this.explosions[this.explosionIndex][2] < 0) {
				this.explosions[this.explosionIndex][0] = x;
				this.explosions[this.explosionIndex][1] = y;
				this.explosions[this.explosionIndex][2] = 0;
				return;
			}
			this.explosionIndex++;
		}
	}

	/**
	 * Update and draw all active explosions.
	 *
	 * Frame 1 spawns a particle burst. Frames 0-2 play forward, frames 3-5 play backward.
	 */
	private void drawExplosions() {
		try {
			this.explosionIndex = 0;
			while (this.explosionIndex < this.explosions.length) {
				// The step counter both chooses the frame and advances here during rendering, so
				// an explosion lasts 6 render calls.
				if (this.explosions[this.explosionIndex][2] >= 0) {
					if (this.explosions[this.explosionIndex][2] == 1) {
						// The particle burst is spawned once, at step 1.
						GameView.spawnExplosion(this.explosions[this.explosionIndex][0], this.explosions[this.explosionIndex][1], 32);
					}
					if (this.explosions[this.explosionIndex][2] < 3) {
						WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.largeExplosionFrames, this.explosions[this.explosionIndex][0], this.explosions[this.explosionIndex][1] + 32, this.explosions[this.explosionIndex][2], 0);
					} else {
						// Steps 3, 4 and 5 show frames 2, 1 and 0, so the animation plays back
						// down.
						WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.largeExplosionFrames, this.explosions[this.explosionIndex][0], this.explosions[this.explosionIndex][1] + 32, 5 - this.explosions[this.explosionIndex][2], 0);
					}
					this.explosions[this.explosionIndex][2]++;
					if (this.explosions[this.explosionIndex][2] > 5) {
						this.explosions[this.explosionIndex][2] = -1;
					}
				}
				this.explosionIndex++;
			}
		} catch (Exception e) {
			// Any exception while drawing is printed, and the remaining slots are skipped for this
			// frame.
			e.printStackTrace();
		}
	}

	/**
	 * Draw a blinking pause icon for a while after a gap of more than a second between frames.
	 */
	private void drawHint(Graphics g) {
		if (this.gameOver) {
			return;
		}
		// A gap of over a second between render calls restarts the 128-step countdown. This
		// includes the first call, since lastTickTime starts at 0.
		if (System.currentTimeMillis() - this.lastTickTime > 1000L) {
			this.hintTimer = 128;
		}
		this.lastTickTime = System.currentTimeMillis();
		if (this.hintTimer < 0) {
			return;
		}
		this.hintTimer--;
		// The icon is steady while the countdown is above 32, then blinks two calls on and two off
		// until it drops below zero.
		if (this.hintTimer > 32 || (this.hintTimer & 2) != 0) {
			WormsCanvas.gun.drawCell(g, 204, 262, 0, 1);
			// A black square with two red bars is drawn over the cell.
			g.setColor(0);
			g.fillRect(206, 264, 16, 16);
			g.setColor(255, 0, 0);
			g.fillRect(209, 267, 3, 10);
			g.fillRect(216, 267, 3, 10);
		}
	}
}
