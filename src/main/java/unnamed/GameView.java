/*
 * Turns a per-pixel terrain into what the battle screen shows, and steers the camera and effects
 * around it. Terrain lives in collisionBits, one bit per pixel, where a set bit means open. Bits
 * 8-11 of each layer-1 tileMap cell sum it up as kind 0 (all open), kind 2 (all solid) or kind 1
 * (mixed). The helpers that flip bits mark cells kind 1, refreshRegion folds them back to 0 or 2,
 * and drawScene caches a 32x32 image for each kind-1 cell. Setup is polled: runMissionSetup or
 * runLevelSetup moves one step per call and runLoadStep one load phase per call, then update runs
 * the camera state and per-tick effects while render draws from the view update left. Loop
 * counters and partial results sit in shared fields, many static, so two calls into these methods
 * must never overlap or nest over the same counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The in-game view. Holds the HUD, a terrain bitmap for a 512x256 pixel map split into 16x8 cells
 * of 32x32, staged level loading, a camera state machine, explosions and flakes. Much of the state
 * is static and loop counters live in fields, so methods share scratch state.
 */
public final class GameView {
    /**
     * Logical screen size used for HUD placement, flake spawning, water band and camera centring.
     * setOrientation sets 240x298 for orientation 0 and 298x240 for 1 and 2, yet several draw
     * calls still clip to a fixed 240x298, so those areas do not follow this size.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 298;
    public static int orientation = 0;
    /**
     * Width in pixels of the last team bar drawn by drawBarSegment; scratch only, each call
     * overwrites it.
     */
    public int barWidth;
    /**
     * While set, drawHud draws the charge bar and grows chargeTime by 6 per drawn frame, unless
     * released is also set, which freezes the value but keeps the bar on screen.
     */
    public boolean charging = false;
    public boolean released = false;
    /**
     * Charge level from 0 to 200. Since barScale maps 100 units to half the bar, 200 fills the
     * whole bar width from its left edge.
     */
    public int chargeTime;
    /**
     * Wind from -100 to 100 as clamped by setWindForce; the sign picks the arrow direction in
     * drawHud and 100 spans half the bar. The flake code reads the windForce of battleScreen for
     * its drift.
     */
    public int windForce = -60;
    public int barMargin = 20;
    public int barY = 14;
    /**
     * Width of the wind and charge bar, recomputed each frame as w/2 + w/4 - w/8 of the screen
     * width: 120 + 60 - 30 = 150 px for width 240, and 149 + 74 - 37 = 186 px for width 298.
     */
    public int barFullWidth;
    /**
     * Bar centre; drawHud sets it to the middle of the screen and 10 px (barHeight + 2) above its
     * bottom edge.
     */
    public int centerX;
    public int centerY;
    public int barHeight = 8;
    public int colorOutline = 6316128;
    public int colorFrame = 13684944;
    public int markerColor = 160;
    public int markerTipColor = 41120;
    public int barFill;
    /**
     * Cycles 0 to 3 (barHeight / 2) once per drawn HUD; the wind arrows are shifted by it, so each
     * frame they slide one pixel and wrap after four frames.
     */
    public int barAnimOffset = 0;
    public int windArrowColor = 8388608;
    /**
     * Pixels per wind or charge unit in 16.16, chosen so 100 units cover half the bar: (150 << 15)
     * / 100 = 49152, and 100 * 49152 >> 16 = 75 px.
     */
    public int barScale;
    public int chargeColor = 15790080;
    /**
     * Offset of the current rim blob from the ring centre in drawSphereRing, taken from the trig
     * tables in 16.16 and shifted down to pixels.
     */
    public int ringOffsetX;
    public int ringOffsetY;
    /**
     * Index into the 4096-entry trig tables in drawSphereRing; with angleStep at 512 the loop
     * places 4096 / 512 = 8 blobs around each ring.
     */
    public int angleIndex;
    public int angleStep;
    /**
     * Scratch corners of the bar being rotated. drawWideBar, drawTallBar and the rounded variants
     * all overwrite them, so a rounded bar computes its end points only after the plain bar has
     * been drawn.
     */
    public int cornerX0;
    public int cornerY0;
    public int cornerX1;
    public int cornerY1;
    public int cornerX2;
    public int cornerY2;
    public int cornerX3;
    public int cornerY3;
    /**
     * Corners are listed in order around each rectangle, which is what lets triangles (0, 1, 2)
     * and (0, 3, 2) cover it. The wide bar is 6x2 and the tall bar 2x6 units before scaling.
     */
    public int[][] wideBarShape;
    public int[][] tallBarShape;
    /**
     * Per-row x steps in 16.16 for the three triangle edges: top to middle vertex, top to bottom
     * vertex, and middle to bottom vertex. A flat edge divides by zero and gets slope 0.
     */
    public int edgeSlope1;
    public int edgeSlope2;
    public int edgeSlope3;
    public int scanY;
    /**
     * Running x offsets of each edge from its start vertex, in 16.16, advanced by one slope for
     * every scan row.
     */
    public int edgeX1;
    public int edgeX2;
    public int edgeX3;
    /**
     * Triangle vertices after fillTriangle's sort, so that triY0 <= triY1 <= triY2 holds before
     * any row is drawn.
     */
    public int triX0;
    public int triY0;
    public int triX1;
    public int triY1;
    public int triX2;
    public int triY2;
    /**
     * Swap temporary for the vertex sort, and also the place where a corner's old x is kept while
     * its rotated y is computed.
     */
    public int savedX;
    public int savedY;
    /**
     * Sprites cut from images at the tile size current when loadSprite runs. drawScene picks the
     * index from bits 4-7 of each cell, which load phase 2 sets to 13 for every cell.
     */
    public Sprite[] sprites;
    public Image[] images;
    /**
     * Set while key 1 is held; when the key is let go, update switches between state 0 and state
     * 1, so each press toggles once rather than on every tick.
     */
    public boolean pendingReturn;
    /**
     * Written by panTo, panToDelayed, beginEnding, followProjectile, the drop events and update
     * itself; render also reads it to decide what goes between the terrain and the worms.
     */
    public int gameState;
    /**
     * Cursor step in state 0: 4 moves the view 8 px per tick, while 16 (weapon 13) moves it 32 px,
     * one grid cell, per key press.
     */
    public int stepSize;
    /**
     * Gates cursor moves within a tick. Each move clears it, so at most one direction moves per
     * tick; with weapon 13 it only comes back once every direction key is up.
     */
    public boolean canMove;
    // [layer][column][row]: bits 0-3 frame, 4-7 image, 8-11 kind, 16-23 cached tile image
    public static int[][][] tileMap = new int[4][16][8];
    // one 32-bit mask per pixel row of each 32x32 cell
    public static int[][][] collisionBits = new int[16][8][33];
    /**
     * Per-column surface row, found in load phase 14 for columns 0 to 510. carveTerrain resets a
     * column to 0 when a carved row lies 0 to 19 rows below its stored height.
     */
    public static int[] heights = new int[511];
    /**
     * Loop counters of the static helpers. Being fields, they are shared: a helper that reused one
     * of them inside another's loop would disturb that loop.
     */
    public static int scratchX;
    public static int scratchY;
    public static int mapCol;
    public static int mapRow;
    public static int heightCol;
    public static int heightRow;
    /**
     * Loop counters of refreshRegion and clearTileImageIds; refreshCell, called inside
     * refreshRegion's loop, uses wordIndex instead and leaves these alone.
     */
    public static int regionCol;
    public static int regionRow;
    /**
     * Shared index for initBuffers' inner loop and load phase 0; runLoadStep calls initBuffers
     * before the phase, so the two uses never overlap.
     */
    public int bufferIndex;
    /**
     * Image index written into bits 4-7 of every cell by load phase 2, which sets it to 13 before
     * use; the 1, 4, 7, 10, 13 value chosen by the setup methods is overwritten there.
     */
    public int landscapeId;
    /**
     * Next phase for runLoadStep. Only pause and resume put it back to 0, together with the two
     * setup step counters.
     */
    public int loadPhase;
    public int startStep;
    public int enterStep;
    /**
     * Read only by load phases 8 to 13.
     */
    public boolean paused;
    public int leftCell;
    public int rightCell;
    public static boolean spareFlag = false;
    /**
     * Gradient colour for the tile row being rebuilt in drawScene, packed as 0xRRGGBB.
     */
    public static int pixelColor;
    public int slotIndex;
    /**
     * Shared scratch: a pixel's isOpenAt result in load phases 12 to 14, and a column height in
     * the second half of phase 14.
     */
    public static int cellType;
    /**
     * Value from the previous row or column in phase 14, so a change between neighbours can be
     * detected.
     */
    public static int prevCell;
    public static int heightDelta;
    public static int bitIndex;
    /**
     * Bits 8-11 of a cell as read by isOpenAt: 0 reads as all open, 2 as all solid, and any other
     * value reads the cell's own bit.
     */
    public static int cellState;
    public static int wordIndex;
    /**
     * Set by refreshCell when some row word is not all ones (hasClearBit) or not all zeros
     * (hasSetBit); only a cell with one of them still false changes kind.
     */
    public static boolean hasClearBit = false;
    public static boolean hasSetBit = false;
    public static int cellHeight;
    public static int cellRaw;
    /**
     * Ordered bounds of openColumn's row range, after clamping to 0..256.
     */
    public static int rangeMin;
    public static int rangeMax;
    /**
     * clearRow's split of a long span: pixels up to the end of the first 32-bit word, pixels in
     * the last partial word, and the word-aligned middle cleared word by word.
     */
    public static int firstSpan;
    public static int tailSpan;
    public static int middleSpan;
    /**
     * Ten explosion slots. A timer above 0 marks a slot busy; it starts at 6 and drops by one per
     * updateBlasts.
     */
    public int[] blastTimers;
    public int[] blastX;
    public int[] blastY;
    public int[] blastRadius;
    public int blastIndex;
    /**
     * Midpoint circle state shared by drawFilledCircle and craterAt; both reset it at the start,
     * so neither may run inside the other.
     */
    public static int circleError;
    public static int circleDx;
    public static int circleDy;
    public static int circleX;
    public static int circleY;
    /**
     * Span bounds and cursor shared by clearRow, carveTerrain and openColumn. The per-pixel
     * helpers these call (clearCellBit, clearRowWord, openPixel) do not touch them, which keeps
     * the loops intact.
     */
    public static int rangeCursor;
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * 32x32 ARGB scratch for rebuilding one tile image in drawScene; load phase 0 zeroes its first
     * 511 entries.
     */
    public static int[] pixelBuffer = new int[1024];
    /**
     * Cached 32x32 tile images. A kind-1 cell stores the index of its image in bits 16-23 of its
     * tileMap word, and 0 there means it has none.
     */
    public static Image[] tileImages = new Image[24];
    /**
     * Owner of each cached image as {layer, column, row}, with -1 as the layer when free.
     * drawScene uses it to clear the old owner's id before giving the slot to another cell.
     */
    public static int[][] tileSlots = new int[24][3];
    public static int chosenSlot = 0;
    public int tileCol;
    public int tileRow;
    public int drawX;
    public int drawY;
    /**
     * Word of the cell being drawn; after its fields are unpacked only the frame number in bits
     * 0-3 is left in it.
     */
    public int cellValue;
    public int imageIndex;
    public int nextLayerValue;
    public int nextLayerKind;
    /**
     * First map cell in view and the pixel offset inside it, from viewLeft and viewTop divided by
     * the tile size.
     */
    public int startCol;
    public int startRow;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public int tileSizeBase;
    /**
     * drawScene loops this over layer 1 only and reads layer 2 alongside it.
     */
    public int layerIndex;
    public int cellKind;
    public static int cellX;
    public static int cellY;
    /**
     * Row of the tile being rebuilt; bitCounter and bits walk that row's mask, where bit k is
     * pixel column k.
     */
    public static int rowIndex;
    public static int bitCounter;
    public static int bits;
    /**
     * Frame size used by loadSprite and grid step used by drawScene; drawScene resets both to
     * tileSizeBase at the start of every frame.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Tiles drawn per row and per column: screen size / 32 + 2, so 9 columns and 11 rows on a
     * 240x298 screen, which covers the partial tiles at both edges.
     */
    public static int visibleCols = 32;
    public static int visibleRows = 16;
    public int tileImageId;
    /**
     * View top-left in map pixels, copied from spriteLoader at the start of drawScene.
     */
    public int viewLeft;
    public int viewTop;
    public Graphics offscreenGraphics;
    public boolean stalemate;
    /**
     * Set by beginEnding; while set, update forces state 4 on every tick. Only startRound and
     * runLevelSetup clear it.
     */
    public boolean endPending;
    /**
     * Team and worm whose position the ending view centres on; -1 after a new round or level
     * starts.
     */
    public int winnerTeam;
    public int winnerWorm;
    public Image backdropImage;
    public Image frontWaveImage;
    public Image backWaveImage;
    /**
     * Particle kinds returned by addSprite in loadAssets and used by the explosion, smoke and dust
     * helpers; they are 0 until loadAssets has run.
     */
    public static int puffType;
    public static int dustType;
    public static int debrisTypeA;
    public static int debrisTypeB;
    public static int debrisTypeC;
    /**
     * Keeps loadAssets from registering the particle kinds twice for this instance.
     */
    public boolean particlesLoaded;
    /**
     * True after runMissionSetup and false after runLevelSetup; it picks the end texts, the menu
     * flag passed on, and whether a stalemate ending still moves the view.
     */
    public boolean campaignMode;
    public static boolean assetsLoaded = false;
    /**
     * Team layout read by runLevelSetup's step 2; among the shown code only runMissionSetup writes
     * it, with its layout argument.
     */
    public static int levelMode = 0;
    public static int landscapeIndex = 0;
    /**
     * Island arrangement drawn by load phases 5 and 6, 0 to 7; other values draw no islands.
     */
    public static int layoutIndex = 0;
    /**
     * Selects the pan run by state 3: a direct pan moves first and then stays panFrames updates at
     * the target, a delayed pan waits panFrames updates before moving.
     */
    public boolean directPan;
    public boolean delayedPan;
    public int panFrames;
    /**
     * Squared pixel distance from the camera to the target, compared with threshold each pan
     * update.
     */
    public int distSq;
    /**
     * Top-left view position that puts the pan point at the screen centre.
     */
    public int targetPosX;
    public int targetPosY;
    /**
     * Camera position in whole pixels; camFixedX and camFixedY hold the same in 16.16 so sub-pixel
     * velocities can add up.
     */
    public int camX;
    public int camY;
    public int camFixedX;
    public int camFixedY;
    /**
     * False while the pan accelerates; set on the first update within threshold, after which the
     * camera moves in fixed steps of 3 px or 1 px.
     */
    public boolean arrived;
    /**
     * Per-axis top speed in 16.16; each update the velocity changes by an eighth of it toward the
     * target.
     */
    public int dxScale;
    public int dyScale;
    public int threshold;
    public int velX;
    public int velY;
    /**
     * Starts the state-2 countdown shown by drawHud. The deadline is pushed 5 s ahead on every
     * state-1 tick, so the countdown begins with about 5 s.
     */
    public static boolean timerRunning = false;
    public static long timerDeadline = 0L;
    /**
     * Direction and action keys after mapping for the orientation. State 0 clears them after use,
     * and state 2 clears them whenever the countdown is not running.
     */
    public boolean keyUp;
    public boolean keyDown;
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyFire;
    public boolean keySelect;
    public boolean keyCancel;
    /**
     * Cursor angles changed by the direction keys in state 0; turnAngle wraps within 0 to 127.
     */
    public int turnAngle;
    public int tiltAngle;
    /**
     * Top-left of the view in map pixels. render passes the matching centre to
     * spriteLoader.setCamera at the start of each frame.
     */
    public int viewX;
    public int viewY;
    /**
     * Map row where the water band starts; render draws the band once the bottom of the view is
     * less than 16 px above it.
     */
    public static int waterLine = 243;
    public static int waveIndex;
    public int probeY;
    public int pointAngle;
    /**
     * Set while a dropped map object is followed; a finished pan then goes to state 5 instead of
     * state 1, and panToDelayed is ignored.
     */
    public boolean followingDrop;
    public int skyTopRed;
    public int skyTopGreen;
    public int skyTopBlue;
    public int skyBottomRed;
    public int skyBottomGreen;
    public int skyBottomBlue;
    public int skyDeltaRed;
    public int skyDeltaBlue;
    public int skyDeltaGreen;
    public int skyBand;
    public int bandIndex;
    /**
     * Screen y of map row 0, where the background gradient bands start.
     */
    public int horizonY;
    /**
     * Background gradient colours chosen by load phase 2. The deltas are recomputed by
     * drawLandscapeBackground and reused by drawScene when it rebuilds a tile in the same frame.
     */
    public static int bgRed;
    public static int bgBlue;
    public static int bgGreen;
    public static int bgEndRed;
    public static int bgEndBlue;
    public static int bgEndGreen;
    public static int bgDeltaRed;
    public static int bgDeltaBlue;
    public static int bgDeltaGreen;
    /**
     * Flake colour, picked together with the landscape in phase 2.
     */
    public int accentColor;
    /**
     * Loop counters of load phases 4, 12 and 13; in phase 4 scanCol + scanRow gives the x of the
     * cell being opened.
     */
    public int scanCol;
    public int scanDepth;
    public long scanLimit;
    public int scanRow;
    // fixed-point tables built from Taylor series
    public static int[] cosTable = new int[4096];
    /**
     * Sine in 16.16 for 4096 steps of a full turn, so index 1024 is a quarter turn.
     * buildTrigTables must run before any rotation or ring; until then every entry is 0.
     */
    public static int[] sinTable = new int[4096];
    public static int tableIndex;
    /**
     * Angle added per table entry, with 24 fraction bits: 1024 steps sum to 26,352,640, about
     * 1.5708, so the 1024 computed entries span a quarter turn.
     */
    public static int angleIncrement = 25735;
    public static int angleAccum = 0;
    /**
     * Terms added after the first: the sine series goes up to x^11 / 11! and the cosine series up
     * to x^10 / 10!.
     */
    public static int seriesTerms = 5;
    public static int seriesIndex;
    public static long seriesSign;
    public static long seriesPower;
    public static long seriesSum;
    /**
     * Loop counter shared by factorial and power; each finishes its loop and returns before the
     * other is called, so they do not clash.
     */
    public static int factorIndex = 0;
    public static long factorBase = 0L;
    /**
     * Shared accumulator of factorial and power; the caller takes power's return value before
     * factorial overwrites it.
     */
    public static long result = 0L;
    /**
     * Per flake: [0] x and [1] y in 16.16, [2] x and [3] y step per tick, [6] ticks until the next
     * respawn check, [7] a 0..15 counter.
     */
    public int[][] flakeData;
    /**
     * Speed for each group of four flakes, in 16.16: about 1/3, 2/3, 4/3 and 5/3 px.
     */
    public static final int[] speedTable = { 21845, 43691, 87381, 109227 };
    /**
     * Circle size for each group of four flakes; groups 2 and 3, the faster ones, are the front
     * half that drawFrontFlakes draws over the ground.
     */
    public static final int[] flakeSizes = { 2, 4, 6, 8 };
    public int flakeIndex;
    
