/*
 * Runs one arcade-style game screen: `start` resets the score and lives, `update` advances one
 * tick and `render` draws one frame. Eight blocks walk along the ground, and each is paired by
 * column index with one ball that homes in on it, lifts it up, then chases the player's base. The
 * player moves the view, shoots balls and loses a life when a ball reaches the base and the
 * launched body falls away. Positions live in shared field arrays whose state slot decides which
 * move and draw branch applies. Loop counters such as `col`, `index` and `layer` are fields shared
 * across methods, so a loop must not call a method that reuses the same counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ArcadeScreen extends BaseScreen 
{
	/**
	 * 0.5 px per tick squared in 16.16 fixed point; it is added to a falling block's vertical
	 * speed each tick.
	 */
	public static int gravity = 32768;

	/**
	 * Each row is [0] horizontal speed in px per tick, [1] x, [2] y, in whole pixels; a non-zero
	 * [0] marks the slot active.
	 */
	public int[][] enemyShots = new int[10][4];
	/**
	 * Same layout as `enemyShots`; [0] is `facing` when fired, so ±12 px per tick.
	 */
	public int[][] playerShots = new int[10][4];
	// positions and speeds are 16.16 fixed point; index 5 holds the state, 3 meaning unused
	public int[][][] balls = new int[5][8][10];
	/**
	 * Same slot layout as a ball row, with one block per ball column: [0] x, [1] y, [2] vx, [3]
	 * vy, [4] animation frame, [5] state, [6] flip flag. State 0 walks, 1 is carried by its ball,
	 * 2 falls and 3 is unused.
	 */
	public int[][] blocks = new int[8][10];
	/**
	 * Eight terrain samples, one per 128-pixel world column, joined into the radar line.
	 */
	public int[] heights = new int[8];
	
	public int tileX = 0;
	public int tileFrame;
	public int layer;
	public int[] layerColors = new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff};
	/**
	 * 16.16 scale factors for the radar: 20480/65536 = 0.3125, so the 1024-pixel world maps to 320
	 * screen pixels.
	 */
	public int scaleX = 20480;
	public int scaleY = 7680;
	public int col;
	public int baseX;
	public int baseY;
	public int frame;
	public int round = 0;
	public int difficulty = 34;
	public int score = 0;
	public int index;
	public boolean demo;
	public int cleared = 0;
	public boolean allCleared = false;
	/**
	 * Doubles as the shot speed and the side the player sprite faces; keys set it to -12 or 12.
	 */
	public int facing = 8;
	public int alternateType = 2;
	public int playerType = 0;
	/**
	 * Below zero means a shot may be fired; firing sets 16, so shots come at most every 17 ticks.
	 */
	public int reloadTimer = -1;
	public boolean launched = false;
	public int lives = 3;
	/**
	 * Launched-body motion in whole pixels, not fixed point.
	 */
	public int velX;
	public int velY;
	public int bodyX;
	public int bodyY;
	public int bodyFrame = 0;

	public boolean active = true;
	public int cursorX;
	public int cursorY = 120;

	public boolean gameOver = false;
	public int gameOverTimer;

	public int distY;
	public int distX;
	/**
	 * Each row is [0] x, [1] y, [2] animation step, where -1 marks a free slot.
	 */
	public int[][] explosions = new int[16][4];
	public int explosionIndex;
	/**
	 * Counts rendered frames left to show the hint icon; below zero hides it.
	 */
	public int hintTimer = -1;
	   
	public long lastTickTime = 0;

	/**
	 * `cursorX & 127` is the view's offset inside a 128-pixel tile, so tiles start at 0 to -127
	 * and repeat every 128 until past x 320, giving three or four columns. Draw exceptions are
	 * swallowed so a missing tile skips only that tile.
	 */
	private void drawGround() {
		Engine.groundTiles.drawBackground(SpriteRenderer.graphics, -20);
		tileX = -(cursorX&127);
		// Frames follow 3 × level + 1; any other level index keeps the previous frame.
		switch (Display.levelIndex) {
		case 0:
			tileFrame = 1;
			break;
		case 1:
			tileFrame = 4;
			break;
		case 2:
			tileFrame = 7;
			break;
		case 3:
			tileFrame = 10;
			break;
		case 4:
			tileFrame = 13;
			break;
		}	
		while (tileX < 320) {
			try { SpriteRenderer.graphics.drawImage(Engine.groundTiles.tileImages[tileFrame], tileX, 208, 20); } catch (Exception ex) {};
			try { SpriteRenderer.graphics.drawImage(Engine.groundTiles.tileImage, tileX, 200, 20); SpriteRenderer.graphics.drawImage(Engine.groundTiles.tileImage, tileX + 64, 200, 20); } catch (Exception ex) {};
			tileX+= 128;
		}					
	}

	/**
	 * Draws the minimap in the top 52 pixels: the visible window's edges, the terrain line, then
	 * the ball and block dots scaled from world to screen.
	 */
	private void drawRadar(Graphics g) {
		g.setColor(0xff00);
		g.drawLine(0,4*13,320,4*13);
		// Example: `cursorX` 512 puts the window edges at (352 × 0.3125) = 110 and (672 × 0.3125)
		// = 210.
		g.drawLine(((cursorX-160)*scaleX)>>16, 0,((cursorX-160)*scaleX)>>16, 4*13);
		g.drawLine(((cursorX+160)*scaleX)>>16, 0,((cursorX+160)*scaleX)>>16, 4*13);
					
		g.setColor(0xffff00);
		// Seven segments join `heights[i]` to `heights[i+1]`; with height 0, y is 232 × 7680 >> 16
		// = 27.
		for (layer = 0; layer < 7; layer++) {
			g.drawLine((128*layer*scaleX)>>16,((232-(16<<2)*heights[layer])*scaleY)>>16, (128*(layer+1)*scaleX)>>16,((232-(16<<2)*heights[layer+1])*scaleY)>>16);
		}
		// Runs with `layer` left at 7 by the loop above, closing the line from `heights[7]` back
		// to `heights[0]`.
		g.drawLine((128*layer*scaleX)>>16,((232-(16<<2)*heights[layer])*scaleY)>>16, (128*(layer+1)*scaleX)>>16,((232-(16<<2)*heights[0])*scaleY)>>16);
		for (layer = 0; layer < 5; layer++) {
			g.setColor(layerColors[layer]);
			for (col = 0; col < 8; col++) {
				if (balls[layer][col][5] != 3) 
					g.fillRect(((balls[layer][col][0]>>16)*scaleX)>>16, ((balls[layer][col][1]>>16)*scaleY)>>16, 2, 2);
			}
		}
		g.setColor(0xf08040);
		for (col = 0; col < 8; col++) {
			if (blocks[col][5] != 3) 
				g.fillRect(((blocks[col][0]>>16)*scaleX)>>16, ((blocks[col][1]>>16)*scaleY)>>16, 2, 2);
		}
	}

	/**
	 * Every block starts on the ground at y 208, walking 1 px per tick right, or left with the
	 * flip flag set when `random(100)` exceeds 50.
	 */
	private void spawnBlocks() {
		for (col = 0; col < 8; col++) {
			// The [3] value of -2 px per tick is not used while walking; it becomes the upward
			// kick of the block's first fall.
			blocks[col][0] = (Engine.random(8*128)<<16);
			blocks[col][1] = 208<<16;
			blocks[col][2] = 65536;
			blocks[col][3] = -131072;
			blocks[col][4] = 0;
			blocks[col][5] = 0;
			blocks[col][6] = 0;
			blocks[col][7] = 0;
			blocks[col][8] = 0;
			if (Engine.random(100) > 50) {
				blocks[col][2] = -65536;
				blocks[col][6] = 1;
			}
		}
	}
	
	/**
	 * Only type 0 has a spawn case; other types leave their rows untouched.
	 */
	private void spawnBalls(int type, int count) {
		for (col = 0; col < count; col++) {
			switch (type) {
			case 0:
				balls[type][col][0] = (Engine.random(8*128)<<16);
				// Starts above the screen between y -64 and -64 minus the random offset, dropping
				// 2 px per tick until steering takes over.
				balls[type][col][1] = ((-64-Engine.random(2*64)) << 16);
				balls[type][col][2] = 0;
				balls[type][col][3] = -131072;
				balls[type][col][4] = 0;
				balls[type][col][5] = 0;
				balls[type][col][6] = 0;
				balls[type][col][7] = 0;
				balls[type][col][8] = 0;
				balls[type][col][9] = 0;		
				break;
			}
		}
	}

	/**
	 * Puts the base at the world centre (x 512, y 120) before `resetRound` spawns the first wave,
	 * which also bumps `round` to 1 and `difficulty` to 28.
	 */
	public final void start(boolean demo) {
		this.demo = demo;
		gameOver = false;
		round = 0;
		difficulty = 30;
		score = 0;
		baseX = 4*128<<16;
		cursorX = 4*128;
		baseY = 120<<16;
		lives = 3;
		active = true;
		
		resetRound();
		Engine.particles.clear();
	}
	
	/**
	 * Marks every ball and block unused before respawning eight blocks and eight type-0 balls.
	 */
	private void resetRound() {
		if (!Display.skipIntro)
			Engine.groundTiles.reset();
		for (layer = 0; layer < 5; layer++) {
			for (col = 0; col < 8; col++) {
				balls[layer][col][5] = 3;
			}
		}
		for (col = 0; col < 8; col++) {
			blocks[col][5] = 3;
			heights[col] = 0;
			if (col > 0 && heights[col-1] > 0 && heights[col] > 0) {
				heights[col] = 0;
			}
		}
		spawnBlocks();	
		spawnBalls(0, 8);	
		// In demo mode, reaching round 4 ends the game.
		round++;
		if (demo && round > 3) {
			gameOver = true;
			gameOverTimer = 0;
		}
		// Falls by 2 per round and stops once it reaches 2 or less.
		if (difficulty > 2) difficulty-=2;
		clearExplosions();
		clearShots();
	}

	private void clearShots() {
		for (index = 0; index < 10; index++) {
			enemyShots[index][0] = 0;
			enemyShots[index][1] = 0;
			enemyShots[index][2] = 0;
			playerShots[index][0] = 0;
			playerShots[index][1] = 0;
			playerShots[index][2] = 0;
		}
	}
	
	/**
	 * True when `l` is within `w`-1 of `x` and `r` lies strictly between `y-h` and `y`. Called
	 * with `y` = ball y + 12 and `h` = 24, a ball at y 50 is hit by shots with y from 39 to 61.
	 */
	private static boolean hitTest(int  l, int r, int   x, int   y, int w, int  h)
	{
		   if (Math.abs(x-l) < w && r < y && r > y - h) {
		      return true;
		      }
		   else
		      {
		      return false;
		      }
	}

	/**
	 * One tick, in order: game-over handling, the launched body, the wave-clear check, shot hits,
	 * particles, input, shot motion, blocks, balls.
	 */
	public final void update()
	{	
		// Holding action during play starts the screen transition.
		if (Engine.isActionHeld() || Engine.actionHeld) {
			if (!gameOver) {
				Engine.transition.start(false);
			}
		}
		// After game over, only the timer and the transition advance; the world freezes.
		if (gameOver) {
			if(Engine.transitionDone()) {
				Engine.transition.advance(demo);
			}
			gameOverTimer++;
			return;
		}
		// `frame` cycles 0 to 3, and `frame >> 1` gives the two sprite frames.
		frame++;
		frame &= 3;
		// The body rises under integer gravity of 2 px per tick, peaking after 8 ticks and 72 px,
		// then falls. Passing y 640 costs a life and restarts the round with the base back at the
		// centre.
		if (launched) {
			bodyX += velX;
			bodyY += velY;
			velY += 2;
			bodyFrame++;
			if (bodyFrame > 15) bodyFrame = 0;
			if (bodyY > 640) {
				baseX = 4*128<<16;
				cursorX = 4*128;
				baseY = 120<<16;
				lives--;
				if (lives == 0) {
					gameOverTimer = 0;
					gameOver = true;
				}
				resetRound();
				launched = false;
			}
		}
		// Only type-0 balls count; once all eight are unused, a new round starts on this same
		// tick.
		allCleared = true;
		for (col = 0; col < 8; col++) {
			if (balls[0][col][5] != 3) {
				allCleared = false;
			}
		}
		if (allCleared) { 
			cleared++;
			resetRound();
		}	

		// Each active player shot is tested against every live ball. A hit's score depends on the
		// ball's state: 200 while seeking, 125 while lifting, 55 while chasing.
		for (index = 0; index < 10; index++) {
			if (playerShots[index][0] != 0) {
				for (col = 0; col < 8; col++) {
					if (balls[0][col][5] != 3 && hitTest(playerShots[index][1], playerShots[index][2], balls[0][col][0]>>16, (balls[0][col][1]>>16) + 12, 16, 24)) {
						
						switch (balls[0][col][5]) {
						case 0:
							score+=200;
							break;
						case 1:
							score+=125;
							break;
						case 2:
							score+=55;
							break;
						}
						switch (balls[0][col][5]) {
						case 0:
						case 2:
							balls[0][col][5] = 3;
							addExplosion(balls[0][col][0]>>16,balls[0][col][1]>>16);
							break;
						case 1:
							balls[0][col][5] = 3;
							// Destroying a lifting ball drops its block, which falls under gravity
							// and walks again.
							blocks[col][5] = 2;
							addExplosion(balls[0][col][0]>>16,balls[0][col][1]>>16);
							break;
						}
					}
				}
			}	
		}
		Engine.particles.update(4*128);

  		if (!launched) {
	  		if (Engine.keyLeft) {
	  			cursorX -=8;
				// The cursor wraps between -160 and 1183, so the view can scroll 160 px past
				// either world edge.
				if (cursorX < -40*4) cursorX = ((8*128)-1)+40*4;
				facing = -12;
	  		}
	  		if (Engine.keyRight) {
	  			cursorX +=8;
				if (cursorX > ((8*128)-1)+40*4) cursorX = -40*4;
				facing = 12;
	  		}
	  		if (Engine.keyUp) {
	  			baseY -= 4<<16;
	  			if (baseY < (32<<16)) baseY = (32<<16);
	  		}
	  		if (Engine.keyDown) {
	  			baseY += 4<<16;
	  			if (baseY > (240<<16)) baseY = (240<<16);
	  		}
	  		// Fired from `baseX`, which still holds the previous tick's cursor until the line
	  		// below updates it.
	  		if (Engine.keyFire && reloadTimer < 0) {

	  	 		spawnPlayerShot(baseX>>16,baseY>>16, facing);
				reloadTimer = 16;
	  		}
  		}
		// Counts down to -1 and stops there.
		if (reloadTimer >= 0) reloadTimer--;
		baseX = cursorX<<16;
		for (index = 0; index < 10; index++) {
			if (playerShots[index][0] != 0) {
				playerShots[index][1] += playerShots[index][0];
				// A player shot is freed once it is more than 320 px from the base horizontally.
				if (playerShots[index][1] < (baseX>>16)-320) playerShots[index][0] = 0;
				if (playerShots[index][1] > (baseX>>16)+320) playerShots[index][0] = 0;
			}	
			if (enemyShots[index][0] != 0) {
				enemyShots[index][1] += enemyShots[index][0];
				if (enemyShots[index][1] > (baseX>>16)+320) enemyShots[index][0] = 0;
			}	
		}
		moveBlocks();
		moveBalls();
	}
	
	/**
	 * Draw order sets layering: ground, blocks, balls, explosions, particles, shots, player, ship,
	 * body, then radar, HUD, game-over curtain and hint on top.
	 */
	public final void render(Graphics g) 
	{
		Display.originX = 0;
		Display.width =4*4*20;
		Display.height = 240;
		g.setClip(0,0,320,240);		
		
		Engine.spriteRenderer.setView(cursorX, cursorY);
		drawGround();
		drawBlocks();
		drawBalls();
		drawExplosions();
		Engine.particles.renderParticles(g, 4*128, 0);
		for (index=0; index < 10; index++) {
			if (enemyShots[index][0] != 0) {
				if (enemyShots[index][0] > 0) {
					// The glow sits 8 px from the shot with a random jitter of -2 to 1, and the
					// sprite frame is chosen by direction.
					Engine.spriteRenderer.drawSprite(Engine.glowSprite, enemyShots[index][1],  enemyShots[index][2] - 8 + (Engine.random(4)-2), 0, 0);
					Engine.spriteRenderer.drawSprite(Engine.dropSprite, enemyShots[index][1], enemyShots[index][2], 0, 0);
				} else {
					Engine.spriteRenderer.drawSprite(Engine.glowSprite, enemyShots[index][1],  enemyShots[index][2] - 8 + (Engine.random(4)-2), 15, 0);			
					Engine.spriteRenderer.drawSprite(Engine.dropSprite, enemyShots[index][1], enemyShots[index][2], 15, 0);
				}

				Display.markPoint(enemyShots[index][1], enemyShots[index][2]);
			}
			if (playerShots[index][0] != 0) {
				if (playerShots[index][0] > 0) {
					Engine.spriteRenderer.drawSprite(Engine.glowSprite, playerShots[index][1] - 8 - (Engine.random(4)-2),  playerShots[index][2] - 1, 4, 0);
					Engine.spriteRenderer.drawSprite(Engine.dropSprite, playerShots[index][1], playerShots[index][2], 4, 0);
				} else {
					Engine.spriteRenderer.drawSprite(Engine.glowSprite, playerShots[index][1] + 8 - (Engine.random(4)-2),  playerShots[index][2] - 1, 12, 0);
					Engine.spriteRenderer.drawSprite(Engine.dropSprite, playerShots[index][1], playerShots[index][2], 12, 0);
				}

				Display.markPoint(playerShots[index][1], playerShots[index][2]);
			}
		}		
  		// While the body is launched, only the ship is drawn at the base; otherwise the player
  		// sprite is offset and flipped by `facing`.
  		if (!launched) {
			if (facing > 0) {
				Engine.spriteRenderer.drawSprite(Engine.playerSprites[playerType], (baseX>>16)-5, (baseY>>16)-10, frame>>1, 0);
			} else {
				Engine.spriteRenderer.drawSprite(Engine.playerSprites[playerType], (baseX>>16)+4, (baseY>>16)-10, frame>>1, 1);
			}
		}  		
		Engine.spriteRenderer.drawSprite(Engine.shipSprite, baseX>>16, baseY>>16, frame>>1, 0);
		if (launched) Engine.spriteRenderer.drawSprite(Engine.trailSprites[playerType], bodyX, bodyY, bodyFrame, 0);

		drawRadar(g);
		Engine.fontRenderer.paintSprite(SpriteRenderer.graphics, 54, 2, 64, 20, Engine.textColor);
		Engine.spriteRenderer.drawDigitsAbs(score, 1*24, 3*30, Engine.textColor);
		Engine.fontRenderer.paintSprite(SpriteRenderer.graphics, 55, 320, 64, 24, Engine.textColor);
		Engine.spriteRenderer.drawDigitsAbs(lives, 320 - (Engine.fontRenderer.textWidth(55)>>1), 3*30, Engine.textColor);
		if (gameOver) {			
			// A black curtain grows 15 px per tick, covering all 240 rows at tick 16, after which
			// the final score and the wipe are shown.
			if (gameOverTimer < 16) {
				g.setColor(0);
				g.fillRect(0,0,320,15*gameOverTimer);
			} else {
				g.setColor(0);
				g.fillRect(0,0,320,240);
				Engine.fontRenderer.paintSprite(SpriteRenderer.graphics, 54, 160, 120, 17, Engine.textColor);
				Engine.spriteRenderer.drawDigitsAbs(score, 160, 240-96, Engine.textColor);

				Engine.transition.drawWipe(g,-1,0);
			}
		}
		drawHint(g);
	}
	
	/**
	 * State 0 walks and turns at the world edges 0 and 1024. State 2 falls until it lands at y
	 * 208, then walks again. States 1 and 3 are not moved here.
	 */
	private void moveBlocks() {
		for (col = 0; col < 8; col++) {
			if (blocks[col][5] != 3) {
				switch (blocks[col][5]) {
				case 0:
					blocks[col][0] += blocks[col][2];					
					if ((blocks[col][0]>>16) < 0) {
						blocks[col][0] = 0;
						blocks[col][6] = 0;
						blocks[col][2] = 65536;
					}
					if ((blocks[col][0]>>16) > (8*128)) {
						blocks[col][0] = ((8*128))<<16;
						blocks[col][6] = 1;
						blocks[col][2] = -65536;
					}
					break;
				case 2:
					blocks[col][3] += gravity;
					blocks[col][1] += blocks[col][3];
					if (blocks[col][1] > (208<<16)) {
						blocks[col][1] = (208<<16);
						blocks[col][3] = 0;
						blocks[col][5] = 0;
					}					
					break;
				}
			}
		}
	}
			
	/**
	 * Ball states: 0 steers toward its paired block, 1 lifts it, 2 steers toward the base.
	 * Steering adds 0.5 px per tick per axis, clamped through a floor shift, so vertical speed may
	 * reach 1.5 before being cut to 1.
	 */
	private void moveBalls() {
		for (col = 0; col < 8; col++) {
			if (balls[0][col][5] != 3) {
				switch (balls[0][col][5]) {
				case 0:
					balls[0][col][0] += balls[0][col][2];
					balls[0][col][1] += balls[0][col][3];
					if (balls[0][col][0] > blocks[col][0]) {
						balls[0][col][2] -= 32768;
						if (balls[0][col][2]>>16 < -8) balls[0][col][2] = -8<<16;
					}
					if (balls[0][col][0] < blocks[col][0]) {
						balls[0][col][2] += 32768;
						if (balls[0][col][2]>>16 > 8) balls[0][col][2] = 8<<16;
					}
					if (balls[0][col][1] < blocks[col][1]) {
						balls[0][col][3] += 32768;
						if (balls[0][col][3]>>16 > 1) balls[0][col][3] = 1<<16;
					}
					if (balls[0][col][1] > blocks[col][1]) {
						balls[0][col][3] -= 32768;
						if (balls[0][col][3]>>16 < -1) balls[0][col][3] = -1<<16;
					}
					// Capture needs a squared distance under 16, so a gap under 4 px in floored
					// whole pixels.
					distY = (balls[0][col][1]-blocks[col][1])>>16;
					distX = (balls[0][col][0]-blocks[col][0])>>16;					
					if (distY*distY + distX*distX < 16) {
						balls[0][col][5] = 1;
						blocks[col][5] = 1;
					}
					break;
				// Ball and block rise together at 0.5 px per tick; above y 32 the block is removed
				// and the ball turns to chasing the base.
				case 1:
					balls[0][col][1] -= 32768;
					blocks[col][1] -= 32768;
					if (balls[0][col][1]>>16 < 32) {
						addExplosion(balls[0][col][0]>>16,balls[0][col][1]>>16);
						blocks[col][5] = 3;
						balls[0][col][5] = 2;
					}
					break;
				// Adds a constant 0.5 px per tick upward drift on top of the steered velocity.
				case 2:
					balls[0][col][1] -= 32768;
					balls[0][col][0] += balls[0][col][2];
					balls[0][col][1] += balls[0][col][3];
					if (balls[0][col][0] > baseX) {
						balls[0][col][2] -= 32768;
						if (balls[0][col][2]>>16 < -8) balls[0][col][2] = -8<<16;
					}
					if (balls[0][col][0] < baseX) {
						balls[0][col][2] += 32768;
						if (balls[0][col][2]>>16 > 8) balls[0][col][2] = 8<<16;
					}
					if (balls[0][col][1] < baseY) {
						balls[0][col][3] += 32768;
						if (balls[0][col][3]>>16 > 1) balls[0][col][3] = 1<<16;
					}
					if (balls[0][col][1] > baseY) {
						balls[0][col][3] -= 32768;
						if (balls[0][col][3]>>16 < -1) balls[0][col][3] = -1<<16;
					}
					// Touching the base within 4 px launches the body from the base with
					// horizontal speed `random(8)-4` and -16 upward.
					if (!launched) {
						distY = (balls[0][col][1]-baseY)>>16;
						distX = (balls[0][col][0]-baseX)>>16;					
						if (distY*distY + distX*distX < 16) {
							launched = true;
							bodyX = baseX>>16;
							bodyY = baseY>>16;
							velX = Engine.random(8)-4;
							velY = -16;
							bodyFrame = 0;
							addExplosion(bodyX,bodyY);
						}
					}
					break;					
				}
			}
		}
	}
	
	/**
	 * The animation slot [4] cycles 0 to 2 once per rendered frame, not per tick. States 1 and 2
	 * also draw a carried figure over the ball.
	 */
	private void drawBalls() {
		for (col = 0; col < 8; col++) {
			if (balls[0][col][5] != 3) {
				switch (balls[0][col][5]) {
				case 0:
					Engine.spriteRenderer.drawSprite(Engine.shipSprite,  balls[0][col][0]>>16, balls[0][col][1]>>16, balls[0][col][4], balls[0][col][6]);
					balls[0][col][4]++;
					if (balls[0][col][4] > 2) balls[0][col][4] = 0;
					break;
				case 1:
					Engine.spriteRenderer.drawSprite(Engine.playerSprites[playerType], (balls[0][col][0]>>16)-5, (balls[0][col][1]>>16)-10, 0, balls[0][col][6]);
					Engine.spriteRenderer.drawSprite(Engine.shipSprite,  balls[0][col][0]>>16, balls[0][col][1]>>16, balls[0][col][4], balls[0][col][6]);
					balls[0][col][4]++;
					if (balls[0][col][4] > 2) balls[0][col][4] = 0;
					break;
				case 2:
					Engine.spriteRenderer.drawSprite(Engine.playerSprites[alternateType], (balls[0][col][0]>>16)-5, (balls[0][col][1]>>16)-10, 0, balls[0][col][6]);
					Engine.spriteRenderer.drawSprite(Engine.shipSprite,  balls[0][col][0]>>16, balls[0][col][1]>>16, balls[0][col][4], balls[0][col][6]);
					balls[0][col][4]++;
					if (balls[0][col][4] > 2) balls[0][col][4] = 0;
					break;
				}
			}
		}
	}
	
	/**
	 * Walking blocks animate frames 0 to 2; falling blocks show a fixed enemy frame. Carried
	 * blocks are drawn by `drawBalls` instead.
	 */
	private void drawBlocks() {
		for (col = 0; col < 8; col++) {
			if (blocks[col][5] != 3) {
				switch (blocks[col][5]) {
				case 0:
					Engine.spriteRenderer.drawSprite(Engine.playerSprites[playerType], blocks[col][0]>>16, blocks[col][1]>>16, blocks[col][4], blocks[col][6]);
					blocks[col][4]++;
					if (blocks[col][4] > 2) blocks[col][4] = 0;
					break;
				case 2:
					Engine.spriteRenderer.drawSprite(Engine.enemySprites[playerType], blocks[col][0]>>16, blocks[col][1]>>16, 0, blocks[col][6]);
					break;
				}
			}
		}
	}

	/**
	 * Takes the first slot whose [0] is zero; with all 10 in use, the shot is dropped.
	 */
	private void spawnPlayerShot(int  x, int  y, int direction) {
		for (index = 0; index < 10; index++) {
			if (playerShots[index][0] == 0) {
				playerShots[index][0] = 0;
					playerShots[index][0] = direction;
					playerShots[index][1] = x;
					playerShots[index][2] = y;
				return;
			}
		}
	}

	/**
	 * Frees every explosion slot.
	 */
	private void clearExplosions() {
		for (explosionIndex = 0; explosionIndex < explosions.length; explosionIndex++) {
			explosions[explosionIndex][2] = -1;
		}
	}

	/**
	 * Takes the first free slot at step 0; with all 16 busy, the explosion is dropped.
	 */
	private void addExplosion(int  x, int  y) {
		for (explosionIndex = 0; explosionIndex < explosions.length; explosionIndex++) {
			if (explosions[explosionIndex][2] < 0) {
				explosions[explosionIndex][0] = x;
				explosions[explosionIndex][1] = y;
				explosions[explosionIndex][2] = 0;
				return;
			}
		}
	}

	/**
	 * Steps 0 to 2 play sprite frames forward and steps 3 to 5 play them back through `5 - step`.
	 * The slot is freed after six rendered frames, and the impact effect is drawn only at step 1.
	 */
	private void drawExplosions() {
		try {
		for (explosionIndex = 0; explosionIndex < explosions.length; explosionIndex++) {
			if (explosions[explosionIndex][2] >= 0) {
				if (explosions[explosionIndex][2] == 1) Display.drawImpact(explosions[explosionIndex][0], explosions[explosionIndex][1], 32);
				if (explosions[explosionIndex][2] < 3) {
					Engine.spriteRenderer.drawSprite(Engine.impactSprites, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, explosions[explosionIndex][2], 0);
				} else {
					Engine.spriteRenderer.drawSprite(Engine.impactSprites, explosions[explosionIndex][0], explosions[explosionIndex][1] + 32, 5-explosions[explosionIndex][2], 0);
				}
				explosions[explosionIndex][2]++;
				if (explosions[explosionIndex][2] > 5) explosions[explosionIndex][2] = -1;
			}
		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * More than 1000 ms between renders, including the very first render, restarts the hint for
	 * 128 frames.
	 */
	private void drawHint(Graphics g) {
		if (gameOver) return;
		if (System.currentTimeMillis() - lastTickTime > 1000) hintTimer = 128;
		lastTickTime = System.currentTimeMillis();
		if (hintTimer < 0) return;
		hintTimer--;
		// blinks during the last 32 ticks
		if (hintTimer <= 32 && (hintTimer&2) == 0) return;
		// The icon is covered by a black square with two red vertical bars.
		Engine.iconRenderer.drawIcon(g, 284, 204, 0, 1);
		g.setColor(0);
		g.fillRect(286,206,24,24);
		g.setColor(0xff0000);
		g.fillRect(290, 210,5,16);
		g.fillRect(301, 210,5,16);
	}

}
