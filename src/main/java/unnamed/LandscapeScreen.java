package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Landscape lander mode.
 * The player steers the saucer with the worm onto the landing pad using limited
 * fuel, while gravity and a per-round wind act on it. Landing slowly enough
 * scores the remaining fuel; hitting the pad too fast or the terrain costs a worm.
 */
public final class LandscapeScreen extends BaseScreen {

    /** 1 = flying, 2 = exploding, 3 = landed. */
    public static int subState     = 1;
    public static int wormX        = 0;
    public static int wormY        = 0;
    public static int currentRound;
    public static int worms        = 0;

    public boolean fromMap;
    /** Score: remaining fuel summed over the landed rounds. */
    public int     score;
    /** Frames to display the round banner. */
    public int     roundLabelTimer = 24;
    /** True once the first load step has been started. */
    public boolean loaded  = false;

    // -------------------------------------------------------------------------
    // Physics — velocity values are fixed-point (right-shift by 16 for pixels)
    // -------------------------------------------------------------------------

    /** Fuel remaining (1024 = full). */
    public int power    = 1024;
    /** Gravity added to the vertical velocity each frame (fixed-point). */
    public int accel    = 1 << 16;
    /** Worm world-X in fixed-point (×65536). */
    public int worldX   = 0;
    /** Worm world-Y in fixed-point (×65536). */
    public int worldY   = 0;
    /** Horizontal velocity (fixed-point). */
    public int velX     = 0;
    /** Vertical velocity (fixed-point). */
    public int velY     = 0;
    /** Start point of the segment tested against the terrain (fixed-point). */
    public int prevWorldX = 0;
    /** Start point of the segment tested against the terrain (fixed-point). */
    public int prevWorldY = 0;

    /** Frames remaining in the worm + UFO explosion animation. */
    public int    explodeTimer  = 0;
    /** Frames remaining in the landing animation. */
    public int    landTimer     = 0;
    /** Wind for this round (-100..100), added to the horizontal velocity each frame. */
    public int    windForce     = 0;
    /** Maximum wind speed for this round; scales up with round number. */
    public int    maxWind       = 0;
    /** Loop counter for the ground strip. */
    public int loopCtr;
    /** Pixel interval between tick marks on the aim reticle. */
    public int markerStep;
    /** Current tick position along the reticle scales. */
    public int reticleOffset;
    /** Length of a long reticle tick-mark (px); also the arrow depth. */
    public int arrowLen  = 6;
    /** Length of a short reticle tick-mark (px); also the arrow half-width. */
    public int arrowWidth = 3;
    /** Horizontal offset of the velocity arrow on the bottom scale. */
    public int velHArrowX;
    /** Vertical offset of the velocity arrow on the left scale. */
    public int velVArrowY;

    /** Landing pad bounds {x, y, w, h} checked every frame. */
    public int[][] tileHitbox = new int[][] {
        {225, 150, 7 * 9, 16}
    };

    /** Index into the worm frame tables. */
    public int skinIndex = 0;
    /** Animation counter (0-2). */
    public int wormAnimPhase = 0;
    /** True if the fire key is currently held. */
    public boolean firePressed = false;

    // -------------------------------------------------------------------------
    // Explosion / debris variables
    // -------------------------------------------------------------------------
    public int saucerX, saucerY,
        bodyX, bodyY,
        bodyVelX,
        saucerVelX,
        saucerVelY,
        bodyVelY,
        explodeFrame  = 0;
    /** True once the game is over and the final score is shown. */
    public boolean gameOver  = false;
    /** Frames since the game ended; drives the fade to black. */
    public int dissolveTimer;
    /** Frames left to show the pause icon; negative = hidden. */
    public int blinkCounter = -1;
    /** Time of the previous frame, used to detect a stall. */
    public long lastTickTime = 0;

    // -------------------------------------------------------------------------
    // Game flow
    // -------------------------------------------------------------------------

