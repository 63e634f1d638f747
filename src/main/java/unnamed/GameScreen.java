/*
 * Runs a shooting minigame in which a 6 by 5 grid of worms marches sideways one cell per tick,
 * drops 8 pixels at each wall and fires downward, while the player slides along the bottom and
 * fires upward. begin must be called first; it resets the run and calls startWave, which lays out
 * the grid empty so that stepSpawn can fill it one cell per tick before the march is released.
 * update advances one game tick and render draws it, and both read the same cell, bullet and
 * effect arrays. The loop counters column, row, slot and effectIndex are fields shared by all
 * methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen
{
	// per cell: [0] x, [1] y, [2] animation frame, [3] state, [4] x speed, [5] y speed
	public int[][][] cells = new int[6][5][8];
	/**
	 * Added to the wreck's downward speed each tick and taken off a falling cell's upward speed.
	 */
	public static int gravity = 4;
	// per bullet: [0] y speed (0 = free slot), [1] x, [2] y
	public int[][] enemyBullets = new int[10][4];
	/**
	 * Same layout as enemyBullets; a player shot moves at -8, that is upward.
	 */
	public int[][] playerBullets = new int[10][4];
	
	public int playerX;
	public int playerY;
	public int frame;
	
	/**
	 * Cell (c, r) starts at x = 32 + 22c, y = 24 + 30r, so column 5 of row 4 starts at (142, 144).
	 */
	public static int gridLeft = 32;
	public static int gridTop = 24;
	/**
	 * Scratch values used only while startWave lays out the grid.
	 */
	public static int cellX;
	public static int cellY;
	public static int rowSpacing = 30;
	public static int colSpacing = 22;
	
	public int wave = 0;
	/**
	 * Ticks between enemy shots; begin sets 30 and each startWave takes 2 off while it is above 2,
	 * so wave 1 waits 28, wave 2 waits 26, and it never drops below 2.
	 */
	public int resetDelay = 34;
	public int score = 0;
	
	/**
	 * Shared loop counters; a helper that writes one of them must not run inside a loop over that
	 * same field.
	 */
	public int column;
	public int row;
	public int slot;
	public boolean fromMap;
	
	public boolean gameOver = false;
	public int overTimer;
	public int bannerTimer = 0;
	
	public int spawnCol = 0;
	public int spawnRow = 0;
	/**
	 * The sweep cursor picks the one cell that moves on each march tick, stepping in row-major
	 * order.
	 */
	public int sweepCol = 0;
	public int sweepRow = 0;
	public int sweepOffset;
	
	public int aliveCount;
	public boolean anyAlive = false;
	public int spriteIndex = 3;
	public int shipSprite = 0;
	/**
	 * -1 means ready; both cooldowns fire only once they are below zero.
	 */
	public int fireCooldown = -1;
	public int enemyCooldown = -1;
	public int shooterCol;
	public int shooterRow;
	public int lives = 3;
	
	/**
	 * The player's wreck, thrown upward after a hit; while it is active, update skips everything
	 * after spawning.
	 */
	public boolean debrisActive = false;
	public int debrisVx;
	public int debrisVy;
	public int debrisX;
	public int debrisY;
	public int debrisFrame = 0;
	
	public boolean spawning = true;
	public int spawnDelay = 30;
	public boolean marchHeld = true;
	/**
	 * Keeps two enemy shots landing in the same tick from costing two lives.
	 */
	public boolean hitThisTick = false;
	
	// per effect: [0] x, [1] y, [2] frame (-1 = free slot)
	public int[][] effects = new int[16][4];
	public int effectIndex;
	
	/**
	 * Frames left for the icon drawn by drawBlink; below zero it is hidden.
	 */
	public int blinkTimer = -1;
	public long lastTickMillis = 0;

	/**
	 * Resets score, lives and timers for a new run; startWave then raises wave to 1 and lowers
	 * resetDelay from 30 to 28.
	 */
	public final void begin(boolean fromMap)
	{
		this.fromMap = fromMap;
		this.wave = 0;
		this.resetDelay = 30;
		this.score = 0;
		this.playerX = 120;
		this.playerY = 292;
		this.debrisActive = false;
		this.lives = 3;
		this.spawning = true;
		this.spawnDelay = 30;
		this.gameOver = false;
		this.marchHeld = true;
		WormsCanvas.particles.deactivateAll();
		startWave();
		this.blinkTimer = 192;
	}
	
	/**
	 * Starts the next wave: loads assets if needed, shortens the enemy fire interval, empties and
	 * repositions every cell, and frees all bullets and effects.
	 */
	private void startWave()
	{
		if (!GameView.assetsLoaded)
		{
			WormsCanvas.battleScreen.loadAssets();
		}
		this.wave++;
		this.bannerTimer = 24;
		// Started from the map, the run ends once wave 3 is cleared.
		if (fromMap && this.wave > 3)
		{
			gameOver = true;
			overTimer = 0;
		}
		if (this.resetDelay > 2)
		{
			this.resetDelay -= 2;
		}
		clearEffects();
		// Cells are set to state 0 here, so the grid is empty until stepSpawn brings it in.
		for (row = 0; row < 5; row++)
		{
			for (column = 0; column < 6; column++)
			{
				this.cells[column][row][3] = 0;
				cellX = this.gridLeft + column * this.colSpacing;
				cellY = this.gridTop + row * this.rowSpacing;
				this.cells[column][row][0] = cellX;
				this.cells[column][row][1] = cellY;
				this.cells[column][row][2] = 0;
			}
		}
		clearBullets();
		WormsCanvas.particles.deactivateAll();
	}
	
	/**
	 * Activates one cell per tick in row-major order once spawnDelay has run out, so a full grid
	 * needs 30 waiting ticks plus 30 spawn ticks.
	 */
	private void stepSpawn()
	{
		if (spawnDelay > 0)
		{
			spawnDelay--;
			// The cursor is held at (0, 0) while waiting, so filling always starts at the top-left
			// cell.
			spawnCol = 0;
			spawnRow = 0;
			return;
		}
		try
		{
			cells[spawnCol][spawnRow][3] = 1;
			spawnCol++;
			if (spawnCol >= 6)
			{
				spawnCol = 0;
				spawnRow++;
				if (spawnRow >= 5)
				{
					// The march is released only after the last cell, (5, 4), has been activated.
					marchHeld = false;
					spawning = false;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Frees every bullet slot by zeroing its speed and position.
	 */
	private void clearBullets()
	{
		for (slot = 0; slot < 10; slot++)
		{
			this.enemyBullets[slot][0] = 0;
			this.enemyBullets[slot][1] = 0;
			this.enemyBullets[slot][2] = 0;
			this.playerBullets[slot][0] = 0;
			this.playerBullets[slot][1] = 0;
			this.playerBullets[slot][2] = 0;
		}
	}

	/**
	 * Advances one tick: spawn, wreck physics, one march step, falling cells, bullets, collisions,
	 * enemy fire, particles, then player input, in that order.
	 */
	public final void update()
	{
		// Opening the pause menu does not end this tick; the rest of the update still runs.
		if ((WormsCanvas.consumeSoftLeft() || WormsCanvas.paused) && !gameOver)
		{
			WormsCanvas.screenManager.openPauseMenu(false);
		}
		if (gameOver)
		{
			if (WormsCanvas.consumeAction())
			{
				WormsCanvas.screenManager.openSelectMenu(fromMap);
			}
			// overTimer counts ticks since the run ended and drives the fade in render.
			overTimer++;
			return;
		}
		// Cycles 0 to 3. render uses frame >> 1, so each of the two sprite frames shows for 2
		// ticks.
		frame = frame + 1 & 3;
		
		if (spawning)
		{
			stepSpawn();
		}
		
		// Starting at vy -25 with gravity 4 and y = 292 - 16 = 276, the wreck's y after n ticks is
		// 276 + 2n² - 23n, which first passes 298 at n = 13.
		if (debrisActive)
		{
			debrisVy += gravity;
			debrisX += debrisVx;
			debrisY += debrisVy;
			debrisFrame++;
			if (debrisFrame > 17)
			{
				debrisFrame = 0;
			}
			if (debrisY > 298)
			{
				debrisActive = false;
				clearBullets();
			}
			// Returning here freezes the march, bullets, enemy fire and player input until the
			// wreck lands.
			return;
		}
		
		if (!marchHeld)
		{
			// Only the cell under the sweep cursor moves this tick; a falling or empty cell does
			// nothing.
			switch (cells[sweepCol][sweepRow][3])
			{
			case 1:
				cells[sweepCol][sweepRow][0] = cells[sweepCol][sweepRow][0] - 4;
				// Reaching the left limit undoes the step, then every left-moving cell turns
				// right, drops 8 and is realigned to the cursor cell's column. For example, with
				// sweepCol 2 the offset is 44, so column 2 lands at x 16 and column 3 at 38.
				if (cells[sweepCol][sweepRow][0] <= 16)
				{
					cells[sweepCol][sweepRow][0] = cells[sweepCol][sweepRow][0] + 4;
					sweepOffset = sweepCol * this.colSpacing;
					for (row = 0; row < 5; row++)
					{
						for (column = 0; column < 6; column++)
						{
							if (cells[column][row][3] == 1)
							{
								cells[column][row][3] = 2;
								cells[column][row][0] = 16 - sweepOffset + column * this.colSpacing;
								cells[column][row][1] = cells[column][row][1] + 8;
								if (cells[column][row][1] > 274)
								{
									gameOver = true;
									overTimer = 0;
								}
							}
						}
					}
				}
				// The walk animation cycles 0, 1, 2 and advances only when this cell is swept.
				cells[sweepCol][sweepRow][2]++;
				if (cells[sweepCol][sweepRow][2] > 2) {
					cells[sweepCol][sweepRow][2] = 0;
				}
				break;
			case 2:
				cells[sweepCol][sweepRow][0] = cells[sweepCol][sweepRow][0] + 4;
				if (cells[sweepCol][sweepRow][0] >= 224)
				{
					cells[sweepCol][sweepRow][0] = cells[sweepCol][sweepRow][0] - 4;
					// Mirror of the left case: with sweepCol 4 the offset is 44, so column 4 lands
					// at 224 + 44 - 44 = 224 and column 5 at 246.
					sweepOffset = (6 - sweepCol) * this.colSpacing;
					for (row = 0; row < 5; row++)
					{
						for (column = 0; column < 6; column++)
						{
							if (cells[column][row][3] == 2)
							{
								cells[column][row][3] = 1;
								cells[column][row][0] = 224 + sweepOffset - (6 - column) * this.colSpacing;
								cells[column][row][1] = cells[column][row][1] + 8;
								if (cells[column][row][1] > 274)
								{
									gameOver = true;
									overTimer = 0;
								}
							}
						}
					}
				}
				cells[sweepCol][sweepRow][2]++;
				if (cells[sweepCol][sweepRow][2] > 2) {
					cells[sweepCol][sweepRow][2] = 0;
				}
				break;
			}
			
			// State 5 counts as alive, so a wave does not end while a hit cell is still falling.
			anyAlive = false;
			aliveCount = 0;
			for (row = 0; row < 5; row++)
			{
				for (column = 0; column < 6; column++)
				{
					if (cells[column][row][3] != 0)
					{
						anyAlive = true;
						aliveCount++;
					}
				}
			}
			
			if (anyAlive)
			{
				sweepCol++;
				if (sweepCol >= 6)
				{
					sweepCol = 0;
					sweepRow++;
					if (sweepRow >= 5) {
						sweepRow = 0;
					}
				}
				// Skips empty cells; this loop ends because anyAlive proves at least one non-empty
				// cell exists.
				while (cells[sweepCol][sweepRow][3] == 0)
				{
					sweepCol++;
					if (sweepCol >= 6)
					{
						sweepCol = 0;
						sweepRow++;
						if (sweepRow >= 5) {
							sweepRow = 0;
						}
					}
				}
			}
			else
			{
				// The grid is empty, so the next wave starts, with the march held through a new
				// 30-tick spawn.
				startWave();
				this.spawning = true;
				this.spawnDelay = 30;
				this.marchHeld = true;
			}
		}
		
		for (row = 0; row < 5; row++)
		{
			for (column = 0; column < 6; column++)
			{
				switch (cells[column][row][3])
				{
				// A hit cell starts with upward speed 20 and loses 4 each tick, so it rises 16,
				// 12, 8 and 4 (40 in all), then falls, and is removed once y passes 322.
				case 5:
					cells[column][row][5] = cells[column][row][5] - gravity;
					cells[column][row][0] = cells[column][row][0] - cells[column][row][4];
					cells[column][row][1] = cells[column][row][1] - cells[column][row][5];
					cells[column][row][2]++;
					if (cells[column][row][2] >= 17) {
						cells[column][row][2] = 0;
					}
					if (cells[column][row][1] > 322)
					{
						cells[column][row][3] = 0;
					}
					break;
				}
			}
		}
		
		// A speed of 0 marks a free slot; player shots are freed above the top and enemy shots
		// below y 298.
		for (slot = 0; slot < 10; slot++)
		{
			if (this.playerBullets[slot][0] != 0) {
				playerBullets[slot][2] = playerBullets[slot][2] + this.playerBullets[slot][0];
				if (playerBullets[slot][2] < 0) {
					playerBullets[slot][0] = 0;
				}
			}
			if (this.enemyBullets[slot][0] != 0) {
				enemyBullets[slot][2] = enemyBullets[slot][2] + this.enemyBullets[slot][0];
				if (enemyBullets[slot][2] > 298) {
					enemyBullets[slot][0] = 0;
				}
			}
		}
		
		hitThisTick = false;
		for (slot = 0; slot < 10; slot++)
		{
			if (this.playerBullets[slot][0] != 0)
			{
				for (row = 0; row < 5; row++)
				{
					for (column = 0; column < 6; column++)
					{
						if ((cells[column][row][3] == 1 || cells[column][row][3] == 2) && playerBullets[slot][0] != 0)
						{
							// Both axes must differ by less than 16, a 31 by 31 pixel box around
							// the cell.
							if (Math.abs(playerBullets[slot][1] - cells[column][row][0]) < 16 && Math.abs(playerBullets[slot][2] - cells[column][row][1]) < 16)
							{
								cells[column][row][3] = 5;
								cells[column][row][4] = WormsCanvas.randomBelow(10) - 5;
								cells[column][row][5] = 20;
								// Lower rows are worth more: row 0 gives 15 points, row 4 gives
								// 75.
								score += (row + 1) * 15;
								addEffect(cells[column][row][0], cells[column][row][1]);
								// Zeroing the speed frees the slot, so later cells in this scan
								// skip the bullet.
								playerBullets[slot][0] = 0;
							}
						}
					}
				}
			}
			
			if (this.enemyBullets[slot][0] != 0)
			{
				if (Math.abs(enemyBullets[slot][1] - playerX) < 16 && Math.abs(enemyBullets[slot][2] - playerY) < 16)
				{
					addEffect(enemyBullets[slot][1], enemyBullets[slot][2]);
					enemyBullets[slot][0] = 0;
					// Every shot that lands is freed and shows an effect, but only the first in a
					// tick starts the wreck and takes a life.
					if (!hitThisTick)
					{
						debrisActive = true;
						hitThisTick = true;
						lives--;
						debrisVx = WormsCanvas.randomBelow(16) - 8;
						debrisVy = -25;
						debrisX = playerX;
						debrisY = playerY - 16;
						debrisFrame = 0;
						if (lives < 1)
						{
							overTimer = 0;
							gameOver = true;
						}
					}
				}
			}
		}
		
		// Picks a random column and fires from its lowest marching cell, 6 pixels below it; an
		// empty column fires nothing and leaves the cooldown negative, so another column is tried
		// next tick.
		if (enemyCooldown < 0)
		{
			shooterCol = WormsCanvas.randomBelow(6);
			for (shooterRow = 4; shooterRow >= 0; shooterRow--)
			{
				if (cells[shooterCol][shooterRow][3] == 1 || cells[shooterCol][shooterRow][3] == 2)
				{
					addEnemyBullet(cells[shooterCol][shooterRow][0], cells[shooterCol][shooterRow][1] + 6);
					enemyCooldown = resetDelay;
					// the rest of the tick is skipped when an enemy fires
					return;
				}
			}
		}
		else
		{
			enemyCooldown--;
		}
		
		WormsCanvas.particles.updateParticles(512);
		if (!debrisActive)
		{
			if (WormsCanvas.key4Held)
			{
				playerX = playerX - 4;
				if (playerX < 0) {
					playerX = 0;
				}
			}
			if (WormsCanvas.key6Held)
			{
				playerX = playerX + 4;
				if (playerX > 240) {
					playerX = 240;
				}
			}
			// A shot sets the cooldown to 16, and it must fall below zero again, so shots are at
			// least 17 ticks apart.
			if (WormsCanvas.key5Held && fireCooldown < 0)
			{
				addPlayerBullet(playerX, 282);
				fireCooldown = 16;
			}
		}
		if (fireCooldown >= 0) {
			fireCooldown--;
		}
	}

	/**
	 * Draws the sky, effects, cells, particles, bullets, player, score and lives, wave banner,
	 * game-over fade and finally the blinking icon.
	 */
	public final void render(Graphics g)
	{
		GameView.orientation = 0;
		GameView.screenWidth = 240;
		GameView.screenHeight = 298;
		g.setClip(0, 0, 240, 298);
		WormsCanvas.spriteLoader.setCamera(120, 149);
		WormsCanvas.battleScreen.drawSkyGradient(g);
		// Effects are drawn before the cells, so explosions appear behind the worms.
		drawEffects(g);
		
		for (row = 0; row < 5; row++)
		{
			for (column = 0; column < 6; column++)
			{
				switch (cells[column][row][3])
				{
				case 1:
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[spriteIndex], cells[column][row][0], cells[column][row][1], cells[column][row][2], 1);
					break;
				case 2:
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[spriteIndex], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
					break;
				case 3:
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormJumpFrames[spriteIndex], cells[column][row][0], cells[column][row][1], cells[column][row][2], 1);
					break;
				case 4:
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormJumpFrames[spriteIndex], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
					break;
				case 5:
					WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormBigHitFrames[spriteIndex], cells[column][row][0], cells[column][row][1], cells[column][row][2], 0);
					break;
				}
			}
		}
		
		WormsCanvas.particles.drawParticles(g, 512, 0);
		
		for (slot = 0; slot < 10; slot++)
		{
			if (enemyBullets[slot][0] != 0)
			{
				// The flame's y jitters each frame by WormsCanvas.randomBelow(4) - 2.
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.rocketFlameFrames, enemyBullets[slot][1], enemyBullets[slot][2] - 8 + (WormsCanvas.randomBelow(4) - 2), 8, 0);
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.impactFragFrames, enemyBullets[slot][1], enemyBullets[slot][2], 8, 0);
				GameView.spawnSmoke(enemyBullets[slot][1], enemyBullets[slot][2]);
			}
			if (playerBullets[slot][0] != 0)
			{
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.rocketFlameFrames, playerBullets[slot][1] - 1, playerBullets[slot][2] + 8 - (WormsCanvas.randomBelow(4) - 2), 0, 0);
				WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.impactFragFrames, playerBullets[slot][1], playerBullets[slot][2], 0, 0);
				GameView.spawnSmoke(playerBullets[slot][1], playerBullets[slot][2]);
			}
		}
		if (!debrisActive)
		{
			WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[shipSprite], playerX - 5, playerY - 10, frame >> 1, 0);
		}
		WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, playerX, playerY, frame >> 1, 0);
		if (debrisActive)
		{
			WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormBigHitFrames[shipSprite], debrisX, debrisY, debrisFrame, 0);
		}
		
		WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 2, 16, 20, WormsCanvas.styleYellow);
		WormsCanvas.spriteLoader.drawScreenNumber(score, 24, 40, WormsCanvas.styleYellow);
		WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 55, 240, 16, 24, WormsCanvas.styleYellow);
		// x is 240 minus half the width of text 55, the middle of a text of that width whose right
		// edge is at 240.
		WormsCanvas.spriteLoader.drawScreenNumber(lives, 240 - (WormsCanvas.renderer.textWidth(55) >> 1), 40, WormsCanvas.styleYellow);
		
		// bannerTimer is counted down here, per drawn frame; from 24, bit 1 shows the banner for
		// two frames and hides it for two, six times in all.
		if (bannerTimer > 0)
		{
			if ((bannerTimer & 2) > 0)
			{
				WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 53, 120, 46, 17, WormsCanvas.styleYellow);
				WormsCanvas.spriteLoader.drawScreenNumber(wave, 120, 70, WormsCanvas.styleYellow);
			}
			bannerTimer--;
		}
		if (gameOver)
		{
			// The black cover grows 9 pixels per tick, reaching 279 at overTimer 31, before the
			// full game-over screen is shown.
			if (overTimer < 32)
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, overTimer * 9);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 298);
				WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 120, 149, 17, WormsCanvas.styleYellow);
				WormsCanvas.spriteLoader.drawScreenNumber(score, 120, 173, WormsCanvas.styleYellow);
				WormsCanvas.screenManager.paintSoftKeys(g, -1, 0);
			}
		}
		drawBlink(g);
	}
	
	/**
	 * Fills the first free slot with a downward shot at speed 4; when all 10 slots are busy the
	 * shot is dropped.
	 */
	private void addEnemyBullet(int x, int y)
	{
		for (slot = 0; slot < 10; slot++)
		{
			if (enemyBullets[slot][0] == 0) break;
		}
		if (slot >= 10) return;
		enemyBullets[slot][0] = 4;
		enemyBullets[slot][1] = x;
		enemyBullets[slot][2] = y;
	}
	
	/**
	 * Fills the first free slot with an upward shot at speed -8, or drops it when all 10 are busy.
	 */
	private void addPlayerBullet(int x, int y)
	{
		for (slot = 0; slot < 10; slot++)
		{
			if (playerBullets[slot][0] == 0) break;
		}
		if (slot >= 10) return;
		playerBullets[slot][0] = -8;
		playerBullets[slot][1] = x;
		playerBullets[slot][2] = y;
	}
	
	private void clearEffects()
	{
		for (effectIndex = 0; effectIndex < effects.length; effectIndex++)
		{
			effects[effectIndex][2] = -1;
		}
	}
	
	/**
	 * Starts an explosion in the first free effect slot; when all 16 are busy the effect is
	 * dropped.
	 */
	private void addEffect(int x, int y)
	{
		for (effectIndex = 0; effectIndex < effects.length; effectIndex++)
		{
			if (effects[effectIndex][2] < 0) break;
		}
		if (effectIndex >= effects.length) return;
		effects[effectIndex][0] = x;
		effects[effectIndex][1] = y;
		effects[effectIndex][2] = 0;
	}
	
	/**
	 * Each drawn frame advances every active effect: frames 0, 1 and 2 show sprite frames 0, 1, 2,
	 * frames 3, 4 and 5 show 2, 1, 0, and the slot is then freed. Particles are spawned once, at
	 * frame 1.
	 */
	private void drawEffects(Graphics g)
	{
		try
		{
			for (effectIndex = 0; effectIndex < effects.length; effectIndex++)
			{
				if (effects[effectIndex][2] >= 0)
				{
					if (effects[effectIndex][2] == 1)
					{
						GameView.spawnExplosion(effects[effectIndex][0], effects[effectIndex][1], 32);
					}
					if (effects[effectIndex][2] < 3)
					{
						WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.largeExplosionFrames, effects[effectIndex][0], effects[effectIndex][1] + 32, effects[effectIndex][2], 0);
					}
					else
					{
						WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.largeExplosionFrames, effects[effectIndex][0], effects[effectIndex][1] + 32, 5 - effects[effectIndex][2], 0);
					}
					effects[effectIndex][2]++;
					if (effects[effectIndex][2] > 5)
					{
						effects[effectIndex][2] = -1;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows the icon steadily while blinkTimer is above 32, then blinks it every two frames until
	 * it drops below zero. A gap of more than a second between calls restarts the timer at 128.
	 */
	private void drawBlink(Graphics g)
	{
		if (gameOver) { return; }
		if (System.currentTimeMillis() - this.lastTickMillis > 1000)
		{
			this.blinkTimer = 128;
		}
		this.lastTickMillis = System.currentTimeMillis();
		if (this.blinkTimer < 0) { return; }
		this.blinkTimer--;
		if (this.blinkTimer > 32 || (this.blinkTimer & 2) != 0)
		{
			WormsCanvas.gun.drawCell(g, 204, 262, 0, 1);
			g.setColor(0);
			g.fillRect(206, 264, 16, 16);
			g.setColor(255, 0, 0);
			g.fillRect(209, 267, 3, 10);
			g.fillRect(216, 267, 3, 10);
		}
	}
}
