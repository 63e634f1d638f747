/*
 * Runs one missile-defence round on a 320 by 240 screen in which startGame resets every pool,
 * updateGame advances one frame, and drawScene paints that frame. Enemy warheads fall from the top
 * toward one of five sites. The player steers a crosshair, and releasing fire marks a target and
 * sends an interceptor there from the selected city. Missiles, target markers, explosions and
 * sparks live in fixed arrays of slots that are reused once marked free, and loops share the index
 * fields loopIndex, slotIndex and launchIndex. Explosions destroy warheads and mark sites, and a
 * warhead that reaches its site starts endDelay, which ends the game 32 updates later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShootingScreen extends BaseScreen {
	/**
	 * Launch points, indexed by selectedCity (0 to 2). They repeat the first three
	 * sitePositions.
	 */
	public static final int[][] cityPositions = {
		{ 16, 208 },
		{ 160, 216 },
		{ 304, 192 }
	};

	/**
	 * Enemy warheads pick among all five entries through Engine.randomInt(5). Entries 0 to 2 are
	 * drawn as cities turned toward the cursor, and entries 3 and 4 as launcher sites 20 pixels
	 * lower.
	 */
	public static final int[][] sitePositions = {
		{ 16, 208 },
		{ 160, 216 },
		{ 304, 192 },
		{ 80, 208 + 20 },
		{ 240, 208 + 20 }
	};

	/**
	 * Set by markHitSites when an explosion covers a site, and cleared only by startGame.
	 */
	public static boolean[] siteHit = new boolean[sitePositions.length];

	/**
	 * Only state 1 is handled by updateGame, and it is where the cursor moves and shots are fired.
	 */
	public static int gameState = 1;
	public static int cursorX, cursorY;

	public boolean demoMode;
	public boolean gameOver = false;
	public int overTimer;

	/**
	 * Starts at 99, drops by one for each released shot, and gains 20 or 10 at each wave change.
	 */
	public int ammo;
	public int selectedCity = 0;
	/**
	 * Counted down in drawScene, so the wave banner lasts 24 painted frames.
	 */
	public int bannerTimer = 24;
	/**
	 * Set while fire is held with ammo left, so a single release fires exactly one shot.
	 */
	public boolean fireLatched = false;

	public int score = 0;

	public static int loopIndex;
	public int slotIndex;
	/**
	 * An explosion grows until age blastLifeSplit, shrinks after that, and is freed once its age
	 * passes blastLifetime.
	 */
	public int blastLifetime = 128;
	public int blastLifeSplit = 64;
	public int tempDx, tempDy;
	public int spawnedThisWave = 0;
	public int wave = 0;
	public int spawnX, spawnType;
	/**
	 * -1 means idle. Each warhead that arrives sets it to 32, which restarts the countdown.
	 */
	public static int endDelay = -1;

	/**
	 * Recounted from zero on every moveMissiles pass. Warheads freed during that pass are still
	 * counted.
	 */
	public static int activeEnemyCount, activeShotCount, distanceSq;
	public int frame, launchIndex, siteIndex;

	// Missiles: 0/1 position, 2/3 velocity (16.16), 4/5 target, 6 site or shot index
	public static int[][] enemyMissiles = new int[256][7];
	/**
	 * Same layout as enemyMissiles. A slot is free while index 3 (vertical velocity) is 0, and
	 * index 6 names the launchedShots slot of its target marker.
	 */
	public static int[][] interceptMissiles = new int[256][7];
	// Explosions: 0/1 position, 2 age in frames (negative = free slot)
	public static int[][] explosions = new int[256][4];
	// Shot targets: 0/1 position, 2 city (negative = free slot)
	public static int[][] launchedShots = new int[256][4];

	/**
	 * Selects the frames taken from Engine.cityFrames and Engine.siteFrames.
	 */
	public int themeIndex = 0;
	public int angle;

	/**
	 * Sixteen short blast animations: 0/1 position, 2 age in frames, where -1 means a free slot.
	 */
	public int[][] sparks = new int[16][4];
	public int sparkIndex;
	/**
	 * Frames left for the idle warning, set to 128 after a gap of more than one second between
	 * frames.
	 */
	public int idleTimer = -1;
	public long lastTickMillis = 0;

	/**
	 * Puts every pool back into its free state and the cursor at screen centre. It must run before
	 * the first updateGame of a round.
	 */
	public final void startGame(boolean demo) {
		demoMode = demo;

		score = 0;
		wave = 0;
		spawnedThisWave = 0;
		ammo = 99;
		selectedCity = 0;
		gameOver = false;
		clearSparks();
		endDelay = -1;

		// Zeroing the vertical velocity at index 3 is what frees a missile slot, because every
		// pool scan tests index 3 against 0.
		for (loopIndex = 0; loopIndex < enemyMissiles.length; loopIndex++) {
			enemyMissiles[loopIndex][0] = 0;
			enemyMissiles[loopIndex][1] = 0;
			enemyMissiles[loopIndex][2] = 0;
			enemyMissiles[loopIndex][3] = 0;
			interceptMissiles[loopIndex][0] = 0;
			interceptMissiles[loopIndex][1] = 0;
			interceptMissiles[loopIndex][2] = 0;
			interceptMissiles[loopIndex][3] = 0;
		}

		// A city of -1 frees each target slot.
		for (launchIndex = 0; launchIndex < launchedShots.length; launchIndex++) {
			launchedShots[launchIndex][0] = -1;
			launchedShots[launchIndex][1] = 0;
			launchedShots[launchIndex][2] = -1;
		}

		for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
			explosions[slotIndex][0] = 0;
			explosions[slotIndex][1] = 0;
			// A negative age marks an explosion slot as free.
			explosions[slotIndex][2] = -1;
		}

		for (siteIndex = 0; siteIndex < sitePositions.length; siteIndex++)
			siteHit[siteIndex] = false;

		cursorX = 160;
		cursorY = 120;

		// Clears the shared particle pool so effects from an earlier round are not kept.
		Engine.particles.clearActive();
	}

	/**
	 * Per frame: input first, then flight and collisions, then explosion ageing, then site hits,
	 * particles, spawning, and finally the wave and end-of-game counters.
	 */
	public final void updateGame() {
		if ((Engine.isActionHeld() || Engine.startHeld) && !gameOver)
			Engine.effectPlayer.start(false);

		// Process game loop
		if (gameOver) {
			// After game over, only a release of the action input matters. overTimer keeps
			// counting up and drives the fade in drawScene.
			if (Engine.isActionReleased())
				Engine.effectPlayer.finish(demoMode);
			overTimer++;
			return;
		} else
			switch (gameState) {
				case 1:
					// The cursor moves 4 pixels per frame along each held direction.
					if (Engine.leftHeld) {
						cursorX -= 4;
						if (cursorX < 0) cursorX = 0;
					}
					if (Engine.rightHeld) {
						cursorX += 4;
						if (cursorX >= 320) cursorX = 320;
					}
					if (Engine.upHeld) {
						cursorY -= 4;
						if (cursorY < 0) cursorY = 0;
					}
					if (Engine.downHeld) {
						cursorY += 4;
						if (cursorY >= 240) cursorY = 240;
					}
					// While fire is held, the launch city advances every
					// frame. The shot goes out on release from whichever city was selected last.
					if (Engine.fireHeld) {
						// Example: holding fire for four frames starting from city 0 steps through
						// 1, 2, 0 and 1, so the shot leaves from city 1.
						selectedCity++;
						if (selectedCity > 2) selectedCity = 0;
						// Latch into fire mode
						if (ammo > 0) fireLatched = true;
					}
					if (!Engine.fireHeld && fireLatched) {
						fireLatched = false;
						ammo--;

						launchInterceptor(selectedCity, cursorX, cursorY);
					}
					break;
			}

		// Explosions created in this pass start at age 0, and ageExplosions raises them to 1
		// before they are drawn or tested against sites.
		moveMissiles();
		ageExplosions();
		markHitSites();
		Engine.particles.updateParticles(512);

		// Spawn enemy missiles while few are in flight
		if (activeEnemyCount < 6)
			spawnEnemyMissile();

		// Waves 0 to 2 each end after 21 spawns, adding 20 ammo and showing the banner again. From
		// wave 3 on, a wave ends after 51 spawns and adds 10 ammo with no banner.
		if (wave < 3) {
			if (spawnedThisWave > 20) {
				wave++;
				bannerTimer = 24;
				ammo += 20;
				spawnedThisWave = 0;
			}
		} else {
			if (spawnedThisWave > 50) {
				wave++;
				ammo += 10;
				spawnedThisWave = 0;
			}
		}

		// A demo round ends as soon as the fourth wave is reached.
		if (demoMode && wave > 3) {
			gameOver = true;
			overTimer = 0;
		}
		// endDelay is set to 32 inside moveMissiles and then counts down, reaching 0 on the 32nd
		// update counting the one that set it. The idle value -1 is left alone.
		if (endDelay > 0)
			endDelay--;
		if (endDelay == 0) {
			overTimer = 0;
			gameOver = true;
		}
	}

	/**
	 * Paints back to front: background, sites, particle layer 0, missiles, target markers,
	 * explosions, sparks, crosshair, HUD, game-over fade, then the idle warning.
	 */
	public final void drawScene(Graphics g) {
		Display.mode = 0;
		Display.width = 320;
		Display.height = 240;

		g.setClip(0, 0, 320, 240);
		Engine.spriteRenderer.setGraphics(160, 120);
		Engine.background.render(g, -20);

		drawCities(g);
		Engine.particles.renderParticles(g, 512, 0);

		drawMissiles(g);
		drawShotTargets(g);
		drawExplosions(g);
		drawSparks(g);

		drawCrosshair(g, cursorX, cursorY);

		// Draw game HUD
		Engine.spriteSheet.paintSprite(SpriteRenderer.graphics, 54, 2, 16, 20, Engine.fontColor);
		Engine.spriteRenderer.drawDigitsAbs(score, 24, 40, Engine.fontColor);

		if (bannerTimer > 0) {
			// Bit 1 of the timer shows the banner for two frames and hides it for two.
			if ((bannerTimer & 0x02) > 0) {
				Engine.spriteSheet.paintSprite(SpriteRenderer.graphics, 53, 160, 46, 17, Engine.fontColor);
				Engine.spriteRenderer.drawDigitsAbs(wave, 160, 70, Engine.fontColor);
			}
			bannerTimer--;
		}

		Engine.hud.render(g, 290, 0, 2, 1);
		Engine.spriteRenderer.drawDigitsAbs(ammo, 304, 40, Engine.fontColor);

		if (gameOver) {
			// The black fade grows 15 rows per frame. For example, overTimer 8 covers 120 rows,
			// and from 16 on the whole screen is covered and the final score is shown.
			if (overTimer < 16) {
				g.setColor(0x000000);
				g.fillRect(0, 0, 320, overTimer * 15);
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, 320, 240);

				Engine.spriteSheet.paintSprite(SpriteRenderer.graphics, 54, 160, 120, 17, Engine.fontColor);
				Engine.spriteRenderer.drawDigitsAbs(score, 160, 144, Engine.fontColor);
				Engine.effectPlayer.render(g, -1, 0);
			}
		}

		drawIdleWarning(g);
	}

	// Add a new explosion at a position
	private void addExplosion(int x, int y) {
		// Fills the first free slot. When all 256 are busy, the explosion is dropped.
		try {
			for (slotIndex = 0; slotIndex < explosions.length; slotIndex++)
				if (explosions[slotIndex][2] < 0) {
					explosions[slotIndex][0] = x;
					explosions[slotIndex][1] = y;
					explosions[slotIndex][2] = 0;
					break;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Add to the age of an existing explosion
	private void ageExplosions() {
		for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
			if (explosions[slotIndex][2] >= 0) {
				explosions[slotIndex][2]++;

				// Any negative age frees the slot, so addExplosion can reuse it on the next call.
				if (explosions[slotIndex][2] > blastLifetime) explosions[slotIndex][2] = -3;
			}
		}
	}

	// Draw the explosions that have been spawned
	private void drawExplosions(Graphics g) {
		// Draw glow
		for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
			if (explosions[slotIndex][2] >= 0) {
				// The diameter equals the age up to blastLifeSplit, then shrinks as blastLifetime -
				// age. Example: age 80 gives 48. The centring term blastLifeSplit - age / 2 equals
				// half that diameter only while blastLifetime is twice blastLifeSplit.
				if (explosions[slotIndex][2] < blastLifeSplit) {
					g.setColor(0xff, 0x00, 0);
					// The red glow is 6 pixels wider than the yellow core drawn in the loop below
					// and is shifted 3 pixels, so it rings the core. Example: at age 20 the core
					// is 20 wide from x - 10, and the glow is 26 wide from x - 13.
					g.fillArc(explosions[slotIndex][0] - (explosions[slotIndex][2] >> 1) - 3, explosions[slotIndex][1] - (explosions[slotIndex][2] >> 1) - 3, explosions[slotIndex][2] + 6, explosions[slotIndex][2] + 6, 0, 360);
				} else {
					g.setColor(0xff, 0x00, 0);
					g.fillArc(explosions[slotIndex][0] - (blastLifeSplit - (explosions[slotIndex][2] >> 1)) - 3, explosions[slotIndex][1] - (blastLifeSplit - (explosions[slotIndex][2] >> 1)) - 3, blastLifetime - explosions[slotIndex][2] + 6, blastLifetime - explosions[slotIndex][2] + 6, 0, 360);
				}
			}
		}

		// Draw heat
		for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
			if (explosions[slotIndex][2] >= 0) {
				if (explosions[slotIndex][2] < blastLifeSplit) {
					g.setColor(0xff, 0xff, 0);
					g.fillArc(explosions[slotIndex][0] - (explosions[slotIndex][2] >> 1), explosions[slotIndex][1] - (explosions[slotIndex][2] >> 1), explosions[slotIndex][2], explosions[slotIndex][2], 0, 360);
				} else {
					g.setColor(0xff, 0xff, 0);
					g.fillArc(explosions[slotIndex][0] - (blastLifeSplit - (explosions[slotIndex][2] >> 1)), explosions[slotIndex][1] - (blastLifeSplit - (explosions[slotIndex][2] >> 1)), blastLifetime - explosions[slotIndex][2], blastLifetime - explosions[slotIndex][2], 0, 360);
				}
			}
		}
	}

	// Launch an interceptor at a target
	private void launchInterceptor(int city, int targetX, int targetY) {

		// Takes the first free marker slot. If startInterceptor refuses, the slot is freed again
		// so no marker is drawn. With no free slot, nothing happens.
		for (launchIndex = 0; launchIndex < launchedShots.length; launchIndex++) {
			if (launchedShots[launchIndex][2] < 0) {
				launchedShots[launchIndex][0] = targetX;
				launchedShots[launchIndex][1] = targetY;
				launchedShots[launchIndex][2] = city;
				if (!startInterceptor(launchIndex)) {
					launchedShots[launchIndex][0] = 0;
					launchedShots[launchIndex][1] = 0;
					launchedShots[launchIndex][2] = -1;
				}

				break;
			}
		}
	}

	// Start an interceptor flying from its city toward the shot target
	private boolean startInterceptor(int index) {
		try {
			for (loopIndex = 0; loopIndex < enemyMissiles.length; loopIndex++) {
				if (interceptMissiles[loopIndex][3] == 0) {
					// tempDy is the height of the target above the city. A target at or below the
					// city's height is refused.
					tempDx = launchedShots[index][0] - cityPositions[launchedShots[index][2]][0];
					tempDy = -(launchedShots[index][1] - cityPositions[launchedShots[index][2]][1]);
					if (tempDy <= 0) return false;

					// Upward speed is fixed at 2 pixels per frame, and the horizontal speed is
					// scaled so both axes reach the target together. Example: city (160,216) and
					// target (200,116) give dx 40 and dy 100, so vx = (40 << 17) / 100 = 52428,
					// about 0.8 pixels per frame, which covers 40 pixels in the 50 frames needed
					// to climb 100.
					interceptMissiles[loopIndex][3] = -2 << 16;
					interceptMissiles[loopIndex][2] = (tempDx << 17) / tempDy;

					interceptMissiles[loopIndex][0] = cityPositions[launchedShots[index][2]][0] << 16;
					interceptMissiles[loopIndex][1] = cityPositions[launchedShots[index][2]][1] << 16;

					interceptMissiles[loopIndex][4] = launchedShots[index][0];
					interceptMissiles[loopIndex][5] = launchedShots[index][1];
					interceptMissiles[loopIndex][6] = index;

					return true;
				}
			}
				
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Start a new enemy missle falling
	private void spawnEnemyMissile() {
		// Fills the first free warhead slot. When none is free, nothing spawns and spawnedThisWave
		// is unchanged.
		for (loopIndex = 0; loopIndex < enemyMissiles.length; loopIndex++) {
			if (enemyMissiles[loopIndex][3] == 0) {
				spawnX = Engine.randomInt(320);
				spawnType = Engine.randomInt(5);

				tempDx = sitePositions[spawnType][0] - spawnX;
				tempDy = sitePositions[spawnType][1];

				// The warhead falls 1 pixel per frame from y 0, so it reaches the target height
				// after as many frames as the target's y. Horizontal speed is set to match.
				// Example: spawnX 100 aimed at (160,216) gives vx = (60 << 16) / 216 = 18204,
				// about 0.28 pixels per frame.
				enemyMissiles[loopIndex][3] = 1 << 16;
				enemyMissiles[loopIndex][2] = (tempDx << 16) / tempDy;
				enemyMissiles[loopIndex][0] = spawnX << 16;
				enemyMissiles[loopIndex][1] = 0;

				enemyMissiles[loopIndex][4] = sitePositions[spawnType][0];
				enemyMissiles[loopIndex][5] = sitePositions[spawnType][1];
				enemyMissiles[loopIndex][6] = spawnType;

				spawnedThisWave++;
				break;
			}
		}
	}

	/**
	 * Updates both missile pools in one loop over the shared slot index. Positions are in 16.16,
	 * and targets are compared in whole pixels.
	 */
	private void moveMissiles() {
		try {
			activeEnemyCount = 0;
			activeShotCount = 0;
			for (loopIndex = 0; loopIndex < enemyMissiles.length; loopIndex++) {
				// Enemy warhead update
				if (enemyMissiles[loopIndex][3] != 0) {
					activeEnemyCount++;
					enemyMissiles[loopIndex][0] = enemyMissiles[loopIndex][0] + enemyMissiles[loopIndex][2];
					enemyMissiles[loopIndex][1] = enemyMissiles[loopIndex][1] + enemyMissiles[loopIndex][3];

					tempDx = Math.abs(enemyMissiles[loopIndex][4] - (enemyMissiles[loopIndex][0] >> 16));
					tempDy = Math.abs(enemyMissiles[loopIndex][5] - (enemyMissiles[loopIndex][1] >> 16));

					// A warhead within 4 pixels of its target on both axes detonates at the target
					// itself and starts the end-of-game countdown.
					if (tempDx < 4 && tempDy < 4) {
						enemyMissiles[loopIndex][3] = 0;
						addExplosion(enemyMissiles[loopIndex][4], enemyMissiles[loopIndex][5]);
						addSpark(enemyMissiles[loopIndex][4], enemyMissiles[loopIndex][5]);

						endDelay = 32;
					} else {
						if (Engine.randomInt(10) > 6)
							Display.addEffect(enemyMissiles[loopIndex][0] >> 16, enemyMissiles[loopIndex][1] >> 16);
					}

					// Check for explosions; a warhead that has arrived or been destroyed is not
					// tested again.
					for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
						if (explosions[slotIndex][2] >= 0 && enemyMissiles[loopIndex][3] != 0) {
							// Each axis offset has 8 subtracted, but not below 0, before squaring.
							// The kill radius is half the current diameter, the radius of the drawn
							// yellow core.
							tempDx = Math.max(0, Math.abs(explosions[slotIndex][0] - (enemyMissiles[loopIndex][0] >> 16)) - 8);
							tempDy = Math.max(0, Math.abs(explosions[slotIndex][1] - (enemyMissiles[loopIndex][1] >> 16)) - 8);
							// Example: an explosion of age 40 at (100,100) and a warhead at
							// (115,100) give tempDx 15 - 8 = 7 and distanceSq 49, which is under
							// 20 * 20 = 400, so the warhead dies and 73 points are added.
							distanceSq = tempDx * tempDx + tempDy * tempDy;

							if (explosions[slotIndex][2] < blastLifeSplit) {
								// Expanding explosion
								if (distanceSq < (explosions[slotIndex][2] >> 1) * (explosions[slotIndex][2] >> 1)) {
									enemyMissiles[loopIndex][3] = 0;
									score += 73;
									addSpark(enemyMissiles[loopIndex][0] >> 16, enemyMissiles[loopIndex][1] >> 16);
								}
							} else {
								// Contracting explosion
								if (distanceSq < (blastLifetime - explosions[slotIndex][2] >> 1) * (blastLifetime - explosions[slotIndex][2] >> 1)) {
									enemyMissiles[loopIndex][3] = 0;
									score += 73;
									addSpark(enemyMissiles[loopIndex][0] >> 16, enemyMissiles[loopIndex][1] >> 16);
								}
							}
						}
					}

					if (enemyMissiles[loopIndex][0] >> 16 < 0 && (enemyMissiles[loopIndex][0] >> 16) > 320)
						enemyMissiles[loopIndex][3] = 0;
					else
					if (enemyMissiles[loopIndex][0] >> 16 < 0 && (enemyMissiles[loopIndex][0] >> 16) > 320)
						enemyMissiles[loopIndex][3] = 0;
				}

				// User warhead update
				if (interceptMissiles[loopIndex][3] != 0) {
					activeShotCount++;
					interceptMissiles[loopIndex][0] = interceptMissiles[loopIndex][0] + interceptMissiles[loopIndex][2];
					interceptMissiles[loopIndex][1] = interceptMissiles[loopIndex][1] + interceptMissiles[loopIndex][3];

					tempDx = Math.abs(interceptMissiles[loopIndex][4] - (interceptMissiles[loopIndex][0] >> 16));
					tempDy = Math.abs(interceptMissiles[loopIndex][5] - (interceptMissiles[loopIndex][1] >> 16));
					// Interceptors detonate within 6 pixels on each axis, and they free their
					// marker first so drawShotTargets stops showing it.
					if (tempDx < 6 && tempDy < 6) {
						launchedShots[interceptMissiles[loopIndex][6]][2] = -1;
						interceptMissiles[loopIndex][3] = 0;
						addExplosion(interceptMissiles[loopIndex][4], interceptMissiles[loopIndex][5]);
						addSpark(interceptMissiles[loopIndex][4], interceptMissiles[loopIndex][5]);
					} else {
						if (Engine.randomInt(10) > 6)
							Display.addEffect(interceptMissiles[loopIndex][0] >> 16, interceptMissiles[loopIndex][1] >> 16);
					}

					// A warhead that missed its target is freed, with its marker, once it leaves
					// the screen.
					if (interceptMissiles[loopIndex][0] >> 16 < 0 || (interceptMissiles[loopIndex][0] >> 16) > 320) {
						launchedShots[interceptMissiles[loopIndex][6]][2] = -1;
						interceptMissiles[loopIndex][3] = 0;
					} else
					if (interceptMissiles[loopIndex][1] >> 16 < 0 || (interceptMissiles[loopIndex][1] >> 16) > 240) {
						launchedShots[interceptMissiles[loopIndex][6]][2] = -1;
						interceptMissiles[loopIndex][3] = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawMissiles(Graphics g) {
		for (loopIndex = 0; loopIndex < enemyMissiles.length; loopIndex++) {
			// Draw enemy warheads
			if (enemyMissiles[loopIndex][3] != 0) {
				// The addition is done before the mask, so 1152 plus the angle is wrapped to 0 to
				// 4095, and shifting by 8 picks one of 16 frames. The sprite is drawn 6 pixels
				// below the position.
				frame = 1152 + SpriteRenderer.computeAngle(enemyMissiles[loopIndex][2], enemyMissiles[loopIndex][3]) & 0xfff;
				frame = frame >> 8;
				Engine.spriteRenderer.drawSpriteOn(g, Engine.missileSprite, (enemyMissiles[loopIndex][0] >> 16), (enemyMissiles[loopIndex][1] >> 16) + (24 >> 2), frame, 0);
			}
			// Draw user warheads
			if (interceptMissiles[loopIndex][3] != 0) {
				frame = 1152 + SpriteRenderer.computeAngle(interceptMissiles[loopIndex][2], interceptMissiles[loopIndex][3]) & 0xfff;
				frame = frame >> 8;
				Engine.spriteRenderer.drawSpriteOn(g, Engine.missileSprite, (interceptMissiles[loopIndex][0] >> 16), (interceptMissiles[loopIndex][1] >> 16) + (24 >> 2), frame, 0);
			}
		}
	}

	private static void drawCrosshair(Graphics g, int xPos, int yPos) {
		Engine.spriteRenderer.drawSpriteOn(g, Engine.crosshairSprite, xPos, yPos + 10, 0, 0);
	}

	private void drawShotTargets(Graphics g) {
		for (launchIndex = 0; launchIndex < launchedShots.length; launchIndex++) {
			// Each occupied marker is an 8 by 8 red square centred on its target. It stays until
			// its interceptor detonates or leaves the screen.
			if (launchedShots[launchIndex][2] >= 0) {
				g.setColor(0xff, 0, 0);
				g.drawRect(launchedShots[launchIndex][0] - 4, launchedShots[launchIndex][1] - 4, 8, 8);
			}
		}
	}

	private void markHitSites() {
		// Check for explosions in missle sites
		for (siteIndex = 0; siteIndex < sitePositions.length; siteIndex++) {
			for (slotIndex = 0; slotIndex < explosions.length; slotIndex++) {
				if (explosions[slotIndex][2] >= 0) {
					// Example: a site 25 pixels from an explosion of age 30 gives distanceSq 625,
					// which is below 900, so the site is marked hit.
					tempDx = Math.abs(explosions[slotIndex][0] - sitePositions[siteIndex][0]);
					tempDy = Math.abs(explosions[slotIndex][1] - sitePositions[siteIndex][1]);
					distanceSq = tempDx * tempDx + tempDy * tempDy;

					// Sites use the age itself as the hit radius while expanding, and
					// blastLifetime - age while contracting, with no 8-pixel offset.
					if (explosions[slotIndex][2] < blastLifeSplit) {
						// Expanding explosion
						if (distanceSq < explosions[slotIndex][2] * explosions[slotIndex][2]) siteHit[siteIndex] = true;
					} else {
						// Contracting explosion
						if (distanceSq < (blastLifetime - explosions[slotIndex][2]) * (blastLifetime - explosions[slotIndex][2])) siteHit[siteIndex] = true;
					}
				}
			}
		}
	}

	private void drawCities(Graphics g) {
		// Draw the sites, the first three turned toward the cursor
		angle = (1152 - SpriteRenderer.computeAngle(cursorX - sitePositions[0][0], cursorY - sitePositions[0][1]) & 0xfff) / 228;
		Engine.spriteRenderer.drawSpriteOn(g, Engine.cityFrames[themeIndex], sitePositions[0][0], sitePositions[0][1], angle, 0);

		angle = (1152 - SpriteRenderer.computeAngle(cursorX - sitePositions[1][0], cursorY - sitePositions[1][1]) & 0xfff) / 228;
		Engine.spriteRenderer.drawSpriteOn(g, Engine.cityFrames[themeIndex], sitePositions[1][0], sitePositions[1][1], angle, 0);

		angle = (1152 - SpriteRenderer.computeAngle(cursorX - sitePositions[2][0], cursorY - sitePositions[2][1]) & 0xfff) / 228;
		Engine.spriteRenderer.drawSpriteOn(g, Engine.cityFrames[themeIndex], sitePositions[2][0], sitePositions[2][1], angle, 0);

		Engine.spriteRenderer.drawSpriteOn(g, Engine.siteFrames[themeIndex], sitePositions[3][0] - 4, sitePositions[3][1] - 11, 0, 0);
		Engine.spriteRenderer.drawSpriteOn(g, Engine.launcherSprite, sitePositions[3][0], sitePositions[3][1], 1, 0);
		Engine.spriteRenderer.drawSpriteOn(g, Engine.siteFrames[themeIndex], sitePositions[4][0] + 2, sitePositions[4][1] - 11, 0, 1);
		Engine.spriteRenderer.drawSpriteOn(g, Engine.launcherSprite, sitePositions[4][0], sitePositions[4][1], 0, 0);
	}

	private void clearSparks() {
		for (slotIndex = 0; slotIndex < sparks.length; slotIndex++)
			sparks[slotIndex][2] = -1;
	}

	/**
	 * Fills the first of the 16 spark slots that is free. When all are busy, the spark is dropped.
	 */
	private void addSpark(int x, int y) {
		try {
			for (sparkIndex = 0; sparkIndex < sparks.length; sparkIndex++)
				if (sparks[sparkIndex][2] < 0) {
					sparks[sparkIndex][0] = x;
					sparks[sparkIndex][1] = y;
					sparks[sparkIndex][2] = 0;
					break;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawSparks(Graphics g) {
		try {
			for (slotIndex = 0; slotIndex < sparks.length; slotIndex++) {
				if (sparks[slotIndex][2] >= 0) {
					// Age 1 triggers Display.drawBurst once per spark. Sprite frames run 0, 1, 2
					// for ages 0 to 2 and then 2, 1, 0 for ages 3 to 5, so each spark lasts six
					// painted frames.
					if (sparks[slotIndex][2] == 1)
						Display.drawBurst(sparks[slotIndex][0], sparks[slotIndex][1], 32);

					if (sparks[slotIndex][2] < 3)
						Engine.spriteRenderer.drawSpriteOn(g, Engine.explosionSprite, sparks[slotIndex][0], (sparks[slotIndex][1]) + 32, sparks[slotIndex][2], 0);
					else {
						Engine.spriteRenderer.drawSpriteOn(g, Engine.explosionSprite, sparks[slotIndex][0], (sparks[slotIndex][1]) + 32, 5 - sparks[slotIndex][2], 0);
					}

					sparks[slotIndex][2]++;
					if (sparks[slotIndex][2] > 5)
						sparks[slotIndex][2] = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawIdleWarning(Graphics g) {
		if (gameOver) return;

		// A gap of more than one second between painted frames restarts the warning. The first
		// call after construction also starts it, because lastTickMillis begins at 0.
		if (System.currentTimeMillis() - lastTickMillis > 1000) idleTimer = 128;

		lastTickMillis = System.currentTimeMillis();

		if (idleTimer < 0) return;
		idleTimer--;

		// The warning is shown steadily until idleTimer falls to 32, then blinks two frames on and
		// two off until it goes negative. It is drawn as two red bars on a black square.
		if (idleTimer > 32 || (idleTimer & 2) != 0) {
			Engine.hud.render(g, 284, 204, 0, 1);
			g.setColor(0);
			g.fillRect(286, 206, 24, 24);

			g.setColor(0xff, 0, 0);
			g.fillRect(290, 210, 5, 16);
			g.fillRect(301, 210, 5, 16);
		}
	}
}