    /**
     * Orientation 1 is stored as 2, so after this call orientation is 0 or 2, or an unlisted value
     * that keeps the previous screen size. Changing orientation invalidates every cached tile
     * image and clears the particles.
     */
    public final void setOrientation(final int fixedOrientation) {
        GameView.orientation = fixedOrientation;
        if (GameView.orientation == 1) {
            GameView.orientation = 2;
        }
        switch (GameView.orientation) {
            case 0: {
                GameView.screenWidth = 240;
                GameView.screenHeight = 298;
                break;
            }
            case 1:
            case 2: {
                GameView.screenWidth = 298;
                GameView.screenHeight = 240;
                break;
            }
            default: {
                break;
            }
        }
        // Frees all 24 slots; with clearTileImageIds below, every kind-1 cell loses its cached id,
        // so drawScene rebuilds it on its next visit.
        this.initBuffers();
        clearTileImageIds();
        WormsCanvas.particles.deactivateAll();
    }
    
    /**
     * Clamps to -100..100, the range for which the arrows in drawHud stay within their half of the
     * bar; 150 is stored as 100 and -130 as -100.
     */
    public final void setWindForce(final int force) {
        this.windForce = force;
        if (this.windForce > 100) {
            this.windForce = 100;
        }
        if (this.windForce < -100) {
            this.windForce = -100;
        }
    }
    
    /**
     * Starts a new charge from 0. drawHud does the counting, so the charge grows per drawn frame
     * rather than per update.
     */
    public final void startCharge() {
        this.charging = true;
        this.chargeTime = 0;
    }
    
    /**
     * Hides the charge bar and clears both flags, so the next startCharge begins unfrozen.
     */
    public final void stopCharge() {
        this.charging = false;
        this.released = false;
        this.chargeTime = 0;
    }
    
    /**
     * Freezes chargeTime: drawHud keeps drawing the bar at its current length but stops adding to
     * it.
     */
    public final void markReleased() {
        this.released = true;
    }
    
    /**
     * Draws a 2 px line per team whose length is a quarter of maxWidth per worm: with two teams
     * maxWidth is 75, so 3 worms give 18 * 3 = 54 px. A count below 1 draws nothing.
     */
    private void drawBarSegment(final Graphics gfx, final int segments, final int maxWidth, final int x, final int y, final int color) {
        if (segments < 1) {
            return;
        }
        this.barWidth = (maxWidth >> 2) * segments;
        // Halves each channel for the lower shadow line; the mask drops the low bit of every byte
        // so the shift cannot carry into the next channel, e.g. 0xFF0000 becomes 0x7F0000.
        gfx.setColor((color & 0xFEFEFE) >> 1);
        gfx.drawLine(x, y + 1, x + this.barWidth, y + 1);
        gfx.setColor(color);
        gfx.drawLine(x, y, x + this.barWidth, y);
    }
    
