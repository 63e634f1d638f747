/*
 * Runs the game's frame loop and top-level state machine on a GameCanvas. start launches a thread
 * whose run loop requests a repaint roughly every 50 ms, and paint dispatches on the static state.
 * INIT builds the screens, INTRO plays until the screen manager finishes, and LOADING loads one
 * asset step per frame. After that, MENU, GAME and MINIGAME hand each frame to their screens, and
 * ERROR shows the stored error code. Key events only set static flags, which the screens read and
 * clear through the consume methods. The theme player and all loaded frame handles are static too
 * and shared with the rest of the game.
 */
package unnamed;

import com.torvato.novusapp.NovusMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class WormsCanvas extends GameCanvas implements Runnable {

    // === Constructor ===
    public WormsCanvas() {
        super(false); // false = key events are not suppressed
    }

    // === Game Loop ===

    public final void start() {
        // running is set before the thread starts, because run leaves its loop as soon as it sees
        // it false.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        Runtime.getRuntime();
        // begin runs once on the game thread before the first repaint is requested.
        screenManager.begin();
        
        while (running) {
            // A gap of more than 4 seconds between frames is treated as a pause
            if (timeoutArmed && lastFrameTime != 0 && 
                (System.currentTimeMillis() > lastFrameTime + 4000)) {
                // The check only applies once loading has armed it and after the first pass has
                // stamped lastFrameTime, so a slow load is not taken as a pause.
                paused = true;
                // Only the menu takes the pause here. A battle or a mini-game reads paused on its
                // own next update and opens the pause menu (ScreenManager.update would clear the
                // flag and leave the game running).
                if (state == STATE_MENU) screenManager.update();
            }
            // Stamped on every pass, so the gap measured is between consecutive loop passes.
            lastFrameTime = System.currentTimeMillis();
            
            try {
                // The sleep tops each pass up to 50 ms: if the repaint call took 12 ms the thread
                // sleeps 38. A pass that already took 50 ms or more still sleeps frameDelayMs, 15
                // by default.
                long frameStart = System.currentTimeMillis();
                repaint();
                long elapsed = System.currentTimeMillis() - frameStart;
                
                if (elapsed < 50) {
                    Thread.sleep(50 - elapsed);
                } else {
                    Thread.sleep(frameDelayMs);
                }
            } catch (Exception e) {
            }
        }
        
        // Reached once running is cleared, which the error screen does on its soft key; the music
        // is stopped before the MIDlet is killed.
        if (!running) {
            stopTheme();
            NovusMidlet.midlet.kill_midlet();
        }
    }

    // === Rendering ===

    public final void paint(Graphics g) {
        // Demo mode: hand over to the screen manager after 4 minutes
        if (demoMode && demoAllowed && 
            (System.currentTimeMillis() - idleSince > 240000)) {
            // setActive(false) is called and the overlay is drawn instead of a frame; the state
            // machine and the painting guard below are skipped.
            screenManager.setActive(false);
            screenManager.drawOverlay(g, false);
            return;
        }

        try {
            // Re-entry guard: a paint that starts while another is still running returns at once,
            // and that frame is skipped.
            if (painting) return;
            painting = true;

            // Set default font
            g.setFont(Renderer.font);

            // The overlay Graphics is set every frame, before any state work.
            SpriteLoader.setGraphics(g);

            // Error state intercept
            if (errorCode > 0) state = STATE_ERROR;

            // Main state machine
            switch (state) {
                // Unknown state values draw nothing.
                default:
                    break;

                case STATE_MENU:
                    // Menu logic runs inside paint, so the menu only advances when a paint
                    // happens.
                    screenManager.update();
                    screenManager.render(g);
                    break;

                case STATE_GAME:
                    // A pending switch returns to the menu and resets orientation. It then leaves
                    // the switch without drawing this frame.
                    if (screenManager.switchRequested) {
                        state = STATE_MENU;
                        battleScreen.setOrientation(0);
                        screenManager.switchRequested = false;
                        break;
                    }
                    // The battle screen gets two updates per painted frame, the first with
                    // secondPass false and the second with it true, then one render; secondPass
                    // stays true until the next frame.
                    secondPass = false;
                    battleScreen.update();
                    secondPass = true;
                    battleScreen.update();
                    battleScreen.render(g);
                    break;

                case STATE_MINIGAME:
                    if (screenManager.switchRequested) {
                        // Same return-to-menu handling as the battle state.
                        state = STATE_MENU;
                        battleScreen.setOrientation(0);
                        screenManager.switchRequested = false;
                        break;
                    }
                    // currentMiniGame must be 0..3, and the slots are filled in STATE_INIT.
                    miniGames[currentMiniGame].update();
                    miniGames[currentMiniGame].render(g);
                    break;

                case STATE_LOADING:
                    // Loading screen with progress bar
                    if (loadStep < 0x23) {
                        // Below step 35 (0x23) a white screen with dark text is shown, and from 35
                        // to 69 a black one with white text. From 70 on, the splash appears with a
                        // progress bar, so with 100 steps each screen covers roughly a third of
                        // the load.
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(0);
                        g.drawString("NORTHWIND GAMES \u00ae", 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (loadStep < 0x46) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(255, 255, 255);
                        g.drawString("BLUE HARBOR STUDIO", 120, 149, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        // The splash image was loaded at step 2, well before this branch first
                        // draws it at step 70.
                        g.setColor(0);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        
                        g.setColor(255, 255, 255);
                        // Draw Splash at (120, 0)
                        g.drawImage(splashImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
                        
                        g.setColor(0);
                        // The bar is a 102 x 8 black frame whose yellow fill starts 1 pixel in and
                        // is loadStep pixels wide. At step 80 the fill covers 80 of the 100 inner
                        // pixels, and because the state leaves LOADING at step 100, the drawn fill
                        // never passes 99.
                        g.fillRect(69, 282, 102, 8);
                        g.setColor(0xffff00);
                        g.fillRect(70, 283, loadStep, 6);
                    }

                    // Loading runs after drawing, one step per call; true means every step is
                    // done.
                    if (loadNextAsset()) {
                        System.gc();
                        try {
                            // getAppProperty returns null when the attribute is absent, so equals
                            // throws and the catch turns demo mode off; only the exact value true
                            // enables it.
                            demoMode = (((MIDlet) NovusMidlet.midlet).getAppProperty("Demo-Enabled")
                                    .equals("true"));
                        } catch (Exception e) {
                            demoMode = false;
                        }
                        // Turning demo mode on clears demoAllowed, which keeps the four-minute
                        // demo hand-over in paint off until it is set again.
                        if (demoMode) demoAllowed = false;
                        state = STATE_MENU;
                        battleScreen.setOrientation(0);
                        // The theme starts as the menu opens, and the 4-second pause check is
                        // armed from here on.
                        playTheme();
                        timeoutArmed = true;
                    }
                    break;

                case STATE_INIT:
                    // State moves to INTRO first, so this block runs only once. The four team
                    // screens fill every slot of miniGames.
                    state = STATE_INTRO;
                    Startup.init();
                    // Slot order fixes the currentMiniGame numbers: 0 to 3 select these four
                    // screens in this order.
                    miniGames[0] = new GameScreen();
                    miniGames[1] = new CpuTeam();
                    miniGames[2] = new LandscapeScreen();
                    miniGames[3] = new NetworkTeam();
                    gun.loadSprites();
                    break;

                case STATE_INTRO:
                    // The intro is drawn each frame until the screen manager reports it finished;
                    // loading starts drawing on the frame after.
                    if (screenManager.isFinished()) {
                        state = STATE_LOADING;
                    } else {
                        screenManager.renderScreen(g);
                    }
                    break;

                case STATE_ERROR:
                    g.setColor(255, 0, 0);
                    // A fixed 240 x 298 area is filled, unlike the loading screens, which use the
                    // canvas size.
                    g.fillRect(0, 0, 240, 298);
                    g.setColor(0, 0, 0);
                    g.drawString("MPSOA:", 2, 2,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("Error code: ")
                            .append(errorCode).toString(), 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("Exception: ")
                            .append(lastException.getMessage()).toString(), 16,
                            32, Graphics.TOP | Graphics.LEFT);
                    // The left soft key on this screen ends the game loop, which then stops the
                    // music and kills the MIDlet.
                    if (consumeSoftLeft()) {
                        running = false;
                    }
                    break;
            }

            // Reset on both the normal and the exception path; otherwise one thrown exception
            // would leave the guard set and block every later paint.
            painting = false;
        } catch (Exception e) {
            painting = false;
            // Exceptions from any state are printed and swallowed; the frame is lost, but the next
            // repaint runs the state machine again.
            e.printStackTrace();
        }
    }

    public final void hideNotify() {
        // Sets the pause flag and stops the theme, ignoring a MediaException from stop. Neither
        // this method nor showNotify restarts the music.
        paused = true;
        try {
            if (themePlayer != null) {
                themePlayer.stop();
            }
        } catch (MediaException mediaException) {
            return;
        }
    }

    public final void showNotify() {
        // Clears every keypad and direction flag, so a key released while the canvas was hidden
        // does not stay held; the soft-key flags are left as they were.
        key1Held = false;
        key7Held = false;
        key9Held = false;
        key2Held = false;
        key8Held = false;
        key4Held = false;
        key6Held = false;
        key5Held = false;
    }

    // === Input Handling ===

    public final void keyPressed(int keyCode) {
        // Code -10 is dropped before anything is stored, so it does not overwrite keyCode.
        if (keyCode == -10) {
            return;
        }
        WormsCanvas.keyCode = keyCode;

        switch (WormsCanvas.keyCode) {
            // Each soft key sets its own flag and clears the other, so only the latest soft key is
            // pending: -7 maps to softLeftHeld and -6 to softRightHeld.
            case -7:
                softLeftHeld = true;
                softRightHeld = false;
                return;

            case -6:
                softLeftHeld = false;
                softRightHeld = true;
                return;
        }

        // Computed before the digit switch but used only when no digit case returns.
        gameAction = this.getGameAction(WormsCanvas.keyCode);

        // Digits are matched first, so keypad 1, 2, 4 to 9 set their flags directly and never
        // reach the game-action mapping.
        switch (WormsCanvas.keyCode) {
            case KEY_NUM1:
                key1Held = true;
                return;

            case KEY_NUM7:
                key7Held = true;
                return;

            case KEY_NUM9:
                key9Held = true;
                return;

            case KEY_NUM4:
                key4Held = true;
                return;

            case KEY_NUM8:
                key8Held = true;
                return;

            case KEY_NUM2:
                key2Held = true;
                return;

            case KEY_NUM6:
                key6Held = true;
                return;

            case KEY_NUM5:
                key5Held = true;
                return;

            // These four keys return here, so whatever getGameAction maps them to cannot set a
            // direction or fire flag.
            case '0':
            case '3':
            case '*':
            case '#':
                return;
        }

        // Arrow and select keys reuse the keypad flags: RIGHT sets key6Held, UP key2Held, DOWN
        // key8Held, LEFT key4Held and FIRE key5Held, so one flag covers both ways of pressing.
        switch (gameAction) {
            case RIGHT:
                key6Held = true;
                return;

            case UP:
                key2Held = true;
                return;

            case DOWN:
                key8Held = true;
                return;

            case LEFT:
                key4Held = true;
                return;

            case FIRE:
                key5Held = true;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        WormsCanvas.keyCode = keyCode;

        switch (WormsCanvas.keyCode) {
            // Releasing either soft key clears both soft flags, so a press that was not consumed
            // before release is lost.
            case -7:
                softLeftHeld = false;
                softRightHeld = false;
                return;

            case -6:
                softLeftHeld = false;
                softRightHeld = false;
                return;
        }

        gameAction = getGameAction(WormsCanvas.keyCode);

        // Same order as keyPressed: digits first, then the swallowed keys, then game actions
        // mapped onto the keypad flags.
        switch (WormsCanvas.keyCode) {
            case KEY_NUM1:
                key1Held = false;
                return;

            case KEY_NUM7:
                key7Held = false;
                return;

            case KEY_NUM9:
                key9Held = false;
                return;

            case KEY_NUM4:
                key4Held = false;
                return;

            case KEY_NUM8:
                key8Held = false;
                return;

            case KEY_NUM2:
                key2Held = false;
                return;

            case KEY_NUM6:
                key6Held = false;
                return;

            case KEY_NUM5:
                key5Held = false;
                return;

            case '0':
            case '3':
            case '*':
            case '#':
                return;
        }

        switch (gameAction) {
            case RIGHT:
                key6Held = false;
                return;

            case UP:
                key2Held = false;
                return;

            case DOWN:
                key8Held = false;
                return;

            case LEFT:
                key4Held = false;
                return;

            case FIRE:
                key5Held = false;
                break;
        }
    }

    // === Input Consumption ===

    public static boolean consumeSoftRight() {
        // Returns true once per press: the flag is cleared on read, so a second call returns false
        // until the key is pressed again.
        if (softRightHeld) {
            softRightHeld = false;
            return true;
        }
        return false;
    }

    public static boolean consumeSoftLeft() {
        if (softLeftHeld) {
            softLeftHeld = false;
            return true;
        }
        return false;
    }

    /**
     * With swapSoftKeys true (the default) the right soft key is the action key; with false, the
     * left one is.
     */
    public static boolean consumeAction() {
        if (swapSoftKeys) {
            if (softRightHeld) {
                softRightHeld = false;
                return true;
            }
        } else if (softLeftHeld) {
            softLeftHeld = false;
            return true;
        }
        return false;
    }

    /**
     * Always checks the soft key opposite to consumeAction, so one press cannot count as both
     * action and back.
     */
    public static boolean consumeBack() {
        if (swapSoftKeys) {
            if (softLeftHeld) {
                softLeftHeld = false;
                return true;
            }
        } else if (softRightHeld) {
            softRightHeld = false;
            return true;
        }
        return false;
    }

    // === Random Number Generator ===

    public static int randomBelow(int bound) {
        // A bound of 0 returns 0 instead of dividing by zero.
        if (bound == 0) return 0;
        // Java's % keeps the sign of nextInt, so a negative remainder is shifted up: nextInt -7
        // with bound 5 gives -2, then 3. For a positive bound the result lies in 0 to bound - 1.
        int result = random.nextInt() % bound;
        if (result < 0) result += bound;
        return result;
    }

    // === Asset Loading ===

    private boolean loadNextAsset() {
        // Each call runs the step named by loadStep, then advances it and sleeps 50 ms. Step
        // numbers with no case only advance the counter.
        try {
            switch (loadStep) {
                case 0: // Load the theme music
                    loadTheme();
                    break;

                case 1:
                    // Frame sets are kept as the ints that loadFrames returns, not as images.
                    arrowFrames = spriteLoader.loadFrames("worms_arrow.png", 16, 24);
                    break;

                case 2: // Splash
                    splashImage = Image.createImage(new StringBuffer().append("/").append(ScreenManager.assetBase).append(".png").toString());
                    break;

                case 3:
                    crosshairFrames = spriteLoader.loadFrames("worms_crosshair.png", 24, 24);
                    break;

                case 4:
                    // Steps 4 to 10 each load two frame sets into slot 0 of the per-team arrays.
                    wormMoveFrames[0] = spriteLoader.loadFrames("worms2008_norm_move_X17Y19.png", 17, 19);
                    wormBigHitFrames[0] = spriteLoader.loadFrames("worms_normworm_bighit_XY25.png", 25, 25);
                    break;

                case 5:
                    wormJumpFrames[0] = spriteLoader.loadFrames("worms_normworm_jump_X10Y25.png", 10, 25);
                    wormDeathFrames[0] = spriteLoader.loadFrames("worms_normworm_death_X19Y24.png", 19, 24);
                    break;

                case 6:
                    wormRocketAimFrames[0] = spriteLoader.loadFrames("worms2008_norm_rocketaim_X18Y20.png", 18, 20);
                    wormWinFrames[0] = spriteLoader.loadFrames("worms_norm_win_X17Y32.png", 17, 32);
                    break;

                case 7:
                    timeFragFrames[0] = spriteLoader.loadFrames("worms_timefrag_norm.png", 14, 19);
                    clusterFragFrames[0] = spriteLoader.loadFrames("worms_clusterfrag_norm.png", 18, 21);
                    break;

                case 8:
                    robosheepFrames[0] = spriteLoader.loadFrames("worms_robosheep_norm.png", 17, 21);
                    teleportFrames[0] = spriteLoader.loadFrames("worms_norm_teleport_XY21.png", 21, 21);
                    break;

                case 9:
                    backflipFrames[0] = spriteLoader.loadFrames("worms_norm_backflip_XY25.png", 25, 25);
                    laserRifleFrames[0] = spriteLoader.loadFrames("worms_norm_laserrifle_X22Y19.png", 22, 19);
                    break;

                case 10:
                    jetpackFrames[0] = spriteLoader.loadFrames("worms_norm_jetpack_X16Y25.png", 16, 25);
                    astroPunchFrames[0] = spriteLoader.loadFrames("worms_astropunch_norm.png", 17, 19);
                    break;

                case 11: // All teams share the first team's frames
                    excavatorFrames[0] = spriteLoader.loadFrames("worms_excavator_norm.png", 23, 24);
                    // Copying the handles loads nothing new; slots 4 to 7 of each 8-entry array
                    // are left at 0.
                    wormMoveFrames[1] = wormMoveFrames[0];
                    wormBigHitFrames[1] = wormBigHitFrames[0];
                    wormJumpFrames[1] = wormJumpFrames[0];
                    wormDeathFrames[1] = wormDeathFrames[0];
                    wormRocketAimFrames[1] = wormRocketAimFrames[0];
                    wormWinFrames[1] = wormWinFrames[0];
                    timeFragFrames[1] = timeFragFrames[0];
                    clusterFragFrames[1] = clusterFragFrames[0];
                    robosheepFrames[1] = robosheepFrames[0];
                    teleportFrames[1] = teleportFrames[0];
                    backflipFrames[1] = backflipFrames[0];
                    laserRifleFrames[1] = laserRifleFrames[0];
                    jetpackFrames[1] = jetpackFrames[0];
                    astroPunchFrames[1] = astroPunchFrames[0];
                    excavatorFrames[1] = excavatorFrames[0];
                    wormMoveFrames[2] = wormMoveFrames[0];
                    wormBigHitFrames[2] = wormBigHitFrames[0];
                    wormJumpFrames[2] = wormJumpFrames[0];
                    wormDeathFrames[2] = wormDeathFrames[0];
                    wormRocketAimFrames[2] = wormRocketAimFrames[0];
                    wormWinFrames[2] = wormWinFrames[0];
                    timeFragFrames[2] = timeFragFrames[0];
                    clusterFragFrames[2] = clusterFragFrames[0];
                    robosheepFrames[2] = robosheepFrames[0];
                    teleportFrames[2] = teleportFrames[0];
                    backflipFrames[2] = backflipFrames[0];
                    laserRifleFrames[2] = laserRifleFrames[0];
                    jetpackFrames[2] = jetpackFrames[0];
                    astroPunchFrames[2] = astroPunchFrames[0];
                    excavatorFrames[2] = excavatorFrames[0];
                    wormMoveFrames[3] = wormMoveFrames[0];
                    wormBigHitFrames[3] = wormBigHitFrames[0];
                    wormJumpFrames[3] = wormJumpFrames[0];
                    wormDeathFrames[3] = wormDeathFrames[0];
                    wormRocketAimFrames[3] = wormRocketAimFrames[0];
                    wormWinFrames[3] = wormWinFrames[0];
                    timeFragFrames[3] = timeFragFrames[0];
                    clusterFragFrames[3] = clusterFragFrames[0];
                    robosheepFrames[3] = robosheepFrames[0];
                    teleportFrames[3] = teleportFrames[0];
                    backflipFrames[3] = backflipFrames[0];
                    laserRifleFrames[3] = laserRifleFrames[0];
                    jetpackFrames[3] = jetpackFrames[0];
                    astroPunchFrames[3] = astroPunchFrames[0];
                    excavatorFrames[3] = excavatorFrames[0];
                    break;

                case 36:
                    // Steps 12 to 35 have no case and only advance the counter.
                    impactFragFrames = spriteLoader.loadFrames("worms_impactfrag_frames.png", 12, 12);
                    break;

                case 37:
                    ripFrames = spriteLoader.loadFrames("sf_rip.png", 14, 20);
                    break;

                case 38:
                    largeExplosionFrames = spriteLoader.loadFrames("worm_largeexplosion_X57Y63.png", 57, 63);
                    break;

                case 39:
                    rocketFlameFrames = spriteLoader.loadFrames("worm_rocketflame_XY09.png", 9, 9);
                    break;

                case 40:
                    saucerFrames = spriteLoader.loadFrames("worms_saucer_X40Y32.png", 40, 32);
                    break;

                case 41:
                    wiiIconFrames = spriteLoader.loadFrames("worms_wiiiconstrip24px.png", 16, 16);
                    break;

                case 42:
                    timeFragSheet = spriteLoader.loadFrames("worms_timefrag_frames.png", 14, 14);
                    break;
                case 44:
                    proxMineOffFrames = spriteLoader.loadFrames("worms_proxmineoff_XY11.png", 11, 11);
                    break;
                case 45:
                    clusterFragSheet = spriteLoader.loadFrames("worms_clusterfrag_frames.png", 15, 15);
                    break;
                case 46:
                    bananaFrames = spriteLoader.loadFrames("worms_bananasmall_XY13.png", 13, 13);
                    break;

                case 49:
                    try {
                        // Errors are caught inside these two steps, so a missing wave image is
                        // printed and loading still advances.
                        battleScreen.frontWaveImage = Image.createImage("/worms_waterFG02_X64Y16.png");
                        new Sprite(battleScreen.frontWaveImage,
                                battleScreen.frontWaveImage.getWidth(),
                                battleScreen.frontWaveImage.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 50:
                    try {
                        battleScreen.backWaveImage = Image.createImage("/worms_waterBG02_X64Y16.png");
                        new Sprite(battleScreen.backWaveImage,
                                battleScreen.backWaveImage.getWidth(),
                                battleScreen.backWaveImage.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 51:
                    GameView.buildTrigTables();
                    break;

                case 56:
                    battleScreen.loadSprite(0xd, "landscape5_tile.png");
                    break;

                case 57:
                    fortressImage = spriteLoader.loadFrames("worms_fortress00.png", 28, 40);
                    break;

                case 58:
                    shieldGenImage = spriteLoader.loadFrames("worms_shieldgen00.png", 24, 32);
                    break;

                case 60:
                    proxMineOnFrames = spriteLoader.loadFrames("worms_proxmineon_XY11.png", 11, 11);
                    break;

                case 61:
                    thoughtBalloon = spriteLoader.loadFrames("worms_thoughtballoon_X32Y30.png", 32, 30);
                    break;

                case 62:
                    thoughtIcons = spriteLoader.loadFrames("worms_thoughticons_X13Y16.png", 13, 16);
                    break;

                case 63:
                    crateImage = spriteLoader.loadFrames("worms_crate_X26Y22.png", 22, 22);
                    break;
                case 66:
                    oilDrumImage = spriteLoader.loadFrames("worms_oildrum_X22Y24.png", 18, 24);
                    break;

                case 67:
                    dropCrateFrames = spriteLoader.loadFrames("worms_dropcrate_frames.png", 32, 44);
                    break;

                case 68:
                    healthImage = spriteLoader.loadFrames("worms_health_X26Y22.png", 22, 22);
                    break;

                case 69:
                    thoughtBalloon = spriteLoader.loadFrames("worms_thoughtballoon_X32Y30.png", 32, 30);
                    break;

                case 70:
                    thoughtIcons = spriteLoader.loadFrames("worms_thoughticons_X13Y16.png", 13, 16);
                    break;

                case 76:
                    atomPackFrames = spriteLoader.loadFrames("worms_atompack_frames.png", 11, 16);
                    break;

                case 77:
                    robosheepSheet = spriteLoader.loadFrames("worms_robosheep_frames.png", 18, 18);
                    break;

                case 78:
                    // Style indices are set here. LabelRenderer passes stylePlain, so anything
                    // drawn before this step uses 0.
                    styleWhite = 0;
                    styleRed = 1;
                    styleYellow = 2;
                    styleGreen = 3;
                    stylePlain = 4;
                    break;

                case 79:
                    // The language data is named from the same asset base as the splash image of
                    // step 2.
                    renderer.loadLanguage(ScreenManager.assetBase);
                    break;

                case 80:
                    annelCrystalImage = spriteLoader.loadFrames("worms_annelcrystal_X18Y21.png", 18, 21);
                    break;
                case 81:
                    saucerPlatformImage = spriteLoader.loadFrames("worms_saucerplatform_XY32.png", 32, 32);
                    break;
                case 82:
                    airstrikeMissileImage = spriteLoader.loadFrames("worms_airstrike_missile.png", 11, 13);
                    break;
                case 83:
                    Image.createImage("/worms_girderH_X32Y08.png");
                    break;
                case 84:
                    numberStripWhite = spriteLoader.loadFrames("worms_numberstrip.png", 12, 12);
                    break;
                case 85:
                    numberStripRed = spriteLoader.loadFrames("worms_numberstrip_red.png", 12, 12);
                    break;
                case 86:
                    numberStripYellow = spriteLoader.loadFrames("worms_numberstrip_yellow.png", 12, 12);
                    break;
                case 87:
                    numberStripGreen = spriteLoader.loadFrames("worms_numberstrip_green.png", 12, 12);
                    // Yellow becomes the current number strip once all four colours are loaded.
                    numberStripCurrent = numberStripYellow;
                    break;
                case 90:
                    surrenderFlagImage = spriteLoader.loadFrames("worms_surrenderflag_X54Y27.png", 54, 27);
                    break;


            }


            // Reached only if the step threw nothing; an exception goes to the outer catch, skips
            // the increment, and the same step is retried on the next call.
            loadStep++;
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            // True once loadStep reaches loadStepCount, that is after step 99 with the default of
            // 100.
            if (loadStep >= loadStepCount) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // === Audio Playback ===

    private static void loadTheme() {
        try {
            // The player is created only once, and later calls leave an existing one alone. It is
            // realized and prefetched now so start has less to do, and a loop count of -1 repeats
            // the tune until stopped. On a MediaException or IOException the method just returns,
            // and playTheme and stopTheme both check for a null player.
            if (themePlayer == null) {
                themeStream = NovusMidlet.midlet.getClass()
                        .getResourceAsStream("/theme.mid");
                themePlayer = Manager.createPlayer(themeStream, "audio/midi");
                themePlayer.realize();
                themePlayer.prefetch();
                themePlayer.setLoopCount(-1);
                return;
            }
        } catch (MediaException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static void playTheme() {
        // With sound switched off, this stops the theme instead of starting it.
        if (ScreenManager.soundEnabled == false) {
            stopTheme();
            return;
        }

        try {
            if (themePlayer != null) {
                // start on a stopped player resumes from where it stopped.
                themePlayer.start();
            }
        } catch (MediaException mediaException) {
            return;
        }
    }

    public static void stopTheme() {
        try {
            if (themePlayer != null) {
                themePlayer.stop();
                themePlayer.realize();
                themePlayer.prefetch();
            }

        } catch (MediaException mediaException) {
            return;
        }
    }

    // === States ===
    public static final int STATE_MENU = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_MINIGAME = 3;
    public static final int STATE_LOADING = 4;
    public static final int STATE_INIT = 5;
    public static final int STATE_INTRO = 6;
    /**
     * Entered from paint whenever errorCode is above 0, whatever the current state.
     */
    public static final int STATE_ERROR = 7;

    // === Fields ===
    public static boolean swapSoftKeys = true;
    /**
     * Sleep used by run when a pass already took 50 ms or more.
     */
    public static int frameDelayMs = 15;
    /**
     * Start of the idle period that paint compares against four minutes.
     */
    public static long idleSince;
    public static boolean demoMode;
    public static boolean demoAllowed;
    public static boolean exitRequested;
    public static String statusText;
    public static Thread gameThread;
    public static boolean running;
    public static MenuScreen particles = new MenuScreen();
    public static GameView battleScreen = new GameView();
    public static BandDecoder bandDecoder = new BandDecoder();
    public static SoundBank mapObjects = new SoundBank();
    public static MissionHandler campaign = new MissionHandler();
    public long lastFrameTime = 0L;
    public static boolean timeoutArmed = false;
    /**
     * Every run begins in INIT, which paint moves to INTRO on its first frame.
     */
    public static int state = STATE_INIT; // Start at INIT state
    public static SpriteLoader spriteLoader = new SpriteLoader();
    public static ScreenManager screenManager = new ScreenManager();
    public static WormManager wormManager = new WormManager();
    public static Gun gun = new Gun();
    public static LabelRenderer labelRenderer = new LabelRenderer();
    /**
     * Filled in the INIT state and indexed by currentMiniGame.
     */
    public static BaseScreen[] miniGames = new BaseScreen[4];
    public static Startup startup = new Startup();
    public static int currentMiniGame;
    public static Image splashImage;
    public static boolean secondPass = false;
    /**
     * Only values above 0 switch paint to the error screen; -1 means no error.
     */
    public static int errorCode = -1;
    public static Exception lastException;
    /**
     * Guards against overlapping paint calls; cleared at the end of every paint, including one
     * that throws.
     */
    public static boolean painting = false;
    /**
     * Set by the 4-second frame-gap check and by hideNotify.
     */
    public static boolean paused = false;
    public static Random random;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Seeded from the clock so each run gets a different sequence.
        random = new Random(System.currentTimeMillis() | 0xface0ffL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The flags for keypad 4, 6, 2 and 8 also take LEFT, RIGHT, UP and DOWN, and key5Held takes
     * FIRE. Readers such as LabelRenderer clear a flag to take a press only once.
     */
    public static boolean key4Held;
    public static boolean key6Held;
    public static boolean key2Held;
    public static boolean key8Held;
    public static boolean key5Held;
    public static boolean key1Held;
    public static boolean key7Held;
    public static boolean key9Held;
    /**
     * Set by the soft keys and cleared by the consume methods or on release.
     */
    public static boolean softRightHeld;
    public static boolean softLeftHeld;
    public static int gameAction;
    public static int keyCode;
    public static InputStream themeStream;
    public static int arrowFrames;
    public static int crosshairFrames;
    /**
     * Indexed by team; only slots 0 to 3 are filled during loading, all with the same handle.
     */
    public static int[] wormMoveFrames = new int[8];
    public static int[] wormBigHitFrames = new int[8];
    public static int[] wormJumpFrames = new int[8];
    public static int[] wormDeathFrames = new int[8];
    public static int[] wormRocketAimFrames = new int[8];
    public static int[] wormWinFrames = new int[8];
    public static int[] timeFragFrames = new int[8];
    public static int[] wormHitFrames = new int[8];
    public static int[] clusterFragFrames = new int[8];
    public static int[] wormIdleFrames = new int[8];
    public static int[] robosheepFrames = new int[8];
    public static int[] teleportFrames = new int[8];
    public static int[] backflipFrames = new int[8];
    public static int[] wormRopeFrames = new int[8];
    public static int[] laserRifleFrames = new int[8];
    public static int[] jetpackFrames = new int[8];
    public static int[] astroPunchFrames = new int[8];
    public static int[] excavatorFrames = new int[8];
    public static int ripFrames;
    public static int largeExplosionFrames;
    public static int impactFragFrames;
    public static int rocketFlameFrames;
    public static int timeFragSheet;
    public static int mineFrames;
    public static int proxMineOffFrames;
    public static int proxMineOnFrames;
    public static int clusterFragSheet;
    public static int bananaFrames;
    public static int spareFrames1;
    public static int spareFrames2;
    public static int robosheepSheet;
    public static int atomPackFrames;
    public static int saucerFrames;
    public static int wiiIconFrames;
    public static int thoughtBalloon;
    public static int thoughtIcons;
    public static int crateImage;
    public static int landscapeCapFrames;
    public static int oilDrumImage;
    public static int dropCrateFrames;
    public static int healthImage;
    /**
     * Style indices are all 0 until loading step 78 assigns them.
     */
    public static int styleYellow;
    public static int styleRed;
    public static int stylePlain;
    public static int styleGreen;
    public static int styleWhite;
    public static int annelCrystalImage;
    public static int saucerPlatformImage;
    public static int fortressImage;
    public static int shieldGenImage;
    public static int airstrikeMissileImage;
    public static int numberStripWhite;
    public static int numberStripRed;
    public static int numberStripYellow;
    public static int numberStripGreen;
    /**
     * Points at one of the four strips; yellow after loading.
     */
    public static int numberStripCurrent;
    public static int surrenderFlagImage;
    /**
     * Loading progress, and also the progress bar's fill width in pixels.
     */
    public int loadStep = 0;
    /**
     * Number of loading steps; it also keeps the bar fill within the 100-pixel inner width.
     */
    public int loadStepCount = 100;
    public static Renderer renderer = new Renderer();
    public static String[] stringTableA = new String[0];
    public static String[] stringTableB = new String[0];
    public static String[] stringTableC = new String[0];
    /**
     * Created once by loadTheme; stays null if creation failed.
     */
    public static Player themePlayer;
}
