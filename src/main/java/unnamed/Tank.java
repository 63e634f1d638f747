/*
 * Simulates one fired shot in 16.16 fixed point and runs a 4-by-2 weapon picker backed by per-map
 * shot stock. spawn sets the kind, position and velocity and takes one unit of stock; update is
 * then called each frame to add gravity, move, and resolve terrain contact through traceLine,
 * which probes isSolid on a 256-by-128 map; render draws the result. Unless disabled is set, every
 * way a shot ends (explosion, timeout, leaving the area, the last shard ending) sets
 * gameScreen.state to 1 and calls releaseShot. The picker moves through menuState 0 closed, 1
 * sliding in, 2 taking keys and 3 sliding out, and acts on the chosen item as it closes. traceLine
 * keeps its working values in instance fields and hands its result back through hitX/hitY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tank {

    /**
     * Gravity in 16.16 fixed point, one pixel per frame per frame. update subtracts it, so the
     * negative sign makes velocityY grow each frame, which means y increases downward.
     */
    public static int gravity = -65536;
    /**
     * kind is the shot type chosen at spawn and selects every per-kind rule in update, render and
     * radiusOf; posX/posY is the whole-pixel position.
     */
    public int kind, posX, posY, speed;
    /**
     * Set once a kind 5 shell has split; it stops a second split and switches update and render to
     * the shards.
     */
    public boolean splitDone = false;
    /**
     * Two shards for kind 5. Each row holds x and y in 16.16, the x and y velocity, a life value
     * (any positive value is alive, -1 has ended), an animation frame 0 to 15, and the previous x
     * and y.
     */
    public int[][] shards = new int[2][8];
    /**
     * Pixel where the kind 5 shell split; update holds the shell there while its shards fly.
     */
    public int anchorX, anchorY;
    /**
     * prevX/prevY are the whole-pixel position before this frame's move; fixedX/fixedY are the
     * same position as posX/posY with 16 fraction bits; velocityX/velocityY are added to
     * fixedX/fixedY each update.
     */
    public int prevX, prevY, fixedX, fixedY, velocityX, velocityY;
    /**
     * timer is the fuse, 40 at spawn, counted down only while GameView.stateReady is false.
     */
    public int frame, drawFlag, timer;
    /**
     * stuck is set when a kind 4 shot lodges in terrain; blockedX records whether the horizontal
     * probe of a bounce hit.
     */
    public boolean blockedX, blockedY, stuck = false;
    /**
     * lockX/lockY hold a stuck shot's pixel. index is the shard loop counter shared by update,
     * spawnShards and render. radius is the effect radius taken from radiusOf.
     */
    public int deltaX, deltaY, lockX, lockY, index, radius;
    public boolean anyShardAlive;
    /**
     * Line-stepping scratch for traceLine: accumX/accumY follow the minor axis in 16.16,
     * scanX/scanY walk the major axis, and slope is the minor-axis change per major step.
     */
    public int accumX, prevAccumX, accumY, prevAccumY, scanY, scanX, stepX, stepY, slope;
    /**
     * Step counters for traceLine's loops, each capped at 200.
     */
    public int outerSteps, innerSteps;
    /**
     * Whether the trace started on a solid pixel; it decides what counts as a change along the
     * path.
     */
    public boolean startBlocked;
    /**
     * Last free pixel seen on the path, reported as the hit when a free start runs into solid
     * ground.
     */
    public int freeX, freeY;
    public int offsetX, offsetY;
    /**
     * How far, in pixels, the nearest-free search looks along each axis; a distance still equal to
     * it means nothing was found in that direction.
     */
    public int searchRange = 48;
    public int distUp, distDown, distLeft, distRight;
    /**
     * Bit flags telling which traceLine branch ran; they are only written here.
     */
    public int resultFlags = 0;
    /**
     * Output of traceLine: the contact or escape pixel, valid only after it returns true.
     */
    public int hitX, hitY;
    public int deltaXTotal, deltaYTotal;
    /**
     * With disabled set, a shot still moves and collides but spends no stock, triggers no effect
     * and ends no turn, and traceLine skips its nearest-free search.
     */
    public boolean disabled = false;
    /**
     * Picker state: 0 closed, 1 sliding in, 2 taking keys, 3 sliding out.
     */
    public static int menuState = 0;
    public int selectedItem = 0;
    /**
     * Raised when an item is picked; read by wasSelected and cleared by consumeSelection or a new
     * slide-in.
     */
    public static boolean selectionMade = false;
    /**
     * Latches that a key was seen down, so a press is only acted on once the key is released.
     */
    public static boolean lastUpHeld = false,
            lastDownHeld = false,
            lastLeftHeld = false,
            lastRightHeld = false,
            lastFireHeld = false;
    /**
     * Set on the frame a latched key is seen up, and cleared in the same frame when handled.
     */
    public static boolean upPressed = false,
            downPressed = false,
            leftPressed = false,
            rightPressed = false,
            firePressed = false;
    /**
     * Base shade for the fill of grey and cyan cells.
     */
    public int grayLevel = 128;
    /**
     * slotCol/slotRow/cellX/cellY are drawCells loop values; menuX/menuY is the grid's top-left
     * corner as it slides.
     */
    public int slotCol, slotRow, menuX, menuY, cellX, cellY;
    /**
     * Pixels the grid moves per frame while sliding; it shrinks while sliding in and grows while
     * sliding out.
     */
    public int slideSpeed;
    /**
     * Edge length of one picker cell in pixels; cells are laid out at cellSize + 2 spacing.
     */
    public int cellSize = 20;
    /**
     * Grid cursor: column 0 to 3, row 0 to 1. cellKind is the draw state passed to drawCell.
     */
    public int cursorCol, cursorRow, cellKind;
    /**
     * Item id per picker slot, indexed [column][row], four columns by two rows; a 0 entry would be
     * drawn as an empty slot.
     */
    public static int[][] slotItems = {{2, 1}, {3, 7}, {6, 5}, {8, 4}};
    /**
     * Shot stock indexed [map][shot type][0]. A negative count acts as unlimited: spawn only
     * decrements positive counts and the picker accepts any nonzero count.
     */
    public static int[][][] inventory = new int[4][25][1];
    /**
     * Raised with pendingScreenId when the picker closes on item 21, 23, 25 or 27.
     */
    public static boolean pendingScreen = false;
    public static int levelCount, coinCount, pendingScreenId;
    /**
     * Name ids for the info box, indexed by item id minus 1.
     */
    public static int[] itemNameIds = {35, 33, 53, 49, 50, 63, 56, 43};

    /**
     * Starts a new shot of the given type at pixel (x, y). Unless disabled, it refuses to start
     * while ShotScreen.timerActive is set, hands type 8 to endTurnAt instead of launching, and
     * takes one unit of stock if the count is positive. The launch velocity uses
     * GameView.levelManager.angle rather than the angle argument: speed times the fixed cosine or
     * sine, shifted right by 4.
     */
    public final void spawn(int type, int x, int y, int angle, int speed) {
        if (!disabled) {
            if (ShotScreen.timerActive) {
                return;
            }
            if (type == 8) {
                endTurnAt(x, y);
                return;
            }
            // A count of zero or below is left alone, so unlimited stock of -1 never runs out.
            if (inventory[GameView.levelManager.currentMap][type][0] > 0) {
                inventory[GameView.levelManager.currentMap][type][0]--;
            }
            kind = type;
        }
        // kind is assigned again here so that a disabled shot, which skips the block above, still
        // gets its type.
        kind = type;
        frame = 0;
        splitDone = false;
        // Shifting by 16 builds the fixed-point position; posX/posY keep the same whole pixel.
        fixedX = x << 16;
        fixedY = y << 16;
        this.speed = speed;
        posX = x;
        posY = y;
        Background.cosFixed(angle);
        // Forty frames of fuse: kinds 1 and 5 act once it drops below zero, which takes 41 counted
        // frames.
        timer = 40;
        // Kinds 1, 2, 5 and 19 launch along the aim; kinds 4, 18, 20, 24, 28 and 29 only clear
        // stuck, and the listed kinds without a velocity line leave velocityX/velocityY as they
        // were.
        switch (kind) {
            case 1:
                velocityX = (speed * Background.cosFixed(GameView.levelManager.angle)) >> 4;
                velocityY = (speed * Background.sinFixed(GameView.levelManager.angle)) >> 4;
                return;
            case 2:
                velocityX = (speed * Background.cosFixed(GameView.levelManager.angle)) >> 4;
                velocityY = (speed * Background.sinFixed(GameView.levelManager.angle)) >> 4;
                return;
            case 4:
                stuck = false;
                return;
            case 5:
                velocityX = (speed * Background.cosFixed(GameView.levelManager.angle)) >> 4;
                velocityY = (speed * Background.sinFixed(GameView.levelManager.angle)) >> 4;
                return;
            case 18:
                stuck = false;
                return;
            case 19:
                velocityX = (speed * Background.cosFixed(GameView.levelManager.angle)) >> 4;
                velocityY = (speed * Background.sinFixed(GameView.levelManager.angle)) >> 4;
                return;
            case 20:
                stuck = false;
                return;
            case 21:
                return;
            case 24:
                stuck = false;
                return;
            case 25:
                return;
            case 28:
                stuck = false;
                return;
            case 29:
                stuck = false;
                return;
        }
    }

    /**
     * Gives a fixed answer per kind: true for kinds 1, 4, 5, 20, 22, 28 and 29, false for every
     * other kind.
     */
    public final boolean isAirborne() {
        switch (kind) {
            case 1:
                return true;

            case 2:
                return false;

            case 4:
                return true;

            case 5:
                return true;

            case 20:
                return true;

            case 22:
                return true;

            case 19:
                return false;

            case 21:
                return false;

            case 25:
                return false;

            case 28:
                return true;

            case 29:
                return true;
        }
        return false;
    }

    /**
     * Effect radius used by explodeAt: 16 for kinds 1 and 2, 20 for kind 4, and 12 for kind 5 and
     * for any other kind.
     */
    private static int radiusOf(int id) {
        switch (id) {
            case 1:
                return 16;

            case 2:
                return 16;

            case 4:
                return 20;

            case 5:
                return 12;
        }
        return 12;
    }

    /**
     * Advances the shot one frame. A stuck kind 4, 20 or 29 stays at lockX/lockY and only waits
     * for the deadline; any other shot records prevX/prevY, adds gravity, moves by its velocity,
     * ends the turn if it leaves the area, and then runs the collision and fuse rules of its kind.
     */
    public final void update() {
        // The condition holds when kind is 29, 20 or 4 and stuck is set.
        if (!(kind != 29 && kind != 20 && kind != 4 || !stuck)) {
            checkTimeout(lockX, lockY);
            posX = lockX;
            posY = lockY;
            return;
        }
        prevX = fixedX >> 16;
        prevY = fixedY >> 16;
        // Kinds 18 and 20 take no gravity and fly in a straight line.
        if (kind != 18 && kind != 20) {
            velocityY -= gravity;
        }
        fixedX += velocityX;
        fixedY += velocityY;
        posX = fixedX >> 16;
        posY = fixedY >> 16;
        // The allowed area is x from -127 to 511 and y from -127 to 119. Leaving it ends the turn
        // at levelManager's position with size 16, not at the shot, and the frame still goes on
        // into the rules of its kind below.
        if ((posX < -127 || posY < -127 || posX >= 512 || posY >= 120) && !disabled) {
            GameView.gameScreen.state = 1;
            GameView.levelManager.explosionSize = 16;
            GameView.gameScreen.releaseShot(GameView.levelManager.getX(), GameView.levelManager.getY(), 16);
        }
        // drawFlag is reset every frame and passed to drawSprite for kinds 1, 2 and 5.
        drawFlag = 0;
        switch (kind) {
            case 1:
                // Bouncing shot: on contact it probes the x part and the y part of the move
                // separately to find which side hit, then reverses the blocked component. Example:
                // a fall from (50,40) to (50,43) into ground gives deltaY 3; only the y probe
                // hits, so velocityY is halved and flipped and the shot goes back to (50,40).
                if (traceLine(prevX, prevY, posX, posY)) {
                    deltaX = posX - prevX;
                    deltaY = posY - prevY;
                    blockedX = false;
                    blockedY = false;
                    if (traceLine(prevX, prevY, prevX + deltaX, prevY)) {
                        // A horizontal bounce keeps half the speed, reversed, plus a random term
                        // of (16 - randomInt(32)) shifted left by 10, which varies the rebound.
                        velocityX = -(velocityX >> 1) + ((16 - GameView.randomInt(32)) << 10);
                        blockedX = true;
                    }
                    if (traceLine(prevX, prevY, prevX, prevY + deltaY)) {
                        velocityY = -(velocityY >> 1);
                        blockedX = true;
                    }
                    // When neither axis probe hits, the contact was only on the diagonal, so both
                    // components reverse.
                    if (!blockedX && !blockedY) {
                        velocityX = -(velocityX >> 1) + ((16 - GameView.randomInt(32)) << 10);
                        velocityY = -(velocityY >> 1);
                    }
                    // Going back to the last pixel before contact keeps the shot out of the
                    // terrain; fixedX/fixedY lose their fraction here.
                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }
                // The sprite spins only while moving faster than one pixel per frame vertically;
                // frame cycles 0 to 3.
                if (Math.abs(velocityY) > 65536) {
                    frame = frame + 1 & 3;
                }
                // The fuse pauses while GameView.stateReady is set.
                if (!GameView.stateReady) {
                    timer--;
                }
                if (timer < 0) {
                    explodeAt(posX, posY);
                    return;
                }
                break;

            case 2:
                // Each frame adds gameScreen.power shifted left by 9 to the x speed, a steady
                // sideways push.
                velocityX += GameView.gameScreen.power << 9;
                // The sprite frame follows the direction of travel: the atan2Fixed result plus
                // 1152 is wrapped to 12 bits and shifted right by 10, giving frame 0 to 3.
                frame = ((1152 + SpriteCanvas.atan2Fixed(posX - prevX, posY - prevY)) & 0xfff) >> 10;
                // A hit found by countHits explodes at the shot's pixel inside tryHit; only when
                // there is none is the terrain traced, exploding at the trace's hitX/hitY.
                if (!tryHit(posX, posY) && traceLine(prevX, prevY, posX, posY)) {
                    explodeAt(hitX, hitY);
                }
                if (!disabled) {
                    // Four smoke puffs per frame, each placed within 4 pixels of prevX/prevY with
                    // a y velocity argument of -131072 and a value of 20.
                    GameView.helpScreen.spawnParticle(ShotScreen.smokeEffect, prevX + (GameView.randomInt(8) - 4), prevY + (GameView.randomInt(8) - 4), 0, -131072, 20, 0);
                    GameView.helpScreen.spawnParticle(ShotScreen.smokeEffect, prevX + (GameView.randomInt(8) - 4), prevY + (GameView.randomInt(8) - 4), 0, -131072, 20, 0);
                    GameView.helpScreen.spawnParticle(ShotScreen.smokeEffect, prevX + (GameView.randomInt(8) - 4), prevY + (GameView.randomInt(8) - 4), 0, -131072, 20, 0);
                    GameView.helpScreen.spawnParticle(ShotScreen.smokeEffect, prevX + (GameView.randomInt(8) - 4), prevY + (GameView.randomInt(8) - 4), 0, -131072, 20, 0);
                    return;
                }
                break;

            case 4:
                if (stuck) {
                    checkTimeout(hitX, hitY);
                    return;
                }
                // Sticky shot: it spins with frame 0 to 15 until its path meets terrain, then
                // plays effect 10 there and locks to the hit point; the check at the top of update
                // keeps it there until the deadline.
                frame = frame + 1 & 15;
                if (traceLine(prevX, prevY, posX, posY)) {
                    // A disabled shot stops here without sticking, so it keeps falling.
                    if (disabled) {
                        return;
                    }
                    GameView.optionsScreen.playEffect(10, hitX, hitY);
                    stuck = true;
                    lockX = hitX;
                    lockY = hitY;
                }
                break;

            case 5:
                // Holding key 5 forces the fuse below zero, so the shell splits this frame.
                if (GameView.key5Held) {
                    timer = -1;
                }
                if (traceLine(prevX, prevY, posX, posY)) {
                    deltaX = posX - prevX;
                    deltaY = posY - prevY;
                    blockedX = false;
                    blockedY = false;
                    if (traceLine(prevX, prevY, prevX + deltaX, prevY)) {
                        // Same axis probes as kind 1, but both components reverse at full strength
                        // and are cut to three quarters further down.
                        velocityX = -velocityX + ((16 - GameView.randomInt(32)) << 10);
                        blockedX = true;
                    }
                    if (traceLine(prevX, prevY, prevX, prevY + deltaY)) {
                        velocityY = -velocityY;
                        blockedX = true;
                    }
                    if (!blockedX && !blockedY) {
                        velocityX = -velocityX + ((16 - GameView.randomInt(32)) << 10);
                        velocityY = -velocityY;
                    }
                    // (v >> 1) + (v >> 2) is three quarters of v; for example 65536 becomes 32768
                    // + 16384 = 49152.
                    velocityX = (velocityX >> 1) + (velocityX >> 2);
                    velocityY = (velocityY >> 1) + (velocityY >> 2);
                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }
                // Touching a unit explodes the shell at its pixel and ends the frame.
                if (tryHit(posX, posY)) {
                    explodeAt(posX, posY);
                    return;
                }
                if (Math.abs(velocityY) > 65536) {
                    frame = frame + 1 & 15;
                }
                if (!GameView.stateReady) {
                    timer--;
                }
                // When the fuse runs out there is a spark at the shell, the shards launch from 16
                // pixels above it, and the shell's pixel is kept as the anchor.
                if (timer < 0 && !splitDone) {
                    sparkAt(posX, posY);
                    splitDone = true;
                    spawnShards(posX, posY);
                    anchorX = posX;
                    anchorY = posY;
                }
                // After the split the shell only steps its shards; the turn ends once none of them
                // is alive.
                if (splitDone) {
                    anyShardAlive = false;
                    for (index = 0; index < shards.length; index++) {
                        if (shards[index][4] > 0) {
                            anyShardAlive = true;
                            shards[index][5] = shards[index][5] + 1 & 15;
                            // Each live shard saves its old position, moves by its velocity and
                            // only then takes gravity, so the terrain trace below covers exactly
                            // this frame's step.
                            shards[index][6] = shards[index][0];
                            shards[index][7] = shards[index][1];
                            shards[index][0] += shards[index][2];
                            shards[index][1] += shards[index][3];
                            shards[index][3] -= gravity;
                            // A shard whose path meets terrain ends with a spark of radius 24.
                            if (traceLine(shards[index][6] >> 16, shards[index][7] >> 16, shards[index][0] >> 16, shards[index][1] >> 16)) {
                                shards[index][4] = -1;
                                sparkAt(shards[index][0] >> 16, shards[index][1] >> 16);
                            }
                            // Shards get a wider area than the shell: x from -256 to 511 and y
                            // from -256 to 383.
                            if ((shards[index][0] >> 16) < -256 || (shards[index][1] >> 16) < -256 || (shards[index][0] >> 16) >= 512 || (shards[index][1] >> 16) >= 384) {
                                shards[index][4] = -1;
                            }
                        }
                    }
                    // The turn ends at the anchor with size 32. Until then the shell sits at the
                    // anchor with zero speed, which also cancels the gravity added earlier in this
                    // frame.
                    if (!anyShardAlive && !disabled) {
                        GameView.gameScreen.state = 1;
                        GameView.levelManager.explosionSize = 32;
                        GameView.gameScreen.releaseShot(posX, posY, 32);
                    }
                    posX = anchorX;
                    posY = anchorY;
                    fixedX = anchorX << 16;
                    fixedY = anchorY << 16;
                    velocityX = 0;
                    velocityY = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Places every shard 16 pixels above (x, y), moving up at 6 pixels per frame with an x speed
     * of 6 minus randomInt(12) pixels per frame, life 60 and a frame from randomInt(16). The
     * previous position equals the new one, so the first terrain trace starts at the launch point.
     */
    private void spawnShards(int x, int y) {
        for (index = 0; index < shards.length; index++) {
            shards[index][0] = x << 16;
            // y - 16 << 16 parses as (y - 16) << 16.
            shards[index][1] = y - 16 << 16;
            shards[index][2] = 393216 - (GameView.randomInt(12) << 16);
            shards[index][3] = -393216;
            shards[index][4] = 60;
            shards[index][5] = GameView.randomInt(16);
            shards[index][6] = x << 16;
            shards[index][7] = y - 16 << 16;
        }
    }

    /**
     * Small blast used by the cluster shell: an effect of radius 24, 16 frames of screen shake and
     * a burst, without ending the turn.
     */
    private void sparkAt(int x, int y) {
        if (disabled) {
            return;
        }
        GameView.gameScreen.addEffect(x, y, 24);
        GameView.spriteLoader.shakeTimer = 16;
        GameView.levelManager.playBurst(x, y, 24);
    }

    /**
     * Asks levelManager.countHits whether anything sits at (x, y); on a positive count it explodes
     * there and reports true. A disabled shot never hits.
     */
    private boolean tryHit(int x, int y) {
        if (disabled || GameView.levelManager.countHits(-1, -1, x, y) <= 0) {
            return false;
        }
        explodeAt(x, y);
        return true;
    }

    /**
     * Ends the turn with a size-32 release at (x, y) once the current time has passed
     * ShotScreen.deadline; otherwise it reports false and changes nothing.
     */
    private boolean checkTimeout(int x, int y) {
        if (disabled) {
            return false;
        }
        if (ShotScreen.deadline < System.currentTimeMillis()) {
            GameView.gameScreen.state = 1;
            GameView.levelManager.explosionSize = 32;
            GameView.gameScreen.releaseShot(x, y, 32);
            return true;
        }
        return false;
    }

    /**
     * Ends the turn at (x, y) without any effect or burst: state 1, explosionSize 32 and a size-32
     * release.
     */
    public final void endTurnAt(int x, int y) {
        if (disabled) {
            return;
        }
        GameView.gameScreen.state = 1;
        GameView.levelManager.explosionSize = 32;
        GameView.gameScreen.releaseShot(x, y, 32);
    }

    /**
     * The effect and burst use the kind's radius from radiusOf, but the release always uses 32 and
     * sets explosionSize to 32. Example: a kind 4 shot draws a radius-20 effect and still releases
     * with 32.
     */
    private void explodeAt(int x, int y) {
        if (disabled) {
            return;
        }
        radius = radiusOf(kind);
        GameView.gameScreen.addEffect(x, y, radius);
        GameView.spriteLoader.shakeTimer = 16;
        GameView.levelManager.playBurst(x, y, radius);
        GameView.gameScreen.state = 1;
        GameView.levelManager.explosionSize = 32;
        GameView.gameScreen.releaseShot(x, y, 32);
    }

    // Walks from the start to the end point and stores the first change of terrain in hitX/hitY.
    public final boolean traceLine(int startX, int startY, int endX, int endY) {
        // Returns true with hitX/hitY set when the path changes between solid and free, when
        // either end is on or below row 127, or when a blocked start finds a free pixel nearby.
        // With a free start the reported point is the last free pixel before the change; with a
        // blocked start it is the first free pixel reached.
        try {
            // resultFlags bits: 1 free start, 2 zero length, 4 vertical, 8 horizontal, 16 steep,
            // 32 shallow, plus 256/512 and 65536/131072 for the vertical and horizontal exits from
            // a free or blocked start.
            resultFlags = 0;
            // startBlocked is true when the start pixel is solid; the scans below
            // look for the first pixel whose solid state differs from the start.
            startBlocked = isSolid(startX, startY);
            if (!startBlocked) {
                freeX = startX;
                freeY = startY;
                resultFlags |= 1;
            }
            // Row 127 and below count as floor: a start or end there reports a hit on row 127
            // before any bounds check is made.
            if (startY >= 127) {
                hitX = startX;
                hitY = 127;
                return true;
            }
            if (endY >= 127) {
                hitX = endX;
                hitY = 127;
                return true;
            }
            // Both ends must have x from 0 to 254 and y of at least 0, otherwise no hit is
            // reported.
            if (startX < 0 || startX >= 255) {
                return false;
            }
            if (endX < 0 || endX >= 255) {
                return false;
            }
            if (startY < 0 || endY < 0) {
                return false;
            }
            deltaXTotal = endX - startX;
            deltaYTotal = endY - startY;
            // Zero-length move: probe the eight neighbours first, then fall back to the nearest
            // free pixel along the four axes.
            if (deltaXTotal == 0 && deltaYTotal == 0) {
                resultFlags |= 2;
                // The neighbours are probed in this order: right, left, below, above, then the
                // four diagonals; the first free one is returned.
                if (startBlocked) {
                    if (!isSolid(startX + 1, startY)) {
                        hitX = startX + 1;
                        hitY = startY;
                        return true;
                    }
                    if (!isSolid(startX - 1, startY)) {
                        hitX = startX - 1;
                        hitY = startY;
                        return true;
                    }
                    if (!isSolid(startX, startY + 1)) {
                        hitX = startX;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isSolid(startX, startY - 1)) {
                        hitX = startX;
                        hitY = startY - 1;
                        return true;
                    }
                    if (!isSolid(startX + 1, startY + 1)) {
                        hitX = startX + 1;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isSolid(startX + 1, startY - 1)) {
                        hitX = startX + 1;
                        hitY = startY - 1;
                        return true;
                    }
                    if (!isSolid(startX - 1, startY + 1)) {
                        hitX = startX - 1;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isSolid(startX - 1, startY - 1)) {
                        hitX = startX - 1;
                        hitY = startY - 1;
                        return true;
                    }
                    // A disabled shot skips the wider search and reports no hit.
                    if (disabled) {
                        return false;
                    }
                    // Each distance starts at searchRange, meaning no free pixel within 48
                    // pixels in that direction.
                    distUp = searchRange;
                    distDown = searchRange;
                    distLeft = searchRange;
                    distRight = searchRange;
                    // Each scan begins at offset 0, the blocked start itself, so any distance
                    // found is at least 1.
                    for (offsetY = 0; offsetY < searchRange; offsetY++) {
                        if (!isSolid(startX, startY - offsetY)) {
                            distUp = offsetY;
                            break;
                        }
                    }
                    for (offsetY = 0; offsetY < searchRange; offsetY++) {
                        if (!isSolid(startX, startY + offsetY)) {
                            distDown = offsetY;
                            break;
                        }
                    }
                    for (offsetX = 0; offsetX < searchRange; offsetX++) {
                        if (!isSolid(startX - offsetX, startY)) {
                            distLeft = offsetX;
                            break;
                        }
                    }
                    for (offsetX = 0; offsetX < searchRange; offsetX++) {
                        if (!isSolid(startX + offsetX, startY)) {
                            distRight = offsetX;
                            break;
                        }
                    }
                    // With nothing within 48 pixels on any axis, it scans straight up for up to
                    // 126 pixels for a way out and returns false if there is none.
                    if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                        for (offsetY = 0; offsetY < 127; offsetY++) {
                            if (!isSolid(startX, startY - offsetY)) {
                                hitX = startX;
                                hitY = startY - offsetY;
                                return true;
                            }
                        }
                        return false;
                    }
                    // The nearest axis wins, with ties going to up, then down, then left, then
                    // right. Example: distances up 5, down 3, left 3, right 9 pick down, giving
                    // hitY = startY + 3.
                    if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                        hitX = startX;
                        hitY = startY - distUp;
                        return true;
                    }
                    if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                        hitX = startX;
                        hitY = startY + distDown;
                        return true;
                    }
                    if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                        hitX = startX - distLeft;
                        hitY = startY;
                        return true;
                    }
                    if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                        hitX = startX + distRight;
                        hitY = startY;
                        return true;
                    }
                    return false;
                }
                // For a free start this repeats the start test, so a free point that does not move
                // reports no hit.
                if (isSolid(startX, startY)) {
                    hitX = startX;
                    hitY = startY;
                    return true;
                }
                return false;
            }
            // Straight vertical move: it steps one row at a time from the start, testing each row
            // up to but not including endY, for at most 200 rows.
            if (deltaXTotal == 0) {
                resultFlags |= 4;
                if (deltaYTotal > 0) {
                    stepY = 1;
                } else {
                    stepY = -1;
                }
                scanY = startY;
                innerSteps = 0;
                while (scanY != endY && innerSteps < 200) {
                    if (isSolid(startX, scanY) != startBlocked) {
                        // A free start that meets solid ground reports freeX/freeY; a blocked
                        // start reports the first free row.
                        if (!startBlocked) {
                            hitY = freeY;
                            hitX = freeX;
                            resultFlags |= 256;
                            return true;
                        }
                        hitX = startX;
                        hitY = scanY;
                        resultFlags |= 512;
                        return true;
                    }
                    // freeX/freeY is set to the start, not to scanY, so a vertical scan reports
                    // the start point when the start pixel is free.
                    if (!startBlocked) {
                        freeX = startX;
                        freeY = startY;
                    }
                    scanY += stepY;
                    innerSteps++;
                }
                // Reached when the scan ran to the end without a change; only a blocked start runs
                // the nearest-free-pixel search below.
                if (disabled || !startBlocked) {
                    return false;
                }
                distUp = searchRange;
                distDown = searchRange;
                distLeft = searchRange;
                distRight = searchRange;
                for (offsetY = 0; offsetY < searchRange; offsetY++) {
                    if (!isSolid(startX, startY - offsetY)) {
                        distUp = offsetY;
                        break;
                    }
                }
                for (offsetY = 0; offsetY < searchRange; offsetY++) {
                    if (!isSolid(startX, startY + offsetY)) {
                        distDown = offsetY;
                        break;
                    }
                }
                for (offsetX = 0; offsetX < searchRange; offsetX++) {
                    if (!isSolid(startX - offsetX, startY)) {
                        distLeft = offsetX;
                        break;
                    }
                }
                for (offsetX = 0; offsetX < searchRange; offsetX++) {
                    if (!isSolid(startX + offsetX, startY)) {
                        distRight = offsetX;
                        break;
                    }
                }
                if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                    for (offsetY = 0; offsetY < 127; offsetY++) {
                        if (!isSolid(startX, startY - offsetY)) {
                            hitX = startX;
                            hitY = startY - offsetY;
                            return true;
                        }
                    }
                    return false;
                }
                if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                    hitX = startX;
                    hitY = startY - distUp;
                    return true;
                }
                if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                    hitX = startX;
                    hitY = startY + distDown;
                    return true;
                }
                if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                    hitX = startX - distLeft;
                    hitY = startY;
                    return true;
                }
                if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                    hitX = startX + distRight;
                    hitY = startY;
                    return true;
                }
                return false;
            }
            // Straight horizontal move, handled like the vertical case but stepping across
            // columns.
            if (deltaYTotal == 0) {
                resultFlags |= 8;
                if (deltaXTotal > 0) {
                    stepX = 1;
                } else {
                    stepX = -1;
                }
                scanX = startX;
                innerSteps = 0;
                while (scanX != endX && innerSteps < 200) {
                    if (isSolid(scanX, startY) != startBlocked) {
                        if (!startBlocked) {
                            hitY = freeY;
                            hitX = freeX;
                            resultFlags |= 65536;
                            return true;
                        }
                        hitX = scanX;
                        hitY = startY;
                        resultFlags |= 131072;
                        return true;
                    }
                    if (!startBlocked) {
                        freeX = startX;
                        freeY = startY;
                    }
                    scanX += stepX;
                    innerSteps++;
                }
                // Only a blocked start that found no free pixel on its path goes on to the
                // nearest-free search, which works as in the cases above.
                if (disabled || !startBlocked) {
                    return false;
                }
                distUp = searchRange;
                distDown = searchRange;
                distLeft = searchRange;
                distRight = searchRange;
                for (offsetY = 0; offsetY < searchRange; offsetY++) {
                    if (!isSolid(startX, startY - offsetY)) {
                        distUp = offsetY;
                        break;
                    }
                }
                for (offsetY = 0; offsetY < searchRange; offsetY++) {
                    if (!isSolid(startX, startY + offsetY)) {
                        distDown = offsetY;
                        break;
                    }
                }
                for (offsetX = 0; offsetX < searchRange; offsetX++) {
                    if (!isSolid(startX - offsetX, startY)) {
                        distLeft = offsetX;
                        break;
                    }
                }
                for (offsetX = 0; offsetX < searchRange; offsetX++) {
                    if (!isSolid(startX + offsetX, startY)) {
                        distRight = offsetX;
                        break;
                    }
                }
                if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                    for (offsetY = 0; offsetY < 127; offsetY++) {
                        if (!isSolid(startX, startY - offsetY)) {
                            hitX = startX;
                            hitY = startY - offsetY;
                            return true;
                        }
                    }
                    return false;
                }
                if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                    hitX = startX;
                    hitY = startY - distUp;
                    return true;
                }
                if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                    hitX = startX;
                    hitY = startY + distDown;
                    return true;
                }
                if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                    hitX = startX - distLeft;
                    hitY = startY;
                    return true;
                }
                if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                    hitX = startX + distRight;
                    hitY = startY;
                    return true;
                }
                return false;
            }
            // Steep line: y is the major axis and x follows in 16.16. slope is dx over |dy|: for a
            // move from (10,20) to (12,16), dx 2 and dy -4 give (2 << 16) / -4 = -32768, negated
            // to 32768, so x gains half a pixel per row and rows 20, 19, 18, 17 are tested at x
            // 10, 10, 11, 11.
            if (Math.abs(deltaYTotal) > Math.abs(deltaXTotal)) {
                resultFlags |= 16;
                slope = (deltaXTotal << 16) / deltaYTotal;
                if (deltaYTotal > 0) {
                    stepY = 1;
                } else {
                    stepY = -1;
                    slope = -slope;
                }
                accumX = startX << 16;
                prevAccumX = startX << 16;
                scanY = startY;
                outerSteps = 0;
                innerSteps = 0;
                // The inner loop runs while x stays in the same pixel column and the outer loop
                // restarts it each time x reaches a new column, so together they visit each row
                // once; the end row itself is never tested.
                while (scanY != endY && outerSteps < 200) {
                    innerSteps = 0;
                    while ((accumX >> 16) == (prevAccumX >> 16) && innerSteps < 200 && scanY != endY) {
                        if (isSolid(accumX >> 16, scanY) != startBlocked) {
                            if (!startBlocked) {
                                hitY = freeY;
                                hitX = freeX;
                                return true;
                            }
                            hitX = accumX >> 16;
                            hitY = scanY;
                            return true;
                        }
                        // On a free start the last free pixel tested is remembered, so a hit
                        // reports the point just before the terrain.
                        if (!startBlocked) {
                            freeX = accumX >> 16;
                            freeY = scanY;
                        }
                        innerSteps++;
                        accumX += slope;
                        scanY += stepY;
                        if (startX > endX) {
                            if ((accumX >> 16) < endX && deltaYTotal < 0 && deltaXTotal < 0) {
                            }
                            continue;
                        }
                        if ((accumX >> 16) > endX && deltaYTotal < 0 && deltaXTotal < 0) {
                        }
                    }
                    prevAccumX = accumX;
                    outerSteps++;
                }
                if (outerSteps > 190) {
                }
            } else {
                // Shallow line, which also covers equal |dx| and |dy|: x is the major axis and y
                // follows at dy over |dx| in 16.16. A move from (5,5) to (8,6) gives slope 65536 /
                // 3 = 21845 and tests columns 5, 6, 7, all at y 5.
                resultFlags |= 32;
                slope = (deltaYTotal << 16) / deltaXTotal;
                if (deltaXTotal > 0) {
                    stepX = 1;
                } else {
                    stepX = -1;
                    slope = -slope;
                }
                accumY = startY << 16;
                prevAccumY = startY << 16;
                scanX = startX;
                outerSteps = 0;
                innerSteps = 0;
                while (scanX != endX && outerSteps < 200) {
                    innerSteps = 0;
                    while ((accumY >> 16) == (prevAccumY >> 16) && innerSteps < 200 && scanX != endX) {
                        if (isSolid(scanX, accumY >> 16) != startBlocked) {
                            if (!startBlocked) {
                                hitY = freeY;
                                hitX = freeX;
                                return true;
                            }
                            hitY = accumY >> 16;
                            hitX = scanX;
                            return true;
                        }
                        if (!startBlocked) {
                            freeY = accumY >> 16;
                            freeX = scanX;
                        }
                        innerSteps++;
                        accumY += slope;
                        scanX += stepX;
                    }
                    prevAccumY = accumY;
                    outerSteps++;
                }
            }
            // Same nearest-free-pixel search as above; it runs only when the line reached its end
            // without a change and the start pixel was blocked.
            if (disabled || !startBlocked) {
                return false;
            }
            distUp = searchRange;
            distDown = searchRange;
            distLeft = searchRange;
            distRight = searchRange;
            for (offsetY = 0; offsetY < searchRange; offsetY++) {
                if (!isSolid(startX, startY - offsetY)) {
                    distUp = offsetY;
                    break;
                }
            }
            for (offsetY = 0; offsetY < searchRange; offsetY++) {
                if (!isSolid(startX, startY + offsetY)) {
                    distDown = offsetY;
                    break;
                }
            }
            for (offsetX = 0; offsetX < searchRange; offsetX++) {
                if (!isSolid(startX - offsetX, startY)) {
                    distLeft = offsetX;
                    break;
                }
            }
            for (offsetX = 0; offsetX < searchRange; offsetX++) {
                if (!isSolid(startX + offsetX, startY)) {
                    distRight = offsetX;
                    break;
                }
            }
            if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                for (offsetY = 0; offsetY < 127; offsetY++) {
                    if (!isSolid(startX, startY - offsetY)) {
                        hitX = startX;
                        hitY = startY - offsetY;
                        return true;
                    }
                }
                return false;
            }
            if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                hitX = startX;
                hitY = startY - distUp;
                return true;
            }
            if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                hitX = startX;
                hitY = startY + distDown;
                return true;
            }
            if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                hitX = startX - distLeft;
                hitY = startY;
                return true;
            }
            if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                hitX = startX + distRight;
                hitY = startY;
                return true;
            }
            return false;
        } catch (Exception err) {
            // The fallback result places the hit at the start, so a caller treats this as an
            // impact where the shot began.
            err.printStackTrace();
            hitX = startX;
            hitY = startY;
            return true;
        }
    }

    /**
     * Draws the shot by kind after passing its pixel to gameScreen.handleTouch. Kinds 1 and 5 show
     * a fuse number of timer / 10 + 1 above the sprite, so timer 40 shows 5 and timer 0 to 9 shows
     * 1; kind 4 uses timer / 20 + 1 and is hidden once stuck.
     */
    public final void render() {
        GameView.gameScreen.handleTouch(posX, posY);
        switch (kind) {
            case 1:
                GameView.spriteLoader.drawSprite(GameView.timeFragSprite, posX, posY, 0, drawFlag);
                GameView.spriteLoader.drawNumberAt((timer / 10) + 1, posX, posY - 10, GameView.colorYellow);
                return;

            case 2:
                GameView.spriteLoader.drawSprite(GameView.impactFragSprite, posX, posY, frame, drawFlag);
                return;

            case 4:
                if (!stuck) {
                    GameView.spriteLoader.drawNumberAt((timer / 20) + 1, posX, posY - 10, GameView.colorYellow);
                    GameView.spriteLoader.drawSprite(GameView.atomPackSprite, posX, posY, 0, 0);
                    return;
                }
                return;

            case 5:
                // After the split the shell is not drawn; each live shard is a filled circle of
                // radius 4 with colour 255, placed at its current x and its previous y.
                if (splitDone) {
                    for (index = 0; index < shards.length; index++) {
                        if (shards[index][4] > 0) {
                            GameView.spriteLoader.fillCircle(shards[index][0] >> 16, shards[index][7] >> 16, 4, 255);
                        }
                    }
                    return;
                }
                GameView.spriteLoader.drawSprite(GameView.clusterFragSprite, posX, posY, frame, drawFlag);
                GameView.spriteLoader.drawNumberAt((timer / 10) + 1, posX, posY - 10, GameView.colorYellow);
                return;

            case 18:
                return;
        }
    }

    // True when the point lies on the 256x128 map and holds terrain.
    private static boolean isSolid(int x, int y) {
        // Both ranges are inclusive: x 0 to 255 and y 0 to 127; anything outside is never solid.
        if (x > 255 || x < 0) {
            return false;
        }
        if (y > 127 || y < 0) {
            return false;
        }
        // Only a tileAt value of 0 counts as solid; any other value is open.
        if (Background.tileAt(x, y) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts as open in every state other than 0, including both slides.
     */
    public static boolean isMenuOpen() {
        return menuState != 0;
    }

    /**
     * Toggles the picker. When closed, it starts the slide-in at x 48 and y 300 with speed 32 and
     * the cursor at the top-left; while taking keys, it starts the slide-out at speed 16. During
     * either slide it does nothing.
     */
    public final void openMenu() {
        if (menuState == 0) {
            menuState = 1;
            slideSpeed = 32;
            // The shift binds after the subtraction: (176 - 80) >> 1 = 48.
            menuX = 176 - cellSize * 4 >> 1;
            menuY = 220 + cellSize * 4;
            cursorCol = 0;
            cursorRow = 0;
            // Item 2 matches none of the closing actions in updateMenu, so a menu closed without a
            // pick does nothing when it shuts.
            selectedItem = 2;
            return;
        }
        if (menuState == 2) {
            menuState = 3;
            slideSpeed = 16;
        }
    }

    /**
     * Runs one frame of the picker for the current menuState.
     */
    public final void updateMenu() {
        switch (menuState) {
            case 0:
                return;

            case 1:
                // Slide in, slowing by one each frame but never below 4. From y 300 it moves 32,
                // 31, 30, 29, 28 to reach 150, which is under 160 (220 - 60), so keys are taken
                // from the fifth frame.
                menuY -= slideSpeed;
                slideSpeed--;
                if (slideSpeed < 4) {
                    slideSpeed = 4;
                }
                if (menuY < 220 - cellSize * 3) {
                    menuState = 2;
                }
                GameView.levelManager.musicPlaying = false;
                // There is no break: the sliding frame also runs the key handling of state 2.
                selectionMade = false;

            case 2:
                // Keys act on release: a held key sets its latch, and the frame it is seen up with
                // the latch set raises the press flag, which the code below clears along with the
                // latch.
                if (GameView.key2Held) {
                    lastUpHeld = true;
                }
                if (GameView.key8Held) {
                    lastDownHeld = true;
                }
                if (GameView.key4Held) {
                    lastLeftHeld = true;
                }
                if (GameView.key6Held) {
                    lastRightHeld = true;
                }
                if (GameView.key5Held) {
                    lastFireHeld = true;
                }
                if (!GameView.key2Held && lastUpHeld) {
                    upPressed = true;
                }
                if (!GameView.key8Held && lastDownHeld) {
                    downPressed = true;
                }
                if (!GameView.key4Held && lastLeftHeld) {
                    leftPressed = true;
                }
                if (!GameView.key6Held && lastRightHeld) {
                    rightPressed = true;
                }
                if (!GameView.key5Held && lastFireHeld) {
                    firePressed = true;
                }
                if (upPressed) {
                    lastUpHeld = false;
                    upPressed = false;
                    // Rows wrap between 0 and 1 and columns between 0 and 3.
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 1;
                    }
                }
                if (downPressed) {
                    downPressed = false;
                    lastDownHeld = false;
                    cursorRow++;
                    if (cursorRow > 1) {
                        cursorRow = 0;
                    }
                }
                if (leftPressed) {
                    leftPressed = false;
                    lastLeftHeld = false;
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 3;
                    }
                }
                if (rightPressed) {
                    rightPressed = false;
                    lastRightHeld = false;
                    cursorCol++;
                    if (cursorCol > 3) {
                        cursorCol = 0;
                    }
                }
                if (firePressed) {
                    firePressed = false;
                    lastFireHeld = false;
                    // Only a slot with an item id and nonzero stock for the current map can be
                    // picked, and unlimited stock of -1 counts as nonzero. A pick leaves
                    // selectionMade set and starts the slide-out at speed 8.
                    if (slotItems[cursorCol][cursorRow] > 0 && inventory[GameView.levelManager.currentMap][slotItems[cursorCol][cursorRow]][0] != 0) {
                        selectionMade = true;
                        selectedItem = slotItems[cursorCol][cursorRow];
                        menuState = 3;
                        slideSpeed = 8;
                        return;
                    }
                    return;
                }
                return;

            case 3:
                // Slide out, speeding up by one each frame; once past y 260 (220 + 40) the menu
                // closes and acts on selectedItem. From y 150 at speed 8 this takes ten frames:
                // 158, 167, 177, 188, 200, 213, 227, 242, 258, 275.
                menuY += slideSpeed;
                slideSpeed++;
                if (menuY > 220 + cellSize * 2) {
                    menuState = 0;
                    // Item 8 ends the turn at levelManager's position without launching a shot.
                    if (selectedItem == 8) {
                        endTurnAt(GameView.levelManager.getX(), GameView.levelManager.getY());
                    }
                    // Items 23, 21, 25 and 27 set gameScreen.state to 0 and raise pendingScreen,
                    // with pendingScreenId set to the item.
                    if (selectedItem == 23) {
                        GameView.gameScreen.state = 0;
                        pendingScreen = true;
                        pendingScreenId = 23;
                    }
                    if (selectedItem == 21) {
                        GameView.gameScreen.state = 0;
                        pendingScreen = true;
                        pendingScreenId = 21;
                    }
                    if (selectedItem == 25) {
                        GameView.gameScreen.state = 0;
                        pendingScreen = true;
                        pendingScreenId = 25;
                    }
                    if (selectedItem == 27) {
                        GameView.gameScreen.state = 0;
                        pendingScreen = true;
                        pendingScreenId = 27;
                    }
                    // Item 7 marks the current map in levelUnlocked and ends the turn with size 16
                    // at levelManager's position.
                    if (selectedItem == 7) {
                        GameView.levelManager.levelUnlocked[GameView.levelManager.currentMap] = true;
                        GameView.gameScreen.state = 1;
                        GameView.levelManager.explosionSize = 16;
                        GameView.gameScreen.releaseShot(GameView.levelManager.getX(), GameView.levelManager.getY(), 16);
                    }
                    // Item 6 writes -500 into entry 13 of the current slot's level row and sets
                    // state 1 with size 32, without calling releaseShot.
                    if (selectedItem == 6) {
                        GameView.levelManager.levels[GameView.levelManager.currentMap][GameView.levelManager.slot][13] = -500;
                        GameView.gameScreen.state = 1;
                        GameView.levelManager.explosionSize = 32;
                    }
                }
                return;

        }
    }

    public static boolean wasSelected() {
        return selectionMade;
    }

    /**
     * Returns the picked item and clears selectionMade, so wasSelected reports each pick only
     * until it is taken.
     */
    public final int consumeSelection() {
        selectionMade = false;
        return selectedItem;
    }

    /**
     * The grid is drawn in every state except 0, at its current slide position.
     */
    public final void renderMenu(Graphics g) {
        switch (menuState) {
            case 0:
                return;

            case 1:
                drawCells(g, menuX, menuY) ;
                return;

            case 2:
                drawCells(g, menuX, menuY) ;
                return;

            case 3:
                drawCells(g, menuX, menuY) ;
                return;

        }
    }

    /**
     * Draws one cell at a map tile converted to screen coordinates by spriteLoader, and only when
     * ShotScreen.mode is 0.
     */
    public final void drawBlock(int tileX, int tileY, int cellType, int rotation, int state) {
        switch (ShotScreen.mode) {
            case 0:
                drawCell(SpriteCanvas.graphics, GameView.spriteLoader.toScreenX(tileX), GameView.spriteLoader.toScreenY(tileY), cellType, state);
                return;

        }
    }

    /**
     * Paints one cell: a fill coloured by state (0 grey, 1 cyan, 2 red), a brighter border, and
     * then the type's frame from GameView.wiiiStripFrames at x + cellSize / 2 and 5 pixels above
     * the bottom edge.
     */
    public final void drawCell(Graphics g, int x, int y, int type, int state) {
        try {
            // An available cell (state 1) whose stock is zero is drawn grey; an out-of-range type
            // is ignored here.
            if (state == 1 && inventory[GameView.levelManager.currentMap][type][0] == 0) {
                state = 0;
            }
        } catch (Exception exception) {
        }
        // Any other state value keeps whatever colour the Graphics already had.
        switch (state) {
            case 0:
                g.setColor(grayLevel, grayLevel, grayLevel);
                break;

            case 1:
                g.setColor(0, grayLevel, grayLevel);
                break;

            case 2:
                g.setColor(192, 0, 0);
                break;

        }
        g.fillRect(x, y, cellSize, cellSize) ;
        switch (state) {
            case 0:
                g.setColor(192, 192, 192 );
                break;

            case 1:
                g.setColor(0, 192, 192 );
                break;

            case 2:
                g.setColor(255, 0, 0 );
                break;

        }
        // Top and left lines start at the corner; the right and bottom lines sit 2 pixels in from
        // the far edges and stop short of the corners.
        g.drawLine(x, y, x + cellSize - 2, y          ) ;
        g.drawLine(x, y, x,  y + cellSize - 2        ) ;
        g.drawLine(x + cellSize - 2, y + 2, x + cellSize - 2, y + cellSize - 3) ;
        g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 2, y + cellSize - 2) ;
        GameView.spriteLoader.paintSprite(g, GameView.wiiiStripFrames[type], x + (cellSize >> 1), y + cellSize - 5, 0, 0);
    }

    /**
     * Lays out the 4-by-2 grid at a 22-pixel pitch starting 2 pixels left of x, and for the cursor
     * cell also draws an info box above the grid with the item's name and, for a positive count,
     * the count itself. Example: the cursor at column 1, row 1 points at slotItems[1][1] = 7,
     * drawn at (x + 20, y + 22).
     */
    private void drawCells(Graphics g, int x, int y) {
        for (slotRow = 0; slotRow < 2; slotRow++) {
            for (slotCol = 0; slotCol < 4; slotCol++) {
                cellX = slotCol * (cellSize + 2) + x - 2;
                cellY = slotRow * (cellSize + 2) + y;
                try {
                    // Cell kind is 0 for an empty slot, 1 for a slot holding an item, and 2 under
                    // the cursor.
                    if (slotItems[slotCol][slotRow] == 0) {
                        cellKind = 0;
                    } else {
                        cellKind = 1;
                    }
                    if (cursorCol == slotCol && cursorRow == slotRow) {
                        cellKind = 2;
                        try {
                            if (slotItems[slotCol][slotRow] > 0 && inventory[GameView.levelManager.currentMap][slotItems[slotCol][slotRow]][0] != 0) {
                                // A positive count gets a text area that starts further right so
                                // the count fits at the left; a negative count, which the picker
                                // treats as unlimited, shows the name alone.
                                if (inventory[GameView.levelManager.currentMap][slotItems[slotCol][slotRow]][0] > 0) {
                                    g.setColor(0);
                                    g.fillRect(x - 22, y - 40, 124, 38);
                                    ScrollMenu.setArea(x - 8, y - 36, 113, 32);
                                    // itemNameIds is indexed by item id minus 1, so only item ids 1
                                    // to 8 have a name.
                                    ScrollMenu.addItem(itemNameIds[slotItems[slotCol][slotRow] - 1], 0);
                                    ScrollMenu.paintItemsOnly(g);
                                    g.setColor(0xffff00);
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    g.drawString("" + inventory[GameView.levelManager.currentMap][slotItems[slotCol][slotRow]][0], x - 17, y - 38, 20);
                                } else {
                                    g.setColor(0);
                                    g.fillRect(x - 22, y - 40, 124, 38);
                                    ScrollMenu.setArea(x - 20, y - 36, 118, 32);
                                    ScrollMenu.addItem(itemNameIds[slotItems[slotCol][slotRow] - 1], 0);
                                    ScrollMenu.paintItemsOnly(g);
                                }
                            }
                        } catch (Exception exception1) {
                        }
                    }
                    // A slot with no stock is drawn with frame 0 instead of its own item's frame.
                    if (inventory[GameView.levelManager.currentMap][slotItems[slotCol][slotRow]][0] == 0) {
                        drawCell(g, cellX, cellY, 0, cellKind);
                    } else {
                        drawCell(g, cellX, cellY, slotItems[slotCol][slotRow], cellKind);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets one shot type's stock on a level, then forces types 8, 2, 6 and 7 back to -1, so
     * setting any of those four has no lasting effect. Out-of-range indexes are caught and
     * printed.
     */
    public static void setCount(int level, int shotType, int count) {
        try {
            inventory[level][shotType][0] = count;
            inventory[level][8][0] = -1;
            inventory[level][2][0] = -1;
            inventory[level][6][0] = -1;
            inventory[level][7][0] = -1;
            return;
        } catch (Exception err) {
            err.printStackTrace();
            return;
        }
    }

    /**
     * Adds to one type's stock and then resets types 8, 2, 6 and 7 to -1 as setCount does; unlike
     * setCount, it does not catch bad indexes.
     */
    public static void addCount(int level, int shotType, int count) {
        inventory[level][shotType][0] += count;
        inventory[level][8][0] = -1;
        inventory[level][2][0] = -1;
        inventory[level][6][0] = -1;
        inventory[level][7][0] = -1;
    }
}