    /**
     * Draws the turn timer at the top right, plus the team bars and the wind and charge bar at the
     * bottom centre. Draws nothing in state 4, and only the timer while Gun.menuState is
     * non-zero.
     */
    private void drawHud(final Graphics gfx) {
        if (this.gameState == 4) {
            return;
        }
        if (Gun.menuState != 0) {
            if (GameView.timerRunning) {
                if (GameView.timerDeadline - System.currentTimeMillis() > 0L) {
                    // Whole seconds left until the deadline, rounded down: 4,999 ms shows 4. Once
                    // the deadline has passed nothing is drawn in this branch.
                    WormsCanvas.spriteLoader.drawSpriteNumber((int)((GameView.timerDeadline - System.currentTimeMillis()) / 1000L), GameView.screenWidth - this.barMargin, this.barY, WormsCanvas.numberStripCurrent, 12);
                    return;
                }
            }
            else {
                // Outside the state-2 countdown the worm manager's own seconds are shown.
                WormsCanvas.spriteLoader.drawSpriteNumber(WormsCanvas.wormManager.getSecondsLeft(), GameView.screenWidth - this.barMargin, this.barY, WormsCanvas.numberStripCurrent, 12);
            }
            return;
        }
        this.barFullWidth = (GameView.screenWidth >> 1) + (GameView.screenWidth >> 2) - (GameView.screenWidth >> 3);
        // Weapon icon left of the bar and cell 0 right of it, followed by two red 3x10 bars on a
        // black 16x16 square. These use centerX and centerY as left by the previous frame, since
        // they are set further down.
        WormsCanvas.gun.drawCell(gfx, this.centerX - (this.barFullWidth >> 1) - 22, this.centerY - (this.barHeight >> 1) - 8, WormsCanvas.wormManager.getActiveWeapon(), 1);
        WormsCanvas.gun.drawCell(gfx, this.centerX + (this.barFullWidth >> 1) + 3, this.centerY - (this.barHeight >> 1) - 8, 0, 1);
        gfx.setColor(0);
        gfx.fillRect(this.centerX + (this.barFullWidth >> 1) + 5, this.centerY - (this.barHeight >> 1) - 6, 16, 16);
        gfx.setColor(255, 0, 0);
        gfx.fillRect(this.centerX + (this.barFullWidth >> 1) + 8, this.centerY - (this.barHeight >> 1) - 3, 3, 10);
        gfx.fillRect(this.centerX + (this.barFullWidth >> 1) + 15, this.centerY - (this.barHeight >> 1) - 3, 3, 10);
        gfx.setColor(0);
        // Black strip just above the bar, behind the team bars.
        gfx.fillRect(this.centerX - (this.barFullWidth >> 1), this.centerY - (this.barHeight >> 1) - 4, this.barFullWidth, 4);
        // Team bars split the bar width: two teams get half each, three or four get a quarter each
        // from the left edge, and any other count draws none.
        switch (WormsCanvas.wormManager.teamCount) {
            case 2: {
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(0), this.barFullWidth >> 1, this.centerX - (this.barFullWidth >> 1) + 1, this.centerY - (this.barHeight >> 1) - 3, 16711680);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(1), this.barFullWidth >> 1, this.centerX + 1, this.centerY - (this.barHeight >> 1) - 3, 65280);
                break;
            }
            case 3: {
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(0), this.barFullWidth >> 2, this.centerX + 1 - (this.barFullWidth >> 1), this.centerY - (this.barHeight >> 1) - 3, 16711680);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(1), this.barFullWidth >> 2, this.centerX + 1 - (this.barFullWidth >> 2), this.centerY - (this.barHeight >> 1) - 3, 65280);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(2), this.barFullWidth >> 2, this.centerX + 1, this.centerY - (this.barHeight >> 1) - 3, 16776960);
                break;
            }
            case 4: {
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(0), this.barFullWidth >> 2, this.centerX + 1 - (this.barFullWidth >> 1), this.centerY - (this.barHeight >> 1) - 3, 16711680);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(1), this.barFullWidth >> 2, this.centerX + 1 - (this.barFullWidth >> 2), this.centerY - (this.barHeight >> 1) - 3, 65280);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(2), this.barFullWidth >> 2, this.centerX + 1, this.centerY - (this.barHeight >> 1) - 3, 16776960);
                this.drawBarSegment(gfx, WormsCanvas.wormManager.getTeamSize(3), this.barFullWidth >> 2, this.centerX + 1 + (this.barFullWidth >> 2), this.centerY - (this.barHeight >> 1) - 3, 65535);
                break;
            }
            default: {
                break;
            }
        }
        // Rebuilt each frame from the current width, so an orientation change rescales wind and
        // charge together.
        this.barScale = (this.barFullWidth << 15) / 100;
        this.centerX = GameView.screenWidth >> 1;
        this.centerY = GameView.screenHeight - (this.barHeight + 2);
        // The turn timer shows only while seconds remain; the countdown replaces it while
        // timerRunning is set.
        if (WormsCanvas.wormManager.getSecondsLeft() > 0) {
            if (GameView.timerRunning) {
                if (GameView.timerDeadline - System.currentTimeMillis() > 0L) {
                    WormsCanvas.spriteLoader.drawSpriteNumber((int)((GameView.timerDeadline - System.currentTimeMillis()) / 1000L), GameView.screenWidth - this.barMargin, this.barY, WormsCanvas.numberStripCurrent, 12);
                }
            }
            else {
                WormsCanvas.spriteLoader.drawSpriteNumber(WormsCanvas.wormManager.getSecondsLeft(), GameView.screenWidth - this.barMargin, this.barY, WormsCanvas.numberStripCurrent, 12);
            }
        }
        ++this.barAnimOffset;
        if (this.barAnimOffset >= this.barHeight >> 1) {
            this.barAnimOffset = 0;
        }
        // Negative wind clips to a span left of centre and draws left-pointing arrowheads, so the
        // clip cuts the row of arrows to the wind's length. -50 gives -2,457,600 >> 16 = -38, a 38
        // px clip, while +50 gives 37 px because the shift rounds down.
        if (this.windForce < 0) {
            gfx.setClip(this.centerX + (this.windForce * this.barScale >> 16), this.centerY - (this.barHeight >> 1), -(this.windForce * this.barScale >> 16), this.barHeight);
            // Arrowheads every 4 px, each 4 px deep and 8 px tall, from -4 to about half the bar,
            // shifted by barAnimOffset so they scroll.
            for (this.barFill = -(this.barHeight >> 1); this.barFill <= (this.barFullWidth >> 1) - (this.barHeight >> 1); this.barFill += this.barHeight >> 1) {
                gfx.setColor(this.windArrowColor);
                gfx.fillTriangle(this.centerX - this.barFill - this.barAnimOffset, this.centerY - (this.barHeight >> 1), this.centerX - this.barFill - this.barAnimOffset, this.centerY + (this.barHeight >> 1), this.centerX - this.barFill - this.barAnimOffset - (this.barHeight >> 1), this.centerY);
            }
        }
        else {
            // Zero or positive wind clips to the right of centre; zero gives a clip of width 0, so
            // no arrows show.
            gfx.setClip(this.centerX, this.centerY - (this.barHeight >> 1), this.windForce * this.barScale >> 16, this.barHeight);
            for (this.barFill = -(this.barHeight >> 1); this.barFill <= (this.barFullWidth >> 1) - (this.barHeight >> 1); this.barFill += this.barHeight >> 1) {
                gfx.setColor(this.windArrowColor);
                gfx.fillTriangle(this.centerX + this.barFill + this.barAnimOffset, this.centerY - (this.barHeight >> 1), this.centerX + this.barFill + this.barAnimOffset, this.centerY + (this.barHeight >> 1), this.centerX + this.barFill + this.barAnimOffset + (this.barHeight >> 1), this.centerY);
            }
        }
        // Restores the full-screen clip before the charge bar and frames.
        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // Charge grows 6 per drawn frame and stops at 200, which takes 34 frames; its fill starts
        // at the bar's left edge rather than at the centre.
        if (this.charging) {
            if (!this.released) {
                this.chargeTime += 6;
            }
            if (this.chargeTime > 200) {
                this.chargeTime = 200;
            }
            gfx.setColor(this.chargeColor);
            gfx.fillRect(this.centerX - (this.barFullWidth >> 1), this.centerY - (this.barHeight >> 1), this.chargeTime * this.barScale >> 16, this.barHeight);
        }
        // Centre marker: a 2 px line the bar's height, with a different colour on the quarter just
        // above the middle.
        gfx.setColor(this.markerColor);
        gfx.fillRect(this.centerX - 1, this.centerY - (this.barHeight >> 1), 2, this.barHeight);
        gfx.setColor(this.markerTipColor);
        gfx.fillRect(this.centerX - 1, this.centerY - (this.barHeight >> 2), 2, this.barHeight >> 2);
        // The outline is drawn 1 px down and right of the frame, so it shows as a shadow along two
        // sides.
        gfx.setColor(this.colorOutline);
        gfx.drawRect(this.centerX - (this.barFullWidth >> 1) + 1, this.centerY - (this.barHeight >> 1) + 1, this.barFullWidth, this.barHeight);
        gfx.setColor(this.colorFrame);
        gfx.drawRect(this.centerX - (this.barFullWidth >> 1), this.centerY - (this.barHeight >> 1), this.barFullWidth, this.barHeight);
    }
    
    /**
     * Sets per-instance defaults and allocates ten blast slots and sixteen flakes of 8 ints each;
     * the static terrain arrays and trig tables are shared by all instances and are not reset
     * here.
     */
    public GameView() {
        final int[][] directions = { { -2, 0 }, { 0, -1 }, { 2, 0 }, { 0, 1 } };
        this.wideBarShape = new int[][] { { -3, -1 }, { 3, -1 }, { 3, 1 }, { -3, 1 } };
        this.tallBarShape = new int[][] { { -1, -3 }, { 1, -3 }, { 1, 3 }, { -1, 3 } };
        this.sprites = new Sprite[16];
        this.images = new Image[16];
        this.pendingReturn = false;
        this.stepSize = 4;
        this.canMove = true;
        this.landscapeId = 1;
        this.loadPhase = 0;
        this.startStep = 0;
        this.enterStep = 0;
        this.paused = false;
        this.blastTimers = new int[10];
        this.blastX = new int[10];
        this.blastY = new int[10];
        this.blastRadius = new int[10];
        this.tileSizeBase = 32;
        this.tileWidth = 32;
        this.tileHeight = 32;
        this.stalemate = false;
        this.endPending = false;
        this.particlesLoaded = false;
        this.campaignMode = false;
        this.directPan = false;
        this.delayedPan = false;
        this.turnAngle = 0;
        this.tiltAngle = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.followingDrop = false;
        this.scanLimit = 0L;
        this.flakeData = new int[16][8];
    }
    
    /**
     * Loads the resource at "/" + path into images[idx] and cuts it into frames of the current
     * tile size. An existing image is released first, with a 250 ms pause and a gc request before
     * the new load. On failure the error is printed, images[idx] stays null and sprites[idx] keeps
     * its previous Sprite.
     */
    public final void loadSprite(final int idx, final String path) {
        try {
            if (this.images[idx] != null) {
                this.images[idx] = null;
                try {
                    Thread.sleep(250L);
                }
                catch (Exception e) {}
                System.gc();
            }
            this.images[idx] = Image.createImage("/" + path);
            this.sprites[idx] = new Sprite(this.images[idx], this.tileWidth, this.tileHeight);
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
    
    /**
     * Makes terrain solid in a blob: a disc of radius r/2 at (cx/2, cy/2), plus 8 smaller shapes
     * centred on its rim. Arguments are halved, so layout values of about 0..1000 by 0..500 land
     * on the 512x256 map. Modes 0 to 2 draw discs, 3 crosses and 4 capsules; other modes draw only
     * the centre disc.
     */
    private void drawSphereRing(final int cx, final int cy, final int r, final int mode) {
        this.ringOffsetX = 0;
        this.ringOffsetY = 0;
        final int halfX = cx >> 1;
        final int halfY = cy >> 1;
        final int halfR = r >> 1;
        this.angleStep = 512;
        drawFilledCircle(halfX, halfY, halfR);
        this.angleIndex = 0;
        while (this.angleIndex < 4096) {
            this.ringOffsetX = halfR * GameView.cosTable[this.angleIndex] >> 16;
            this.ringOffsetY = halfR * GameView.sinTable[this.angleIndex] >> 16;
            switch (mode) {
                case 0:
                case 1:
                case 2: {
                    // Rim disc radius is halfR/2 plus a draw of up to halfR/2, minus halfR/4: for
                    // r = 128, halfR is 64, so 32 + draw - 16.
                    drawFilledCircle(halfX + this.ringOffsetX, halfY + this.ringOffsetY, (halfR >> 1) + WormsCanvas.randomBelow(halfR >> 1) - (halfR >> 2));
                    break;
                }
                case 3: {
                    // Cross at a random angle from the full table, sized halfR/4 plus a draw minus
                    // halfR/8, about a quarter of the capsule case's spread.
                    this.drawDoubleQuad(halfX + this.ringOffsetX, halfY + this.ringOffsetY, WormsCanvas.randomBelow(4095), (halfR >> 2) + WormsCanvas.randomBelow(halfR >> 2) - (halfR >> 3));
                    break;
                }
                case 4: {
                    // Capsules use an angle drawn below 512, so they turn at most an eighth of a
                    // turn.
                    this.drawCapsule(halfX + this.ringOffsetX, halfY + this.ringOffsetY, WormsCanvas.randomBelow(512), halfR >> 2);
                    break;
                }
                default: {
                    break;
                }
            }
            this.angleIndex += this.angleStep;
        }
    }
    
    /**
     * The 6x2 wide bar and the 2x6 tall bar, both scaled by size, overlap at (x, y) as a cross.
     */
    private void drawDoubleQuad(final int x, final int y, final int angle, final int size) {
        this.drawWideBar(x, y, angle, size);
        this.drawTallBar(x, y, angle, size);
    }
    
    /**
     * A cross of the two bars, each closed with discs of radius size at both ends, so all four
     * arms end round.
     */
    private void drawCapsule(final int x, final int y, final int angle, final int size) {
        this.drawRoundedWideBar(x, y, angle, size);
        this.drawRoundedTallBar(x, y, angle, size);
    }
    
    /**
     * The end points are the midpoints of the short sides, (-3 * size, 0) and (3 * size, 0),
     * rotated like the bar before the end discs are drawn.
     */
    private void drawRoundedWideBar(final int x, final int y, final int angle, final int size) {
        this.drawWideBar(x, y, angle, size);
        this.cornerX0 = this.wideBarShape[0][0] * size;
        this.cornerY0 = 0;
        this.cornerX1 = this.wideBarShape[1][0] * size;
        this.cornerY1 = 0;
        // savedX keeps the unrotated x, since cornerX0 is overwritten before the y formula needs
        // it.
        this.savedX = this.cornerX0;
        this.cornerX0 = this.cornerX0 * GameView.cosTable[angle] - this.cornerY0 * GameView.sinTable[angle] >> 16;
        this.cornerY0 = this.savedX * GameView.sinTable[angle] + this.cornerY0 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX1;
        this.cornerX1 = this.cornerX1 * GameView.cosTable[angle] - this.cornerY1 * GameView.sinTable[angle] >> 16;
        this.cornerY1 = this.savedX * GameView.sinTable[angle] + this.cornerY1 * GameView.cosTable[angle] >> 16;
        drawFilledCircle(this.cornerX0 + x, this.cornerY0 + y, size);
        drawFilledCircle(this.cornerX1 + x, this.cornerY1 + y, size);
    }
    
    /**
     * Same with the tall bar's ends at (0, -3 * size) and (0, 3 * size), taken from its corners 1
     * and 2.
     */
    private void drawRoundedTallBar(final int x, final int y, final int angle, final int size) {
        this.drawTallBar(x, y, angle, size);
        this.cornerX0 = 0;
        this.cornerY0 = this.tallBarShape[1][1] * size;
        this.cornerX1 = 0;
        this.cornerY1 = this.tallBarShape[2][1] * size;
        this.savedX = this.cornerX0;
        this.cornerX0 = this.cornerX0 * GameView.cosTable[angle] - this.cornerY0 * GameView.sinTable[angle] >> 16;
        this.cornerY0 = this.savedX * GameView.sinTable[angle] + this.cornerY0 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX1;
        this.cornerX1 = this.cornerX1 * GameView.cosTable[angle] - this.cornerY1 * GameView.sinTable[angle] >> 16;
        this.cornerY1 = this.savedX * GameView.sinTable[angle] + this.cornerY1 * GameView.cosTable[angle] >> 16;
        drawFilledCircle(this.cornerX0 + x, this.cornerY0 + y, size);
        drawFilledCircle(this.cornerX1 + x, this.cornerY1 + y, size);
    }
    
    /**
     * Scales the four wide-bar corners by size, passes them through the tables at index angle
     * (0..4095) and clears the shape as triangles (0, 1, 2) and (0, 3, 2).
     */
    private void drawWideBar(final int x, final int y, final int angle, final int size) {
        this.cornerX0 = this.wideBarShape[0][0] * size;
        this.cornerY0 = this.wideBarShape[0][1] * size;
        this.cornerX1 = this.wideBarShape[1][0] * size;
        this.cornerY1 = this.wideBarShape[1][1] * size;
        this.cornerX2 = this.wideBarShape[2][0] * size;
        this.cornerY2 = this.wideBarShape[2][1] * size;
        this.cornerX3 = this.wideBarShape[3][0] * size;
        this.cornerY3 = this.wideBarShape[3][1] * size;
        this.savedX = this.cornerX0;
        // Rotation in 16.16: x' = x cos - y sin, y' = x sin + y cos. At angle 0 the cosine entry
        // is 65535, so x = -12 gives -786,420 >> 16 = -12, as the shift rounds toward minus
        // infinity.
        this.cornerX0 = this.cornerX0 * GameView.cosTable[angle] - this.cornerY0 * GameView.sinTable[angle] >> 16;
        this.cornerY0 = this.savedX * GameView.sinTable[angle] + this.cornerY0 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX1;
        this.cornerX1 = this.cornerX1 * GameView.cosTable[angle] - this.cornerY1 * GameView.sinTable[angle] >> 16;
        this.cornerY1 = this.savedX * GameView.sinTable[angle] + this.cornerY1 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX2;
        this.cornerX2 = this.cornerX2 * GameView.cosTable[angle] - this.cornerY2 * GameView.sinTable[angle] >> 16;
        this.cornerY2 = this.savedX * GameView.sinTable[angle] + this.cornerY2 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX3;
        this.cornerX3 = this.cornerX3 * GameView.cosTable[angle] - this.cornerY3 * GameView.sinTable[angle] >> 16;
        this.cornerY3 = this.savedX * GameView.sinTable[angle] + this.cornerY3 * GameView.cosTable[angle] >> 16;
        // Corners 0-1-2 and 0-3-2 split the rectangle along its 0-2 diagonal, so the two triangles
        // cover it with no gap.
        this.fillTriangle(this.cornerX0 + x, this.cornerY0 + y, this.cornerX1 + x, this.cornerY1 + y, this.cornerX2 + x, this.cornerY2 + y);
        this.fillTriangle(this.cornerX0 + x, this.cornerY0 + y, this.cornerX3 + x, this.cornerY3 + y, this.cornerX2 + x, this.cornerY2 + y);
    }
    
    /**
     * Same as drawWideBar with the 2x6 shape, so a cross is the two of them drawn at one centre
     * and angle.
     */
    private void drawTallBar(final int x, final int y, final int angle, final int size) {
        this.cornerX0 = this.tallBarShape[0][0] * size;
        this.cornerY0 = this.tallBarShape[0][1] * size;
        this.cornerX1 = this.tallBarShape[1][0] * size;
        this.cornerY1 = this.tallBarShape[1][1] * size;
        this.cornerX2 = this.tallBarShape[2][0] * size;
        this.cornerY2 = this.tallBarShape[2][1] * size;
        this.cornerX3 = this.tallBarShape[3][0] * size;
        this.cornerY3 = this.tallBarShape[3][1] * size;
        this.savedX = this.cornerX0;
        this.cornerX0 = this.cornerX0 * GameView.cosTable[angle] - this.cornerY0 * GameView.sinTable[angle] >> 16;
        this.cornerY0 = this.savedX * GameView.sinTable[angle] + this.cornerY0 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX1;
        this.cornerX1 = this.cornerX1 * GameView.cosTable[angle] - this.cornerY1 * GameView.sinTable[angle] >> 16;
        this.cornerY1 = this.savedX * GameView.sinTable[angle] + this.cornerY1 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX2;
        this.cornerX2 = this.cornerX2 * GameView.cosTable[angle] - this.cornerY2 * GameView.sinTable[angle] >> 16;
        this.cornerY2 = this.savedX * GameView.sinTable[angle] + this.cornerY2 * GameView.cosTable[angle] >> 16;
        this.savedX = this.cornerX3;
        this.cornerX3 = this.cornerX3 * GameView.cosTable[angle] - this.cornerY3 * GameView.sinTable[angle] >> 16;
        this.cornerY3 = this.savedX * GameView.sinTable[angle] + this.cornerY3 * GameView.cosTable[angle] >> 16;
        this.fillTriangle(this.cornerX0 + x, this.cornerY0 + y, this.cornerX1 + x, this.cornerY1 + y, this.cornerX2 + x, this.cornerY2 + y);
        this.fillTriangle(this.cornerX0 + x, this.cornerY0 + y, this.cornerX3 + x, this.cornerY3 + y, this.cornerX2 + x, this.cornerY2 + y);
    }
    
    /**
     * Makes a disc solid with midpoint circle spans, each cleared through clearRow. Discs lying
     * wholly left, right, above or below the 512x256 map are skipped; partly outside ones are
     * clipped by clearRow. Spans are half-open, so each row covers [x0 - w, x0 + w).
     */
    private static void drawFilledCircle(final int x0, final int y0, final int radius) {
        if (y0 < -radius) {
            return;
        }
        if (x0 < -radius) {
            return;
        }
        if (x0 > 511 + radius) {
            return;
        }
        if (y0 > 255 + radius) {
            return;
        }
        // Midpoint state: the error starts at 1 - r, and dx and dy carry the running 2x and -2y
        // terms so no multiply is needed inside the loop.
        GameView.circleError = 1 - radius;
        GameView.circleDx = 0;
        GameView.circleDy = -2 * radius;
        GameView.circleX = 0;
        GameView.circleY = radius;
        // Centre row first; the loop then adds four mirrored rows per step of x, covering all
        // eight octants.
        clearRow(x0 - radius, x0 + radius, y0);
        // Radius 2 as an example: after x = 1, rows y0 +-2 get half-width 1 and rows y0 +-1
        // half-width 2; after x = 2, y drops to 1 and the same rows are cleared again, then the
        // loop ends because 2 is not below 1.
        while (GameView.circleX < GameView.circleY) {
            if (GameView.circleError >= 0) {
                --GameView.circleY;
                GameView.circleDy += 2;
                GameView.circleError += GameView.circleDy;
            }
            ++GameView.circleX;
            GameView.circleDx += 2;
            GameView.circleError += GameView.circleDx + 1;
            clearRow(x0 - GameView.circleX, x0 + GameView.circleX, y0 + GameView.circleY);
            clearRow(x0 - GameView.circleX, x0 + GameView.circleX, y0 - GameView.circleY);
            clearRow(x0 - GameView.circleY, x0 + GameView.circleY, y0 + GameView.circleX);
            clearRow(x0 - GameView.circleY, x0 + GameView.circleY, y0 - GameView.circleX);
        }
    }
    
    /**
     * Makes the terrain inside a triangle solid, one clearRow span per scan row, from the top
     * vertex's row down to but not including the bottom vertex's row.
     */
    private void fillTriangle(final int x0, final int y0, final int x1, final int y1, final int x2, final int y2) {
        this.triX0 = x0;
        this.triY0 = y0;
        this.triX1 = x1;
        this.triY1 = y1;
        this.triX2 = x2;
        this.triY2 = y2;
        // Three compare-swaps run twice: one pass turns y order 3, 2, 1 into 2, 1, 3, and the
        // second pass finishes it as 1, 2, 3.
        if (this.triY0 > this.triY1) {
            this.savedX = this.triX1;
            this.savedY = this.triY1;
            this.triX1 = this.triX0;
            this.triY1 = this.triY0;
            this.triX0 = this.savedX;
            this.triY0 = this.savedY;
        }
        if (this.triY1 > this.triY2) {
            this.savedX = this.triX2;
            this.savedY = this.triY2;
            this.triX2 = this.triX1;
            this.triY2 = this.triY1;
            this.triX1 = this.savedX;
            this.triY1 = this.savedY;
        }
        if (this.triY0 > this.triY2) {
            this.savedX = this.triX2;
            this.savedY = this.triY2;
            this.triX2 = this.triX0;
            this.triY2 = this.triY0;
            this.triX0 = this.savedX;
            this.triY0 = this.savedY;
        }
        if (this.triY0 > this.triY1) {
            this.savedX = this.triX1;
            this.savedY = this.triY1;
            this.triX1 = this.triX0;
            this.triY1 = this.triY0;
            this.triX0 = this.savedX;
            this.triY0 = this.savedY;
        }
        if (this.triY1 > this.triY2) {
            this.savedX = this.triX2;
            this.savedY = this.triY2;
            this.triX2 = this.triX1;
            this.triY2 = this.triY1;
            this.triX1 = this.savedX;
            this.triY1 = this.savedY;
        }
        if (this.triY0 > this.triY2) {
            this.savedX = this.triX2;
            this.savedY = this.triY2;
            this.triX2 = this.triX0;
            this.triY2 = this.triY0;
            this.triX0 = this.savedX;
            this.triY0 = this.savedY;
        }
        try {
            // Slope in 16.16; a zero-height edge throws ArithmeticException, which is caught and
            // gives slope 0.
            this.edgeSlope1 = (this.triX1 - this.triX0 << 16) / (this.triY1 - this.triY0);
        }
        catch (Exception e) {
            this.edgeSlope1 = 0;
        }
        try {
            this.edgeSlope2 = (this.triX2 - this.triX0 << 16) / (this.triY2 - this.triY0);
        }
        catch (Exception e) {
            this.edgeSlope2 = 0;
        }
        try {
            this.edgeSlope3 = (this.triX2 - this.triX1 << 16) / (this.triY2 - this.triY1);
        }
        catch (Exception e) {
            this.edgeSlope3 = 0;
        }
        // The edges start one step in, so the first row of each half already adds one slope to its
        // start vertex.
        this.edgeX1 = this.edgeSlope1;
        this.edgeX2 = this.edgeSlope2;
        this.edgeX3 = this.edgeSlope3;
        this.scanY = this.triY0;
        // Upper half, between the top-to-middle edge and the top-to-bottom edge.
        while (this.scanY < this.triY1) {
            clearRow(this.triX0 + (this.edgeX1 >> 16), this.triX0 + (this.edgeX2 >> 16), this.scanY);
            this.edgeX1 += this.edgeSlope1;
            this.edgeX2 += this.edgeSlope2;
            ++this.scanY;
        }
        // Lower half: the middle-to-bottom edge starts at the middle vertex, while the long edge
        // keeps its running offset from the top vertex.
        this.scanY = this.triY1;
        while (this.scanY < this.triY2) {
            // clearRow orders its two x values itself, so which edge lies on the left does not
            // matter.
            clearRow(this.triX1 + (this.edgeX3 >> 16), this.triX0 + (this.edgeX2 >> 16), this.scanY);
            this.edgeX3 += this.edgeSlope3;
            this.edgeX2 += this.edgeSlope2;
            ++this.scanY;
        }
    }
    
    /**
     * Resets loadPhase and both setup step counters, so the next setup call starts over from its
     * first step.
     */
    public final void pause() {
        this.loadPhase = 0;
        this.startStep = 0;
        this.enterStep = 0;
        this.paused = true;
    }
    
    /**
     * Same reset as pause, with the load phases 8 to 13 allowed to run again.
     */
    public final void resume() {
        this.loadPhase = 0;
        this.startStep = 0;
        this.enterStep = 0;
        this.paused = false;
    }
    
    /**
     * Runs one load phase per call and returns true once the last one is done. Every call first
     * frees the tile-image slots. In order it clears heights, clears the tile map, picks a
     * landscape and marks every cell solid, opens every cell, draws islands over two calls, frees
     * slots, finds surface heights, and finally sorts every cell into a kind. Exceptions are
     * printed or dropped and the counter still advances.
     */
    public final boolean runLoadStep() {
        try {
            this.initBuffers();
            switch (this.loadPhase) {
                case 0: {
                    // Phase 0 covers the first 511 entries of heights and pixelBuffer.
                    for (this.bufferIndex = 0; this.bufferIndex < 511; ++this.bufferIndex) {
                        GameView.heights[this.bufferIndex] = 0;
                        GameView.pixelBuffer[this.bufferIndex] = 0;
                    }
                    break;
                }
                case 1: {
                    try {
                        for (GameView.scratchY = 0; GameView.scratchY < 8; ++GameView.scratchY) {
                            for (GameView.scratchX = 0; GameView.scratchX < 16; ++GameView.scratchX) {
                                // Phase 1 clears layers 0 and 1; collision bits are left as they
                                // are until phase 4 rewrites them all.
                                GameView.tileMap[0][GameView.scratchX][GameView.scratchY] = 0;
                                GameView.tileMap[1][GameView.scratchX][GameView.scratchY] = 0;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    // 13 is the slot loadSprite fills below, and it goes into bits 4-7 of every
                    // cell.
                    this.landscapeId = 13;
                    // Picks one of five sets, with the gradient start and end colours and the
                    // colour passed to fillCircle. A value outside 0..4 keeps the previous ones.
                    switch (WormsCanvas.randomBelow(100) / 20) {
                        case 0: {
                            this.loadSprite(13, "landscape1_tile.png");
                            GameView.bgRed = 0;
                            GameView.bgGreen = 0;
                            GameView.bgBlue = 0;
                            GameView.bgEndRed = 224;
                            GameView.bgEndGreen = 64;
                            GameView.bgEndBlue = 0;
                            this.accentColor = 16744448;
                            break;
                        }
                        case 1: {
                            this.loadSprite(13, "landscape2_tile.png");
                            GameView.bgRed = 0;
                            GameView.bgGreen = 0;
                            GameView.bgBlue = 0;
                            GameView.bgEndRed = 0;
                            GameView.bgEndGreen = 32;
                            GameView.bgEndBlue = 168;
                            this.accentColor = 8421504;
                            break;
                        }
                        case 2: {
                            this.loadSprite(13, "landscape3_tile.png");
                            GameView.bgRed = 240;
                            GameView.bgGreen = 128;
                            GameView.bgBlue = 32;
                            GameView.bgEndRed = 32;
                            GameView.bgEndGreen = 16;
                            GameView.bgEndBlue = 0;
                            this.accentColor = 11567136;
                            break;
                        }
                        case 3: {
                            this.loadSprite(13, "landscape4_tile.png");
                            GameView.bgRed = 0;
                            GameView.bgGreen = 128;
                            GameView.bgBlue = 240;
                            GameView.bgEndRed = 64;
                            GameView.bgEndGreen = 64;
                            GameView.bgEndBlue = 128;
                            this.accentColor = 14737663;
                            break;
                        }
                        case 4: {
                            this.loadSprite(13, "landscape5_tile.png");
                            GameView.bgRed = 0;
                            GameView.bgGreen = 0;
                            GameView.bgBlue = 168;
                            GameView.bgEndRed = 192;
                            GameView.bgEndGreen = 192;
                            GameView.bgEndBlue = 0;
                            this.accentColor = 11567136;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every layer-1 cell becomes kind 2 (value 512) with image 13 and frame (col &
                    // 3) + 4 * (row & 3), so a 4x4 block of 32 px frames repeats across the map.
                    // Column 5, row 2 gives 1 + 8 + 208 + 512 = 729.
                    for (GameView.mapRow = 0; GameView.mapRow < 8; ++GameView.mapRow) {
                        for (GameView.mapCol = 0; GameView.mapCol < 16; ++GameView.mapCol) {
                            GameView.tileMap[1][GameView.mapCol][GameView.mapRow] = (GameView.mapCol & 0x3) + ((GameView.mapRow & 0x3) << 2) + (this.landscapeId << 4) + 512;
                        }
                    }
                    break;
                }
                case 4: {
                    try {
                        // x = scanCol + scanRow visits 0, 32, ..., 480 and y runs 0 to 224 in
                        // steps of 32: one openCell per cell, so all 128 cells end up fully open
                        // and kind 1.
                        for (this.scanCol = 0; this.scanCol < 511; this.scanCol += 128) {
                            for (this.scanRow = 0; this.scanRow < 128; this.scanRow += 32) {
                                this.scanLimit = 255L;
                                for (this.scanDepth = 0; this.scanDepth < this.scanLimit; this.scanDepth += 32) {
                                    openCell(this.scanCol + this.scanRow, this.scanDepth);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 5: {
                    try {
                        // Each layout draws its islands over phases 5 and 6. Layout 0 here fills
                        // blobs of radius 64 centred at map pixels (200, 250) and (128, 150),
                        // since every argument is halved.
                        switch (GameView.layoutIndex) {
                            case 0: {
                                this.drawSphereRing(400, 500, 128, 2);
                                this.drawSphereRing(256, 300, 128, 2);
                                break;
                            }
                            case 1: {
                                this.drawSphereRing(100, 300, 50, 2);
                                this.drawSphereRing(300, 300, 50, 2);
                                this.drawSphereRing(500, 200, 50, 2);
                                this.drawSphereRing(700, 300, 50, 2);
                                this.drawSphereRing(900, 300, 50, 2);
                                break;
                            }
                            case 2: {
                                this.drawSphereRing(300, 350, 128, 2);
                                this.drawSphereRing(800, 250, 128, 2);
                                break;
                            }
                            case 3: {
                                this.drawSphereRing(300, 300, 128, 4);
                                this.drawSphereRing(600, 500, 128, 2);
                                break;
                            }
                            case 4: {
                                this.drawSphereRing(100, 300, 30, 2);
                                this.drawSphereRing(300, 300, 30, 2);
                                this.drawSphereRing(500, 200, 30, 2);
                                this.drawSphereRing(700, 300, 30, 2);
                                this.drawSphereRing(900, 300, 30, 2);
                                break;
                            }
                            case 5: {
                                this.drawSphereRing(220, 350, 50, 2);
                                this.drawSphereRing(300, 300, 50, 2);
                                this.drawSphereRing(500, 200, 50, 2);
                                this.drawSphereRing(700, 300, 50, 2);
                                this.drawSphereRing(830, 350, 50, 2);
                                break;
                            }
                            case 6: {
                                this.drawSphereRing(200, 300, 100, 2);
                                this.drawSphereRing(700, 300, 25, 2);
                                this.drawSphereRing(500, 450, 50, 2);
                                break;
                            }
                            case 7: {
                                this.drawSphereRing(100, 300, 25, 2);
                                this.drawSphereRing(300, 350, 25, 2);
                                this.drawSphereRing(500, 200, 25, 2);
                                this.drawSphereRing(700, 300, 25, 2);
                                this.drawSphereRing(900, 300, 25, 2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Each island phase ends with a 250 ms sleep, so the call blocks the caller
                    // for that long.
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 6: {
                    try {
                        switch (GameView.layoutIndex) {
                            case 0: {
                                this.drawSphereRing(600, 500, 128, 2);
                                this.drawSphereRing(768, 300, 128, 2);
                                break;
                            }
                            case 1: {
                                this.drawSphereRing(200, 400, 100, 2);
                                this.drawSphereRing(400, 250, 50, 2);
                                this.drawSphereRing(600, 250, 50, 2);
                                this.drawSphereRing(800, 400, 100, 2);
                                break;
                            }
                            case 2: {
                                this.drawSphereRing(700, 350, 128, 2);
                                break;
                            }
                            case 3: {
                                this.drawSphereRing(300, 500, 128, 2);
                                this.drawSphereRing(750, 300, 128, 4);
                                break;
                            }
                            case 4: {
                                this.drawSphereRing(200, 450, 50, 2);
                                this.drawSphereRing(400, 250, 30, 2);
                                this.drawSphereRing(600, 250, 30, 2);
                                this.drawSphereRing(800, 450, 50, 2);
                                this.drawSphereRing(500, 450, 50, 2);
                                break;
                            }
                            case 5: {
                                this.drawSphereRing(200, 450, 50, 2);
                                this.drawSphereRing(400, 250, 50, 2);
                                this.drawSphereRing(600, 250, 50, 2);
                                this.drawSphereRing(800, 450, 50, 2);
                                this.drawSphereRing(500, 450, 50, 2);
                                break;
                            }
                            case 6: {
                                this.drawSphereRing(600, 250, 25, 2);
                                this.drawSphereRing(800, 200, 100, 2);
                                break;
                            }
                            case 7: {
                                this.drawSphereRing(200, 300, 25, 2);
                                this.drawSphereRing(400, 150, 25, 2);
                                this.drawSphereRing(600, 250, 25, 2);
                                this.drawSphereRing(800, 100, 25, 2);
                                this.drawSphereRing(500, 450, 50, 2);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 7: {
                    try {
                        // Frees the tile-image slots again once the islands are in place.
                        this.initBuffers();
                    }
                    catch (Exception ex) {}
                    break;
                }
                case 8: {
                    if (!this.paused) {
                        WormsCanvas.bandDecoder.decodeBand(0);
                    }
                    break;
                }
                case 9: {
                    if (!this.paused) {
                        WormsCanvas.bandDecoder.decodeBand(1);
                    }
                    break;
                }
                case 10: {
                    if (!this.paused) {
                        WormsCanvas.bandDecoder.decodeBand(2);
                    }
                    break;
                }
                case 11: {
                    if (!this.paused) {
                        WormsCanvas.bandDecoder.decodeBand(3);
                        try {
                            Thread.sleep(250L);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                case 12: {
                    if (!this.paused) {
                        for (this.scanCol = 1; this.scanCol < 256; ++this.scanCol) {
                            for (this.scanRow = 1; this.scanRow < 255; ++this.scanRow) {
                                this.leftCell = isOpenAt(this.scanCol - 1, this.scanRow);
                                this.rightCell = isOpenAt(this.scanCol + 1, this.scanRow);
                                GameView.cellType = isOpenAt(this.scanCol, this.scanRow);
                                if (this.leftCell == this.rightCell && GameView.cellType != this.leftCell) {
                                    if (this.leftCell == 0) {
                                        openPixel(this.scanCol, this.scanRow);
                                    }
                                    else {
                                        clearCellBit(this.scanCol, this.scanRow);
                                    }
                                }
                            }
                        }
                        try {
                            Thread.sleep(250L);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                case 13: {
                    if (!this.paused) {
                        for (this.scanCol = 255; this.scanCol < 511; ++this.scanCol) {
                            for (this.scanRow = 1; this.scanRow < 255; ++this.scanRow) {
                                this.leftCell = isOpenAt(this.scanCol - 1, this.scanRow);
                                this.rightCell = isOpenAt(this.scanCol + 1, this.scanRow);
                                GameView.cellType = isOpenAt(this.scanCol, this.scanRow);
                                if (this.leftCell == this.rightCell && GameView.cellType != this.leftCell) {
                                    if (this.leftCell == 0) {
                                        openPixel(this.scanCol, this.scanRow);
                                    }
                                    else {
                                        clearCellBit(this.scanCol, this.scanRow);
                                    }
                                }
                            }
                        }
                        try {
                            Thread.sleep(250L);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                case 14: {
                    try {
                        // Phase 14: for each column, the first row where an open pixel is followed
                        // by a solid one becomes its height; a column with no such change keeps
                        // the 0 from phase 0.
                        for (GameView.heightCol = 0; GameView.heightCol < 512; ++GameView.heightCol) {
                            GameView.prevCell = isOpenAt(GameView.heightCol, 0);
                            for (GameView.heightRow = 1; GameView.heightRow < 256; ++GameView.heightRow) {
                                GameView.cellType = isOpenAt(GameView.heightCol, GameView.heightRow);
                                if (GameView.cellType != GameView.prevCell && GameView.cellType == 0) {
                                    GameView.heights[GameView.heightCol] = GameView.heightRow;
                                    break;
                                }
                                GameView.prevCell = GameView.cellType;
                            }
                        }
                        GameView.prevCell = GameView.heights[0];
                        // Second pass over columns 1 to 510: tracks the step between neighbouring
                        // heights in heightDelta and writes each height back through setHeight.
                        for (GameView.cellX = 1; GameView.cellX < 511; ++GameView.cellX) {
                            GameView.cellType = GameView.heights[GameView.cellX];
                            GameView.heightDelta = GameView.cellType - GameView.prevCell;
                            setHeight(GameView.cellX, GameView.cellType);
                            GameView.prevCell = GameView.cellType;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 15: {
                    try {
                        this.initBuffers();
                    }
                    catch (Exception ex) {}
                    break;
                }
                case 16: {
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 19: {
                    // Phase 19 turns fully open cells into kind 0 and fully solid ones into kind
                    // 2, so drawScene and isOpenAt can skip their bit masks.
                    refreshRegion(0, 0, 16, 8);
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {}
        ++this.loadPhase;
        // After phase 7 the counter moves straight to 14; the call that completes phase 19 raises
        // it to 20 and returns true. A further call would move it past 20 and never return true,
        // so loadPhase needs pause or resume before another load.
        if (this.loadPhase == 8) {
            this.loadPhase = 14;
        }
        if (this.loadPhase == 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Frees all 24 slots. Images are created only where the entry is null, so they are reused
     * across calls. Cached ids in the tile map are not cleared here; clearTileImageIds does that.
     */
    private void initBuffers() {
        for (this.slotIndex = 0; this.slotIndex < 24; ++this.slotIndex) {
            GameView.tileSlots[this.slotIndex][0] = -1;
            GameView.tileSlots[this.slotIndex][1] = 0;
            GameView.tileSlots[this.slotIndex][2] = 0;
            // The null check runs once per slot, but only the first outer pass can find a null
            // entry and create an image.
            for (this.bufferIndex = 0; this.bufferIndex < 24; ++this.bufferIndex) {
                if (GameView.tileImages[this.bufferIndex] == null) {
                    GameView.tileImages[this.bufferIndex] = Image.createImage(32, 32);
                }
            }
        }
    }
    
    /**
     * Clears bits 16-23 of every layer-1 cell, so each kind-1 cell rebuilds its image on its next
     * draw; tileSlots is left as it is.
     */
    private static void clearTileImageIds() {
        try {
            for (GameView.regionRow = 0; GameView.regionRow < 8; ++GameView.regionRow) {
                for (GameView.regionCol = 0; GameView.regionCol < 16; ++GameView.regionCol) {
                    GameView.tileMap[1][GameView.regionCol][GameView.regionRow] &= 0xFF00FFFF;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Sorts cells in columns startX to endX - 1 and rows startY to endY - 1 into kinds. Only the
     * start is clamped; a cell beyond the map throws inside refreshCell, and that error is printed
     * and the loop moves on.
     */
    private static void refreshRegion(int startX, int startY, final int endX, final int endY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        GameView.regionRow = startY;
        while (GameView.regionRow < endY) {
            GameView.regionCol = startX;
            while (GameView.regionCol < endX) {
                try {
                    refreshCell(GameView.regionCol, GameView.regionRow);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ++GameView.regionCol;
            }
            ++GameView.regionRow;
        }
    }
    
    /**
     * heights has 511 entries, so x must lie in 0..510.
     */
    private static void setHeight(final int x, final int height) {
        GameView.heights[x] = height;
    }
    
    /**
     * Marks pixel (x, y) open by setting its bit. Kind-0 cells are already all open and are left
     * alone. Otherwise the cell becomes kind 1 and keeps only its frame and image bits, which also
     * drops its cached tile id so drawScene rebuilds it. Points outside 0..511 by 0..255 are
     * ignored.
     */
    private static void openPixel(final int x, final int y) {
        if (y > 255) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 511) {
            return;
        }
        try {
            // x >> 5 and y >> 5 pick the cell, y & 31 its row word, x & 31 the bit in that word.
            if (GameView.tileMap[1][x >> 5][y >> 5] >> 8 == 0) {
                return;
            }
            GameView.collisionBits[x >> 5][y >> 5][y & 0x1F] |= 1 << (x & 0x1F);
            GameView.tileMap[1][x >> 5][y >> 5] = (GameView.tileMap[1][x >> 5][y >> 5] & 0xFF) | 256;
        }
        catch (Exception e) {
            return;
        }
    }
    
    /**
     * Opens all 32 rows of the cell holding (x, y) and marks it kind 1; refreshCell later turns
     * such a cell into kind 0. Kind-0 cells are skipped.
     */
    private static void openCell(final int x, final int y) {
        if (y > 255) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 511) {
            return;
        }
        try {
            if (GameView.tileMap[1][x >> 5][y >> 5] >> 8 == 0) {
                return;
            }
            // Only words 0 to 31 are pixel rows; the array's 33rd word is not written here.
            for (GameView.bitIndex = 0; GameView.bitIndex < 32; ++GameView.bitIndex) {
                GameView.collisionBits[x >> 5][y >> 5][GameView.bitIndex] = -1;
            }
            GameView.tileMap[1][x >> 5][y >> 5] = (GameView.tileMap[1][x >> 5][y >> 5] & 0xFF) | 256;
        }
        catch (Exception e) {
            return;
        }
    }
    
    /**
     * Returns 1 for an open pixel and 0 for solid ground or any point off the 512x256 map; an
     * exception also reads as 0.
     */
    public static int isOpenAt(final int px, final int py) {
        if (py > 255) {
            return 0;
        }
        if (py < 0) {
            return 0;
        }
        if (px < 0) {
            return 0;
        }
        if (px > 511) {
            return 0;
        }
        try {
            GameView.cellState = (GameView.tileMap[1][px >> 5][py >> 5] >> 8 & 0xF);
            if (GameView.cellState == 0) {
                return 1;
            }
            if (GameView.cellState == 2) {
                return 0;
            }
            // Kind 1, and any kind besides 0 and 2, reads the stored bit: pixel (37, 70) is bit 5
            // of word 6 in cell (1, 2).
            return GameView.collisionBits[px >> 5][py >> 5][py & 0x1F] >> (px & 0x1F) & 0x1;
        }
        catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Makes one pixel solid by clearing its bit and marks its cell kind 1, dropping the cached
     * tile id. Unlike openPixel it does not skip kind-0 cells.
     */
    private static void clearCellBit(final int x, final int y) {
        try {
            if (y > 255) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (x < 0) {
                return;
            }
            if (x > 511) {
                return;
            }
            // -1 - (1 << b) equals ~(1 << b), a mask with only bit b clear.
            GameView.collisionBits[x >> 5][y >> 5][y & 0x1F] &= -1 - (1 << (x & 0x1F));
            GameView.tileMap[1][x >> 5][y >> 5] = (GameView.tileMap[1][x >> 5][y >> 5] & 0xFF) | 256;
        }
        catch (Exception e) {
            return;
        }
    }
    
    /**
     * Makes all 32 pixels of row y in the cell holding x solid at once and marks the cell kind 1;
     * clearRow calls it only with x at a multiple of 32.
     */
    private static void clearRowWord(final int x, final int y) {
        try {
            if (y > 255) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (x < 0) {
                return;
            }
            if (x > 511) {
                return;
            }
            GameView.collisionBits[x >> 5][y >> 5][y & 0x1F] = 0;
            GameView.tileMap[1][x >> 5][y >> 5] = (GameView.tileMap[1][x >> 5][y >> 5] & 0xFF) | 256;
        }
        catch (Exception e) {
            return;
        }
    }
    
    /**
     * Sorts one cell by its 32 row words: all ones becomes kind 0, all zeros kind 2, and a mix
     * keeps its current kind. Both changes drop the cached tile id. Kind-0 cells are skipped, so
     * this never turns one back to kind 1.
     */
    private static void refreshCell(final int col, final int row) {
        if (GameView.tileMap[1][col][row] >> 8 == 0) {
            return;
        }
        GameView.hasClearBit = false;
        GameView.hasSetBit = false;
        for (GameView.wordIndex = 0; GameView.wordIndex < 32; ++GameView.wordIndex) {
            if (GameView.collisionBits[col][row][GameView.wordIndex] != -1) {
                GameView.hasClearBit = true;
            }
            if (GameView.collisionBits[col][row][GameView.wordIndex] != 0) {
                GameView.hasSetBit = true;
            }
        }
        if (!GameView.hasClearBit) {
            // Keeping bits 0-7 leaves the frame and image in place, ready for a later change back
            // to kind 1 or 2.
            GameView.tileMap[1][col][row] &= 0xFF;
            return;
        }
        if (!GameView.hasSetBit) {
            GameView.tileMap[1][col][row] = (GameView.tileMap[1][col][row] & 0xFF) | 512;
        }
    }
    
    /**
     * Sets the bits of pixels [min(x0, x1), max(x0, x1)) in row y, with x clamped to 0..512;
     * openPixel drops row 256. A column whose stored height lies 0 to 19 rows above y has its
     * heights entry reset to 0.
     */
    private static void carveTerrain(int x0, int x1, final int y) {
        try {
            if (x0 == x1) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (y > 256) {
                return;
            }
            if (x0 < 0) {
                x0 = 0;
            }
            if (x1 < 0) {
                x1 = 0;
            }
            if (x0 > 512) {
                x0 = 512;
            }
            if (x1 > 512) {
                x1 = 512;
            }
            if (x0 > x1) {
                GameView.rangeStart = x1;
                GameView.rangeEnd = x0;
            }
            else {
                GameView.rangeStart = x0;
                GameView.rangeEnd = x1;
            }
            GameView.rangeCursor = GameView.rangeStart;
            while (GameView.rangeCursor < GameView.rangeEnd) {
                // Each pixel is opened on its own; heights is tested on its low byte only.
                openPixel(GameView.rangeCursor, y);
                try {
                    GameView.cellRaw = GameView.heights[GameView.rangeCursor];
                    GameView.cellHeight = (GameView.cellRaw & 0xFF);
                    // A stored height of 100 is reset by carving any row from 100 to 119, but not
                    // row 99 or 120.
                    if (y - GameView.cellHeight >= 0 && y - GameView.cellHeight <= 19) {
                        try {
                            GameView.heights[GameView.rangeCursor] = 0;
                        }
                        catch (Exception ex) {}
                    }
                }
                catch (Exception ex2) {}
                ++GameView.rangeCursor;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Vertical counterpart of carveTerrain. Sets bits for rows [min(y0, y1), max(y0, y1)) in
     * column x, with y clamped to 0..256. x = 512 passes the guard but openPixel ignores it,
     * and heights are not touched.
     */
    public static void openColumn(final int x, int y0, int y1) {
        if (y0 == y1) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 512) {
            return;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (y0 > 256) {
            y0 = 256;
        }
        if (y1 > 256) {
            y1 = 256;
        }
        if (y0 > y1) {
            GameView.rangeMin = y1;
            GameView.rangeMax = y0;
        }
        else {
            GameView.rangeMin = y0;
            GameView.rangeMax = y1;
        }
        for (GameView.rangeCursor = GameView.rangeMin; GameView.rangeCursor < GameView.rangeMax; ++GameView.rangeCursor) {
            openPixel(x, GameView.rangeCursor);
        }
    }
    
    /**
     * Makes the half-open span [min, max) of row y solid, with x clamped to 0..512. Equal ends or
     * a row outside 0..255 do nothing. Spans under 32 px are cleared pixel by pixel.
     */
    public static void clearRow(int x0, int x1, final int y) {
        if (x0 == x1) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (y >= 256) {
            return;
        }
        if (x0 < 0) {
            x0 = 0;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        if (x0 > 512) {
            x0 = 512;
        }
        if (x1 > 512) {
            x1 = 512;
        }
        if (x0 > x1) {
            GameView.rangeStart = x1;
            GameView.rangeEnd = x0;
        }
        else {
            GameView.rangeStart = x0;
            GameView.rangeEnd = x1;
        }
        if (GameView.rangeEnd - GameView.rangeStart < 32) {
            for (GameView.rangeCursor = GameView.rangeStart; GameView.rangeCursor < GameView.rangeEnd; ++GameView.rangeCursor) {
                clearCellBit(GameView.rangeCursor, y);
            }
        }
        else {
            // partial words at both ends, whole 32-pixel words in between
            GameView.firstSpan = 31 - (GameView.rangeStart & 0x1F);
            GameView.tailSpan = (GameView.rangeEnd & 0x1F);
            // For [10, 100): firstSpan is 21, so 10..31 are cleared first; tailSpan is 4 and
            // middleSpan comes to 65, so the words at 32 and 64 are cleared whole, and the tail
            // loop clears 96..99.
            GameView.middleSpan = (GameView.rangeEnd - GameView.tailSpan - (GameView.rangeStart + GameView.firstSpan) & 0xFFFFE1);
            GameView.rangeCursor = GameView.rangeStart;
            while (GameView.rangeCursor <= GameView.rangeStart + GameView.firstSpan) {
                clearCellBit(GameView.rangeCursor, y);
                ++GameView.rangeCursor;
            }
            // rangeStart + firstSpan + 1 is always a multiple of 32, which is what clearRowWord
            // needs.
            GameView.rangeCursor = GameView.rangeStart + GameView.firstSpan + 1;
            while (GameView.rangeCursor < GameView.rangeStart + GameView.firstSpan + GameView.middleSpan) {
                clearRowWord(GameView.rangeCursor, y);
                GameView.rangeCursor += 32;
            }
            GameView.rangeCursor = GameView.rangeEnd - GameView.tailSpan;
            while (GameView.rangeCursor < GameView.rangeEnd) {
                clearCellBit(GameView.rangeCursor, y);
                ++GameView.rangeCursor;
            }
        }
    }
    
    /**
     * Frees all ten slots and zeroes their positions and radii; the timers alone decide whether a
     * slot is busy.
     */
    public final void resetBlasts() {
        for (this.blastIndex = 0; this.blastIndex < this.blastTimers.length; ++this.blastIndex) {
            this.blastTimers[this.blastIndex] = 0;
            this.blastX[this.blastIndex] = 0;
            this.blastY[this.blastIndex] = 0;
            this.blastRadius[this.blastIndex] = 0;
        }
    }
    
    /**
     * Takes the first idle slot and starts its timer at 6; when all ten are busy the blast is
     * dropped. z is added to y when the frames are drawn and is also the crater radius.
     */
    public final void spawnBlast(final int x, final int y, final int z) {
        for (this.blastIndex = 0; this.blastIndex < this.blastTimers.length; ++this.blastIndex) {
            if (this.blastTimers[this.blastIndex] < 1) {
                this.blastTimers[this.blastIndex] = 6;
                this.blastX[this.blastIndex] = x;
                this.blastY[this.blastIndex] = y;
                this.blastRadius[this.blastIndex] = z;
                return;
            }
        }
    }
    
    /**
     * The frame index rises then falls: timers 5, 4 and 3 show frames 0, 1 and 2, and timers 2 and
     * 1 show 2 and 1 again. Frames are drawn z px below the blast point.
     */
    public final void drawBlasts() {
        for (this.blastIndex = 0; this.blastIndex < this.blastTimers.length; ++this.blastIndex) {
            if (this.blastTimers[this.blastIndex] > 0) {
                if (this.blastTimers[this.blastIndex] > 2) {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.largeExplosionFrames, this.blastX[this.blastIndex], this.blastY[this.blastIndex] + this.blastRadius[this.blastIndex], 5 - this.blastTimers[this.blastIndex], 0);
                }
                else {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.largeExplosionFrames, this.blastX[this.blastIndex], this.blastY[this.blastIndex] + this.blastRadius[this.blastIndex], this.blastTimers[this.blastIndex], 0);
                }
            }
        }
    }
    
    /**
     * Counts every live slot down by one; the crater is carved on the step that reaches 3, the
     * third update after spawnBlast.
     */
    public final void updateBlasts() {
        for (this.blastIndex = 0; this.blastIndex < this.blastTimers.length; ++this.blastIndex) {
            if (this.blastTimers[this.blastIndex] > 0) {
                --this.blastTimers[this.blastIndex];
                if (this.blastTimers[this.blastIndex] == 3) {
                    craterAt(this.blastX[this.blastIndex], this.blastY[this.blastIndex], this.blastRadius[this.blastIndex]);
                }
            }
        }
    }
    
    /**
     * Throws 8 debris particles from (x, y) and 8 smoke clusters of 4 puffs around it, 40
     * particles in all. Velocities are in 16.16: horizontal randomBelow(8) - 4 px, vertical
     * negative, so a draw of 3 gives -(2 + 3) << 16, -5 px per step.
     */
    public static void spawnExplosion(final int x, final int y, final int radius) {
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeC, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        // This one alone has no 2 added to its draw, so it may start with no vertical speed.
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeB, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -WormsCanvas.randomBelow(6) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeA, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeC, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeB, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeA, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeC, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.debrisTypeC, x, y, WormsCanvas.randomBelow(8) - 4 << 16, -(2 + WormsCanvas.randomBelow(6)) << 16, 20, 0);
        // Cluster centres are offset by randomBelow(2r) - r on each axis, around the blast point.
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
        spawnSmoke(x + (WormsCanvas.randomBelow(radius << 1) - radius), y + (WormsCanvas.randomBelow(radius << 1) - radius));
    }
    
    /**
     * Four puffs a few pixels around (x, y), each moving at -131072, -2 px per step in 16.16.
     */
    public static void spawnSmoke(final int x, final int y) {
        WormsCanvas.particles.spawnParticle(GameView.puffType, x + (WormsCanvas.randomBelow(8) - 4), y + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.puffType, x + (WormsCanvas.randomBelow(8) - 4), y + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.puffType, x + (WormsCanvas.randomBelow(8) - 4), y + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
        WormsCanvas.particles.spawnParticle(GameView.puffType, x + (WormsCanvas.randomBelow(8) - 4), y + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
    }
    
    /**
     * One dust particle a few pixels around (x, y), with no velocity.
     */
    public static void spawnDust(final int x, final int y) {
        WormsCanvas.particles.spawnParticle(GameView.dustType, x + (WormsCanvas.randomBelow(8) - 4), y + (WormsCanvas.randomBelow(8) - 4), 0, 0, 80, 0);
    }
    
    /**
     * Spawns the explosion particles, then opens a disc with midpoint spans through carveTerrain
     * and sorts all 128 cells into kinds again. A disc wholly off the map does nothing, not even
     * particles.
     */
    public static void craterAt(final int x0, final int y0, final int radius) {
        if (y0 < -radius) {
            return;
        }
        if (x0 < -radius) {
            return;
        }
        if (x0 > 511 + radius) {
            return;
        }
        if (y0 > 255 + radius) {
            return;
        }
        spawnExplosion(x0, y0, radius);
        GameView.circleError = 1 - radius;
        GameView.circleDx = 0;
        GameView.circleDy = -2 * radius;
        GameView.circleX = 0;
        GameView.circleY = radius;
        carveTerrain(x0 - radius, x0 + radius, y0);
        while (GameView.circleX < GameView.circleY) {
            if (GameView.circleError >= 0) {
                --GameView.circleY;
                GameView.circleDy += 2;
                GameView.circleError += GameView.circleDy;
            }
            ++GameView.circleX;
            GameView.circleDx += 2;
            GameView.circleError += GameView.circleDx + 1;
            carveTerrain(x0 - GameView.circleX, x0 + GameView.circleX, y0 + GameView.circleY);
            carveTerrain(x0 - GameView.circleX, x0 + GameView.circleX, y0 - GameView.circleY);
            carveTerrain(x0 - GameView.circleY, x0 + GameView.circleY, y0 + GameView.circleX);
            carveTerrain(x0 - GameView.circleY, x0 + GameView.circleY, y0 - GameView.circleX);
        }
        // Every cell is rescanned, 128 cells of 32 words, so cells the crater emptied become kind
        // 0.
        refreshRegion(0, 0, 16, 8);
    }
    
    /**
     * Switches to state 2, where update centres the view on gun's position.
     */
    public final void followProjectile() {
        this.gameState = 2;
    }
    
    /**
     * Draws the visible layer-1 tiles at the view in spriteLoader. Kind-0 cells draw nothing, so
     * the background shows through; kind 2 draws the cell's sprite frame; kind 1 draws its cached
     * 32x32 image, building one first if it has none. Tiles are painted only in orientation 0.
     */
    public final void drawScene(final Graphics g) {
        this.viewLeft = WormsCanvas.spriteLoader.viewLeft;
        this.viewTop = WormsCanvas.spriteLoader.getViewTop();
        this.tileWidth = this.tileSizeBase;
        this.tileHeight = this.tileSizeBase;
        GameView.visibleRows = GameView.screenHeight / this.tileHeight + 2;
        GameView.visibleCols = GameView.screenWidth / this.tileWidth + 2;
        this.startCol = this.viewLeft / this.tileWidth;
        this.startRow = this.viewTop / this.tileHeight;
        // Offset inside the first tile: viewLeft 70 gives startCol 2 and offset 6, so the first
        // column is drawn at x -6. A negative viewLeft gives a negative offset because division
        // rounds toward zero.
        this.pixelOffsetX = this.viewLeft - this.viewLeft / this.tileWidth * this.tileWidth;
        this.pixelOffsetY = this.viewTop - this.viewTop / this.tileHeight * this.tileHeight;
        // The clip is fixed at 240x298 whatever the orientation.
        g.setClip(0, 0, 240, 298);
        for (this.layerIndex = 1; this.layerIndex < 2; ++this.layerIndex) {
            this.drawY = -this.pixelOffsetY;
            for (this.tileRow = 0; this.tileRow < GameView.visibleRows; ++this.tileRow) {
                this.drawX = -this.pixelOffsetX;
                for (this.tileCol = 0; this.tileCol < GameView.visibleCols; ++this.tileCol) {
                    try {
                        // Cells off the map throw and are read as 0, which is kind 0, so nothing
                        // is drawn there.
                        this.cellValue = GameView.tileMap[this.layerIndex][this.tileCol + this.startCol][this.tileRow + this.startRow];
                        this.nextLayerValue = GameView.tileMap[this.layerIndex + 1][this.tileCol + this.startCol][this.tileRow + this.startRow];
                    }
                    catch (Exception e) {
                        this.cellValue = 0;
                    }
                    // Unpacks bits 4-7 as the image, 8-11 as the kind and 16-23 as the cached
                    // image id; cellValue is then left with only the frame.
                    this.imageIndex = (this.cellValue >> 4 & 0xF);
                    this.cellKind = (this.cellValue >> 8 & 0xF);
                    this.tileImageId = (this.cellValue >> 16 & 0xFF);
                    this.cellValue &= 0xF;
                    this.nextLayerValue &= 0xF;
                    this.nextLayerKind = (this.nextLayerValue >> 8 & 0xF);
                    if (this.cellKind == 0) {
                        this.cellKind = this.nextLayerKind;
                    }
                    // Image index 15 marks a cell that is never drawn.
                    if (this.imageIndex != 15) {
                        try {
                            switch (this.cellKind) {
                                case 1: {
                                    if (this.tileImageId > 0) {
                                        switch (GameView.orientation) {
                                            case 0: {
                                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the
                                                // image's top-left goes at (drawX, drawY).
                                                g.drawImage(GameView.tileImages[this.tileImageId], this.drawX, this.drawY, 20);
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // reuse a cached tile image slot and rebuild it from the terrain mask
                                    GameView.chosenSlot = WormsCanvas.randomBelow(22) + 1;
                                    this.tileImageId = GameView.chosenSlot;
                                    if (GameView.tileSlots[GameView.chosenSlot][0] >= 0) {
                                        GameView.tileMap[GameView.tileSlots[GameView.chosenSlot][0]][GameView.tileSlots[GameView.chosenSlot][1]][GameView.tileSlots[GameView.chosenSlot][2]] &= 0xFFFF;
                                        GameView.tileSlots[GameView.chosenSlot][0] = -1;
                                    }
                                    GameView.tileMap[this.layerIndex][this.tileCol + this.startCol][this.tileRow + this.startRow] = (GameView.tileMap[this.layerIndex][this.tileCol + this.startCol][this.tileRow + this.startRow] & 0xFFFF) | this.tileImageId << 16;
                                    GameView.tileSlots[GameView.chosenSlot][0] = this.layerIndex;
                                    GameView.tileSlots[GameView.chosenSlot][1] = this.tileCol + this.startCol;
                                    GameView.tileSlots[GameView.chosenSlot][2] = this.tileRow + this.startRow;
                                    GameView.cellX = this.tileCol + this.startCol;
                                    GameView.cellY = this.tileRow + this.startRow;
                                    switch (GameView.orientation) {
                                        case 0: {
                                            try {
                                                // Copies the cell's 32x32 frame from the tile sheet,
                                                // four frames per row, so frame 9 comes from (32,
                                                // 64). A failure here ends the whole drawScene call.
                                                this.images[this.imageIndex].getRGB(GameView.pixelBuffer, 0, 32, (this.cellValue & 0x3) << 5, this.cellValue >> 2 << 5, 32, 32);
                                            }
                                            catch (Exception e) {
                                                return;
                                            }
                                            for (GameView.rowIndex = 0; GameView.rowIndex < 32; ++GameView.rowIndex) {
                                                // Open pixels are painted in the background colour
                                                // of their map row: 16 bands of 16 rows, the same
                                                // bands drawLandscapeBackground paints, so holes
                                                // show the sky behind them. Row 100 lies in band 6,
                                                // giving bgRed + (bgDeltaRed * 6 >> 4) for red; rows
                                                // outside 0..255 take the start colour.
                                                if ((this.tileRow + this.startRow << 5) + GameView.rowIndex >= 0 && (this.tileRow + this.startRow << 5) + GameView.rowIndex <= 255) {
                                                    GameView.pixelColor = (GameView.bgRed + (GameView.bgDeltaRed * ((this.tileRow + this.startRow << 5) + GameView.rowIndex >> 4) >> 4) << 16) + (GameView.bgGreen + (GameView.bgDeltaGreen * ((this.tileRow + this.startRow << 5) + GameView.rowIndex >> 4) >> 4) << 8) + (GameView.bgBlue + (GameView.bgDeltaBlue * ((this.tileRow + this.startRow << 5) + GameView.rowIndex >> 4) >> 4));
                                                }
                                                else {
                                                    GameView.pixelColor = (GameView.bgRed << 16) + (GameView.bgGreen << 8) + GameView.bgBlue;
                                                }
                                                GameView.bits = GameView.collisionBits[GameView.cellX][GameView.cellY][GameView.rowIndex];
                                                GameView.bitCounter = 0;
                                                while (GameView.bitCounter < 32) {
                                                    // Bit k is pixel column k, matching openPixel's 1 <<
                                                    // (x & 31).
                                                    if ((GameView.bits & 0x1) != 0x0) {
                                                        GameView.pixelBuffer[(GameView.rowIndex << 5) + GameView.bitCounter] = GameView.pixelColor;
                                                    }
                                                    GameView.bits >>= 1;
                                                    ++GameView.bitCounter;
                                                }
                                            }
                                            this.offscreenGraphics = GameView.tileImages[this.tileImageId].getGraphics();
                                            // processAlpha is false, so the buffer is copied as
                                            // opaque pixels.
                                            this.offscreenGraphics.drawRGB(GameView.pixelBuffer, 0, 32, 0, 0, 32, 32, false);
                                            g.drawImage(GameView.tileImages[this.tileImageId], this.drawX, this.drawY, 20);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (GameView.orientation) {
                                        case 0: {
                                            // Kind-2 cells are solid, so their frame is drawn
                                            // straight from the Sprite with no mask.
                                            this.sprites[this.imageIndex].setFrame(this.cellValue);
                                            this.sprites[this.imageIndex].setTransform(Sprite.TRANS_NONE);
                                            this.sprites[this.imageIndex].setPosition(this.drawX, this.drawY);
                                            this.sprites[this.imageIndex].paint(g);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    this.drawX += this.tileWidth;
                }
                this.drawY += this.tileHeight;
            }
            g.setClip(0, 0, 240, 298);
        }
    }
    
    /**
     * Moves to state 4 and keeps it there: endPending makes update set state 4 again on each tick
     * until a new round or level clears it.
     */
    public final void beginEnding(final boolean stalemate, final int winnerTeam, final int winnerWorm) {
        this.stalemate = stalemate;
        this.winnerTeam = winnerTeam;
        this.winnerWorm = winnerWorm;
        this.gameState = 4;
        this.endPending = true;
    }
    
    /**
     * Registers six particle kinds once per instance and keeps the ids the explosion helpers use;
     * the four teams are reset on every call.
     */
    public final void loadAssets() {
        if (!this.particlesLoaded) {
            WormsCanvas.particles.addSprite(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
            GameView.debrisTypeA = WormsCanvas.particles.addSprite(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
            GameView.debrisTypeB = WormsCanvas.particles.addSprite(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
            GameView.debrisTypeC = WormsCanvas.particles.addSprite(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
            GameView.puffType = WormsCanvas.particles.addSprite(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
            GameView.dustType = WormsCanvas.particles.addSprite(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
            this.particlesLoaded = true;
        }
        WormsCanvas.wormManager.resetTeam(0);
        WormsCanvas.wormManager.resetTeam(1);
        WormsCanvas.wormManager.resetTeam(2);
        WormsCanvas.wormManager.resetTeam(3);
    }
    
    /**
     * A two-step setup, called until it returns true. Step 0 stores the mode and the layout (both
     * from layout), the gravity and the landscape; step 1 repeats runLoadStep until loading
     * completes.
     */
    public final boolean runMissionSetup(final int landscape, final int layout, final int gravityMode) {
        switch (this.enterStep) {
            case 0: {
                if (!GameView.assetsLoaded) {
                    this.loadAssets();
                }
                // levelMode is the value runLevelSetup reads to arrange teams, so a mission's
                // layout number also picks that arrangement.
                GameView.levelMode = layout;
                this.landscapeId = landscape;
                GameView.layoutIndex = layout;
                // gravityMode 3 sets gravity -16384 (-0.25 in 16.16) and WormManager.gravity 1; anything else
                // sets -65536 (-1.0) and 2.
                if (gravityMode == 3) {
                    Gun.gravity = -16384;
                    WormManager.gravity = 1;
                }
                else {
                    Gun.gravity = -65536;
                    WormManager.gravity = 2;
                }
                this.resetBlasts();
                WormsCanvas.mapObjects.reset();
                this.campaignMode = true;
                // landscapeIndex keeps the 0..4 value. landscapeId becomes 3n + 1, though load
                // phase 2 sets it to 13 again.
                GameView.landscapeIndex = this.landscapeId;
                switch (this.landscapeId) {
                    case 0: {
                        this.landscapeId = 1;
                        break;
                    }
                    case 1: {
                        this.landscapeId = 4;
                        break;
                    }
                    case 2: {
                        this.landscapeId = 7;
                        break;
                    }
                    case 3: {
                        this.landscapeId = 10;
                        break;
                    }
                    case 4: {
                        this.landscapeId = 13;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++this.enterStep;
                break;
            }
            case 1: {
                // Step 1 repeats until runLoadStep reports its last phase; enterStep is not reset
                // here, so only pause or resume allow another setup.
                if (this.runLoadStep()) {
                    ++this.enterStep;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.enterStep == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Restarts in state 1 with the view 100 px above the active position and the flakes respawned,
     * sets only the weapon-2 entry for each team, then re-applies the orientation.
     */
    public final void startRound() {
        this.charging = false;
        Gun.menuState = 0;
        WormsCanvas.wormManager.activeWorm = 0;
        WormsCanvas.wormManager.activeTeam = 0;
        this.followingDrop = false;
        this.viewX = WormsCanvas.wormManager.getActiveWormX();
        this.viewY = WormsCanvas.wormManager.getActiveWormY() - 100;
        this.stalemate = false;
        this.endPending = false;
        this.winnerTeam = -1;
        this.gameState = 1;
        WormsCanvas.battleScreen.panTo(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 1);
        // The camera gets the view centre for the first frame; the next state-1 tick recentres
        // viewX and viewY on the active worm.
        WormsCanvas.spriteLoader.setCamera(this.viewX + (GameView.screenWidth >> 1), this.viewY + (GameView.screenHeight >> 1));
        this.spawnAllFlakes();
        Gun.setCount(0, 2, -1);
        Gun.setCount(1, 2, -1);
        Gun.setCount(2, 2, -1);
        Gun.setCount(3, 2, -1);
        this.stalemate = false;
        this.endPending = false;
        this.winnerTeam = -1;
        WormsCanvas.wormManager.refreshHud();
        this.setOrientation(GameView.orientation);
    }
    
    /**
     * Three steps: a random layout 0..7 and landscape 0..4, then the load phases, then teams,
     * camera, flakes and ammunition. The team setup follows levelMode, set by runMissionSetup; values
     * outside 0..7 set up no teams.
     */
    public final boolean runLevelSetup() {
        this.charging = false;
        Gun.menuState = 0;
        switch (this.startStep) {
            case 0: {
                if (!GameView.assetsLoaded) {
                    this.loadAssets();
                }
                // layoutIndex is drawn at random here, independent of levelMode, which keeps its
                // last value.
                GameView.layoutIndex = WormsCanvas.randomBelow(8);
                this.followingDrop = false;
                WormsCanvas.mapObjects.reset();
                Gun.gravity = -65536;
                WormManager.gravity = 2;
                this.followingDrop = false;
                this.landscapeId = WormsCanvas.randomBelow(5);
                this.resetBlasts();
                WormsCanvas.mapObjects.reset();
                WormManager.aiState = 0;
                WormsCanvas.wormManager.mortalityCounter = 0;
                this.campaignMode = false;
                this.endPending = false;
                GameView.landscapeIndex = this.landscapeId;
                switch (this.landscapeId) {
                    case 0: {
                        this.landscapeId = 1;
                        break;
                    }
                    case 1: {
                        this.landscapeId = 4;
                        break;
                    }
                    case 2: {
                        this.landscapeId = 7;
                        break;
                    }
                    case 3: {
                        this.landscapeId = 10;
                        break;
                    }
                    case 4: {
                        this.landscapeId = 13;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++this.startStep;
                break;
            }
            case 1: {
                if (this.runLoadStep()) {
                    ++this.startStep;
                }
                break;
            }
            case 2: {
                WormsCanvas.wormManager.resetTeam(0);
                WormsCanvas.wormManager.resetTeam(1);
                WormsCanvas.wormManager.resetTeam(2);
                WormsCanvas.wormManager.resetTeam(3);
                // The first setupTeams argument matches the number of teams given an AI flag below
                // it: 2, 3 or 4.
                switch (GameView.levelMode) {
                    case 0:
                    case 1: {
                        WormsCanvas.wormManager.setupTeams(2, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, false);
                        break;
                    }
                    case 2: {
                        WormsCanvas.wormManager.setupTeams(2, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, true);
                        break;
                    }
                    case 3: {
                        WormsCanvas.wormManager.setupTeams(3, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, true);
                        WormsCanvas.wormManager.setTeamAi(2, true);
                        break;
                    }
                    case 4: {
                        WormsCanvas.wormManager.setupTeams(4, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, true);
                        WormsCanvas.wormManager.setTeamAi(2, true);
                        WormsCanvas.wormManager.setTeamAi(3, true);
                        break;
                    }
                    case 5: {
                        WormsCanvas.wormManager.setupTeams(4, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, true);
                        WormsCanvas.wormManager.setTeamAi(1, true);
                        WormsCanvas.wormManager.setTeamAi(2, true);
                        WormsCanvas.wormManager.setTeamAi(3, true);
                        break;
                    }
                    case 6: {
                        WormsCanvas.wormManager.setupTeams(4, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, false);
                        WormsCanvas.wormManager.setTeamAi(2, false);
                        WormsCanvas.wormManager.setTeamAi(3, false);
                        break;
                    }
                    case 7: {
                        WormsCanvas.wormManager.setupTeams(3, 3, 0, 1, -1, -1);
                        WormsCanvas.wormManager.setTeamAi(0, false);
                        WormsCanvas.wormManager.setTeamAi(1, false);
                        WormsCanvas.wormManager.setTeamAi(2, false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                WormsCanvas.wormManager.activeWorm = 0;
                WormsCanvas.wormManager.activeTeam = 0;
                WormsCanvas.wormManager.refreshHud();
                this.viewX = WormsCanvas.wormManager.getActiveWormX();
                this.viewY = WormsCanvas.wormManager.getActiveWormY() - 100;
                // Eight spawn calls, two each with 4, 0, 1 and 2, made after the teams are placed.
                WormsCanvas.mapObjects.spawn(4);
                WormsCanvas.mapObjects.spawn(4);
                WormsCanvas.mapObjects.spawn(0);
                WormsCanvas.mapObjects.spawn(0);
                WormsCanvas.mapObjects.spawn(1);
                WormsCanvas.mapObjects.spawn(1);
                WormsCanvas.mapObjects.spawn(2);
                WormsCanvas.mapObjects.spawn(2);
                this.stalemate = false;
                this.endPending = false;
                this.winnerTeam = -1;
                this.gameState = 1;
                WormsCanvas.battleScreen.panTo(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 1);
                WormsCanvas.spriteLoader.setCamera(this.viewX + (GameView.screenWidth >> 1), this.viewY + (GameView.screenHeight >> 1));
                this.spawnAllFlakes();
                // The same 18 setCount calls are repeated for each of the four teams; keep the four
                // blocks in step when changing a loadout.
                Gun.setCount(0, 2, -1);
                Gun.setCount(0, 8, 1);
                Gun.setCount(0, 1, 1);
                Gun.setCount(0, 3, 2);
                Gun.setCount(0, 19, 1);
                Gun.setCount(0, 20, 1);
                Gun.setCount(0, 21, 4);
                Gun.setCount(0, 7, 2);
                Gun.setCount(0, 9, 2);
                Gun.setCount(0, 22, 1);
                Gun.setCount(0, 18, -1);
                Gun.setCount(0, 6, 4);
                Gun.setCount(0, 5, 1);
                Gun.setCount(0, 12, 2);
                Gun.setCount(0, 11, 1);
                Gun.setCount(0, 13, 2);
                Gun.setCount(0, 4, 2);
                Gun.setCount(0, 14, 3);
                Gun.setCount(1, 2, -1);
                Gun.setCount(1, 8, 1);
                Gun.setCount(1, 1, 1);
                Gun.setCount(1, 3, 2);
                Gun.setCount(1, 19, 1);
                Gun.setCount(1, 20, 1);
                Gun.setCount(1, 21, 4);
                Gun.setCount(1, 7, 2);
                Gun.setCount(1, 9, 2);
                Gun.setCount(1, 22, 1);
                Gun.setCount(1, 18, -1);
                Gun.setCount(1, 6, 4);
                Gun.setCount(1, 5, 1);
                Gun.setCount(1, 12, 2);
                Gun.setCount(1, 11, 1);
                Gun.setCount(1, 13, 2);
                Gun.setCount(1, 4, 2);
                Gun.setCount(1, 14, 3);
                Gun.setCount(2, 2, -1);
                Gun.setCount(2, 8, 1);
                Gun.setCount(2, 1, 1);
                Gun.setCount(2, 3, 2);
                Gun.setCount(2, 19, 1);
                Gun.setCount(2, 20, 1);
                Gun.setCount(2, 21, 4);
                Gun.setCount(2, 7, 2);
                Gun.setCount(2, 9, 2);
                Gun.setCount(2, 22, 1);
                Gun.setCount(2, 18, -1);
                Gun.setCount(2, 6, 4);
                Gun.setCount(2, 5, 1);
                Gun.setCount(2, 12, 2);
                Gun.setCount(2, 11, 1);
                Gun.setCount(2, 13, 2);
                Gun.setCount(2, 4, 2);
                Gun.setCount(2, 14, 3);
                Gun.setCount(3, 2, -1);
                Gun.setCount(3, 8, 1);
                Gun.setCount(3, 1, 1);
                Gun.setCount(3, 3, 2);
                Gun.setCount(3, 19, 1);
                Gun.setCount(3, 20, 1);
                Gun.setCount(3, 21, 4);
                Gun.setCount(3, 7, 2);
                Gun.setCount(3, 9, 2);
                Gun.setCount(3, 22, 1);
                Gun.setCount(3, 18, -1);
                Gun.setCount(3, 6, 4);
                Gun.setCount(3, 5, 1);
                Gun.setCount(3, 12, 2);
                Gun.setCount(3, 11, 1);
                Gun.setCount(3, 13, 2);
                Gun.setCount(3, 4, 2);
                Gun.setCount(3, 14, 3);
                // Re-applying the orientation frees tile slots and cached ids, so tiles are
                // rebuilt from the new terrain.
                this.setOrientation(GameView.orientation);
                ++this.startStep;
                break;
            }
            default: {
                break;
            }
        }
        if (this.startStep == 3) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts a state-3 pan toward (x, y) that stays `frames` updates at
     * the target. Ignored in state 4 and for (0, 0).
     */
    public final void panTo(final int x, final int y, final int frames) {
        if (this.gameState == 4) {
            return;
        }
        if (x == 0 && y == 0) {
            return;
        }
        this.directPan = true;
        this.gameState = 3;
        this.panFrames = frames;
        this.startPan(x, y);
    }
    
    /**
     * The same pan, but the `frames` updates of waiting come before moving. Ignored in state 4 and
     * while a drop is followed.
     */
    public final void panToDelayed(final int x, final int y, final int frames) {
        if (this.gameState == 4) {
            return;
        }
        if (this.followingDrop) {
            return;
        }
        this.delayedPan = true;
        this.gameState = 3;
        this.panFrames = frames;
        this.startPan(x, y);
    }
    
    /**
     * Starts a pan that brings point (x, y) to the screen centre; targetPos is the matching
     * top-left of the view. dxScale and dyScale are the distance << 11, i.e. distance / 32 px per
     * update in 16.16. That is each axis's top speed, reached after 8 updates of dScale >> 3.
     * threshold is about the square of the longer distance / 256, floored at 64 (8 px). Example:
     * 320 px gives (10 * 655360) >> 14 = 400, i.e. within 20 px.
     */
    private void startPan(final int x, final int y) {
        if (this.gameState == 4) {
            return;
        }
        this.gameState = 3;
        this.targetPosX = x - (GameView.screenWidth >> 1);
        this.targetPosY = y - (GameView.screenHeight >> 1);
        this.camX = this.viewX;
        this.camY = this.viewY;
        // 16.16 copies let sub-pixel velocities build up; camX and camY are taken from them on
        // every update.
        this.camFixedX = this.camX << 16;
        this.camFixedY = this.camY << 16;
        this.arrived = false;
        this.dxScale = Math.abs(this.camX - this.targetPosX) << 11;
        this.dyScale = Math.abs(this.camY - this.targetPosY) << 11;
        if (this.dxScale > this.dyScale) {
            this.threshold = (this.dxScale >> 16) * this.dxScale;
        }
        else {
            this.threshold = (this.dyScale >> 16) * this.dyScale;
        }
        this.threshold >>= 14;
        if (this.threshold < 64) {
            this.threshold = 64;
        }
        this.velX = 0;
        this.velY = 0;
    }
    
    /**
     * One game tick. Maps the keys for the orientation, runs the state machine, then advances
     * effects, particles and flakes in a fixed order on every tick, whatever the state. States: 0
     * free cursor, 1 view centred on wormManager's active position, 2 view centred on the
     * projectile, 3 camera pan, 4 ending, 5 view centred on mapObjects's position.
     */
    public final void update() {
        // Orientation 2 turns the keypad: 6 moves up, 4 down, 2 left and 8 right, while 5, 7 and 9
        // keep their roles.
        switch (GameView.orientation) {
            case 0: {
                this.keyUp = WormsCanvas.key2Held;
                this.keyDown = WormsCanvas.key8Held;
                this.keyLeft = WormsCanvas.key4Held;
                this.keyRight = WormsCanvas.key6Held;
                this.keyFire = WormsCanvas.key5Held;
                this.keySelect = WormsCanvas.key7Held;
                this.keyCancel = WormsCanvas.key9Held;
                break;
            }
            case 1: {
                this.keyUp = WormsCanvas.key4Held;
                this.keyDown = WormsCanvas.key6Held;
                this.keyLeft = WormsCanvas.key8Held;
                this.keyRight = WormsCanvas.key2Held;
                this.keyFire = WormsCanvas.key5Held;
                this.keySelect = WormsCanvas.key7Held;
                this.keyCancel = WormsCanvas.key9Held;
                break;
            }
            case 2: {
                this.keyDown = WormsCanvas.key4Held;
                this.keyUp = WormsCanvas.key6Held;
                this.keyLeft = WormsCanvas.key2Held;
                this.keyRight = WormsCanvas.key8Held;
                this.keyFire = WormsCanvas.key5Held;
                this.keySelect = WormsCanvas.key7Held;
                this.keyCancel = WormsCanvas.key9Held;
                break;
            }
            default: {
                break;
            }
        }
        // Parsed as (state != 4 && soft-left) || paused: in state 4 the soft-left press is not
        // consumed, while WormsCanvas.paused opens the pause menu on every tick, the ending
        // included.
        if (this.gameState != 4 && WormsCanvas.consumeSoftLeft() || WormsCanvas.paused) {
            WormsCanvas.screenManager.openPauseMenu(this.campaignMode);
        }
        if (this.endPending) {
            this.gameState = 4;
        }
        switch (this.gameState) {
            case 0: {
                WormsCanvas.key7Held = false;
                WormsCanvas.key9Held = false;
                this.keySelect = false;
                this.keyCancel = false;
                // Key 1 acts on release: while it is held only pendingReturn is set, and the first
                // tick without it goes back to state 1.
                if (WormsCanvas.key1Held) {
                    this.pendingReturn = true;
                    Gun.nextWeapon = 2;
                }
                else if (this.pendingReturn) {
                    this.gameState = 1;
                    Gun.nextWeapon = 2;
                    this.pendingReturn = false;
                }
                if (Gun.menuState == 0) {
                    // Weapon 13 snaps the view to a 32 px grid, x offset by 22: viewX 100 becomes
                    // 96 + 22 = 118.
                    if (Gun.nextWeapon == 13) {
                        this.stepSize = 16;
                        this.viewX = (this.viewX & 0xFFFFFFE0) + 22;
                        this.viewY &= 0xFFFFFFE0;
                        if (!this.keyLeft && !this.keyRight && !this.keyUp && !this.keyDown) {
                            this.canMove = true;
                        }
                    }
                    else {
                        this.stepSize = 4;
                        this.canMove = true;
                    }
                    // A move is 2 * stepSize px: 8 px normally, 32 px with weapon 13. Each move
                    // clears canMove, so only the first held key in the order left, right, down,
                    // up moves in a tick.
                    if (this.keyLeft && this.canMove) {
                        this.turnAngle += this.stepSize;
                        this.turnAngle &= 0x7F;
                        this.viewX -= this.stepSize << 1;
                        // The view x stays within -256..1280 - screenWidth and y within -256..768
                        // - screenHeight.
                        if (this.viewX < -256) {
                            this.viewX = -256;
                        }
                        this.canMove = false;
                    }
                    if (this.keyRight && this.canMove) {
                        this.turnAngle -= this.stepSize;
                        this.turnAngle &= 0x7F;
                        this.viewX += this.stepSize << 1;
                        if (this.viewX > 1280 - GameView.screenWidth) {
                            this.viewX = 1280 - GameView.screenWidth;
                        }
                        this.canMove = false;
                    }
                    if (this.keyDown && this.canMove) {
                        this.tiltAngle -= this.stepSize;
                        this.turnAngle &= 0x7F;
                        this.viewY += this.stepSize << 1;
                        if (this.viewY > 768 - GameView.screenHeight) {
                            this.viewY = 768 - GameView.screenHeight;
                        }
                        this.canMove = false;
                    }
                    if (this.keyUp && this.canMove) {
                        this.tiltAngle += this.stepSize;
                        this.turnAngle &= 0x7F;
                        this.viewY -= this.stepSize << 1;
                        if (this.viewY < -256) {
                            this.viewY = -256;
                        }
                        this.canMove = false;
                    }
                    // Fires only when a use was requested, WormManager.isSolid is false at the
                    // cursor and fire is held; clearing useRequested makes one request fire once.
                    if (Gun.useRequested && !WormManager.isSolid(WormsCanvas.spriteLoader.cameraX, WormsCanvas.spriteLoader.getCameraY()) && this.keyFire) {
                        Gun.targetX = WormsCanvas.spriteLoader.cameraX;
                        Gun.targetY = WormsCanvas.spriteLoader.getCameraY();
                        Gun.useRequested = false;
                        // Weapons 5, 11 and 13 fire at y -200 with 1024 as the fourth argument and
                        // switch to state 2. Weapon 13 needs isWithinRange to pass first, otherwise
                        // the state returns to 1. Every other weapon fires at the cursor and stays
                        // in state 0.
                        if (Gun.nextWeapon != 5 && Gun.nextWeapon != 11 && Gun.nextWeapon != 13) {
                            WormsCanvas.gun.launch(Gun.nextWeapon, Gun.targetX, Gun.targetY, 0, 0);
                        }
                        else if (Gun.nextWeapon == 13) {
                            if (WormsCanvas.wormManager.isWithinRange(WormsCanvas.spriteLoader.cameraX, WormsCanvas.spriteLoader.getCameraY(), 9216)) {
                                this.gameState = 2;
                                WormsCanvas.gun.launch(Gun.nextWeapon, Gun.targetX, -200, 1024, 0);
                            }
                            else {
                                this.gameState = 1;
                            }
                        }
                        else {
                            this.gameState = 2;
                            WormsCanvas.gun.launch(Gun.nextWeapon, Gun.targetX, -200, 1024, 0);
                        }
                    }
                    // Keys are cleared after use, so their held state only counts within this
                    // tick.
                    this.keyUp = false;
                    this.keyDown = false;
                    this.keyLeft = false;
                    this.keyRight = false;
                    this.keyFire = false;
                    WormsCanvas.wormManager.tickWorms();
                }
                // Runs even while the weapon menu is open, so the turn can time out there; a
                // negative count ends the turn.
                WormsCanvas.wormManager.updateTurnTimer();
                if (WormsCanvas.wormManager.getSecondsLeft() < 0) {
                    WormsCanvas.gun.endTurnAt(0, 0);
                }
                break;
            }
            case 1: {
                // State 1 resets the next weapon to 2 on every tick.
                Gun.nextWeapon = 2;
                if (WormsCanvas.key1Held) {
                    if (Gun.menuState == 0) {
                        this.pendingReturn = true;
                        Gun.nextWeapon = 2;
                    }
                }
                else if (this.pendingReturn && Gun.menuState == 0) {
                    this.gameState = 0;
                    Gun.nextWeapon = 2;
                    this.pendingReturn = false;
                }
                // Pushing the deadline 5 s ahead on each tick means the state-2 countdown starts
                // with about 5 s from the moment state 1 was left.
                GameView.timerRunning = false;
                GameView.timerDeadline = System.currentTimeMillis() + 5000L;
                WormManager.keyboardControl = true;
                this.viewX = WormsCanvas.wormManager.getActiveWormX() - (GameView.screenWidth >> 1);
                this.viewY = WormsCanvas.wormManager.getActiveWormY() - (GameView.screenHeight >> 1);
                WormsCanvas.wormManager.tickWorms();
                WormsCanvas.wormManager.updateTurnTimer();
                if (WormsCanvas.wormManager.getSecondsLeft() < 0) {
                    WormsCanvas.gun.endTurnAt(0, 0);
                }
                break;
            }
            case 2: {
                // The countdown starts on the first key press after gun reports settled;
                // drawHud shows it in whole seconds.
                if ((this.keyLeft || this.keyRight || this.keyDown || this.keyUp || this.keyFire || this.keySelect || this.keyCancel) && !GameView.timerRunning && WormsCanvas.gun.isTracking()) {
                    GameView.timerRunning = true;
                }
                if (GameView.timerRunning) {
                    WormManager.keyboardControl = true;
                    // An expired deadline is set to 0, and control falls through to the same
                    // tracking with keys cleared and keyboardControl off.
                    if (GameView.timerDeadline < System.currentTimeMillis()) {
                        GameView.timerDeadline = 0L;
                    }
                    else {
                        // While the countdown runs, keyboardControl stays on and the view keeps
                        // tracking the projectile.
                        this.viewX = WormsCanvas.gun.posX - (GameView.screenWidth >> 1);
                        this.viewY = WormsCanvas.gun.posY - (GameView.screenHeight >> 1);
                        WormsCanvas.gun.update();
                        WormsCanvas.wormManager.tickWorms();
                        break;
                    }
                }
                this.keyLeft = false;
                this.keyRight = false;
                this.keyDown = false;
                this.keyUp = false;
                this.keyFire = false;
                WormManager.keyboardControl = false;
                this.viewX = WormsCanvas.gun.posX - (GameView.screenWidth >> 1);
                this.viewY = WormsCanvas.gun.posY - (GameView.screenHeight >> 1);
                WormsCanvas.gun.update();
                WormsCanvas.wormManager.tickWorms();
                break;
            }
            case 3: {
                WormManager.keyboardControl = false;
                // Direct pan: accelerate toward the target until within threshold, then move 3 px
                // per axis while both axes are more than 8 px off, else 1 px on each axis that
                // differs, so the camera ends exactly on the target.
                if (this.directPan) {
                    if (!this.arrived) {
                        if (this.camX < this.targetPosX) {
                            // For 320 px dxScale is 655360, 10 px per update; velX grows by 81920,
                            // 1.25 px, each update and reaches the cap after 8.
                            this.velX += this.dxScale >> 3;
                            if (this.velX > this.dxScale) {
                                this.velX = this.dxScale;
                            }
                        }
                        if (this.camX > this.targetPosX) {
                            this.velX -= this.dxScale >> 3;
                            if (this.velX < -this.dxScale) {
                                this.velX = -this.dxScale;
                            }
                        }
                        if (this.camY < this.targetPosY) {
                            this.velY += this.dyScale >> 3;
                            if (this.velY > this.dyScale) {
                                this.velY = this.dyScale;
                            }
                        }
                        if (this.camY > this.targetPosY) {
                            this.velY -= this.dyScale >> 3;
                            if (this.velY < -this.dyScale) {
                                this.velY = -this.dyScale;
                            }
                        }
                        this.camFixedX += this.velX;
                        this.camFixedY += this.velY;
                    }
                    else if (Math.abs(this.camX - this.targetPosX) > 8 && Math.abs(this.camY - this.targetPosY) > 8) {
                        if (this.camX < this.targetPosX) {
                            this.camFixedX += 196608;
                        }
                        if (this.camX > this.targetPosX) {
                            this.camFixedX -= 196608;
                        }
                        if (this.camY < this.targetPosY) {
                            this.camFixedY += 196608;
                        }
                        if (this.camY > this.targetPosY) {
                            this.camFixedY -= 196608;
                        }
                    }
                    else {
                        if (this.camX < this.targetPosX) {
                            this.camFixedX += 65536;
                        }
                        if (this.camX > this.targetPosX) {
                            this.camFixedX -= 65536;
                        }
                        if (this.camY < this.targetPosY) {
                            this.camFixedY += 65536;
                        }
                        if (this.camY > this.targetPosY) {
                            this.camFixedY -= 65536;
                        }
                    }
                    this.camX = this.camFixedX >> 16;
                    this.camY = this.camFixedY >> 16;
                    this.viewX = this.camX;
                    this.viewY = this.camY;
                    this.distSq = (this.camX - this.targetPosX) * (this.camX - this.targetPosX) + (this.camY - this.targetPosY) * (this.camY - this.targetPosY);
                    // The first update within threshold only sets arrived; the exact-position
                    // check starts with the next one.
                    if (this.distSq <= this.threshold) {
                        if (!this.arrived) {
                            this.arrived = true;
                        }
                        else if (this.targetPosX == this.camX && this.targetPosY == this.camY) {
                            // At the target panFrames drops once per update, so panTo's third
                            // argument is the number of updates spent there; 1 leaves on the first
                            // exact frame.
                            --this.panFrames;
                            this.viewX = this.targetPosX;
                            this.viewY = this.targetPosY;
                            if (this.panFrames <= 0) {
                                if (this.followingDrop) {
                                    this.gameState = 5;
                                }
                                else {
                                    this.gameState = 1;
                                }
                                // On leaving the pan the worm manager's marker starts blinking and
                                // startTurnTimer(60) runs.
                                WormsCanvas.wormManager.markerBlink = 64;
                                WormsCanvas.wormManager.startTurnTimer(60);
                                this.directPan = false;
                            }
                        }
                    }
                }
                else if (this.delayedPan) {
                    // For the delayed pan panFrames is a wait before moving: panToDelayed(...,
                    // 16) holds the camera for 16 updates and only then starts the pan.
                    if (this.panFrames > 0) {
                        // The camera stays still until the wait runs out, then pans exactly as the
                        // direct pan does.
                        --this.panFrames;
                    }
                    else {
                        if (!this.arrived) {
                            if (this.camX < this.targetPosX) {
                                this.velX += this.dxScale >> 3;
                                if (this.velX > this.dxScale) {
                                    this.velX = this.dxScale;
                                }
                            }
                            if (this.camX > this.targetPosX) {
                                this.velX -= this.dxScale >> 3;
                                if (this.velX < -this.dxScale) {
                                    this.velX = -this.dxScale;
                                }
                            }
                            if (this.camY < this.targetPosY) {
                                this.velY += this.dyScale >> 3;
                                if (this.velY > this.dyScale) {
                                    this.velY = this.dyScale;
                                }
                            }
                            if (this.camY > this.targetPosY) {
                                this.velY -= this.dyScale >> 3;
                                if (this.velY < -this.dyScale) {
                                    this.velY = -this.dyScale;
                                }
                            }
                            this.camFixedX += this.velX;
                            this.camFixedY += this.velY;
                        }
                        else if (Math.abs(this.camX - this.targetPosX) > 8 && Math.abs(this.camY - this.targetPosY) > 8) {
                            if (this.camX < this.targetPosX) {
                                this.camFixedX += 196608;
                            }
                            if (this.camX > this.targetPosX) {
                                this.camFixedX -= 196608;
                            }
                            if (this.camY < this.targetPosY) {
                                this.camFixedY += 196608;
                            }
                            if (this.camY > this.targetPosY) {
                                this.camFixedY -= 196608;
                            }
                        }
                        else {
                            if (this.camX < this.targetPosX) {
                                this.camFixedX += 65536;
                            }
                            if (this.camX > this.targetPosX) {
                                this.camFixedX -= 65536;
                            }
                            if (this.camY < this.targetPosY) {
                                this.camFixedY += 65536;
                            }
                            if (this.camY > this.targetPosY) {
                                this.camFixedY -= 65536;
                            }
                        }
                        this.camX = this.camFixedX >> 16;
                        this.camY = this.camFixedY >> 16;
                        this.viewX = this.camX;
                        this.viewY = this.camY;
                        this.distSq = (this.camX - this.targetPosX) * (this.camX - this.targetPosX) + (this.camY - this.targetPosY) * (this.camY - this.targetPosY);
                        if (this.distSq <= this.threshold) {
                            if (!this.arrived) {
                                this.arrived = true;
                            }
                            else if (this.targetPosX == this.camX && this.targetPosY == this.camY) {
                                if (this.followingDrop) {
                                    this.gameState = 5;
                                }
                                else {
                                    this.gameState = 1;
                                }
                                this.delayedPan = false;
                                WormsCanvas.wormManager.markerBlink = 64;
                                WormsCanvas.wormManager.startTurnTimer(60);
                                this.directPan = false;
                                this.delayedPan = false;
                            }
                        }
                    }
                }
                WormsCanvas.wormManager.tickWorms();
                break;
            }
            case 4: {
                WormManager.keyboardControl = false;
                // The view centres on the worm at (winnerTeam, winnerWorm), except when stalemate is set
                // and it is not a campaign game; then the view stays where it is. An exception
                // also leaves it unchanged.
                if (!this.stalemate) {
                    try {
                        this.viewX = WormsCanvas.wormManager.getWormX(this.winnerTeam, this.winnerWorm) - (GameView.screenWidth >> 1);
                        this.viewY = WormsCanvas.wormManager.getWormY(this.winnerTeam, this.winnerWorm) - (GameView.screenHeight >> 1);
                    }
                    catch (Exception ex) {}
                }
                else if (this.campaignMode) {
                    try {
                        this.viewX = WormsCanvas.wormManager.getWormX(this.winnerTeam, this.winnerWorm) - (GameView.screenWidth >> 1);
                        this.viewY = WormsCanvas.wormManager.getWormY(this.winnerTeam, this.winnerWorm) - (GameView.screenHeight >> 1);
                    }
                    catch (Exception ex2) {}
                }
                WormsCanvas.wormManager.tickWorms();
                // An action press during the ending opens the main menu.
                if (WormsCanvas.consumeAction()) {
                    WormsCanvas.screenManager.openMainMenu(this.campaignMode);
                }
                break;
            }
            case 5: {
                WormManager.keyboardControl = false;
                // State 5 keeps the followed map object at the centre until a pan or drop event
                // changes state.
                this.viewX = WormsCanvas.mapObjects.followedX() - (GameView.screenWidth >> 1);
                this.viewY = WormsCanvas.mapObjects.followedY() - (GameView.screenHeight >> 1);
                WormsCanvas.wormManager.tickWorms();
                break;
            }
            default: {
                break;
            }
        }
        // Runs on every tick, including state 4 and after openPauseMenu.
        WormsCanvas.particles.updateParticles(128);
        WormsCanvas.mapObjects.update();
        this.updateBlasts();
        WormsCanvas.gun.updateMenu();
        this.updateFlakes();
        WormsCanvas.campaign.checkObjectives();
    }
    
    /**
     * Draw order: background, tile map, mapObjects, cursor or projectile, worms, explosion frames,
     * particle effects, flakes, then (in orientation 0) the blue band and HUD, the end texts, and
     * gun's overlay. An exception ends the frame silently at that point.
     */
    public final void render(final Graphics g) {
        try {
            // Must come first, because drawScene reads spriteLoader.viewLeft and top for this frame's
            // view.
            WormsCanvas.spriteLoader.setCamera(this.viewX + (GameView.screenWidth >> 1), this.viewY + (GameView.screenHeight >> 1));
            this.drawLandscapeBackground(g);
            this.drawScene(g);
            try {
                WormsCanvas.mapObjects.draw();
            }
            catch (Exception ex) {}
            // Block label: break worms skips the shared drawWorms call after the switch, while a
            // plain break inside the switch still reaches it.
            worms: {
                switch (this.gameState) {
                    // Case 2 falls through to case 0: the projectile is drawn, the state check
                    // skips the cursor, and control reaches drawWorms below.
                    case 2: {
                        WormsCanvas.gun.draw();
                    }
                    case 0: {
                        if (this.gameState == 0) {
                            if (Gun.nextWeapon == 13) {
                                try {
                                    // The weapon-13 cursor is green (0x00FF00) only over a kind-0
                                    // cell where isWithinRange also agrees, and red otherwise. A
                                    // cursor outside the map throws, and no cursor is drawn.
                                    if ((GameView.tileMap[1][WormsCanvas.spriteLoader.cameraX >> 5][WormsCanvas.spriteLoader.getCameraY() >> 5] >> 8 & 0xF) == 0x0) {
                                        if (WormsCanvas.wormManager.isWithinRange(WormsCanvas.spriteLoader.cameraX, WormsCanvas.spriteLoader.getCameraY(), 9216)) {
                                            WormsCanvas.spriteLoader.drawCursor(16, 8, 65280);
                                            break;
                                        }
                                        WormsCanvas.spriteLoader.drawCursor(16, 8, 16711680);
                                        break;
                                    }
                                    WormsCanvas.spriteLoader.drawCursor(16, 8, 16711680);
                                    break;
                                }
                                catch (Exception ex2) {}
                            }
                            else if (!WormManager.isSolid(WormsCanvas.spriteLoader.cameraX, WormsCanvas.spriteLoader.getCameraY())) {
                                // Weapons other than 5 and 11 get a green cursor wherever
                                // WormManager.isSolid is false at the cursor.
                                if (Gun.nextWeapon != 5 && Gun.nextWeapon != 11) {
                                    WormsCanvas.spriteLoader.drawCursor(16, 8, 65280);
                                    break;
                                }
                                // look for ground below the cursor
                                this.probeY = WormsCanvas.spriteLoader.getCameraY();
                                // probeY counts down, so the search runs toward row 0. The cursor
                                // is green if the probe gets past row 1 without WormManager.isSolid,
                                // red if a hit is found on the way.
                                while (!WormManager.isSolid(WormsCanvas.spriteLoader.cameraX, this.probeY) && this.probeY >= 0) {
                                    --this.probeY;
                                }
                                if (this.probeY < 1) {
                                    WormsCanvas.spriteLoader.drawCursor(16, 8, 65280);
                                    break;
                                }
                                WormsCanvas.spriteLoader.drawCursor(16, 8, 16711680);
                                break;
                            }
                            // Reached when weapon 13's check threw or, for other weapons, when
                            // WormManager.isSolid holds at the cursor; both draw the red cursor.
                            WormsCanvas.spriteLoader.drawCursor(16, 8, 16711680);
                        }
                        break;
                    }
                    case 1:
                    case 3:
                    case 5: {
                        break;
                    }
                    // The ending draws the worms here and jumps past the shared call; unlisted
                    // states draw no worms at all.
                    case 4: {
                        WormsCanvas.wormManager.drawWorms();
                        break worms;
                    }
                    default: {
                        break worms;
                    }
                }
                WormsCanvas.wormManager.drawWorms();
            }
            this.drawBlasts();
            WormsCanvas.particles.drawParticles(g, 128, 0);
            this.drawFrontFlakes(g);
            // The water band and HUD are drawn only in orientation 0.
            switch (GameView.orientation) {
                case 0: {
                    // Drawn once the bottom of the view is within 16 px above waterLine; the band
                    // is viewY + screenHeight - waterLine tall. The 64 px wave image repeats
                    // (screenWidth >> 6) + 2 times, shifted by viewX & 63, and sits 16 px above
                    // the band. For width 240 that is 5 copies covering 320 px, enough for any
                    // shift up to 63.
                    if (this.viewY + GameView.screenHeight > GameView.waterLine - 16) {
                        g.setColor(50, 137, 251);
                        g.fillRect(0, GameView.screenHeight - (this.viewY + GameView.screenHeight - GameView.waterLine), GameView.screenWidth, this.viewY + GameView.screenHeight - GameView.waterLine);
                        for (GameView.waveIndex = 0; GameView.waveIndex < (GameView.screenWidth >> 6) + 2; ++GameView.waveIndex) {
                            g.drawImage(this.frontWaveImage, -(this.viewX & 0x3F) + 64 * GameView.waveIndex, GameView.screenHeight - (this.viewY + GameView.screenHeight - GameView.waterLine) - 16, 20);
                        }
                    }
                    this.drawHud(g);
                    break;
                }
                default: {
                    break;
                }
            }
            // End texts: one of two messages depending on campaign success, a third one for a
            // stalemate outside the campaign, and a label at a bottom corner chosen by
            // swapSoftKeys.
            if (this.gameState == 4) {
                try {
                    if (this.campaignMode && !WormsCanvas.campaign.succeeded) {
                        WormsCanvas.renderer.drawText(g, 50, GameView.screenWidth >> 1, GameView.screenHeight >> 2, 17, WormsCanvas.stylePlain);
                    }
                    else {
                        WormsCanvas.renderer.drawText(g, 42, GameView.screenWidth >> 1, GameView.screenHeight >> 2, 17, WormsCanvas.stylePlain);
                    }
                    if (this.stalemate && !this.campaignMode) {
                        WormsCanvas.renderer.drawText(g, 48, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 17, WormsCanvas.stylePlain);
                    }
                }
                catch (Exception ex3) {}
                switch (GameView.orientation) {
                    case 0: {
                        if (WormsCanvas.swapSoftKeys) {
                            WormsCanvas.renderer.drawText(g, 104, 2, GameView.screenHeight, 36, WormsCanvas.styleYellow);
                            break;
                        }
                        WormsCanvas.renderer.drawText(g, 104, GameView.screenWidth - 2, GameView.screenHeight, 40, WormsCanvas.styleYellow);
                        break;
                    }
                    case 1:
                    case 2: {
                        if (WormsCanvas.swapSoftKeys) {
                            WormsCanvas.renderer.drawText(g, 104, GameView.screenWidth - 2, GameView.screenHeight - 2, 40, WormsCanvas.styleYellow);
                            break;
                        }
                        WormsCanvas.renderer.drawText(g, 104, GameView.screenWidth - 2, 32, 40, WormsCanvas.styleYellow);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            WormsCanvas.gun.paint(g);
        }
        catch (Exception ex4) {}
    }
    
    /**
     * The same water band render draws inline in orientation 0. With viewY 0 and height 298 the
     * band is 298 - 243 = 55 px tall, starting at screen y 243, with waves from y 227.
     */
    public final void drawWaterBand(final Graphics g) {
        if (this.viewY + GameView.screenHeight > GameView.waterLine - 16) {
            g.setColor(50, 137, 251);
            g.fillRect(0, GameView.screenHeight - (this.viewY + GameView.screenHeight - GameView.waterLine), GameView.screenWidth, this.viewY + GameView.screenHeight - GameView.waterLine);
            for (GameView.waveIndex = 0; GameView.waveIndex < (GameView.screenWidth >> 6) + 2; ++GameView.waveIndex) {
                g.drawImage(this.frontWaveImage, -(this.viewX & 0x3F) + 64 * GameView.waveIndex, GameView.screenHeight - (this.viewY + GameView.screenHeight - GameView.waterLine) - 16, 20);
            }
        }
    }
    
    /**
     * Points on a spriteLoader button are ignored. Any other point stores the angle from the view
     * centre, and switches to state 1 when y is above 640.
     */
    public final void pointAt(final int x, final int y) {
        if (WormsCanvas.spriteLoader.isOnScreen(x, y)) {
            return;
        }
        this.pointAngle = SpriteLoader.angleOf(x - WormsCanvas.spriteLoader.cameraX, y - WormsCanvas.spriteLoader.getCameraY());
        if (y > 640) {
            this.gameState = 1;
        }
    }
    
    /**
     * Tries to drop a map object and, on success, follows it with a pan that puts the point 128 px
     * below it at the screen centre. Otherwise it pans back to the active worm after a 16-update
     * wait. Does nothing while a drop is already followed.
     */
    public final void startDropEvent() {
        if (!this.followingDrop) {
            if (WormsCanvas.mapObjects.tryDrop(1)) {
                this.followingDrop = true;
                WormsCanvas.battleScreen.panTo(WormsCanvas.mapObjects.followedX(), WormsCanvas.mapObjects.followedY() + 128, 1);
                return;
            }
            WormsCanvas.battleScreen.panToDelayed(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 16);
        }
    }
    
    /**
     * Stops following, returns to state 1 and sets mortalityCounter to 16, then starts the delayed
     * pan; panToDelayed is honoured because followingDrop is cleared first.
     */
    public final void endDropEvent() {
        if (this.followingDrop) {
            this.followingDrop = false;
            this.gameState = 1;
            WormsCanvas.wormManager.mortalityCounter = 16;
            WormsCanvas.battleScreen.panToDelayed(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 16);
        }
    }
    
    /**
     * Paints 8 bands of 37 px from the top colour toward the bottom one, band k at top + delta * k
     * / 8, so red runs 21, 45, 70 and so on. A ninth band at y 296 uses the exact bottom colour;
     * only 2 px of it lie inside the 298 px clip.
     */
    public final void drawSkyGradient(final Graphics g) {
        this.skyTopRed = 21;
        this.skyTopGreen = 83;
        this.skyTopBlue = 217;
        this.skyBottomRed = 217;
        this.skyBottomGreen = 217;
        this.skyBottomBlue = 21;
        this.skyDeltaRed = this.skyBottomRed - this.skyTopRed;
        this.skyDeltaGreen = this.skyBottomGreen - this.skyTopGreen;
        this.skyDeltaBlue = this.skyBottomBlue - this.skyTopBlue;
        g.setClip(0, 0, 240, 298);
        for (this.skyBand = 0; this.skyBand < 8; ++this.skyBand) {
            g.setColor(this.skyTopRed + (this.skyDeltaRed * this.skyBand >> 3), this.skyTopGreen + (this.skyDeltaGreen * this.skyBand >> 3), this.skyTopBlue + (this.skyDeltaBlue * this.skyBand >> 3));
            g.fillRect(0, 37 * this.skyBand, 240, 37);
        }
        g.setColor(this.skyTopRed + (this.skyDeltaRed * this.skyBand >> 3), this.skyTopGreen + (this.skyDeltaGreen * this.skyBand >> 3), this.skyTopBlue + (this.skyDeltaBlue * this.skyBand >> 3));
        g.fillRect(0, 37 * this.skyBand, 240, 37);
    }
    
    /**
     * Fills above map row 0 with the start colour, then 16 bands of 16 px from row 0 down, band k
     * at start + delta * k / 16, so the last band is 15/16 of the way and the end colour itself is
     * never drawn. For preset 0, red runs 0, 14, 28 up to 210.
     */
    public final void drawLandscapeBackground(final Graphics g) {
        try {
            GameView.bgDeltaRed = GameView.bgEndRed - GameView.bgRed;
            GameView.bgDeltaGreen = GameView.bgEndGreen - GameView.bgGreen;
            GameView.bgDeltaBlue = GameView.bgEndBlue - GameView.bgBlue;
            g.setClip(0, 0, 240, 298);
            this.horizonY = WormsCanvas.spriteLoader.toScreenY(0);
            g.setColor(GameView.bgRed, GameView.bgGreen, GameView.bgBlue);
            g.fillRect(0, 0, GameView.screenWidth, this.horizonY);
            for (this.bandIndex = 0; this.bandIndex < 16; ++this.bandIndex) {
                g.setColor(GameView.bgRed + (GameView.bgDeltaRed * this.bandIndex >> 4), GameView.bgGreen + (GameView.bgDeltaGreen * this.bandIndex >> 4), GameView.bgBlue + (GameView.bgDeltaBlue * this.bandIndex >> 4));
                g.fillRect(0, this.horizonY + this.bandIndex * 16, 512, 16);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Fills both tables for a full turn of 4096 steps by computing 1024 first-quarter entries and
     * mirroring them. angleAccum is not reset here, so only the first call starts from angle 0.
     */
    public static void buildTrigTables() {
        for (GameView.tableIndex = 0; GameView.tableIndex < 1024; ++GameView.tableIndex) {
            GameView.cosTable[GameView.tableIndex] = cosineSeries(GameView.angleAccum);
            GameView.sinTable[GameView.tableIndex] = sineSeries(GameView.angleAccum);
            // mirror the first quadrant into the other three
            GameView.cosTable[2047 - GameView.tableIndex] = -GameView.cosTable[GameView.tableIndex];
            GameView.sinTable[2047 - GameView.tableIndex] = GameView.sinTable[GameView.tableIndex];
            GameView.cosTable[2048 + GameView.tableIndex] = -GameView.cosTable[GameView.tableIndex];
            GameView.sinTable[2048 + GameView.tableIndex] = -GameView.sinTable[GameView.tableIndex];
            GameView.cosTable[4095 - GameView.tableIndex] = GameView.cosTable[GameView.tableIndex];
            GameView.sinTable[4095 - GameView.tableIndex] = -GameView.sinTable[GameView.tableIndex];
            GameView.angleAccum += GameView.angleIncrement;
        }
    }
    
    /**
     * Taylor series with 24 fraction bits: x - x^3/3! + x^5/5! and so on up to x^11/11!, then >> 8
     * gives 16.16. At x = 0 the result is 0.
     */
    private static int sineSeries(final long x) {
        GameView.seriesPower = 3L;
        GameView.seriesSign = -1L;
        GameView.seriesSum = x;
        for (GameView.seriesIndex = 0; GameView.seriesIndex < GameView.seriesTerms; ++GameView.seriesIndex) {
            GameView.seriesSum += GameView.seriesSign * (power(x, GameView.seriesPower) / factorial(GameView.seriesPower));
            GameView.seriesPower += 2L;
            GameView.seriesSign *= -1L;
        }
        return (int)(GameView.seriesSum >> 8);
    }
    
    /**
     * 1 - x^2/2! + ... up to x^10/10!, starting from 2^24 - 1 rather than 2^24, so cos 0 comes out
     * as 65535, one below 1.0 in 16.16.
     */
    private static int cosineSeries(final long x) {
        GameView.seriesPower = 2L;
        GameView.seriesSign = -1L;
        GameView.seriesSum = 16777215L;
        for (GameView.seriesIndex = 0; GameView.seriesIndex < GameView.seriesTerms; ++GameView.seriesIndex) {
            GameView.seriesSum += GameView.seriesSign * (power(x, GameView.seriesPower) / factorial(GameView.seriesPower));
            GameView.seriesPower += 2L;
            GameView.seriesSign *= -1L;
        }
        return (int)(GameView.seriesSum >> 8);
    }
    
    /**
     * Plain integer n!, e.g. 11! = 39,916,800, well inside a long; it is the divisor of each
     * series term.
     */
    private static long factorial(final long x) {
        GameView.factorBase = x;
        GameView.result = 1L;
        for (GameView.factorIndex = 0; GameView.factorIndex < x; ++GameView.factorIndex) {
            GameView.result *= GameView.factorBase;
            --GameView.factorBase;
        }
        return GameView.result;
    }
    
    /**
     * x^y with 24 fraction bits: each extra factor is multiplied and shifted right by 24, and y of
     * 1 or less returns x. Near a quarter turn x is about 1.57 * 2^24, so x^11 stays near 143 *
     * 2^24 and each product stays far below long overflow.
     */
    private static long power(final long x, final long y) {
        GameView.result = x;
        if (y > 1L) {
            for (GameView.factorIndex = 1; GameView.factorIndex < y; ++GameView.factorIndex) {
                GameView.result = GameView.result * x >> 24;
            }
        }
        return GameView.result;
    }
    
    /**
     * Places a flake just outside the view. When randomBelow(100) is above 50 it goes at the top or
     * bottom edge (the top if a second draw is above 75); otherwise at the left or right edge at a
     * random height. The x step follows battleScreen's wind: full wind for group 0 gives 100 *
     * 21845 >> 4 = 136,531, about 2.1 px per tick. The y step is (3 + randomBelow(3)) * speed / 2,
     * so 32,767 (0.5 px) for group 0 with a draw of 0.
     */
    private void spawnFlake(final int index) {
        if (WormsCanvas.randomBelow(100) > 50) {
            if (WormsCanvas.randomBelow(100) > 75) {
                // Top spawn: 16 px above the view, at an x from 16 px left of it to 16 px right of
                // it.
                this.flakeData[index][1] = WormsCanvas.spriteLoader.getViewTop() - 16 << 16;
                this.flakeData[index][0] = WormsCanvas.spriteLoader.viewLeft + (WormsCanvas.randomBelow(GameView.screenWidth + 32) - 16) << 16;
            }
            else {
                this.flakeData[index][1] = WormsCanvas.spriteLoader.getViewTop() + GameView.screenHeight + 16 << 16;
                this.flakeData[index][0] = WormsCanvas.spriteLoader.viewLeft + (WormsCanvas.randomBelow(GameView.screenWidth + 32) - 16) << 16;
            }
        }
        else {
            if (WormsCanvas.randomBelow(100) > 50) {
                // Side spawns sit 16 px beyond half a screen width from cameraX, at a random
                // height within the view.
                this.flakeData[index][0] = WormsCanvas.spriteLoader.cameraX + (GameView.screenWidth >> 1) + 16 << 16;
            }
            else {
                this.flakeData[index][0] = WormsCanvas.spriteLoader.cameraX - (GameView.screenWidth >> 1) - 16 << 16;
            }
            this.flakeData[index][1] = WormsCanvas.spriteLoader.getViewTop() + WormsCanvas.randomBelow(GameView.screenHeight) << 16;
        }
        this.flakeData[index][6] = 2;
        this.flakeData[index][7] = WormsCanvas.randomBelow(16);
        this.flakeData[index][2] = WormsCanvas.battleScreen.windForce * GameView.speedTable[index >> 2] >> 4;
        this.flakeData[index][3] = (3 + WormsCanvas.randomBelow(3)) * GameView.speedTable[index >> 2] >> 1;
    }
    
    /**
     * Respawns all sixteen flakes around the current view, so a new round does not start with
     * flakes left from the old camera position.
     */
    private void spawnAllFlakes() {
        for (this.flakeIndex = 0; this.flakeIndex < this.flakeData.length; ++this.flakeIndex) {
            this.spawnFlake(this.flakeIndex);
        }
    }
    
    /**
     * The wind step is recomputed every tick. Every 8 to 15 ticks, a flake outside the view (with a
     * 16 px margin) is respawned; the starting countdown of 2 puts the first check on the third
     * tick.
     */
    public final void updateFlakes() {
        for (this.flakeIndex = 0; this.flakeIndex < this.flakeData.length; ++this.flakeIndex) {
            --this.flakeData[this.flakeIndex][6];
            this.flakeData[this.flakeIndex][2] = WormsCanvas.battleScreen.windForce * GameView.speedTable[this.flakeIndex >> 2] >> 4;
            if (this.flakeData[this.flakeIndex][6] < 0) {
                if (!WormsCanvas.spriteLoader.isNearScreen(this.flakeData[this.flakeIndex][0] >> 16, this.flakeData[this.flakeIndex][1] >> 16, 16)) {
                    this.spawnFlake(this.flakeIndex);
                }
                this.flakeData[this.flakeIndex][6] = 8 + WormsCanvas.randomBelow(8);
            }
            // Positions advance every tick, whether or not the flake was just respawned.
            this.flakeData[this.flakeIndex][0] += this.flakeData[this.flakeIndex][2];
            this.flakeData[this.flakeIndex][1] += this.flakeData[this.flakeIndex][3];
        }
    }
    
    /**
     * The first half of the flakes is hidden wherever WormManager.isSolid holds at the flake's position.
     */
    public final void drawBackFlakes(final Graphics g) {
        try {
            g.setClip(0, 0, 240, 298);
            for (this.flakeIndex = 0; this.flakeIndex < this.flakeData.length >> 1; ++this.flakeIndex) {
                if (!WormManager.isSolid(this.flakeData[this.flakeIndex][0] >> 16, this.flakeData[this.flakeIndex][1] >> 16)) {
                    WormsCanvas.spriteLoader.fillCircle(this.flakeData[this.flakeIndex][0] >> 16, this.flakeData[this.flakeIndex][1] >> 16, GameView.flakeSizes[this.flakeIndex >> 2], this.accentColor);
                }
                // Slot 7 steps through 0..15 once per drawn frame.
                this.flakeData[this.flakeIndex][7] = (this.flakeData[this.flakeIndex][7] + 1 & 0xF);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws all sixteen flakes: the back half first through drawBackFlakes, then flakes 8 to 15
     * (groups 2 and 3, sizes 6 and 8) with no ground check.
     */
    public final void drawFrontFlakes(final Graphics g) {
        try {
            g.setClip(0, 0, 240, 298);
            this.drawBackFlakes(g);
            for (this.flakeIndex = this.flakeData.length >> 1; this.flakeIndex < this.flakeData.length; ++this.flakeIndex) {
                WormsCanvas.spriteLoader.fillCircle(this.flakeData[this.flakeIndex][0] >> 16, this.flakeData[this.flakeIndex][1] >> 16, GameView.flakeSizes[this.flakeIndex >> 2], this.accentColor);
                this.flakeData[this.flakeIndex][7] = (this.flakeData[this.flakeIndex][7] + 1 & 0xF);
            }
        }
        catch (Exception ex) {}
    }
}
