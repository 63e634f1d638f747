/*
 * Runs a missile-defence mini-game. Enemy missiles fall from the top toward three launchers and
 * two saucers while the player moves a crosshair and fires missiles from the launchers that burst
 * into growing, then shrinking, explosions. Each update reads keys, moves missiles, ages
 * explosions, tests explosions against targets, advances particles, tops up enemies and advances
 * the level. render draws the resulting state and also advances the banner, effect and blink
 * timers. All pools are fixed arrays in which a sentinel marks a free slot: y velocity 0 for
 * missiles, and a negative [2] for shots, explosions and effects. Loop indices are shared fields,
 * so these methods are not meant to run interleaved.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CpuTeam extends BaseScreen {

	// === Projectile data ===

	// Missile arrays use 7 fields per entry:
	//   [0] x pos (16.16)  [1] y pos (16.16)  [2] x vel (16.16)  [3] y vel (16.16, 0 when free)
	//   [4] target x  [5] target y  [6] target or shot index

	/** Enemy missiles falling toward the targets. */
	public static int[][] enemyMissiles = new int[256][7];

	/** Player missiles flying toward the shot targets. */
	public static int[][] interceptMissiles = new int[256][7];

	/** Explosion data: [0]=x, [1]=y, [2]=age (negative when free). */
	public static int[][] explosions = new int[256][4];

	/** Player shot targets: [0]=x, [1]=y, [2]=launcher (negative when free). */
	public static int[][] shots = new int[256][4];

	/** Current input mode. */
	public static int mode = 1;

	/** Aiming cursor position. */
	public static int cursorX;
	public static int cursorY;

	/** Loop index over the missile arrays. */
	public static int missileIndex;

	// === Positions ===

	/** Launcher positions (3 launchers). */
	public static final int[][] launchPoints = { { 16,  266 }, { 120, 274 }, { 224, 250 } };

	/** Positions targeted by enemy missiles: the 3 launchers and 2 saucers. */
	public static final int[][] targets = {
		{ 16, 266 }, { 120, 274 }, { 224, 250 },
		{ 60, 286 }, { 180, 286 }
	};

	/** Marks the targets caught in an explosion. */
	public static boolean[] targetHit = new boolean[targets.length];

	// === State ===

	public boolean        fromMap;		// ends the round after the fourth level
	/**
	 * Once set, update only waits for the action key, and render draws the closing curtain and
	 * final score.
	 */
	public boolean        ending = false;
	/**
	 * Frames since the ending began; render uses values below 16 for the curtain animation.
	 */
	public int            endTimer;
	/**
	 * Shots left; begin sets it to 99, and each level change tops it up.
	 */
	public int            shotsReserve;
	/**
	 * Launcher index 0..2 into launchPoints for the next shot; cycled while key 5 is held.
	 */
	public int            launcherType = 0;
	public int            waveTimer = 24;	// frames the level banner stays visible
	/**
	 * Set while key 5 is held with shots left; the shot fires on the first frame the key is up.
	 */
	public boolean        fireLatched = false;
	public int            score = 0;
	public int            explosionIdx;
	/**
	 * With explosionLifetime 128 and explosionLifeSplit 64, an explosion's drawn diameter grows to
	 * 64 and shrinks back to 0.
	 */
	public int            explosionLifetime = 128;	// age at which an explosion ends
	public int            explosionLifeSplit = 64;	// age at which an explosion starts shrinking
	public int            dx;
	public int            dy;
	public int            level = 0;
	/**
	 * Set to 32 whenever an enemy missile reaches its target. -1 means no countdown is running,
	 * and reaching 0 ends the round.
	 */
	public static int     countDown = -1;		// frames before the round ends
	/**
	 * Recounted from scratch by moveSprites every frame.
	 */
	public static int     activeEnemyCount;
	public static int     activeShots;
	public static int     distSq;
	public int            angle;
	public int            shotIdx;
	public int            targetIdx;
	public int            frameSet = 0;
	public int            launcherAngle;

	// === Effects ===

	/** Pool of visual effect entries (size 16). */
	public int[][] effects = new int[16][4];
	public int effectsIndex;
	/**
	 * -1 means the pause icon is hidden; drawPauseIcon sets it to 128 after a long gap between
	 * frames.
	 */
	public int blinkTimer = -1;
	/**
	 * Time of the previous render in milliseconds. Starting at 0 makes the first render always
	 * count as a long gap.
	 */
	public long lastTime = 0L;

	// === Entry point ===

	/**
	 * Resets the round state.
	 *
	 * @param fromMap  ends the round once the fourth level is passed
	 */
	public final void begin(boolean fromMap) {
		this.fromMap = fromMap;
		this.score = 0;
		// spawnCounter drives level progression, so it restarts together with the level.
		this.spawnCounter = 0;
		this.level = 0;
		this.shotsReserve = 99;
		this.launcherType = 0;
		this.ending = false;
		clearEffects();
		countDown = -1;

		// Zeroing [3] frees every missile slot, since y velocity 0 is the free marker in both
		// arrays; [4..6] keep old values until a slot is reused.
		for (missileIndex = 0; missileIndex < enemyMissiles.length; missileIndex++) {
			enemyMissiles[missileIndex][0] = 0; enemyMissiles[missileIndex][1] = 0; enemyMissiles[missileIndex][2] = 0; enemyMissiles[missileIndex][3] = 0;
			interceptMissiles[missileIndex][0] = 0; interceptMissiles[missileIndex][1] = 0; interceptMissiles[missileIndex][2] = 0; interceptMissiles[missileIndex][3] = 0;
		}
		for (shotIdx = 0; shotIdx < shots.length; shotIdx++) {
			// A shot slot is free when [2] is negative.
			shots[shotIdx][0] = -1;
			shots[shotIdx][1] = 0;
			shots[shotIdx][2] = -1;
		}

		for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
			explosions[explosionIdx][0] = 0; explosions[explosionIdx][1] = 0; explosions[explosionIdx][2] = -1;
		}

		for (targetIdx = 0; targetIdx < targets.length; targetIdx++) {
			targetHit[targetIdx] = false;
		}

		// Centers the crosshair in the 240 x 298 play area.
		cursorX = 120;
		cursorY = 149;

		// Clears any particles left over from earlier play.
		WormsCanvas.particles.deactivateAll();
	}

	// === Per-frame input and logic ===
	public final void update() {
		// Soft-left or a pause request opens the menu only while the round is still running.
		if ((WormsCanvas.consumeSoftLeft() || WormsCanvas.paused) && !this.ending) {
			WormsCanvas.screenManager.openPauseMenu(false);
		}

		// Once ending, nothing moves. The action key leaves the mini-game, passing fromMap
		// along.
		if (this.ending) {
			if (WormsCanvas.consumeAction()) {
				WormsCanvas.screenManager.openSelectMenu(this.fromMap);
			}
			this.endTimer++;
			return;
		}

		// Only mode 1 reads movement and fire keys; in other modes the simulation below still
		// runs.
		switch (mode) {
			case 1: {
				// Cursor movement and launcher selection.
				if (WormsCanvas.key4Held) {
					// The cursor moves 4 pixels per frame and stays within x 0..240 and y 0..298.
					cursorX -= 4;
					if (cursorX < 0) {
						cursorX = 0;
					}
				}

				if (WormsCanvas.key6Held) {
					cursorX += 4;
					if (cursorX >= 240) {
						cursorX = 240;
					}
				}

				if (WormsCanvas.key2Held) {
					cursorY -= 4;
					if (cursorY < 0) {
						cursorY = 0;
					}
				}

				if (WormsCanvas.key8Held) {
					cursorY += 4;
					if (cursorY >= 298) {
						cursorY = 298;
					}
				}

				// While key 5 is held the launcher advances every frame, so the shot uses
				// whichever launcher is current on the frame of release.
				if (WormsCanvas.key5Held) {
					launcherType++;
					if (launcherType > 2) {
						launcherType = 0;
					}
					if (shotsReserve > 0) {
						fireLatched = true;
					}
				}

				// The release frame spends one shot from the reserve and fires from the current
				// launcher at the cursor. Clearing fireLatched makes it fire only once per press.
				if (!WormsCanvas.key5Held && fireLatched) {
					fireLatched = false;
					shotsReserve--;
					launchShot(launcherType, cursorX, cursorY);
				}

				break;
			}
		}

		// Order matters: missiles move and detonate first, explosions then age, and targets are
		// tested against the aged explosions. Particles are advanced over all 512 slots.
		moveSprites();
		growExplosions();
		checkTargetHits();
		WormsCanvas.particles.updateParticles(512);

		// activeEnemyCount was just recounted by moveSprites. At most one enemy is added per frame
		// until six are in flight.
		if (activeEnemyCount < 6) {
			spawnEnemy();
		}

		// Levels 0 to 2 advance after more than 20 enemy spawns, adding 20 shots and restarting
		// the banner. Later levels need more than 50 spawns and add 10 shots, with no banner.
		if (level < 3) {
			if (spawnCounter > 20) {
				level++;
				waveTimer = 24;
				shotsReserve += 20;
				spawnCounter = 0;
			}
		} else if (spawnCounter > 50) {
			level++;
			shotsReserve += 10;
			spawnCounter = 0;
		}

		// level exceeds 3 only after the fourth advance, so a map round ends as soon as level 4
		// begins.
		if (this.fromMap && level > 3) {
			// The round ends after the fourth level.
			this.ending = true;
			this.endTimer = 0;
		}

		// Each enemy impact reloads countDown to 32, so the round ends about 32 frames after the
		// most recent impact.
		if (countDown > 0) {
			countDown--;
		}

		if (countDown == 0) {
			this.endTimer = 0;
			this.ending = true;
		}
	}

	// === Rendering ===

	/** Draws the full playfield, HUD, projectiles, and overlays for this mode. */
	public final void render(Graphics g) {
		// Fixes orientation 0 and a 240 x 298 screen before anything reads them.
		// MenuScreen.drawParticles only draws in orientation 0.
		GameView.orientation = 0;
		GameView.screenWidth = 240;
		GameView.screenHeight = 298;
		g.setClip(0, 0,  240, 298);
		WormsCanvas.spriteLoader.setCamera(120, 149);
		WormsCanvas.battleScreen.drawSkyGradient(g);
		drawLaunchers(g);
		// Particles of theme 0 are drawn beneath the missiles, shot markers and explosions.
		WormsCanvas.particles.drawParticles(g, 512, 0);
		drawMissiles(g);
		drawShots(g);
		drawExplosions(g);
		drawEffects(g);
		drawCursor(g, cursorX, cursorY);
		WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 0x2, 0x10, 0x14, WormsCanvas.styleYellow);
		WormsCanvas.spriteLoader.drawScreenNumber(this.score, 0x18, 0x28, WormsCanvas.styleYellow);
		// The level banner shows on frames where bit 1 of waveTimer is set, so it blinks in
		// 2-frame phases. The timer counts down here, so it runs at the render rate.
		if (waveTimer > 0) {
			if ((waveTimer & 2) > 0) {
				WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 53, 0x78, 0x2e, 0x11, WormsCanvas.styleYellow);
				WormsCanvas.spriteLoader.drawScreenNumber(this.level, 0x78, 0x46, WormsCanvas.styleYellow);
			}
			waveTimer--;
		}
		WormsCanvas.gun.drawCell(g, 210, 0, 2, 1);
		WormsCanvas.spriteLoader.drawScreenNumber(this.shotsReserve, 0xe0, 0x28, WormsCanvas.styleYellow);
		if (this.ending) {
			// The curtain grows 18 pixels per frame: at endTimer 15 it covers 270 of 298 rows.
			// From 16 on, the whole screen is black with the final score and soft keys.
			if (this.endTimer < 16) {
				g.setColor(0);
				g.fillRect(0, 0, 240, endTimer * 18);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, 240, 298);
				WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 0x78, 0x95, 0x11, WormsCanvas.styleYellow);
				WormsCanvas.spriteLoader.drawScreenNumber(this.score, 0x78, 0xad, WormsCanvas.styleYellow);
				WormsCanvas.screenManager.paintSoftKeys(g, -1, 0);
			}
		}
		// Drawn last so the pause icon sits above everything else.
		drawPauseIcon(g);
	}

	// === Explosions ===

	/** Spawns a new explosion at (x, y) with age 0. */
	private void spawnExplosion(int x, int y) {
		try {
			for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
				// Takes the first slot whose age is negative; when all 256 slots are busy the
				// explosion is dropped.
				if (explosions[explosionIdx][2] < 0) {
					explosions[explosionIdx][0] = x;
					explosions[explosionIdx][1] = y;
					explosions[explosionIdx][2] = 0;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ages all active explosions by one frame and frees the finished ones. */
	private void growExplosions() {
		for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
			if (explosions[explosionIdx][2] >= 0) {
				explosions[explosionIdx][2]++;
				// Once the age passes explosionLifetime the slot gets -3, which every negative test
				// treats as free.
				if (explosions[explosionIdx][2] > explosionLifetime) {
					explosions[explosionIdx][2] = -3;
				}
			}
		}
	}

	/** Draws all active explosions (outer ring + inner fill). */
	private void drawExplosions(Graphics g) {
		// outer red ring
		for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
			if (explosions[explosionIdx][2] >= 0) {
				// While growing, the diameter is the age itself, centered by subtracting half of
				// it. After explosionLifeSplit the diameter is explosionLifetime minus age, and the
				// offset stays centered only while explosionLifetime is twice explosionLifeSplit.
				// Example: age 96 gives diameter 32, drawn from x - (64 - 48) = x - 16.
				if (explosions[explosionIdx][2] < this.explosionLifeSplit) {
					g.setColor(0xff, 0, 0);
					// The red disc is 6 pixels wider than the yellow one, so after the second pass
					// only a 3-pixel red rim shows.
					g.fillArc(explosions[explosionIdx][0] - (explosions[explosionIdx][2] >> 1) - 3,
						explosions[explosionIdx][1] - (explosions[explosionIdx][2] >> 1) - 3,
						explosions[explosionIdx][2] + 6, explosions[explosionIdx][2] + 6, 0, 360);
				} else {
					g.setColor(0xff, 0, 0);
					g.fillArc(explosions[explosionIdx][0] - (this.explosionLifeSplit - (explosions[explosionIdx][2] >> 1)) - 3,
						explosions[explosionIdx][1] - (this.explosionLifeSplit - (explosions[explosionIdx][2] >> 1)) - 3,
						this.explosionLifetime - explosions[explosionIdx][2] + 6, this.explosionLifetime - explosions[explosionIdx][2] + 6, 0, 360);
				}
			}
		}

		// inner yellow fill
		for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
			// A separate second pass puts every yellow core above every red disc, including those
			// of overlapping explosions.
			if (explosions[explosionIdx][2] >= 0) {
				if (explosions[explosionIdx][2] < this.explosionLifeSplit) {
					g.setColor(0xff, 0xff, 0);
					g.fillArc(explosions[explosionIdx][0] - (explosions[explosionIdx][2] >> 1),
						explosions[explosionIdx][1] - (explosions[explosionIdx][2] >> 1),
						explosions[explosionIdx][2], explosions[explosionIdx][2], 0, 360);
				} else {
					g.setColor(0xff, 0xff, 0);
					g.fillArc(explosions[explosionIdx][0] - (this.explosionLifeSplit - (explosions[explosionIdx][2] >> 1)),
						explosions[explosionIdx][1] - (this.explosionLifeSplit - (explosions[explosionIdx][2] >> 1)),
						this.explosionLifetime - explosions[explosionIdx][2], this.explosionLifetime - explosions[explosionIdx][2], 0, 360);
				}
			}
		}
	}

	// === Shots ===

	/** Registers a player shot at the target and launches its missile; frees the slot if it cannot start. */
	private void launchShot(int launcher, int targetX, int targetY) {
		for (shotIdx = 0; shotIdx < shots.length; shotIdx++) {
			// Claims the first free shot slot. If no missile can start, the slot is released again
			// so no marker is drawn for it.
			if (shots[shotIdx][2] < 0) {
				shots[shotIdx][0] = targetX;
				shots[shotIdx][1] = targetY;
				shots[shotIdx][2] = launcher;
				if (!spawnCounterShot(shotIdx)) {
					shots[shotIdx][0] = 0;
					shots[shotIdx][1] = 0;
					shots[shotIdx][2] = -1;
				}
				return;
			}
		}
	}

	/** Spawns a missile from the shot's launcher toward the player's aim; fails for targets not above it. */
	private boolean spawnCounterShot(int shotIndex) {
		try {
			for (missileIndex = 0; missileIndex < enemyMissiles.length; missileIndex++) {
				// A player missile slot is free when its y velocity is 0.
				if (interceptMissiles[missileIndex][3] == 0) {
					this.dx = shots[shotIndex][0] - launchPoints[shots[shotIndex][2]][0];
					// dy is the height of the target above the launcher; a target level with or
					// below the launcher gives no upward flight, so the call fails.
					this.dy = -(shots[shotIndex][1] - launchPoints[shots[shotIndex][2]][1]);
					if (this.dy <= 0) {
						return false;
					}
					// Missiles rise 2 pixels per frame, and x speed is dx over dy doubled in 16.16
					// (shift 17), so x reaches the target on the same frame y does. Example:
					// launcher (120, 274) to target (180, 174) gives dx 60, dy 100 and x speed (60
					// << 17) / 100 = 78643, about 1.2 pixels per frame for 50 frames.
					interceptMissiles[missileIndex][3] = -131072;
					interceptMissiles[missileIndex][2] = (this.dx << 17) / this.dy;
					interceptMissiles[missileIndex][0] = launchPoints[shots[shotIndex][2]][0] << 16;
					interceptMissiles[missileIndex][1] = launchPoints[shots[shotIndex][2]][1] << 16;
					interceptMissiles[missileIndex][4] = shots[shotIndex][0];
					interceptMissiles[missileIndex][5] = shots[shotIndex][1];
					// Storing the shot index lets moveSprites free the marker when this missile
					// detonates.
					interceptMissiles[missileIndex][6] = shotIndex;
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// === Spawning ===

	/** Enemy missiles spawned in the current level. */
	public int spawnCounter = 0;

	/** Spawns an enemy missile from a random x at the top toward a random target. */
	private void spawnEnemy() {
		for (missileIndex = 0; missileIndex < enemyMissiles.length; missileIndex++) {
			if (enemyMissiles[missileIndex][3] == 0) {
				// startX and targetType are fields reused here as scratch values.
				this.startX = WormsCanvas.randomBelow(240);
				this.targetType = WormsCanvas.randomBelow(5);
				this.dx = targets[this.targetType][0] - this.startX;
				// Enemies start at y 0, so the vertical distance is simply the target's y.
				this.dy = targets[this.targetType][1];
				// Enemies fall 1 pixel per frame, and x speed is dx in 16.16 divided by dy, so x
				// arrives with y. Example: start x 100 toward target (120, 274) gives (20 << 16) /
				// 274 = 4783, about 0.07 pixels per frame.
				enemyMissiles[missileIndex][3] = 65536;
				enemyMissiles[missileIndex][2] = (this.dx << 16) / this.dy;
				enemyMissiles[missileIndex][0] = this.startX << 16;
				enemyMissiles[missileIndex][1] = 0;
				enemyMissiles[missileIndex][4] = targets[this.targetType][0];
				enemyMissiles[missileIndex][5] = targets[this.targetType][1];
				enemyMissiles[missileIndex][6] = this.targetType;
				// Counts toward the level advance in update.
				spawnCounter++;
				return;
			}
		}
	}

	public int startX;
	public int targetType;

	// === Projectile motion ===

	/**
	 * Advances enemy and player missiles by one frame.
	 * Enemies fall toward targets; player missiles fly toward detonation points.
	 * Collision checks trigger explosions, effects, and score awards.
	 */
	private void moveSprites() {
		try {
			// Both counts are rebuilt from scratch each call; update reads activeEnemyCount right after
			// this method returns.
			activeEnemyCount = 0;
			activeShots = 0;

			for (missileIndex = 0; missileIndex < enemyMissiles.length; missileIndex++) {
				// enemy missile
				if (enemyMissiles[missileIndex][3] != 0) {
					activeEnemyCount++;
					enemyMissiles[missileIndex][0] += enemyMissiles[missileIndex][2];
					enemyMissiles[missileIndex][1] += enemyMissiles[missileIndex][3];
					this.dx = Math.abs(enemyMissiles[missileIndex][4] - (enemyMissiles[missileIndex][0] >> 16));
					this.dy = Math.abs(enemyMissiles[missileIndex][5] - (enemyMissiles[missileIndex][1] >> 16));
					// An enemy detonates once it is within 4 pixels of its target on both axes;
					// until then it may leave a random dust trail.
					if (this.dx >= 4 || this.dy >= 4) {
						if (WormsCanvas.randomBelow(10) > 6) {
							GameView.spawnDust(enemyMissiles[missileIndex][0] >> 16, enemyMissiles[missileIndex][1] >> 16);
						}
					} else {
						enemyMissiles[missileIndex][3] = 0;
						spawnExplosion(enemyMissiles[missileIndex][4], enemyMissiles[missileIndex][5]);
						addEffect(enemyMissiles[missileIndex][4], enemyMissiles[missileIndex][5]);
						// Every impact restarts the round-ending countdown.
						countDown = 32;
					}
					// A missile that has arrived or been destroyed is not tested again.
					for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
						if (explosions[explosionIdx][2] >= 0 && enemyMissiles[missileIndex][3] != 0) {
							// Each axis gap is reduced by 8, but not below 0, before squaring. The
							// kill radius is half the age while the explosion grows, and half of
							// explosionLifetime minus age while it shrinks. Example: at age 40 the
							// radius is 20, so distSq must stay below 400.
							this.dx = Math.max(0, Math.abs(explosions[explosionIdx][0] - (enemyMissiles[missileIndex][0] >> 16)) - 8);
							this.dy = Math.max(0, Math.abs(explosions[explosionIdx][1] - (enemyMissiles[missileIndex][1] >> 16)) - 8);
							distSq = this.dx * this.dx + this.dy * this.dy;
							if (explosions[explosionIdx][2] < this.explosionLifeSplit) {
								if (distSq < (explosions[explosionIdx][2] >> 1) * (explosions[explosionIdx][2] >> 1)) {
									enemyMissiles[missileIndex][3] = 0;
									// Each kill scores 73 and shows a large explosion effect where
									// the missile was.
									this.score += 73;
									addEffect(enemyMissiles[missileIndex][0] >> 16, enemyMissiles[missileIndex][1] >> 16);
								}
							} else if (distSq < (this.explosionLifetime - explosions[explosionIdx][2] >> 1) * (this.explosionLifetime - explosions[explosionIdx][2] >> 1)) {
								enemyMissiles[missileIndex][3] = 0;
								this.score += 73;
								addEffect(enemyMissiles[missileIndex][0] >> 16, enemyMissiles[missileIndex][1] >> 16);
							}
						}
					}
					if (enemyMissiles[missileIndex][0] >> 16 < 0 && enemyMissiles[missileIndex][0] >> 16 > 240) {
						enemyMissiles[missileIndex][3] = 0;
					} else if (enemyMissiles[missileIndex][0] >> 16 < 0 && enemyMissiles[missileIndex][0] >> 16 > 240) {
						enemyMissiles[missileIndex][3] = 0;
					}
				}

				// player missile
				if (interceptMissiles[missileIndex][3] != 0) {
					activeShots++;
					interceptMissiles[missileIndex][0] += interceptMissiles[missileIndex][2];
					interceptMissiles[missileIndex][1] += interceptMissiles[missileIndex][3];
					this.dx = Math.abs(interceptMissiles[missileIndex][4] - (interceptMissiles[missileIndex][0] >> 16));
					this.dy = Math.abs(interceptMissiles[missileIndex][5] - (interceptMissiles[missileIndex][1] >> 16));
					// Player missiles detonate within 6 pixels of the aim point, freeing the shot
					// marker through the index kept in [6].
					if (this.dx >= 6 || this.dy >= 6) {
						if (WormsCanvas.randomBelow(10) > 6) {
							GameView.spawnDust(interceptMissiles[missileIndex][0] >> 16, interceptMissiles[missileIndex][1] >> 16);
						}
					} else {
						shots[interceptMissiles[missileIndex][6]][2] = -1;
						interceptMissiles[missileIndex][3] = 0;
						spawnExplosion(interceptMissiles[missileIndex][4], interceptMissiles[missileIndex][5]);
						addEffect(interceptMissiles[missileIndex][4], interceptMissiles[missileIndex][5]);
					}
					// A missile that missed its aim point is freed, with its marker, once it
					// leaves the screen.
					if (interceptMissiles[missileIndex][0] >> 16 < 0 || interceptMissiles[missileIndex][0] >> 16 > 240) {
						shots[interceptMissiles[missileIndex][6]][2] = -1;
						interceptMissiles[missileIndex][3] = 0;
					} else if (interceptMissiles[missileIndex][1] >> 16 < 0 || interceptMissiles[missileIndex][1] >> 16 > 298) {
						shots[interceptMissiles[missileIndex][6]][2] = -1;
						interceptMissiles[missileIndex][3] = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Draws all active enemy and player missiles. */
	private void drawMissiles(Graphics g) {
		for (missileIndex = 0; missileIndex < enemyMissiles.length; missileIndex++) {
			if (enemyMissiles[missileIndex][3] != 0) {
				// The heading from the velocity pair is offset by 1152, masked to 12 bits and
				// shifted down by 8, giving one of 16 rotation frames; the addition binds tighter
				// than the mask.
				this.angle = 1152 + SpriteLoader.angleOf(enemyMissiles[missileIndex][2], enemyMissiles[missileIndex][3]) & 0xfff;
				this.angle = this.angle >> 8;
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.impactFragFrames, enemyMissiles[missileIndex][0] >> 16, (enemyMissiles[missileIndex][1] >> 16) + 6, this.angle, 0);
			}
			if (interceptMissiles[missileIndex][3] != 0) {
				this.angle = 1152 + SpriteLoader.angleOf(interceptMissiles[missileIndex][2], interceptMissiles[missileIndex][3]) & 0xfff;
				this.angle = this.angle >> 8;
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.impactFragFrames, interceptMissiles[missileIndex][0] >> 16, (interceptMissiles[missileIndex][1] >> 16) + 6, this.angle, 0);
			}
		}
	}

	// === Cursor ===

	/** Draws the crosshair cursor at (x, y). */
	private static void drawCursor(Graphics g, int x, int y) {
		// The crosshair frame is drawn with a y offset of 10 from the cursor point.
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.crosshairFrames, x, y + 10, 0, 0);
	}

	// === Shot markers ===

	/** Draws a red square marker for each active player shot. */
	private void drawShots(Graphics g) {
		for (shotIdx = 0; shotIdx < shots.length; shotIdx++) {
			if (shots[shotIdx][2] >= 0) {
				g.setColor(0xff, 0, 0);
				// 8 x 8 square centered on the aim point.
				g.drawRect(shots[shotIdx][0] - 4, shots[shotIdx][1] - 4, 8, 8);
			}
		}
	}

	// === Target hit detection ===

	/** Checks all explosions against all targets. Sets targetHit[] on overlap.
	 *  Explosions grow until explosionLifeSplit and shrink afterwards. */
	private void checkTargetHits() {
		for (targetIdx = 0; targetIdx < targets.length; targetIdx++) {
			for (explosionIdx = 0; explosionIdx < explosions.length; explosionIdx++) {
				if (explosions[explosionIdx][2] >= 0) {
					this.dx = Math.abs(explosions[explosionIdx][0] - targets[targetIdx][0]);
					this.dy = Math.abs(explosions[explosionIdx][1] - targets[targetIdx][1]);
					distSq = this.dx * this.dx + this.dy * this.dy;
					if (explosions[explosionIdx][2] < this.explosionLifeSplit) {
						// Unlike the missile test, the radius here is the full age while growing
						// and the full explosionLifetime minus age while shrinking, with no 8-pixel
						// reduction. Example: at age 30 any target within 30 pixels is flagged.
						if (distSq < explosions[explosionIdx][2] * explosions[explosionIdx][2]) {
							targetHit[targetIdx] = true;
						}
					} else if (distSq < (this.explosionLifetime - explosions[explosionIdx][2]) * (this.explosionLifetime - explosions[explosionIdx][2])) {
						targetHit[targetIdx] = true;
					}
				}
			}
		}
	}

	// === Launchers and targets ===

	/** Draws the 3 launchers aimed at the cursor and the 2 saucers with their worms. */
	private void drawLaunchers(Graphics g) {
		// Each launcher's frame comes from its direction to the cursor: 1152 minus the angle,
		// masked to 12 bits and divided by 228, gives frames 0 to 17.
		this.launcherAngle = (1152 - SpriteLoader.angleOf(cursorX - targets[0][0], cursorY - targets[0][1]) & 0xfff) / 228;
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormRocketAimFrames[this.frameSet], targets[0][0], targets[0][1], this.launcherAngle, 0);

		this.launcherAngle = (1152 - SpriteLoader.angleOf(cursorX - targets[1][0], cursorY - targets[1][1]) & 0xfff) / 228;
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormRocketAimFrames[this.frameSet], targets[1][0], targets[1][1], this.launcherAngle, 0);

		this.launcherAngle = (1152 - SpriteLoader.angleOf(cursorX - targets[2][0], cursorY - targets[2][1]) & 0xfff) / 228;
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormRocketAimFrames[this.frameSet], targets[2][0], targets[2][1], this.launcherAngle, 0);

		// Each saucer target is drawn with a worm placed 11 pixels above it and slightly to the
		// side.
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[this.frameSet], targets[3][0] - 4, targets[3][1] - 11, 0, 0);
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, targets[3][0], targets[3][1], 1, 0);
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[this.frameSet], targets[4][0] + 2, targets[4][1] - 11, 0, 1);
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, targets[4][0], targets[4][1], 0, 0);
	}

	// === Visual effects ===

	private void clearEffects() {
		// Reuses explosionIdx as its loop index. Only the age field is set to -1, which marks each
		// slot free.
		for (explosionIdx = 0; explosionIdx < effects.length; explosionIdx++) {
			effects[explosionIdx][2] = -1;
		}
	}

	/** Starts a new explosion effect at (x, y). */
	private void addEffect(int x, int y) {
		try {
			for (effectsIndex = 0; effectsIndex < effects.length; effectsIndex++) {
				// When all 16 effect slots are busy, the new effect is dropped.
				if (effects[effectsIndex][2] < 0) {
					effects[effectsIndex][0] = x;
					effects[effectsIndex][1] = y;
					effects[effectsIndex][2] = 0;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Draws all active effect entries (large explosion sprite frames). */
	private void drawEffects(Graphics g) {
		try {
			for (explosionIdx = 0; explosionIdx < effects.length; explosionIdx++) {
				if (effects[explosionIdx][2] < 0) {
					continue;
				}
				// At age 1 a GameView explosion of size 32 is started, once per effect.
				if (effects[explosionIdx][2] == 1) {
					GameView.spawnExplosion(effects[explosionIdx][0], effects[explosionIdx][1], 32);
				}
				// Frames run 0, 1, 2, and then 5 - age gives 2, 1, 0, so the sprite swells and
				// collapses over six renders.
				if (effects[explosionIdx][2] < 3) {
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.largeExplosionFrames, effects[explosionIdx][0], effects[explosionIdx][1] + 32, effects[explosionIdx][2], 0);
				} else {
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.largeExplosionFrames, effects[explosionIdx][0], effects[explosionIdx][1] + 32, 5 - effects[explosionIdx][2], 0);
				}
				// The age advances here, so effects are timed by render calls, not by updates.
				effects[explosionIdx][2]++;
				if (effects[explosionIdx][2] > 5) {
					effects[explosionIdx][2] = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Draws a blinking pause icon at the bottom right for a while after a gap of
	 *  more than one second between frames; it blinks during the last 32 frames. */
	private void drawPauseIcon(Graphics g) {
		if (this.ending) {
			return;
		}
		// A gap of over one second between renders restarts the 128-frame display.
		if (System.currentTimeMillis() - this.lastTime > 1000L) {
			this.blinkTimer = 128;
		}
		this.lastTime = System.currentTimeMillis();
		if (this.blinkTimer < 0) {
			return;
		}
		this.blinkTimer--;
		// The icon is solid while blinkTimer is above 32, then shows only on frames where bit 1 is
		// set until the timer drops below 0.
		if (this.blinkTimer > 32 || (this.blinkTimer & 2) != 0) {
			WormsCanvas.gun.drawCell(g, 204, 262, 0, 1);
			// Draws a pause symbol: a black square with two red bars.
			g.setColor(0);
			g.fillRect(206, 264, 16, 16);
			g.setColor(0xff, 0, 0);
			g.fillRect(209, 267, 3, 10);
			g.fillRect(216, 267, 3, 10);
		}
	}
}
