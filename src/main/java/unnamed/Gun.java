/*
 * Runs one projectile or thrown item per instance. launch turns a shot type, start pixel, angle
 * index and power into a 16.16 fixed-point position and velocity, or handles an instant-use item
 * and returns; update advances the shot one tick with gravity, wind, bounces and fuses; draw
 * renders it. Terrain contact goes through traceLine, which walks a pixel line over the 0..511 by
 * 0..255 map with isSolid and leaves the contact point in hitX and hitY. With simulating set, the
 * same update path runs without world effects, and the terminal helpers only record pendingX and
 * pendingY, which simulate returns as a predicted end point. The rest drives a 4 by 4 item picker:
 * static menuState steps 0 closed, 1 sliding in, 2 open, 3 sliding out, and the picker reads the
 * static per-level inventory counts that launch decrements.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Gun {
    /**
     * Applied each tick as velY -= gravity, so the negative value adds 65536 (one pixel per tick
     * in 16.16) to the downward speed every tick; types 18 and 3 skip it.
     */
    public static int gravity = -65536;

    /**
     * Shot type that update, draw, isTracking and radiusOf switch on; launch sets it only when the
     * shot reaches the physics setup or is simulated.
     */
    public int type;
    /**
     * Whole-pixel position, recomputed each tick as fixedX/fixedY >> 16 and read by draw.
     */
    public int posX;
    public int posY;
    /**
     * Speed scale from launch; for most types it multiplies the sine/cosine table entry before the
     * >> 3.
     */
    public int power;
    /**
     * Fuse in ticks, 40 by default and 80 for type 7; it counts down only when WormsCanvas.secondPass is
     * false, and the shot goes off once it drops below zero.
     */
    public int lifeTimer;
    /**
     * Velocity in 16.16 fixed point per tick, added to fixedX/fixedY in update.
     */
    public int velX;
    public int velY;
    /**
     * Position in 16.16 fixed point; the low 16 bits keep the sub-pixel motion that whole-pixel
     * posX/posY lose between ticks.
     */
    public int fixedX;
    public int fixedY;

    /**
     * Type 8 only: set when the fuse burns out and the body splits, after which update moves
     * fragments instead of the body.
     */
    public boolean exploded = false;
    /**
     * One row per fragment: [0],[1] position in 16.16, [2],[3] velocity, [4] alive while above 0
     * and -1 once spent, [5] animation frame 0..15, [6],[7] previous position used as the trace
     * start.
     */
    public int[][] fragments = new int[4][8];
    public int fragIndex;
    /**
     * Pixel where the type 8 body split; the body is pinned there while fragments fly, and the
     * final explosion or pendingX/pendingY use it.
     */
    public int blastX;
    public int blastY;

    // estado de seleccion de armas
    public static int nextWeapon;
    /**
     * Set together with nextWeapon when the picker finishes closing on item 9, 5, 11 or 13; this
     * class sets it but does not clear it.
     */
    public static boolean useRequested;

    /**
     * Cursor point handed to wormManager.startTeleport when shot type 9 is launched.
     */
    public static int targetX;
    public static int targetY;

    /**
     * 16 rows of 4; loadSprites writes -1 into column 2 of every row, using slot as its loop
     * counter.
     */
    public int[][] slotFlags = new int[16][4];
    public int slot;


    /**
     * Type 5 only, one row per falling piece: [0] x and [1] y in whole pixels, [2] cleared at
     * launch, [3] fall speed in pixels per tick, [4] animation frame 0..2, or -1 once the piece
     * has hit.
     */
    public int[][] drops = new int[5][5];
    public int dropIndex;
    public int tileX;
    public int tileY;
    /**
     * Becomes true only after an update in which no drop had [4] >= 0 at the start of its turn.
     */
    public boolean dropsFinished;
    /**
     * Launch point; type 18 draws its beam from here to posX/posY.
     */
    public int originX;
    public int originY;
    /**
     * Pixel position at the start of the current tick; every collision trace runs from here to the
     * new position, and bounces rewind to it.
     */
    public int prevX;
    public int prevY;
    public int animFrame;
    /**
     * Mirror flag passed to drawSprite; update resets it to 0 each tick, and in this class only
     * type 7 sets it to 1, while moving right.
     */
    public int facing;
    /**
     * Scratch flags for the per-axis bounce test in update.
     */
    public boolean bouncedX;
    public boolean bouncedY;
    public int moveDx;
    public int moveDy;
    /**
     * Where a type 6, 20 or 22 shot stuck; once engaged, update keeps the shot here and only polls
     * checkTimeout.
     */
    public int holdX;
    public int holdY;
    public boolean engaged = false;
    public boolean anyFragmentAlive;
    /**
     * Radius that radiusOf picked for the current detonate call.
     */
    public int blastRadius;
    /**
     * traceLine scratch: ray coordinates in 16.16 for the diagonal walks, each Prev copy holding
     * the value from the last change of whole pixel.
     */
    public int rayX;
    public int rayXPrev;
    public int rayY;
    public int rayYPrev;
    public int lineY;
    public int lineX;
    public int stepX;
    public int stepY;
    /**
     * Per-step change of the minor axis in 16.16, signed toward the end point.
     */
    public int slope;
    /**
     * Loop guards in traceLine; each walk stops after 200 steps, so the far part of a longer
     * segment is never tested.
     */
    public int outerCount;
    public int innerCount;
    /**
     * Holds isSolid at the segment start, so it is true when the start pixel is solid; traceLine
     * reports contact where a pixel's solid state first differs from it.
     */
    public boolean startBlocked;
    /**
     * Point returned as the contact when the start pixel read open and a walk then meets a solid
     * pixel; the diagonal walks update it to each pixel they visit.
     */
    public int lastFreeX;
    public int lastFreeY;
    public int searchStepX;
    public int searchStepY;
    /**
     * Distance in pixels that the fallback search in traceLine covers up, down, left and right of
     * the start.
     */
    public int searchRadius = 48;
    public int distUp;
    public int distDown;
    public int distLeft;
    public int distRight;
    /**
     * Bit record of the last traceLine path: 1 start open, 2 zero length, 4 vertical, 8
     * horizontal, 0x10 steep, 0x20 shallow; 0x100/0x200 and 0x10000/0x20000 mark which kind of
     * contact ended the vertical and horizontal walks.
     */
    public int resultFlags = 0;
    /**
     * Contact point written by traceLine when it returns true; callers pass it on to detonate,
     * smallBlast or strikeAt.
     */
    public int hitX;
    public int hitY;
    public int segDx;
    public int segDy;
    /**
     * Cleared by every draw call and set there for type 2 when isSolid(posX, posY) is true; the
     * next type 2 update detonates while it is set.
     */
    public boolean hitWall;
    /**
     * When true, launch and update run without world effects: inventory is untouched, smallBlast
     * does nothing, and the terminal helpers only store pendingX/pendingY.
     */
    public boolean simulating = false;
    /**
     * Set when a simulated shot leaves the bounds checked in update; simulate then stops without
     * an end point.
     */
    public boolean finished = false;
    /**
     * Set by every simulated end event (explosion, sticking, timeout), with the point in
     * pendingX/pendingY.
     */
    public boolean reachedTarget = false;
    public int pendingX;
    public int pendingY;
    /**
     * Update count in simulate, capped at 500.
     */
    public int steps = 0;

    // estado del menu de items
    public static int menuState;
    /**
     * Item code last picked from itemGrid; openMenu resets it to 2, and the close animation acts
     * only on 17, 9, 5, 11 and 13.
     */
    public int selectedItem = 0;
    public static boolean itemPicked;
    public int col;
    public int row;
    /**
     * Top-left corner of the picker grid in screen pixels; panelY slides while menuState is 1 or
     * 3.
     */
    public int panelX;
    public int panelY;
    /**
     * Edge detection for menu keys: a Held flag latches while the Game key is down, the matching
     * Released flag goes up once the key is up, and updateMenu acts on the release, so holding a
     * key moves the cursor one cell only.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static boolean upReleased;
    public static boolean downReleased;
    public static boolean leftReleased;
    public static boolean rightReleased;
    public static boolean fireReleased;
    /**
     * Channel value for the fills of disabled and available cells.
     */
    public int grey = 128;
    public int cellX;
    public int cellY;
    /**
     * Pixels moved per frame by the slide animation; it shrinks while opening, with a floor of 4,
     * and grows while closing.
     */
    public int panelSpeed;
    /**
     * Item codes laid out as itemGrid[col][row]; each code indexes the second dimension of
     * inventory and, minus one, itemNameIds.
     */
    public static int[][] itemGrid = {{2, 1, 14, 13}, {5, 3, 7, 4}, {6, 12, 8, 16}, {15, 9, 11, 17}};
    /**
     * Cell edge in pixels; cells are drawn cellSize + 2 apart, and the panel positions in openMenu
     * and updateMenu derive from it.
     */
    public int cellSize = 20;
    /**
     * Cursor cell in the picker, each coordinate wrapping within 0..3.
     */
    public int selCol;
    public int selRow;
    /**
     * 0 disabled, 1 available, 2 selected, as passed to drawCell.
     */
    public int cellState;

    /**
     * Counts as inventory[level][item][0] for 4 levels and item codes below 25; any nonzero count,
     * including -1, lets the picker select the item, and launch decrements only counts that are
     * not 0.
     */
    public static int[][][] inventory = new int[4][25][1];

    /**
     * Label ids for LabelRenderer, indexed by item code minus one, so code 1 maps to the first
     * entry and code 17 to the last.
     */
    public static int[] itemNameIds = {77, 75, 78, 95, 88, 91, 81, 92, 84, 96, 87, 83, 93, 94, 118, 98, 85};

    /**
     * On every call, writes -1 into column 2 of all slotFlags rows; then, only while
     * battleScreen.particlesLoaded is false, registers six particle sprite definitions with
     * particles, keeps five of the handles in GameView's debris, puff and dust fields, and raises
     * the flag so later calls skip the registration.
     */
    public final void loadSprites() {
        slot = 0;
        while (slot < slotFlags.length) {
            slotFlags[slot][2] = -1;
            slot++;
        }

        // cargar sprites solo una vez (el flag global se comparte entre instancias)
        if (!WormsCanvas.battleScreen.particlesLoaded) {
            // The handle this first registration returns is not kept.
            WormsCanvas.particles.addSprite(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
            GameView.debrisTypeA = WormsCanvas.particles.addSprite(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
            GameView.debrisTypeB = WormsCanvas.particles.addSprite(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
            GameView.debrisTypeC = WormsCanvas.particles.addSprite(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
            GameView.puffType = WormsCanvas.particles.addSprite(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
            GameView.dustType = WormsCanvas.particles.addSprite(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
            WormsCanvas.battleScreen.particlesLoaded = true;
        }
    }

    /**
     * Prepares a shot from a start pixel, an angle index into World's sine/cosine tables and a
     * speed scale. Outside simulation it does nothing while GameView.timerRunning, handles item types
     * 12, 14, 9, 17 and 13 at once and returns, and spends one inventory count for the other types
     * before the physics setup. In simulation it only takes the type, with no inventory or world
     * change. Callers set simulating first, since that flag picks the path.
     */
    public final void launch(int shotType, int startX, int startY, int angleIndex, int speedScale) {
        originX = startX;
        originY = startY;
        // Clears the key flag that type 7 reads in update, so a press still held at launch does
        // not end its fuse on the first tick.
        WormsCanvas.key5Held = false;
        // draw sets hitWall again; clearing it here keeps a stale flag from detonating a new type
        // 2 shot on its first update.
        hitWall = false;

        if (simulating) {
            type = shotType;
        } else {
            // When this returns, only originX/originY and the two flags above have changed.
            if (GameView.timerRunning) {
                return;
            }
            
            // Type 12 acts at once through wormManager.startJetpack and spends one count; no
            // projectile is created.
            if (shotType == 12) {
                WormsCanvas.battleScreen.gameState = 1;
                WormsCanvas.wormManager.startJetpack();
                if (inventory[WormsCanvas.wormManager.activeTeam][shotType][0] != 0) {
                    --inventory[WormsCanvas.wormManager.activeTeam][shotType][0];
                }
                return;
            }
            if (shotType == 14) {

                WormsCanvas.battleScreen.gameState = 1;

                // Type 14 passes the raw table entries for the angle to startTunnel and leaves them in
                // velX/velY.
                velX = GameView.cosTable[angleIndex];
                velY = GameView.sinTable[angleIndex];
                WormsCanvas.wormManager.startTunnel(velX, velY); 

                if (inventory[WormsCanvas.wormManager.activeTeam][shotType][0] != 0) {
                    --inventory[WormsCanvas.wormManager.activeTeam][shotType][0];
                }
                return;
            }
            // Every type but 13 continues here; 13 takes the else branch below.
            if (shotType != 13) {


                if (shotType == 9) {
                    WormsCanvas.battleScreen.gameState = 1;
                    WormsCanvas.wormManager.startTeleport(targetX, targetY);
                    if(inventory[WormsCanvas.wormManager.activeTeam][shotType][0] != 0) {
                        --inventory[WormsCanvas.wormManager.activeTeam][shotType][0];
                    }
                    return;
                } 
                // Type 17 explodes at the start pixel and spends no count.
                if(shotType == 17) {
                    endTurnAt(startX, startY);
                    return;
                }
                // A count already at 0 stays at 0, and the shot still launches.
                if(inventory[WormsCanvas.wormManager.activeTeam][shotType][0] != 0) {
                    --inventory[WormsCanvas.wormManager.activeTeam][shotType][0];
                }
                type = shotType;
            } else {

                try {
                    // Works on the 32-pixel map cell under the aim point: if bits 8..11 of its
                    // layer 1 entry are set, nothing is placed and no count is spent.
                    if ((GameView.tileMap[1][WormsCanvas.spriteLoader.cameraX >> 5][WormsCanvas.spriteLoader.getCameraY() >> 5] >> 8 & 0xF) != 0) {
                        return;
                    }

                    // Marks the cell in layer 3 before terrain is cleared.
                    GameView.tileMap[3][WormsCanvas.spriteLoader.cameraX >> 5][WormsCanvas.spriteLoader.getCameraY() >> 5] = 1;

                    // Rounds the aim point down to the cell corner and moves 12 rows down; aimX 70
                    // and aimY() 100 give tileX 64 and tileY 108, so rows 108..115 are cleared
                    // from x 64 to 96.
                    tileX = WormsCanvas.spriteLoader.cameraX & ~0x1f;
                    tileY = (WormsCanvas.spriteLoader.getCameraY() & ~0x1f) + 12;

                    GameView.clearRow(tileX, tileX + 32, tileY);

                    GameView.clearRow(tileX, tileX + 32, tileY+1);
                    GameView.clearRow(tileX, tileX + 32, tileY+2);
                    GameView.clearRow(tileX, tileX + 32, tileY+3);
                    GameView.clearRow(tileX, tileX + 32, tileY+4);
                    GameView.clearRow(tileX, tileX + 32, tileY+5);
                    GameView.clearRow(tileX, tileX + 32, tileY+6);
                    GameView.clearRow(tileX, tileX + 32, tileY+7);

                    // Writes 2 into entry 11 of the current cell's state row.
                    WormsCanvas.wormManager.wormGrid[WormsCanvas.wormManager.activeTeam][WormsCanvas.wormManager.activeWorm][-1 + 12] = 2;

                    WormsCanvas.battleScreen.gameState = 1;
                    WormsCanvas.wormManager.mortalityCounter = 16;
                    WormsCanvas.battleScreen.panToDelayed(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 16);

                    if(inventory[WormsCanvas.wormManager.activeTeam][shotType][0] != 0) {
                        --inventory[WormsCanvas.wormManager.activeTeam][shotType][0];
                    }

                    return;
                } catch (Exception _ex) {
                    return;
                }

            }
        }

        // From here every shot starts fresh: fragments off, and the position stored both in fixed
        // point and in whole pixels.
        animFrame = 0;
        exploded = false;
        fixedX = startX << 16; // subun fx
        fixedY = startY << 16; // Y subun fx
        power = speedScale;

        posX = startX;
        posY = startY;
        lifeTimer = 40; // fuse default

        // inicializar la velocidad segun el tipo de proyectil
        switch (type) {
            // Type 11 starts at rest; gravity in update moves it.
            case 11:
                velX = 0;
                velY = 0;
                engaged = false;
                break; 
            case 18:
                // Type 18 ignores power and uses a fixed scale of 100; update applies no gravity
                // to it.
                velX = 100 * GameView.cosTable[angleIndex] >> 3;
                velY = 100 * GameView.sinTable[angleIndex] >> 3;
                engaged = false;
                break;

            case 3:
                // Type 3 emits four puffs scattered around the start and uses a fixed scale of
                // 500.
                WormsCanvas.particles.spawnParticle(GameView.puffType, startX + (WormsCanvas.randomBelow(8) - 4), startY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                WormsCanvas.particles.spawnParticle(GameView.puffType, startX + (WormsCanvas.randomBelow(8) - 4), startY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                WormsCanvas.particles.spawnParticle(GameView.puffType, startX + (WormsCanvas.randomBelow(8) - 4), startY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                WormsCanvas.particles.spawnParticle(GameView.puffType, startX + (WormsCanvas.randomBelow(8) - 4), startY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                velX = ((((500 * GameView.cosTable[angleIndex]) >> 3) ));
                velY = ((((500 * GameView.sinTable[angleIndex]) >> 3) ));
                engaged = false;
                break;

            // Type 5 has no body motion: five drops are spread 16 pixels apart from startX - 32 to
            // startX + 32, each starting up to 64 pixels above startY with fall speed 0 and a
            // random frame. It returns instead of breaking, with the same effect, since nothing
            // follows the switch.
            case 5:
                velX = 0;
                velY = 0;
                dropIndex = 0;
                while (dropIndex < drops.length) {
                    drops[dropIndex][0] = startX + (dropIndex << 4) - 32;
                    drops[dropIndex][1] = startY - WormsCanvas.randomBelow(64);
                    drops[dropIndex][2] = 0;
                    drops[dropIndex][3] = 0;
                    drops[dropIndex][4] = WormsCanvas.randomBelow(3);
                    dropsFinished = false;
                    ++dropIndex;
                }
                engaged = false;
                return;

            case 8:
            case 1:
                // Power-scaled velocity from the angle tables; types 6, 10, 20, 21, 22, 2 and 19
                // use the same formula.
                velX = power * GameView.cosTable[angleIndex] >> 3;
                velY = power * GameView.sinTable[angleIndex] >> 3;
                engaged = false;
                break;

            case 6:
            case 10:
            case 20:
            case 22:
            case 21:
                velX = power * GameView.cosTable[angleIndex] >> 3;
                velY = power * GameView.sinTable[angleIndex] >> 3;
                engaged = false;
                break;

            // Type 7 gets an 80-tick fuse; horizontal speed uses >> 5 and vertical >> 3, so for
            // equal table values its x speed is a quarter of its y speed.
            case 7:
                lifeTimer = 80;
                animFrame = 0;
                if (angleIndex > 1024 && angleIndex < 3072) {
                    velX = ((((150 * GameView.cosTable[angleIndex]) >> 5) ) );
                    velY =((((150 * GameView.sinTable[angleIndex]) >> 3) ));
                    break;
                }
                velX = ((((150 * GameView.cosTable[angleIndex]) >> 5) ));
                velY = ((((150 * GameView.sinTable[angleIndex]) >> 3)) );
                
                break;

            case 2:
            case 19:
                velX = power * GameView.cosTable[angleIndex] >> 3;
                velY = power * GameView.sinTable[angleIndex] >> 3;
                engaged = false;
                break;
        }
    }

    /**
     * Returns true for types 1, 6, 7, 8, 20, 21 and 22, and false for every other code, including
     * unknown ones.
     */
    public final boolean isTracking() {
        switch (type) {
            case 1:  
            case 6: 
            case 7: 
            case 8: 
            case 20: 
            case 21:
            case 22:
                return true;

            case 2: 
            case 11: 
                return false;

            case 19:

            case 3:
                return  false;

            case 18:
            case 5: 
                return false;

            default:
                return false;
        }
    }

    /**
     * Terrain blast radius for detonate: 32 for type 6; 24 for 1, 2, 20, 21 and 22; 12 for 5, 8,
     * 11 and 19; 16 for 3, 7 and any other code.
     */
    private static int radiusOf(int shotType) {
        switch (shotType) {
            case 1:
                return 24;
            case 2:
                return 24;
            case 3:
                return 16;
            case 5:
                return 12;
            case 6:
                return 32;
            case 7:
                return 16;
            case 8:
                return 12;
            case 11:
                return 12;
            case 19:
                return 12;
            case 20:
            case 22:
                return 24;
            case 21:
                return 24;
            default:
                return 16;
        }
    }

    /**
     * Type 18 impact: hands the contact point and current velocity to wormManager.startRope, then
     * has the battle screen hold 16 updates and pan to the active worm (panToDelayed), and sets
     * its gameState to 1.
     */
    private void strikeAt(int x, int y) {
        WormsCanvas.wormManager.startRope(x, y, velX, velY);
        WormsCanvas.battleScreen.panToDelayed(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 16);
        WormsCanvas.battleScreen.gameState = 1;
    }

    /**
     * Advances the shot one tick. Engaged sticky types only poll their timer; all others save the
     * old pixel, apply gravity except for 18 and 3, integrate the 16.16 velocity, then apply the
     * type's collision, bounce, fuse and effect rules to the segment from the old pixel to the new
     * one. End events go through detonate, endTurnAt, smallBlast or strikeAt, and in simulation
     * the first three only record or skip. launch must run first so that type, fixed-point
     * position and velocity are set.
     */
    public final void update() {
        // Once stuck, these types stay at their hold point, and the switch below does not run for
        // them again.
        if ((type == 22 || type == 20 || type == 6) && engaged) {
            checkTimeout(holdX, holdY);
            posX = holdX;
            posY = holdY;
            return;
        }

        // The old pixel is taken before integration so that the traces cover exactly this tick's
        // motion.
        prevX = fixedX >> 16;
        prevY = fixedY >> 16;

        // Types 18 and 3 fly in a straight line.
        if (type != 18 && type != 3) {
            velY -= gravity;
        }

        fixedX += velX;

        fixedY += velY;

        posX = fixedX >> 16;
        posY = fixedY >> 16;

        // Leaving the box x -255..767, y -255..247 ends a simulation; a live shot instead ends the
        // turn with a camera pan back to the active worm, and the type's own rules still run this
        // tick.
        if (posX < -255 || posY < -255 || posX >= 768 || posY >= 248) {
            if (simulating) {
                finished = true;
            } else {
                WormsCanvas.battleScreen.gameState = 1;
                WormsCanvas.wormManager.mortalityCounter = 16;
                WormsCanvas.battleScreen.panToDelayed(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY(), 16);
            }
        }

        facing = 0;

        switch (type) {
            case 1:   
            case 21:
                // On contact the x and y parts of the move are traced separately. Each blocked
                // axis reverses at half speed, x with a small random jitter, and if neither axis
                // alone is blocked (a corner hit) both reverse; velY 131072, for example, becomes
                // -65536.
                if (traceLine(prevX, prevY, posX, posY)) {
                    moveDx = posX - prevX;
                    moveDy = posY - prevY;
                    bouncedX = false;
                    bouncedY = false;

                    if (traceLine(prevX, prevY, prevX + moveDx, prevY)) {
                        // The jitter is (16 - r) << 10; r = 20 gives -4096, a sixteenth of a pixel
                        // per tick.
                        velX = -(velX >> 1) + ((16 - WormsCanvas.randomBelow(32)) << 10);
                        bouncedX = true;
                    }
                    if (traceLine(prevX, prevY, prevX, prevY + moveDy)) {
                        velY = -(velY >> 1);
                        bouncedX = true;
                    }
                    if (!bouncedX && !bouncedY) {
                        velX = -(velX >> 1) + ((16 - WormsCanvas.randomBelow(32)) << 10);
                        velY = -(velY >> 1);
                    }
                    // Rewinds to the previous pixel and drops the sub-pixel part, so the next tick
                    // starts where the trace last found open space.
                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }

                // Spins only while moving vertically faster than one pixel per tick.
                if (Math.abs(velY) > 65536) {
                    animFrame = animFrame + 1 & 0xF;
                }

                // With a 40-tick fuse, the shot goes off on the 41st counted tick, when lifeTimer
                // reaches -1.
                if (!WormsCanvas.secondPass) {
                    --lifeTimer;
                }

                if (lifeTimer < 0) {
                    detonate(posX, posY);                    
                    return;
                }
                break;

            case 2:

                // Wind accumulates into velX every tick, scaled by << 9.
                velX += WormsCanvas.battleScreen.windForce << 9;

                // Turns the travel direction into one of 16 frames: the 12-bit angle plus 1152,
                // masked to 0..4095, then >> 8; angle 0 gives frame 4, angle 3000 gives frame 0.
                animFrame = (1152 + SpriteLoader.angleOf(posX - prevX, posY - prevY) & 0xFFF) >> 8;

                // collideAt already detonates and returns true on a probe hit, so the trace runs
                // only when the probe found nothing.
                if (!collideAt(posX, posY) && traceLine(prevX, prevY, posX, posY)) {
                    detonate(hitX, hitY);
                    return;
                }

                // hitWall comes from the last draw call.
                if (hitWall) {
                    detonate(posX, posY);
                }

                // Smoke trail behind the shot, skipped in simulation.
                if (!simulating) {
                    WormsCanvas.particles.spawnParticle(GameView.puffType, prevX + (WormsCanvas.randomBelow(8) - 4), prevY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, prevX + (WormsCanvas.randomBelow(8) - 4), prevY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, prevX + (WormsCanvas.randomBelow(8) - 4), prevY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, prevX + (WormsCanvas.randomBelow(8) - 4), prevY + (WormsCanvas.randomBelow(8) - 4), 0, -131072, 20, 0);
                }
                break;

            case 19:
                velX += WormsCanvas.battleScreen.windForce << 9;
                animFrame = (1152 + SpriteLoader.angleOf(posX - prevX, posY - prevY) & 0xFFF) >> 8;

                // The result is ignored: a probe hit detonates inside collideAt, and the trace
                // below can detonate again on the same tick.
                collideAt(posX, posY);

                if (traceLine(prevX, prevY, posX, posY)) {
                    detonate(hitX, hitY);
                    return;
                }
                break;

            case 3:

                // Five parallel traces run to 48 and 16 pixels above and below the end point and
                // to the end point itself, each blasting where it meets terrain. The shot then
                // explodes at its old pixel, so it lasts a single update; in simulation endTurnAt
                // ends the run there.
                if (traceLine(prevX, prevY, posX, posY - 48)) {
                    smallBlast(hitX, hitY);
                }
                if (traceLine(prevX, prevY, posX, posY + 48)) {
                    smallBlast(hitX, hitY);
                }
                if (traceLine(prevX, prevY, posX, posY - 16)) {
                    smallBlast(hitX, hitY);
                }
                if (traceLine(prevX, prevY, posX, posY + 16)) {
                    smallBlast(hitX, hitY);
                }

                if (traceLine(prevX, prevY, posX, posY)) {
                    smallBlast(hitX, hitY);
                }
                endTurnAt(prevX, prevY);
                return;

            case 5:
           
                // Assumed finished until a live drop turns up below.
                dropsFinished = true;

                dropIndex = 0;
                while (dropIndex < drops.length) {
                    if (drops[dropIndex][4] >= 0) {
                        dropsFinished = false;
                        // Cycles the frame through 0, 1, 2.
                        drops[dropIndex][4] = drops[dropIndex][4] + 1;
                        if (drops[dropIndex][4] > 2) {
                            drops[dropIndex][4] = 0;
                        }
                        WormsCanvas.particles.spawnParticle(GameView.puffType, drops[dropIndex][0], drops[dropIndex][1], 0, 0, 20, 0);
                        // Fall speed grows by one pixel per tick until it passes the random cap,
                        // which then resets it.
                        drops[dropIndex][3]++;
                        if (drops[dropIndex][3] > 12 + WormsCanvas.randomBelow(2)) {
                            drops[dropIndex][3] = 12 + WormsCanvas.randomBelow(4);
                        }

                        // The body follows the drop's height before this tick's move, so after the
                        // loop it sits at the last live drop; the final explosion happens there.
                        posY = drops[dropIndex][1];
                        fixedY = posY << 16;

                        drops[dropIndex][1] += drops[dropIndex][3];

                        // Traces only this drop's own fall this tick, from its old y to its new y.
                        if (traceLine(drops[dropIndex][0], drops[dropIndex][1] - drops[dropIndex][3], drops[dropIndex][0], drops[dropIndex][1])) {
                            drops[dropIndex][4] = -1;
                            smallBlast(hitX, hitY);
                        }
                    }
                    ++dropIndex;
                }

                // Both branches return, so for type 5 nothing after the switch runs.
                if (dropsFinished) {
                    endTurnAt(posX, posY);
                    return;
                } else {
                    return;
                }

            case 6:

                if (engaged) {
                    checkTimeout(hitX, hitY);
                    return;
                }
                // Spin frame 0..15 while flying.
                animFrame = animFrame + 1 & 0xF;

                if (traceLine(prevX, prevY, posX, posY)) {
                    // Simulation treats sticking as the end point.
                    if (simulating) {
                        pendingX = hitX;
                        pendingY = hitY;
                        reachedTarget = true;
                        return;
                    }

                    // Sticks at the contact point; from the next tick the engaged check at the top
                    // of update holds it there until GameView.timerDeadline passes.
                    WormsCanvas.mapObjects.attach(10, hitX, hitY);

                    engaged = true;
                    holdX = hitX;
                    holdY = hitY;
                    return;
                }
                break;

            case 8:
                // Body phase: bounces and burns its fuse until it splits.
                if (!exploded) {
                    if (traceLine(prevX, prevY, posX, posY)) {
                        moveDx = posX - prevX;
                        moveDy = posY - prevY;
                        bouncedX = false;
                        bouncedY = false;
                        // Same per-axis bounce test as type 1, but with full reversal before the
                        // loss below.
                        if (traceLine(prevX, prevY, prevX + moveDx, prevY)) {
                            velX = -velX + ((16 - WormsCanvas.randomBelow(32)) << 10);
                            bouncedX = true;
                        }
                        if (traceLine(prevX, prevY, prevX, prevY + moveDy)) {
                            velY = -velY;
                            bouncedX = true;
                        }
                        if (!bouncedX && !bouncedY) {
                            velX = -velX + ((16 - WormsCanvas.randomBelow(32)) << 10);
                            velY = -velY;
                        }
                        // bounce energy loss (velX = velX - velX/4)
                        velX = (velX >> 1) + (velX >> 2);
                        // Both axes keep three quarters: velY -80000 becomes -40000 + -20000 =
                        // -60000.
                        velY = (velY >> 1) + (velY >> 2);

                        posX = prevX;
                        posY = prevY;
                        fixedX = prevX << 16;
                        fixedY = prevY << 16;
                    }

                    if (Math.abs(velY) > 65536) {
                        animFrame = animFrame + 1 & 0xF;
                    }

                    if (!WormsCanvas.secondPass) {
                        --lifeTimer;
                    }

                    // Split: a small terrain blast at the body, four fragments launched from above
                    // it, and the body fixed at the split point.
                    if (lifeTimer < 0 && !exploded) {
                        smallBlast(posX, posY);
                        exploded = true;
                        spawnFragments(posX, posY);
                        blastX = posX;
                        blastY = posY;
                    }
                }

                if (exploded) {
                    // Fragment phase: the type ends only after a tick in which every fragment is
                    // spent.
                    anyFragmentAlive = false;

                    fragIndex = 0;
                    while (fragIndex < fragments.length) {
                        if (fragments[fragIndex][4] > 0) {
                            anyFragmentAlive = true;

                            fragments[fragIndex][5] = fragments[fragIndex][5] + 1 & 0xF;
                            fragments[fragIndex][6] = fragments[fragIndex][0]; // old X
                            fragments[fragIndex][7] = fragments[fragIndex][1]; // old Y

                            fragments[fragIndex][0] += fragments[fragIndex][2]; //new position
                            fragments[fragIndex][1] += fragments[fragIndex][3];

                            // Gravity is applied after the move, so a fragment's first step uses
                            // its launch velocity unchanged.
                            fragments[fragIndex][3] -= gravity; // gravedad

                            // Traced in whole pixels from the stored previous position to the new
                            // one.
                            if (traceLine(fragments[fragIndex][6] >> 16, fragments[fragIndex][7] >> 16,
                                    fragments[fragIndex][0] >> 16, fragments[fragIndex][1] >> 16)) {
                                // destroy by smallBlast
                                fragments[fragIndex][4] = -1;
                                smallBlast(fragments[fragIndex][0] >> 16, fragments[fragIndex][1] >> 16);
                            }

                            // Fragments outside x -256..767, y -256..511 are dropped without a
                            // blast.
                            if (fragments[fragIndex][0] >> 16 < -256 || fragments[fragIndex][1] >> 16 < -256 || fragments[fragIndex][0] >> 16 >= 768 || fragments[fragIndex][1] >> 16 >= 512) {
                                fragments[fragIndex][4] = -1;
                            }
                        }
                        ++fragIndex;
                    }

                    // In simulation the split point becomes the result; a live game ends the turn
                    // with a 32-update camera hold at the body, which was moved to blastX/blastY on
                    // the previous tick.
                    if (!anyFragmentAlive) {
                        if (simulating) {
                            pendingX = blastX;
                            pendingY = blastY;
                            reachedTarget = true;
                        } else {
                            WormsCanvas.battleScreen.gameState = 1;
                            WormsCanvas.wormManager.mortalityCounter = 32;
                            WormsCanvas.battleScreen.panToDelayed(posX, posY, 32);
                        }
                    }
                    // Keeps the body still while fragments fly.
                    posX = blastX;
                    posY = blastY;
                    fixedX = blastX << 16;
                    fixedY = blastY << 16;
                    velX = 0;
                    velY = 0;
                    return;
                }
                break;

            case 11: 
                // Any direction key sets it off at its current pixel.
                if (WormsCanvas.key2Held || WormsCanvas.key8Held || WormsCanvas.key4Held || WormsCanvas.key6Held) {
                    detonate(posX, posY);
                }
                if (traceLine(prevX, prevY, posX, posY)) {
                    smallBlast(hitX, hitY);
                    // A touch blasts the terrain and kicks the shot upward at 12 pixels per tick
                    // (786432 = 12 << 16).
                    velY = -786432;
                }

                // Reaching the floor row ends it at the last trace contact.
                if (posY >= 255) {
                    endTurnAt(hitX, hitY);
                    return;
                }

                break;

            case 18: 
                if (traceLine(prevX, prevY, posX, posY)) {
                    // The beam strikes at its first contact.
                    strikeAt(hitX, hitY);
                    return;
                }
                break;

            case 20:

                if (engaged) {
                    checkTimeout(hitX, hitY);
                    return;
                }
                animFrame = animFrame + 1 & 0xF;

                if (traceLine(prevX, prevY, posX, posY)) {
                    if (simulating) {
                        pendingX = hitX;
                        pendingY = hitY;
                        reachedTarget = true;
                        return;
                    }

                    WormsCanvas.mapObjects.attach(6, hitX, hitY);

                    engaged = true;
                    holdX = hitX;
                    holdY = hitY;
                    return;
                }
                break;

            case 22:
                if (engaged) {
                    checkTimeout(hitX, hitY);
                    return;
                }
                animFrame = animFrame + 1 & 0xF;
                if (traceLine(prevX, prevY, posX, posY)) {
                    if (simulating) {
                        pendingX = hitX;
                        pendingY = hitY;
                        reachedTarget = true;
                        return;
                    }

                    WormsCanvas.mapObjects.attach(0, hitX, hitY);

                    engaged = true;
                    holdX = hitX;
                    holdY = hitY;
                    return;
                }
                break;

            case 7:
                // Holding key 5 ends the fuse; the detonation comes at the fuse check below unless
                // a collision fires first.
                if (WormsCanvas.key5Held) {
                    lifeTimer = -1;
                }

                // Same per-axis bounce test as type 1, with full reversal and no speed loss.
                if (traceLine(prevX, prevY, posX, posY)) {
                    moveDx = posX - prevX;
                    moveDy = posY - prevY;
                    bouncedX = false;
                    bouncedY = false;

                    if (traceLine(prevX, prevY, prevX + moveDx, prevY)) {
                        velX = -velX;
                        bouncedX = true;
                    }
                    if (traceLine(prevX, prevY, prevX, prevY + moveDy)) {
                        velY = -velY;
                        bouncedY = true;
                    }
                    if (!bouncedX && !bouncedY) {
                        velX = -velX;
                        velY = -velY;
                    }

                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }

                // A terrain probe hit ends the shot through collideAt.
                if (collideAt(posX, posY)) {
                    detonate(posX, posY);
                    return;
                }
                // Walk cycle of six frames.
                ++animFrame;
                if (animFrame >= 6) { 
                    animFrame = 0;
                }
                if (velX > 0) {
                    facing = 1;
                } else {
                    facing = 0;
                }

                if (!WormsCanvas.secondPass) {
                    --lifeTimer;
                }
                if (lifeTimer < 0) {
                    detonate(posX, posY);
                    return;
                }
                break;
        }
    }

    // genera los 4 fragmentos por encima del punto de explosion
    private void spawnFragments(int x, int y) {
        // Each fragment starts within a pixel of x and 32 or more pixels above y. It drifts
        // sideways by 2 - r pixels per tick and rises at 14 - r pixels per tick (131072 = 2 << 16,
        // 655360 = 10 << 16), so r = 0 gives velX +2 and velY -14. The previous position is seeded
        // with the start, so the first trace is zero length.
        fragIndex = 0;
        while (fragIndex < fragments.length) {
            // (r - 2) << 15 moves in half-pixel steps, so r = 0 puts the fragment one pixel left
            // of x.
            fragments[fragIndex][0] = (WormsCanvas.randomBelow(4) - 2 << 15) + (x << 16); // X subunit
            fragments[fragIndex][1] = (y - (32 + WormsCanvas.randomBelow(16)) ) << 16; // Y position ABOVE impact
            fragments[fragIndex][2] = ((-WormsCanvas.randomBelow(4)) << 16) + 131072; // velX
            fragments[fragIndex][3] = ((-4 + WormsCanvas.randomBelow(4)) << 16) - 655360; // velY (pops up)
            fragments[fragIndex][4] = 60; // lifetime
            fragments[fragIndex][5] = WormsCanvas.randomBelow(16); // animation
            fragments[fragIndex][6] = fragments[fragIndex][0];
            fragments[fragIndex][7] = fragments[fragIndex][1];
            ++fragIndex;
        }
    }

    // verifica si el projectile colisiona con terrain en pos
    private boolean collideAt(int x, int y) {
        // probeLine gets (-1, -1) as its first point; any worm found (0 or more) counts as contact
        // and detonates here, so a true result means detonate has already run. Simulation always
        // reports no contact.
        if (simulating || WormsCanvas.wormManager.findWormAt(-1, -1, x, y) < 0) {
            return false;
        } else {
            detonate(x, y);
            return true;
        }
    }

    //verifica si el timer expiro
    private boolean checkTimeout(int x, int y) {
        // Simulation takes the hold point as the result at once instead of waiting.
        if (simulating) {
            pendingX = x;
            pendingY = y;
            reachedTarget = true;
            return false;
        }
        // Timed by the wall clock, not by ticks: every call made after GameView.timerDeadline ends
        // the turn (32-update camera hold, then a pan to the point) and returns true.
        if (GameView.timerDeadline < System.currentTimeMillis()) {
            WormsCanvas.battleScreen.gameState = 1;
            WormsCanvas.wormManager.mortalityCounter = 32;
            WormsCanvas.battleScreen.panToDelayed(x, y, 32);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends a shot and the turn: gameState 1, mortality countdown 32, a 32-update camera hold and
     * then a pan to the given pixel (panToDelayed), and wormManager.shake 128; in simulation it
     * records the point as the result. Unlike detonate it calls neither spawnPuff nor blastAt, so
     * nothing explodes.
     */
    public final void endTurnAt(int x, int y) {
        if (simulating) {
            pendingX = x;
            pendingY = y;

            reachedTarget = true;
        } else {
            WormsCanvas.battleScreen.gameState = 1;
            WormsCanvas.wormManager.mortalityCounter = 32;
            WormsCanvas.battleScreen.panToDelayed(x, y, 32);
            WormsCanvas.wormManager.shake = 128;
        }
    }

    // explota en posicion
    private void detonate(int x, int y) {
        // Simulation stops here, before any world change.
        if (simulating) {
            pendingX = x;
            pendingY = y;
            reachedTarget = true;
            return;
        }
        // Terrain damage scales with the type through radiusOf, while the camera hold before the
        // turn ends is always 32 updates.
        blastRadius = radiusOf(type);
        WormsCanvas.battleScreen.spawnBlast(x, y, blastRadius);
        WormsCanvas.spriteLoader.shakeTime = 16;
        WormsCanvas.wormManager.explodeAt(x, y, blastRadius);
        WormsCanvas.battleScreen.gameState = 1;
        WormsCanvas.wormManager.mortalityCounter = 32;
        WormsCanvas.battleScreen.panToDelayed(x, y, 32);
    }

    // pequena explosion (radio 24)
    private void smallBlast(int x, int y) {
        // Simulation ignores these intermediate blasts, so a predicted path does not account for
        // the terrain they would remove.
        if (simulating) {
            return;
        }
        WormsCanvas.battleScreen.spawnBlast(x, y, 24);
        WormsCanvas.spriteLoader.shakeTime = 16;
        WormsCanvas.wormManager.explodeAt(x, y, 24);
    }

    // trace line from (x1,y1) to (x2,y2) scanning the terrain
    // returns true if hit something, hitX/hitY contain the hit position
    public final boolean traceLine(int x1, int y1, int x2, int y2) {
        // Walks the segment one pixel per step along its longer axis and compares each pixel's
        // solid state with the start's; the first change is the contact. With a solid start the
        // contact is the first open pixel; with an open start it is lastFreeX/lastFreeY. Any
        // exception reports contact at the start point.
        try {
            resultFlags = 0;

            // isSolid is true for a solid pixel, so startBlocked is true when the start is solid.
            startBlocked = isSolid(x1, y1);
            if (!startBlocked) {
                lastFreeX = x1;
                lastFreeY = y1;
                resultFlags = 1;
            }

            // Anything at or below row 255 counts as floor, even beyond the map sides, because
            // this check comes before the side bounds.
            if (y1 >= 255) {
                hitX = x1;
                hitY = 255;
                return true;
            }
            if (y2 >= 255) {
                hitX = x2;
                hitY = 255;
                return true;
            }
            // Segments with an end outside columns 0..510 or above row 0 report no contact, so
            // shots can fly off the sides and over the top.
            if (x1 < 0 || x1 >= 511) {
                return false;
            }
            if (x2 < 0 || x2 >= 511) {
                return false;
            }
            if (y1 < 0 || y2 < 0) {
                return false;
            }

            segDx = x2 - x1;
            segDy = y2 - y1;

            // segmento de longitud cero
            if (segDx == 0 && segDy == 0) {
                // A zero-length segment has no direction to walk. With a solid start the eight
                // neighbours are tested in a fixed order, then the wider search runs outside
                // simulation; in simulation, or with an open start, the result is false.
                resultFlags |= 2;
                if (startBlocked) {
                    if (!isSolid(x1 + 1, y1)) {
                        hitX = x1 + 1;
                        hitY = y1;
                        return true;
                    }
                    if (!isSolid(x1 - 1, y1)) {
                        hitX = x1 - 1;
                        hitY = y1;
                        return true;
                    }
                    if (!isSolid(x1, y1 + 1)) {
                        hitX = x1;
                        hitY = y1 + 1;
                        return true;
                    }
                    if (!isSolid(x1, y1 - 1)) {
                        hitX = x1;
                        hitY = y1 - 1;
                        return true;
                    }
                    if (!isSolid(x1 + 1, y1 + 1)) {
                        hitX = x1 + 1;
                        hitY = y1 + 1;
                        return true;
                    }
                    if (!isSolid(x1 + 1, y1 - 1)) {
                        hitX = x1 + 1;
                        hitY = y1 - 1;
                        return true;
                    }
                    if (!isSolid(x1 - 1, y1 + 1)) {
                        hitX = x1 - 1;
                        hitY = y1 + 1;
                        return true;
                    }
                    if (!isSolid(x1 - 1, y1 - 1)) {
                        hitX = x1 - 1;
                        hitY = y1 - 1;
                        return true;
                    }
                    // Outside simulation, the nearest open pixel within searchRadius straight up,
                    // down, left or right is taken; each distance starts at searchRadius, meaning
                    // none found.
                    if (!simulating) {
                        distUp = searchRadius;
                        distDown = searchRadius;
                        distLeft = searchRadius;
                        distRight = searchRadius;

                        searchStepY = 0;
                        while (searchStepY < searchRadius) {
                            if (!isSolid(x1, y1 - searchStepY)) {
                                distUp = searchStepY;
                                break;
                            }
                            ++searchStepY;
                        }

                        searchStepY = 0;
                        while (searchStepY < searchRadius) {
                            if (!isSolid(x1, y1 + searchStepY)) {
                                distDown = searchStepY;
                                break;
                            }
                            ++searchStepY;
                        }

                        searchStepX = 0;
                        while (searchStepX < searchRadius) {
                            if (!isSolid(x1 - searchStepX, y1)) {
                                distLeft = searchStepX;
                                break;
                            }
                            ++searchStepX;
                        }

                        searchStepX = 0;
                        while (searchStepX < searchRadius) {
                            if (!isSolid(x1 + searchStepX, y1)) {
                                distRight = searchStepX;
                                break;
                            }
                            ++searchStepX;
                        }

                        // Nothing within 48 pixels in any direction, so the scan looks straight up
                        // as far as 255 pixels.
                        if (distUp == searchRadius && distDown == searchRadius
                                && distLeft == searchRadius && distRight == searchRadius) {
                            searchStepY = 0;
                            while (searchStepY < 255) {
                                if (!isSolid(x1, y1 - searchStepY)) {
                                    hitX = x1;
                                    hitY = y1 - searchStepY;
                                    return true;
                                }
                                ++searchStepY;
                            }
                            return false;
                        }

                        // hit mas cercano
                        if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                            hitX = x1;
                            hitY = y1 - distUp;
                            return true;
                        }
                        if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                            hitX = x1;
                            hitY = y1 + distDown;
                            return true;
                        }
                        if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                            hitX = x1 - distLeft;
                            hitY = y1;
                            return true;
                        }
                        if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                            hitX = x1 + distRight;
                            hitY = y1;
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                // start not blocked
                if (isSolid(x1, y1)) {
                    hitX = x1;
                    hitY = y1;
                    return true;
                }

                return false;
            }

            // vertical line (segDx == 0)
            if (segDx == 0) {
                // Steps one row at a time from y1 toward y2 in column x1; y2 itself is not tested,
                // and at most 200 rows are visited.
                resultFlags |= 4;
                if (segDy > 0) {
                    stepY = 1;
                } else {
                    stepY = -1;
                }
                lineY = y1;
                innerCount = 0;
                while (lineY != y2 && innerCount < 200) {
                    // The first test is the start pixel itself, which always matches, so the
                    // earliest contact is one row further on.
                    if (isSolid(x1, lineY) != startBlocked) {
                        if (!startBlocked) {
                            hitX = lastFreeX;
                            hitY = lastFreeY;
                            resultFlags |= 0x100;
                            return true;
                        }
                        hitX = x1;
                        hitY = lineY;
                        resultFlags |= 0x200;
                        return true;
                    }
                    if (!startBlocked) {
                        lastFreeX = x1;
                        lastFreeY = lineY;
                    }
                    lineY += stepY;
                    ++innerCount;
                }

                // reached end without hit (same as goto searchStep below)
            }
            // horizontal line (segDy == 0)
            else if (segDy == 0) {
                // The same walk along row y1 toward x2.
                resultFlags |= 8;
                if (segDx > 0) {
                    stepX = 1;
                } else {
                    stepX = -1;
                }
                lineX = x1;
                innerCount = 0;
                while (lineX != x2 && innerCount < 200) {
                    if (isSolid(lineX, y1) != startBlocked) {
                        if (!startBlocked) {
                            hitX = lastFreeX;
                            hitY = lastFreeY;
                            resultFlags |= 0x10000;
                            return true;
                        }
                        hitX = lineX;
                        hitY = y1;
                        resultFlags |= 0x20000;
                        return true;
                    }
                    if (!startBlocked) {
                        lastFreeX = lineX;
                        lastFreeY = y1;
                    }
                    lineX += stepX;
                    ++innerCount;
                }

                // reached end without hit (goto searchStep)
            }
            // steep diagonal (|segDy| > |segDx|)
            else if (Math.abs(segDy) > Math.abs(segDx)) {
                resultFlags |= 0x10;
                // Steep case: x advances by slope per row in 16.16. From (10, 10) to (13, 0),
                // slope = (3 << 16) / -10 = -19660, negated to 19660, about 0.3 pixel per row
                // toward x 13.
                slope = (segDx << 16) / segDy;
                if (segDy > 0) {
                    stepY = 1;
                } else {
                    stepY = -1;
                    slope = -slope;
                }
                rayX = x1 << 16;
                rayXPrev = x1 << 16;
                lineY = y1;
                outerCount = 0;
                innerCount = 0;
                while (lineY != y2 && outerCount < 200) {
                    innerCount = 0;
                    // The inner loop runs while rayX stays in the same whole column, and the outer
                    // loop then records the new column, so outerCount limits column changes and
                    // innerCount limits rows per column.
                    while (rayX >> 16 == rayXPrev >> 16 && innerCount < 200 && lineY != y2) {
                        if (isSolid(rayX >> 16, lineY) != startBlocked) {
                            if (!startBlocked) {
                                hitX = lastFreeX;
                                hitY = lastFreeY;
                                return true;
                            }
                            hitX = rayX >> 16;
                            hitY = lineY;
                            return true;
                        }
                        if (!startBlocked) {
                            lastFreeX = rayX >> 16;
                            lastFreeY = lineY;
                        }
                        ++innerCount;
                        rayX += slope;
                        lineY += stepY;
                        if (x1 <= x2) {
                            if (rayX >> 16 > x2 && segDy < 0 && segDx < 0) {
                            }
                        } else if (rayX >> 16 < x2 && segDy < 0 && segDx < 0) {
                        }
                    }

                    rayXPrev = rayX;
                    ++outerCount;
                }
                if (outerCount > 190) {
                }
            }
            // shallow diagonal (|segDx| >= |segDy|)
            else {
                resultFlags |= 0x20;
                // Shallow case mirrors the steep one, with y advancing by slope per column; from
                // (0, 0) to (10, 4), slope is (4 << 16) / 10 = 26214, about 0.4 pixel per column.
                slope = (segDy << 16) / segDx;
                if (segDx > 0) {
                    stepX = 1;
                } else {
                    stepX = -1;
                    slope = -slope;
                }
                rayY = y1 << 16;
                rayYPrev = y1 << 16;
                lineX = x1;
                outerCount = 0;
                innerCount = 0;
                while (lineX != x2 && outerCount < 200) {
                    innerCount = 0;
                    while (rayY >> 16 == rayYPrev >> 16 && innerCount < 200 && lineX != x2) {
                        if (isSolid(lineX, rayY >> 16) != startBlocked) {
                            if (!startBlocked) {
                                hitX = lastFreeX;
                                hitY = lastFreeY;
                                return true;
                            }
                            hitX = lineX;
                            hitY = rayY >> 16;
                            return true;
                        }
                        if (!startBlocked) {
                            lastFreeX = lineX;
                            lastFreeY = rayY >> 16;
                        }
                        ++innerCount;
                        rayY += slope;
                        lineX += stepX;
                    }

                    rayYPrev = rayY;
                    ++outerCount;
                }
            }

            // sin impacto: buscar el punto mas cercano alrededor del inicio
            if (!simulating && startBlocked) {
                // A walk from a solid start that met no contact still reports contact outside
                // simulation if an open pixel lies within 48 pixels in the four directions, or
                // above the start within 255 pixels, using the same nearest-first choice as the
                // zero-length case.
                distUp = searchRadius;
                distDown = searchRadius;
                distLeft = searchRadius;
                distRight = searchRadius;

                searchStepY = 0;
                while (searchStepY < searchRadius) {
                    if (!isSolid(x1, y1 - searchStepY)) {
                        distUp = searchStepY;
                        break;
                    }
                    ++searchStepY;
                }

                searchStepY = 0;
                while (searchStepY < searchRadius) {
                    if (!isSolid(x1, y1 + searchStepY)) {
                        distDown = searchStepY;
                        break;
                    }
                    ++searchStepY;
                }

                searchStepX = 0;
                while (searchStepX < searchRadius) {
                    if (!isSolid(x1 - searchStepX, y1)) {
                        distLeft = searchStepX;
                        break;
                    }
                    ++searchStepX;
                }

                searchStepX = 0;
                while (searchStepX < searchRadius) {
                    if (!isSolid(x1 + searchStepX, y1)) {
                        distRight = searchStepX;
                        break;
                    }
                    ++searchStepX;
                }

                if (distUp == searchRadius && distDown == searchRadius
                        && distLeft == searchRadius && distRight == searchRadius) {
                    // isSolid treats rows above 0 as open, so whenever y1 is 253 or less this
                    // upward scan reports contact at row -1 at the latest.
                    searchStepY = 0;
                    while (searchStepY < 255) {
                        if (!isSolid(x1, y1 - searchStepY)) {
                            hitX = x1;
                            hitY = y1 - searchStepY;
                            return true;
                        }
                        ++searchStepY;
                    }
                    return false;
                }

                if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                    hitX = x1;
                    hitY = y1 - distUp;
                    return true;
                }
                if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                    hitX = x1;
                    hitY = y1 + distDown;
                    return true;
                }
                if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                    hitX = x1 - distLeft;
                    hitY = y1;
                    return true;
                }
                if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                    hitX = x1 + distRight;
                    hitY = y1;
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception ex) {
            // A thrown exception counts as contact at the start, so the caller treats the shot as
            // having hit where it was.
            ex.printStackTrace();
            hitX = x1;
            hitY = y1;
            return true;
        }
    }

    // dibuja el proyectil
    public final void draw() {
        // pointAt gets the body position every frame, whatever the type.
        WormsCanvas.battleScreen.pointAt(posX, posY);
        // hitWall is reset on every draw, so it reflects only the latest frame.
        hitWall = false;

        switch (type) {
            case 1:
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.timeFragSheet, posX, posY, animFrame, facing);
                // Fuse shown as lifeTimer / 10 + 1: 40 shows 5, and 9 down to 0 shows 1.
                WormsCanvas.spriteLoader.drawWorldNumber(lifeTimer / 10 + 1, posX, posY - 10, WormsCanvas.stylePlain);
                break;

            case 2:
                // Sets the flag that the next type 2 update reads to detonate, when isSolid(posX,
                // posY) is true.
                if (isSolid(posX, posY)) {
                    hitWall = true;
                }
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.impactFragFrames, posX, posY, animFrame, facing);
                break;

            case 8:
                if (exploded) {
                    fragIndex = 0;
                    while (fragIndex < fragments.length) {
                        if (fragments[fragIndex][4] > 0) {
                            // Fragments are drawn with column 0 as x and column 7, the y before
                            // their last move, as y.
                            WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.bananaFrames, fragments[fragIndex][0] >> 16, fragments[fragIndex][7] >> 16, fragments[fragIndex][5], facing);
                        }
                        ++fragIndex;
                    }
                } else {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.clusterFragSheet, posX, posY, animFrame, facing);
                    // Fuse shown in twenties: 40 shows 3, and 19 shows 1.
                    WormsCanvas.spriteLoader.drawWorldNumber(lifeTimer / 20 + 1, posX, posY - 10, WormsCanvas.stylePlain);
                }
                break;

            case 5:
                dropIndex = 0;
                while (dropIndex < drops.length) {
                    if (drops[dropIndex][4] >= 0) {
                        // Only drops that have not hit are drawn; the return skips everything
                        // after the switch.
                        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.airstrikeMissileImage, drops[dropIndex][0], drops[dropIndex][1], drops[dropIndex][4], 0);
                    }
                    ++dropIndex;
                }
                return;

            case 6:
                // Stuck shots are not drawn.
                if (engaged) {
                    return;
                }
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.atomPackFrames, posX, posY, animFrame, facing);
                break;

            case 7:
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.robosheepSheet, posX, posY, animFrame, facing);
                break;

            case 11:
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerFrames, posX, posY, 0, facing);
                break;

            case 18:
                // Six lines, each offset by one pixel from the origin-to-shot line, draw a thick
                // beam.
                WormsCanvas.spriteLoader.drawWorldLine(originX + 1, originY, posX + 1, posY, 8404992);
                WormsCanvas.spriteLoader.drawWorldLine(originX - 1, originY, posX - 1, posY, 8404992);
                WormsCanvas.spriteLoader.drawWorldLine(originX, originY + 1, posX, posY + 1, 8404992);
                WormsCanvas.spriteLoader.drawWorldLine(originX, originY - 1, posX, posY - 1, 8404992);
                WormsCanvas.spriteLoader.drawWorldLine(originX - 1, originY + 1, posX - 1, posY + 1, 8404992);
                WormsCanvas.spriteLoader.drawWorldLine(originX + 1, originY - 1, posX + 1, posY - 1, 8404992);
                break;

            case 19:
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.spareFrames1, posX, posY, animFrame, facing);
                break;

            case 20:

            case 22:
                if (engaged) {
                    return;
                }
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.proxMineOffFrames, posX, posY, animFrame, facing);
                break;

            case 21:
                // Unlike type 1 there is no +1: 40 shows 4, and anything under 10 shows 0.
                WormsCanvas.spriteLoader.drawWorldNumber(lifeTimer / 10, posX, posY - 10, WormsCanvas.stylePlain);
                WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.spareFrames2, posX, posY, animFrame, facing);
                break;
            default:
                break;
        }
    }

    // simula la trayectoria del proyectil sin efectos
    public final boolean simulate(int startX, int startY, int angleIndex, int speedScale, int shotType) {
        // Runs the full launch and update path with simulating set, so world effects are skipped
        // and the first end event fills pendingX/pendingY. Returns true when an end point was
        // reached, and false when the shot left the bounds or 500 updates passed without one.
        simulating = true;
        finished = false;
        reachedTarget = false;
        pendingX = 0;
        pendingY = 0;

        // Parameter order differs from launch: shotType comes last here and first there.
        launch(shotType, startX, startY, angleIndex, speedScale);

        steps = 0;
        while (!finished && !reachedTarget) {
            update();
            ++steps;
            if (steps > 500) {
                simulating = false;
                return false;
            }
        }

        // Cleared so that later live updates touch the world again.
        simulating = false;
        return reachedTarget;
    }

    // verifica el pixel (x,y) del terrain
    private static boolean isSolid(int x, int y) {
        // Anything off the map counts as not solid, and GameView.isOpenAt is consulted only for
        // pixels in range.
        if (x > 511 || x < 0 || y > 255 || y < 0) {
            return false;
        }
        if (GameView.isOpenAt(x, y) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True in every state but 0, including both slide animations.
     */
    public static boolean isMenuOpen() {
        if (menuState == 0) {
            return false;
        } else {
            return true;
        }
    }

    // abre, alterna o cierra el menu de items
    public final void openMenu() {
        if (menuState == 0) { // closed -> open
            menuState = 1;
            // selectedItem 2 is none of the codes the close animation acts on, so closing without
            // a pick triggers no item action.
            nextWeapon = 2;
            selectedItem = 2;
            panelSpeed = 32;
            // Centres the 4-cell panel on a 240-pixel width, (240 - 80) >> 1 = 80, and starts it
            // 80 pixels below 298, at 378.
            panelX = 240 - cellSize * 4 >> 1;
            panelY = 298 + cellSize * 4;
            selCol = 0;
            selRow = 0;
            itemPicked = false;
        } else if (menuState == 2) { // estaba open -> cerrar
            // Only a fully open menu can be closed; calls during either slide change nothing.
            menuState = 3;
            panelSpeed = 16;
        }
    }

    // actualiza animacion y logica del menu
    public final void updateMenu() {
        // Called once per frame. State 1 slides the panel up with falling speed and falls through
        // to take input; state 2 moves the cursor and picks; state 3 slides the panel down and,
        // once it is hidden, applies the picked item.
        switch (menuState) {
            case 0: // closed
            default:
                break;

            case 1: // deslizando-aparece
                // From 378 with speeds 32, 31, ... the panel passes 178 after seven frames (378 -
                // 203 = 175) and is snapped to 170.
                panelY -= panelSpeed;
                --panelSpeed;
                if (panelSpeed < 4) {
                    panelSpeed = 4;
                }
                if (panelY < 298 - cellSize * 6) {
                    menuState = 2;
                    panelY = 298 - (cellSize * 6 + 8); // offset 8px arriba
                }

                // Cleared on every opening frame.
                WormsCanvas.wormManager.needsReset = false;
                itemPicked = false;
                // continua en el caso 2

            case 2: // menu completamente abierto
                if (WormsCanvas.key2Held) {
                    upHeld = true;
                }
                if (WormsCanvas.key8Held) {
                    downHeld = true;
                }
                if (WormsCanvas.key4Held) {
                    leftHeld = true;
                }
                if (WormsCanvas.key6Held) {
                    rightHeld = true;
                }
                if (WormsCanvas.key5Held) {
                    fireHeld = true;
                }
                // A release counts only for a key already seen held, so each press moves or picks
                // once, on key-up.
                if (!WormsCanvas.key2Held && true == upHeld) {
                    upReleased = true;
                }
                if (!WormsCanvas.key8Held && true== downHeld) {
                    downReleased = true;
                }
                if (!WormsCanvas.key4Held && true == leftHeld) {
                    leftReleased = true;
                }
                if (!WormsCanvas.key6Held && true== rightHeld) {
                    rightReleased = true;
                }
                if (!WormsCanvas.key5Held && true== fireHeld) {
                    fireReleased = true;
                }
                // Cursor moves wrap: up from row 0 goes to row 3.
                if (true == upReleased) {
                    upHeld = false;
                    upReleased = false;
                    --selRow;
                    if (selRow < 0) {
                        selRow = 3;
                    }
                }
                if (true== downReleased) {
                    downReleased = false;
                    downHeld = false;
                    ++selRow;
                    if (selRow > 3) {
                        selRow = 0;
                    }
                }
                if (true== leftReleased) {
                    leftReleased = false;
                    leftHeld = false;
                    --selCol;
                    if (selCol < 0) {
                        selCol = 3;
                    }
                }
                if (true== rightReleased) {
                    rightReleased = false;
                    rightHeld = false;
                    ++selCol;
                    if (selCol > 3) {
                        selCol = 0;
                    }
                }
                if (true== fireReleased) {
                        fireReleased = false;
                        fireHeld = false;
                    // A pick needs a nonzero item code and a nonzero count for the current level;
                    // otherwise the release is used up and the menu stays open.
                    if (itemGrid[selCol][selRow] > 0 && inventory[WormsCanvas.wormManager.activeTeam][itemGrid[selCol][selRow]][0] != 0) {
                        itemPicked = true;
                        selectedItem = itemGrid[selCol][selRow];
                        menuState = 3; // cerrando
                        // Closing after a pick starts slower than a toggle close, at 8 instead of
                        // 16.
                        panelSpeed = 8;
                    }
                }
                break;

            case 3: // deslizando-desaparece
                // From 170 at speed 8, the panel passes 338 after 13 frames (8 + ... + 20 = 182);
                // starting at speed 16 it takes 9 frames.
                panelY += panelSpeed;
                ++panelSpeed;
                if (panelY > 298 + cellSize * 2) {
                    menuState = 0;

                    // Item 17 ends the turn right here at the active worm; the others only
                    // hand a weapon code to the battle code through nextWeapon and useRequested.
                    if (selectedItem == 17) {
                        endTurnAt(WormsCanvas.wormManager.getActiveWormX(), WormsCanvas.wormManager.getActiveWormY());
                    }
                    if (selectedItem == 9) {
                        WormsCanvas.battleScreen.gameState = 0;
                        useRequested = true;
                        nextWeapon = 9;
                    }
                    if (selectedItem == 5) {
                        WormsCanvas.battleScreen.gameState = 0;
                        useRequested = true;
                        nextWeapon = 5;
                    }
                    if (selectedItem == 11) {
                        WormsCanvas.battleScreen.gameState = 0;
                        useRequested = true;
                        nextWeapon = 11;
                    }
                    if (selectedItem == 13) {
                        WormsCanvas.battleScreen.gameState = 0;
                        useRequested = true;
                        nextWeapon = 13;
                    }                                        
                    break;
                }
        }
    }

    /**
     * Reads the flag without clearing it; takeSelectedItem clears it.
     */
    public static boolean isItemPicked() {
        return itemPicked;
    }

    /**
     * Consumes the pick by clearing itemPicked and returns the code, which stays in selectedItem
     * until the menu next opens.
     */
    public final int takeSelectedItem() {
        itemPicked = false;
        return selectedItem;
    }

    // dibuja el menu de seleccion de items 
    public final void paint(Graphics g) {
        // Draws the grid at its animated position while the menu is opening, open or closing.
        switch (menuState) {
            case 0: // closed
                return;

            case 1: // abriendo
            case 2: // completamente abierto
            case 3: // cerrando
                drawGrid(g, panelX, panelY);
                break;
            default:
                break;
        }
    }

    /**
     * Only when GameView.orientation is 0: converts the point with spriteLoader.toScreenX/Y and draws
     * the picker cell there with drawCell on SpriteLoader.overlayGraphics, shotType as the item
     * code and state as the cell state; extra is not used.
     */
    public final void drawAim(int x, int y, int shotType, int extra, int state) {
        switch (GameView.orientation) {
            case 0:
                drawCell(SpriteLoader.overlayGraphics, WormsCanvas.spriteLoader.toScreenX(x), WormsCanvas.spriteLoader.toScreenY(y), shotType, state);
                break;
            default:
                break;
        }
    }

    // dibuja una celda del grid (fondo + borde + icono + cantidad)
    public final void drawCell(Graphics g, int x, int y, int shotType, int state) {
        // An available cell whose count is 0 is shown as disabled; an out-of-range code leaves the
        // state as passed.
        try {
            if (state == 1 && inventory[WormsCanvas.wormManager.activeTeam][shotType][0] == 0) {
                state = 0;
            }
        } catch (Exception ex) { }
        
        // seleccionar color de fondo segun estado
        switch (state) {
            case 0: // deshabilitado
                g.setColor(grey, grey, grey);
                break;

            case 1: // disponible
                g.setColor(0, grey, grey);
                break;

            case 2: // seleccionado
                g.setColor(192, 0, 0);
                break;
        }
        // Fills the whole cellSize square; the border below is drawn inside it.
        g.fillRect(x, y, cellSize, cellSize);

        // dibujar borde (lineas de color para efecto 3D / selection)
        switch (state) {
            case 0:
                g.setColor(192, 192, 192);
                break;

            case 1:
                g.setColor(0, 192, 192);
                break;

            case 2:
                g.setColor(255, 0, 0);
                break;
        }

        // Top and left edges run 18 pixels from the corner; right and bottom edges are inset by 2
        // and stop short, so with cellSize 20 the border lies within x..x+18.
        g.drawLine(x, y, x+cellSize - 2, y);
        g.drawLine(x, y, x, y+cellSize - 2);
        g.drawLine(x+cellSize - 2, y + 2, x+cellSize - 2, y+cellSize - 3);
        g.drawLine(x+cellSize - 2, y+cellSize - 2, x + 2, y+cellSize - 2);

        // icono del item
        WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wiiIconFrames, x+(cellSize>>1), y+cellSize - 5, shotType, 0);

        // cantidad en amarillo si esta seleccionado
        if (state == 2 && inventory[WormsCanvas.wormManager.activeTeam][shotType][0] > 0) {
            // A count of -1 shows no number, since only positive counts are printed.
            g.setColor(255, 255, 0);
            g.drawString("" + inventory[WormsCanvas.wormManager.activeTeam][shotType][0], x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Dibuja todo el grid del menu de items
    private void drawGrid(Graphics g, int gridX, int gridY) {
        // Cells sit cellSize + 2 apart with a 2-pixel left shift; with gridX 80 and gridY 170,
        // column 1 row 2 lands at (100, 214).
        row = 0;
        while (row < 4) {
            col = 0;
            while (col < 4) {
                cellX = col * (cellSize + 2) + gridX - 2;
                cellY = row * (cellSize + 2) + gridY;
                try {
                    // 0: vacia, 1: con item, 2: seleccionada
                    if (itemGrid[col][row] == 0) {
                        cellState = 0;
                    } else {
                        cellState = 1;
                    }

                    // cellState 2 cuando la celda esta seleccionada
                    if (selCol == col && selRow == row) {
                        cellState = 2;
                        if (itemGrid[col][row] > 0 && inventory[WormsCanvas.wormManager.activeTeam][itemGrid[col][row]][0] != 0) {
                            if (inventory[WormsCanvas.wormManager.activeTeam][itemGrid[col][row]][0] > 0) {                  
                            }

                            // clear label cell
                            g.setColor(0);
                            // The selected cell's name goes in a 182 by 38 black box at the
                            // top-left of the screen, redrawn each frame.
                            g.fillRect(0, 0, 182, 38);
                            
                            // nombre del item seleccionado
                            LabelRenderer.setLayout(2, 2, 180, 38);
                            // Item codes start at 1, hence the -1.
                            LabelRenderer.addLabel(itemNameIds[itemGrid[col][row]-1], 0);
                            LabelRenderer.drawAllLabels(g);
                        }
                    }

                    // A cell with a zero count passes code 0, which drawCell uses both as the icon
                    // frame and as the count index.
                    if (inventory[WormsCanvas.wormManager.activeTeam][itemGrid[col][row]][0] == 0) {
                        drawCell(g, cellX, cellY, 0, cellState);
                    } else {                        
                        drawCell(g, cellX, cellY, itemGrid[col][row], cellState);
                    }

                } catch (Exception ex) {
                    // A failing cell is skipped, and the rest of the grid still draws.
                    ex.printStackTrace();
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Overwrites one count, then forces items 17, 2, 15 and 16 to -1 for that level; setCount(0,
     * 2, 5) therefore leaves inventory[0][2][0] at -1, and those four stay selectable in the
     * picker.
     */
    public static void setCount(int levelIndex, int shotType, int count) {
        inventory[levelIndex][shotType][0] = count;
        inventory[levelIndex][17][0] = -1;
        inventory[levelIndex][2][0] = -1;
        inventory[levelIndex][15][0] = -1;
        inventory[levelIndex][16][0] = -1;
    }

    /**
     * Adds to one count and, like setCount, then forces items 17, 2, 15 and 16 to -1 for that
     * level, discarding any amount just added to them.
     */
    public static void addCount(int levelIndex, int shotType, int count) {
        inventory[levelIndex][shotType][0] += count;
        inventory[levelIndex][17][0] = -1;
        inventory[levelIndex][2][0] = -1;
        inventory[levelIndex][15][0] = -1;
        inventory[levelIndex][16][0] = -1;
    }
}