    public final void begin(boolean fromMap) {
        WormsCanvas.particles.deactivateAll();
        this.fromMap = fromMap;
        score = 0;
        WormsCanvas.battleScreen.resetBlasts();
        GameView.layoutIndex = 0;
        currentRound = 1;
        worms        = 3;
        subState     = 1;
        wormX        = 256;
        wormY        = 0;
        explodeTimer = 0;
        landTimer    = 0;
        roundLabelTimer = 24;
        maxWind      = 0;
        windForce    = 0;
        power        = 1024;
        accel        = 1 << 16;
        worldX       = 256 * 65536;
        worldY       = 0;
        velX         = 0;
        velY         = 0;
        prevWorldX   = 0;
        prevWorldY   = 0;
        gameOver = false;
        GameView.landscapeIndex = 1;
        WormsCanvas.battleScreen.landscapeId   = 4;
        try {
            // Release the previous backdrop before loading the next one.
            WormsCanvas.battleScreen.backdropImage = null;
            Thread.sleep(250L);
            WormsCanvas.battleScreen.backdropImage = Image.createImage("/landscape2_backdrop.png");
            new Sprite(WormsCanvas.battleScreen.backdropImage,
                    WormsCanvas.battleScreen.backdropImage.getWidth(),
                    WormsCanvas.battleScreen.backdropImage.getHeight());
            WormsCanvas.landscapeCapFrames = WormsCanvas.spriteLoader.loadFrames("worms_landscape2cap.png", 32, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the flag makes the next isReady() call pause the battle screen before loading.
        loaded = false;
        WormsCanvas.battleScreen.setOrientation(0);
    }

    public final boolean isReady() {
        // The first call after begin pauses the battle screen once. Later calls only run load
        // steps until one reports done.
        if (!loaded) {
            WormsCanvas.battleScreen.pause();
            loaded = true;
        }
        return WormsCanvas.battleScreen.runLoadStep();
    }

    /**
     * Draws the vertical fuel gauge on the left edge of the screen.
     * Fill colour goes red → dark red → yellow → green as fuel rises.
     */
    private void drawPowerGauge(final Graphics g) {
        g.setColor(0xff0000);
        // Thresholds: up to 128 red, 129–256 dark red, 257–512 yellow, above 512 green.
        if (power > 128) g.setColor(0xa00000);
        if (power > 256) g.setColor(0xa0a000);
        if (power > 512) g.setColor(0x00a000);
        // Bar height scales fuel to 282 px. At power 1024 it is drawn from y 8 with height 282. At
        // 512 it starts at 149 with height 141. A negative power gives a negative height.
        g.fillRect(4, 8 + (282 * (1024 - power) >> 10), 4, 282 * power >> 10);
        g.drawRect(4, 8, 4, 281);
    }

    // -------------------------------------------------------------------------
    // Update — one game tick
    // -------------------------------------------------------------------------

    public final void update() {
        // Soft key or pause request while playing hands over to the screen manager.
        if ((WormsCanvas.consumeSoftLeft() || WormsCanvas.paused) && !gameOver) {
            WormsCanvas.screenManager.openPauseMenu(false);
        }

        // After game over only the action key is read. Each tick here grows the black curtain
        // drawn in render().
        if (gameOver) {
            if (WormsCanvas.consumeAction()) {
                WormsCanvas.screenManager.openSelectMenu(fromMap);
            }
            dissolveTimer++;
            return;
        }

        switch (subState) {
            case 1: // flying
                // Gravity is reset here every tick, overriding the 1 << 16 set in begin: 8192
                // is 1/8 px/frame². From rest the 8 px/frame cap is reached after 64 frames.
                accel = 1024 * 8;
                prevWorldX = worldX; prevWorldY = worldY;
                worldX += velX; worldY += velY;
                // The world is 1024 px wide and 512 px tall. Position is clamped in whole pixels,
                // and the fraction is dropped only when a clamp fires.
                if ((worldX >> 16) > (1023)) {
                    worldX = (1023) * 65536;
                }
                if (worldX < 0) {
                    worldX = 0;
                }
                if ((worldY >> 16) > (511)) {
                    // Worm fell off the bottom — explode on screen boundary.
                    worldY = 511 * 65536;
                    WormsCanvas.battleScreen.spawnBlast(worldX >> 16, worldY >> 16, 32);
                    // A fall off the bottom gets a longer explosion, 100 ticks, than a crash, 64.
                    explodeTimer = 100;
                    subState = 2;
                    saucerX  = 120; saucerY  = 149;
                    bodyX    = 120; bodyY    = 149;
                    bodyVelX = WormsCanvas.randomBelow(8) - 4;
                    saucerVelX = WormsCanvas.randomBelow(8) - 4;
                    bodyVelY = -10;
                    saucerVelY = -6;
                }
                if (worldY < 0) {
                    worldY = 0;
                }
                velY += accel;
                if ((velY >> 16) > (8)) {
                    velY = 8 * 65536;
                }
                // Wind is scaled by 512: windForce 100 adds 51200, about 0.78 px/frame², and
                // windForce 3 adds 1536.
                velX += windForce << 9;
                if ((velX >> 16) < (-8)) {
                    velX = (-8) * 65536;
                }
                if ((velX >> 16) > (8)) {
                    velX = (8) * 65536;
                }

                // Check for a touchdown on the landing pad.
                if (isInsideBox(0, wormX, wormY)) {
                    // Both speed tests use coarse units, so the cut-offs are uneven. Vertically,
                    // velY >> 15 counts half-pixels: falling at 1 px/frame (65536) gives 2 and
                    // explodes, while rising fails past -0.5 px/frame. Horizontally, velX >> 18
                    // counts 4-pixel steps: a rightward speed fails only at the 8 px/frame clamp
                    // (524288 >> 18 = 2), a leftward one once it is faster than -4 px/frame.
                    if (Math.abs(velY >> 15) > 1 || Math.abs(velX >> 18) > 1) {
                        WormsCanvas.battleScreen.spawnBlast(worldX >> 16, worldY >> 16, 32);
                        explodeTimer = 64;
                        subState = 2;
                        saucerX  = 120; saucerY  = 149;
                        bodyX    = 120; bodyY    = 149;
                        bodyVelX = WormsCanvas.randomBelow(8) - 4;
                        saucerVelX = WormsCanvas.randomBelow(8) - 4;
                        bodyVelY = -10;
                        saucerVelY = -6;
                    } else {
                        landTimer = 64;
                        subState  = 3;
                    }
                }

                if (WormsCanvas.gun.traceLine(
                        prevWorldX >> 16, prevWorldY >> 16,
                        worldX >> 16, worldY >> 16)) {
                    // Snaps the worm to the solid point reported by traceLine. Velocities are
                    // halved with an arithmetic shift, so -1 stays -1.
                    worldX = WormsCanvas.gun.hitX << 16;
                    worldY = WormsCanvas.gun.hitY << 16;
                    prevWorldX = WormsCanvas.gun.hitX << 16;
                    prevWorldY = WormsCanvas.gun.hitY << 16;
                    velX >>= 1;
                    velY >>= 1;
                    WormsCanvas.battleScreen.spawnBlast(WormsCanvas.gun.hitX,
                            WormsCanvas.gun.hitY, 32);
                    explodeTimer = 64;
                    subState = 2;
                    saucerX  = 120; saucerY = 149;
                    bodyX    = 120; bodyY   = 149;
                    bodyVelX = WormsCanvas.randomBelow(8) - 4;
                    saucerVelX = WormsCanvas.randomBelow(8) - 4;
                    bodyVelY = -10;
                    saucerVelY = -6;
                }

                // Key 4: thrust to the left.
                if (WormsCanvas.key4Held && power > 0) {
                    power--; power--; power--; power--;
                    velX -= 16384;
                    if ((velX >> 16) < (-8)) {
                        velX = (-8) * 65536;
                    }
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + WormsCanvas.randomBelow(8),
                            (worldY >> 16) + WormsCanvas.randomBelow(8) - 4, 262144,
                            (WormsCanvas.randomBelow(4) - 2) << 15, 20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + WormsCanvas.randomBelow(8),
                            (worldY >> 16) + WormsCanvas.randomBelow(8) - 4, 262144,
                            (WormsCanvas.randomBelow(4) - 2) << 15, 20, 0);
                }
                // Key 6: thrust to the right.
                if (WormsCanvas.key6Held && power > 0) {
                    power--; power--; power--; power--;
                    velX += 16384;
                    if ((velX >> 16) > (8)) {
                        velX = (8) * 65536;
                    }
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) - WormsCanvas.randomBelow(8),
                            (worldY >> 16) + WormsCanvas.randomBelow(8) - 4, -262144,
                            (WormsCanvas.randomBelow(4) - 2) << 15, 20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) - WormsCanvas.randomBelow(8),
                            (worldY >> 16) + WormsCanvas.randomBelow(8) - 4, -262144,
                            (WormsCanvas.randomBelow(4) - 2) << 15, 20, 0);
                }
                // Key 2: thrust upward, at double fuel cost.
                if (WormsCanvas.key2Held && power > 0) {
                    // The power > 0 check comes before the 8-unit cost, so fuel at 4 can end at
                    // -4. The sideways keys cost 4 and stop at exactly 0. Full fuel gives 256
                    // frames of sideways thrust or 128 of upward.
                    power--; power--; power--; power--; power--; power--; power--; power--;
                    // Gravity of 8192 was already added this tick, so holding up gives a net
                    // upward change of 8192, about 1/8 px/frame².
                    velY -= 16384;
                    if ((velY >> 16) < (-8)) {
                        velY = (-8) * 65536;
                    }
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + (WormsCanvas.randomBelow(8) - 4),
                            (worldY >> 16) + WormsCanvas.randomBelow(8), (WormsCanvas.randomBelow(4) - 2) << 15, 262144,
                            20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + (WormsCanvas.randomBelow(8) - 4),
                            (worldY >> 16) + WormsCanvas.randomBelow(8), (WormsCanvas.randomBelow(4) - 2) << 15, 262144,
                            20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + (WormsCanvas.randomBelow(8) - 4),
                            (worldY >> 16) + WormsCanvas.randomBelow(8), (WormsCanvas.randomBelow(4) - 2) << 15, 262144,
                            20, 0);
                    WormsCanvas.particles.spawnParticle(GameView.puffType, (worldX >> 16) + (WormsCanvas.randomBelow(8) - 4),
                            (worldY >> 16) + WormsCanvas.randomBelow(8), (WormsCanvas.randomBelow(4) - 2) << 15, 262144,
                            20, 0);
                }
                // Key 5: fire (tracks held state).
                if (WormsCanvas.key5Held) {
                    firePressed = true;
                }
                if (!WormsCanvas.key5Held && firePressed) {
                    firePressed = false;
                }
                break;
            case 2: // exploding
                WormsCanvas.particles.updateParticles(512);
                WormsCanvas.battleScreen.updateFlakes(); WormsCanvas.battleScreen.updateBlasts();
                explodeTimer--;
                if (explodeTimer <= 0) {
                    subState = 1;
                    worldX = 256 * 65536; worldY = 0;
                    velX = 0; velY = 0;
                    prevWorldX = 0; prevWorldY = 0;
                    power = 1024;
                    // A worm is lost only when the explosion finishes. Reaching 0 sets gameOver
                    // with subState already back to 1.
                    worms--;
                    if (worms == 0) {
                        dissolveTimer = 0;
                        gameOver = true;
                    }
                }
                break;
            case 3: // landed
                WormsCanvas.particles.updateParticles(512);
                WormsCanvas.battleScreen.updateFlakes(); WormsCanvas.battleScreen.updateBlasts();
                landTimer--;
                if (landTimer <= 0) {
                    // Fuel is scored when the landing animation ends, not at touchdown. It is the
                    // amount left at the moment of landing.
                    score += power;
                    subState = 1;
                    worldX = 256 * 65536; worldY = 0;
                    velX = 0; velY = 0;
                    prevWorldX = 0; prevWorldY = 0;
                    power = 1024;
                    currentRound++;
                    roundLabelTimer = 24;
                    if (currentRound > 2) {
                        maxWind += 3;
                    }
                    // A map game ends after the fourth landing. Otherwise the game ends only when
                    // worms reaches 0.
                    if (fromMap && currentRound > 4) {
                        gameOver = true;
                        dissolveTimer = 0;
                    }
                    // maxWind is still 0 in round 2 and grows by 3 per round from round 3, so
                    // round n has maxWind 3(n-2). It first passes 100 in round 36, which is when
                    // the clamps below take effect.
                    windForce = WormsCanvas.randomBelow(maxWind << 1) - maxWind;
                    if (windForce > (100)) {
                        windForce = (100);
                    }
                    if (windForce < (-100)) {
                        windForce = (-100);
                    }
                    WormsCanvas.battleScreen.setWindForce(windForce);
                }
                break;
        }
        // In the exploding and landed states, particles and flakes are stepped twice per tick: once
        // in the case and once here.
        WormsCanvas.particles.updateParticles(512);
        WormsCanvas.battleScreen.updateFlakes(); WormsCanvas.battleScreen.updateBlasts();
    }

    // -------------------------------------------------------------------------
    // Rendering helpers
    // -------------------------------------------------------------------------

    /** Draws the landing pad strip: left cap, middle pieces, right cap. */
    private void drawGroundStrip(int x, int y, int length) {
        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.landscapeCapFrames, x, y + 32, 0, 0);
        loopCtr = 1;
        while (loopCtr < length) {
            WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.landscapeCapFrames, x + (loopCtr << 5), y + 32, 1, 0);
            loopCtr++;
        }
        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.landscapeCapFrames, x + (loopCtr << 5), y + 32, 2, 0);
    }

    /** Returns true if the point (px, py) is inside the given hitbox. */
    private boolean isInsideBox(int index, int px, int py) {
        // Comparisons are strict, so the edges are outside. The pad {225, 150, 63, 16} accepts x
        // 226–287 and y 151–165.
        if (px > tileHitbox[index][0] && px < tileHitbox[index][0] + tileHitbox[index][2]) {
            if (py > tileHitbox[index][1] && py < tileHitbox[index][1] + tileHitbox[index][3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the aiming reticle centred at anchor point (cx, cy)
     * with half-size r, plus velocity indicator arrows on the two scales.
     */
    private void drawAimReticle(Graphics g, int cx, int cy, int r) {
        g.setColor(0x00a000);
        g.drawLine(cx - r, cy + r, cx - r, cy - r);
        g.drawLine(cx - r, cy + r, cx + r, cy + r);

        markerStep    = r >> 4;
        reticleOffset = 0;
        // With r = 64, markerStep is 4. Each pass draws one long tick and three short ones, so
        // long ticks fall every 16 px. The loop runs 8 times and ends at offset 128, the far end,
        // where the final long tick is drawn.
        while (reticleOffset < r << 1) {
            g.drawLine(cx - r - arrowLen, cy - r + reticleOffset, cx - r, cy - r + reticleOffset);
            g.drawLine(cx - r + reticleOffset, cy + r + arrowLen, cx - r + reticleOffset, cy + r);
            reticleOffset += markerStep;
            g.drawLine(cx - r - arrowWidth, cy - r + reticleOffset, cx - r, cy - r + reticleOffset);
            g.drawLine(cx - r + reticleOffset, cy + r + arrowWidth, cx - r + reticleOffset, cy + r);
            reticleOffset += markerStep;
            g.drawLine(cx - r - arrowWidth, cy - r + reticleOffset, cx - r, cy - r + reticleOffset);
            g.drawLine(cx - r + reticleOffset, cy + r + arrowWidth, cx - r + reticleOffset, cy + r);
            reticleOffset += markerStep;
            g.drawLine(cx - r - arrowWidth, cy - r + reticleOffset, cx - r, cy - r + reticleOffset);
            g.drawLine(cx - r + reticleOffset, cy + r + arrowWidth, cx - r + reticleOffset, cy + r);
            reticleOffset += markerStep;
        }
        g.drawLine(cx - r - arrowLen, cy - r + reticleOffset, cx - r, cy - r + reticleOffset);
        g.drawLine(cx - r + reticleOffset, cy + r + arrowLen, cx - r + reticleOffset, cy + r);
        // Centre marks are drawn at twice the long-tick length.
        g.drawLine(cx - r - (arrowLen << 1), cy, cx - r, cy);
        g.drawLine(cx, cy + r + (arrowLen << 1), cx, cy + r);

        // Draw live velocity indicator arrows.
        velHArrowX = (velX == 0) ? 0 : (velX >> 13);
        velVArrowY = (velY == 0) ? 0 : (velY >> 13);

        // Same tests as the touchdown check in update, so an arrow turns red exactly when
        // landing now would explode. Keep them in step.
        if (Math.abs(velX >> 18) > 1) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0x00ff00);
        }
        g.fillTriangle(cx + velHArrowX, cy + r, cx + velHArrowX + arrowWidth, cy + r + arrowLen,
                cx + velHArrowX - arrowWidth, cy + r + arrowLen);

        if (Math.abs(velY >> 15) > 1) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0x00ff00);
        }
        g.fillTriangle(cx - r, cy + velVArrowY, cx - r - arrowLen, cy + velVArrowY + arrowWidth,
                cx - r - arrowLen, cy + velVArrowY - arrowWidth);
    }

    // -------------------------------------------------------------------------
    // Render
    // -------------------------------------------------------------------------

    public final void render(final Graphics g) {
        // The shared view size is set on every render.
        GameView.orientation = 0;
        GameView.screenWidth  = 240;
        GameView.screenHeight = 298;
        wormX = worldX >> 16;
        wormY = worldY >> 16;

        g.setClip(0, 0, 240, 298);
        WormsCanvas.spriteLoader.setCamera(wormX, wormY);
        WormsCanvas.battleScreen.drawLandscapeBackground(g);
        WormsCanvas.battleScreen.drawBackFlakes(g);
        WormsCanvas.battleScreen.drawScene(g);

        // Length 4 draws a cap, three middle pieces and a cap at 32 px steps, from x 225 to 353.
        // It is drawn 32 px below the hitbox top.
        drawGroundStrip(tileHitbox[0][0], tileHitbox[0][1], 4);
        WormsCanvas.particles.drawParticles(g, 512, 0);

        switch (subState) {
            case 1: // flying
                // Phase cycles 0, 1, 2. After >> 1 that selects frames 0, 0, 1, so frame 1 shows
                // one frame in three.
                wormAnimPhase++;
                if (wormAnimPhase > 2) {
                    wormAnimPhase = 0;
                }
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormMoveFrames[skinIndex],
                        115, 139, wormAnimPhase >> 1, 0);
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, 120, 149, wormAnimPhase >> 1, 0);
                drawAimReticle(g, 120, 149, 64);
                drawPowerGauge(g);
                break;
            case 2: // exploding
                // Explosion motion is advanced per rendered frame. The vertical deltas start at
                // -10 and -6 and grow by 1, so both pieces rise and then fall.
                saucerX   += saucerVelX; bodyX   += bodyVelX;
                saucerY   += saucerVelY; bodyY   += bodyVelY;
                bodyVelY++; saucerVelY++;
                explodeFrame++;
                // Wraps the explosion animation to frames 0–15.
                explodeFrame &= 15;
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormBigHitFrames[skinIndex],
                        bodyX, bodyY, explodeFrame, 0);
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, saucerX, saucerY, 0, 0);
                break;
            case 3: // landed
                wormAnimPhase++;
                if (wormAnimPhase > 2) {
                    wormAnimPhase = 0;
                }
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.wormWinFrames[skinIndex],
                        120, 139, wormAnimPhase >> 1, 0);
                WormsCanvas.spriteLoader.drawSprite(g, WormsCanvas.saucerFrames, 120, 149, 0, 0);
                break;
        }

        WormsCanvas.battleScreen.startCharge();
        // Keeps the worm at screen row 149, where the saucer and reticle are drawn.
        WormsCanvas.battleScreen.viewY = wormY - 149;
        WormsCanvas.battleScreen.drawWaterBand(g); WormsCanvas.battleScreen.drawFrontFlakes(g);

        // HUD: score and remaining worms, each with its label.
        WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 2, 16, 20, WormsCanvas.styleYellow);
        WormsCanvas.spriteLoader.drawScreenNumber(score, 24, 40, WormsCanvas.styleYellow);
        WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 55, 240, 16, 24, WormsCanvas.styleYellow);
        WormsCanvas.spriteLoader.drawScreenNumber(worms, 240 - (WormsCanvas.renderer.textWidth(55) >> 1), 40,
                WormsCanvas.styleYellow);

        // Blinking round banner with the round number at the start of a round.
        if (roundLabelTimer > 0) {
            // Bit 2 toggles every 2 frames, so the 24-frame banner shows 6 times. The timer counts
            // rendered frames.
            if ((roundLabelTimer & 2) > 0) {
                WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 53, 120, 46, 17, WormsCanvas.styleYellow);
                WormsCanvas.spriteLoader.drawScreenNumber(currentRound, 120, 70, WormsCanvas.styleYellow);
            }
            roundLabelTimer--;
        }

        if (gameOver) {
            // 16 frames × 18 px covers 288 px. From frame 16 the whole 298 px screen is filled and
            // the score is shown.
            if (dissolveTimer < 16) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, dissolveTimer * 18);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 298);
                // Final score label and value, centred.
                WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, 54, 120, 149, 17, WormsCanvas.styleYellow);
                WormsCanvas.spriteLoader.drawScreenNumber(score, 120, 173, WormsCanvas.styleYellow);
                WormsCanvas.screenManager.paintSoftKeys(g, -1, 0);
            }
        }

        drawTimerIcon(g);
    }

    /**
     * Shows a blinking pause icon for a while after the frame loop resumes
     * from a gap of more than a second.
     */
    private void drawTimerIcon(Graphics g) {
        if (gameOver) {
            return;
        }
        // A gap of more than 1000 ms between rendered frames restarts the icon. The timestamp is
        // taken every frame, so only a real stall triggers it.
        if (System.currentTimeMillis() - lastTickTime > 1000L) {
            blinkCounter = 128;
        }
        lastTickTime = System.currentTimeMillis();
        if (blinkCounter < 0) {
            return;
        }
        blinkCounter--;
        // Steady while the counter is above 32, then blinks every 2 frames until the counter goes
        // negative.
        if (blinkCounter > 32 || (blinkCounter & 2) != 0) {
            WormsCanvas.gun.drawCell(g, 204, 262, 0, 1);
            g.setColor(0);
            g.fillRect(206, 264, 16, 16);
            g.setColor(255, 0, 0);
            g.fillRect(209, 267, 3, 10);
            g.fillRect(216, 267, 3, 10);
        }
    }

}
