/*
 * Drives the game's front-end: the start-up language and sound prompts, a set of numbered menu
 * screens, a campaign map where a UFO flies between planet nodes, loading screens, and a saved
 * progress record. isFinished and renderScreen run the start-up prompts; isFinished returns true
 * once sound has been answered. After that, update and render run each frame. update advances any
 * running transition and the loading work, then passes keys to updateMap on the map screen or to
 * updateMenu elsewhere. Screen changes go through startTransition (animated: the rows fall out and
 * drop in) or setScreen (immediate). Progress, sound flags and best scores live in statics and are
 * saved through a 512-byte little-endian buffer.
 */
package unnamed;

import com.torvato.novusapp.NovusMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ScreenManager {
    /**
     * While set, update hands each frame to SplashScreen.openLink and render to
     * SplashScreen.paintSplash, except on pause screen 24. Main-menu row 5 sets it when
     * gameLinkEnabled is true.
     */
    public static boolean gameLinkActive = false;
    /**
     * init reads this once from the GameLinkEnabled application property. It decides whether the
     * main menu gets the extra row with text 142, and whether row 5 starts the link hand-off or
     * opens the quit prompt.
     */
    public static boolean gameLinkEnabled;
    // The Game-Link address read by begin, and whether its prompt is open
    public String gameLink;
    public boolean linkPromptShown;
    /**
     * Screen size used by every layout here. It stays zero until init sets 240 by 298, so anything
     * laid out before the first isFinished call sees a zero-sized area.
     */
    private int width;
    private int height;
    /**
     * Index of the current screen into menuItems. The same number selects the case in update,
     * updateMenu and render, so every screen number needs a row in menuItems as well as its cases
     * there.
     */
    private int screen;
    /**
     * Highlighted row of the current list, or the highlighted team on screen 12. Every screen
     * change sets it back to 0.
     */
    private int selection;
    /**
     * Orientation passed to battleScreen.setOrientation when play starts or resumes. Options row 1
     * flips it between 0 and 1. Menus and mini-games use orientation 0.
     */
    private int displaySetting;
    /**
     * Set when a mission starts from the map and cleared for a custom game. It makes the pause
     * menu use screen 9 instead of 8, sends the return after play to the map, and makes screens 15
     * and 17 show the campaign briefing.
     */
    private boolean campaignMode;
    // Text ids of the items on each menu screen; -1 marks a screen without a list
    private int[][] menuItems = {
        null,
        { 26 },
        { 26 },
        // The fourth row is the custom game (selection 3 opens screen 12). Its text id was
        // missing; 34 is the unused id after 33 in this list's order.
        { 28, 29, 33, 34 },
        { 38, 39, 40, 41 },
        { -1 },
        { 107 },
        { 126, 127 },
        { 35, 24, 22, 36 },
        { 35, 37, 24, 22, 36 },
        { 104, 105 },
        { -1 },
        { -1 },
        { -1 },
        { 6 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { -1 },
        { 104 },
        { -1 },
        { -1 },
        { -1 }
    };
    /**
     * Extra space in the menuTop formula. It is added to height before halving, so every list sits
     * offsetY / 2 pixels below true centre.
     */
    private int offsetY = 0;
    /**
     * y of a list's first row, recomputed from the new screen's row count on every screen change.
     */
    private int menuTop = 40;
    /**
     * Horizontal shift added to the 120-pixel centre column of every list row.
     */
    private int menuOffsetX;
    /**
     * Vertical displacement of each list row in 1/256 pixel, drawn as itemOffset >> 8. Row 0's
     * value also moves the map, the team and planet pickers and the dialog box, so those screens
     * fall and bounce with the list. There are only 10 slots, so a list may not exceed 10 rows.
     */
    private int[] itemOffset = new int[10];
    /**
     * Per-row falling speed in 1/256 pixel per update. A negative value means the row is moving up
     * after a bounce.
     */
    private int[] itemSpeed = new int[10];
    /**
     * Base acceleration per update, scaled by (10 - row). At 80, row 0 gains 800 a frame and row 9
     * only 80, so upper rows leave first and land first.
     */
    private int gravity;
    /**
     * True while a screen change animates. Phase 0 blocks all input. Phase 1 lets update go on to
     * the new screen's input handling.
     */
    private boolean transitioning;
    /**
     * Destination of the running transition. It is copied into screen once row 0 has left the
     * bottom edge.
     */
    private int nextScreen;
    /**
     * 0 while the old rows fall off the bottom, 1 while the new rows drop in and bounce to rest.
     */
    private int transitionPhase;
    /**
     * Row counters kept as fields: drawIndex for paintMenuItems, itemIndex for every row loop in
     * update, the menu openers and setScreen.
     */
    private int drawIndex;
    private int itemIndex;
    private Sprite softKeyIcons;
    private Sprite spaceWorm;
    private Sprite wormEye;
    private Sprite planets;
    private Sprite moon;
    private Sprite boom;
    private Sprite nuke;
    private Sprite ring;
    private Sprite flags;
    private Sprite ufo;
    /**
     * Shared arrow sprite with 12 by 16 frames. Each use here first sets its reference pixel and
     * transform, because the previous draw may have left it mirrored.
     */
    public static Sprite markerSprite;
    private Sprite speaker;
    // Menu background, drawn by paintBackground
    private Image starsImage;
    private Image logoImage;
    private Image titleImage;
    /**
     * Worm position in 1/256 pixel. -12800 is 50 pixels left of the screen, beyond the -48-pixel
     * limit, so the first updateWorm picks a height and a rightward speed.
     */
    private int wormX = -12800;
    private int wormY;
    private int wormSpeedX;
    private int wormSpeedY;
    private int eyeFrame = 0;
    private long lastBlink;
    /**
     * Milliseconds before the eyes change pose. It starts at 750, and afterwards it is 150 plus
     * randomBelow(500).
     */
    private long blinkDelay = 750L;
    // Eye positions relative to the worm: {left x, left y, right x, right y}
    private final int[][] eyePositions = {
        {27, 16, 32, 18},
        {27, 11, 35, 14},
        {25, 15, 33, 18},
        {25, 18, 32, 21},
        {29, 11, 38, 15}
    };
    /**
     * Index 0 to 4 into languageBases and the flag frames. Start-up keys 2 and 8 wrap it around.
     * render checks for 1 to lay out one text as a wrapped dialog.
     */
    public static int selectedLanguage = 0;
    // Base names of the language resources, one per flag frame; assetBase is set from these once
    // the language is chosen.
    private static final String[] languageBases = {"english", "french", "italian", "german", "spanish"};
    /**
     * Resource base name of the confirmed language, set when the start-up choice is accepted.
     */
    public static String assetBase;
    /**
     * Start-up step: 0 picks the language, 1 asks about sound. isFinished and renderScreen both
     * branch on it.
     */
    private int startupPhase = 0;
    /**
     * Makes isFinished call init only on its first call.
     */
    public boolean firstRun = true;
    /**
     * Raised when the quit confirmation on screen 23 is accepted. Screens 14, 15 and 7 also clear
     * it as they run.
     */
    public boolean switchRequested = false;
    /**
     * Canvas state saved by openPauseMenu and openSelectMenu. Resuming from pause menu 8 or 9
     * restores it. Pause menu 8 compares it with STATE_MINIGAME to choose options screen 2 over
     * screen 1.
     */
    private int previousState;
    /**
     * While true, the loading screens call their setup step once per update. startTransition and
     * setScreen arm it for screens 14 and 15.
     */
    public boolean loading;
    /**
     * Updates counted since loading began, drawn as the width of the progress bar. The wait screen
     * 25 counts with it too.
     */
    public int loadProgress;
    /**
     * Screen to restore when the pause screen 24 is confirmed.
     */
    public int pausedScreen;
    /**
     * Consecutive updates in which the theme player reports media time 0. Once it passes 50, the
     * theme is started again.
     */
    public int silentFrames;
    public int linkBoxX;
    public int linkBoxY;
    public int linkBoxWidth;
    public int linkBoxHeight;
    public int linkTextOffset;
    /**
     * Screen to return to from options, help and the quit prompt. startTransition and setScreen
     * record it when entering screen 1, 2, 20 or 23.
     */
    private int returnScreen;
    /**
     * Static loop counter shared by countActiveTeams and the team drawing on screen 12.
     */
    private static int teamIndex;
    /**
     * Column of each of the four teams on screen 12: 0 left, 1 middle, 2 right. countActiveTeams
     * counts the entries that are not 1, and a custom game needs at least two.
     */
    public static int[] teamSides = {1, 1, 1, 1};
    // Map nodes: {{planet frame, decoration flags (1 moon, 2 ring), level, x, y}, {linked nodes}}
    private int[][][] levelMap = {
        {{0, 2, 1, 0, 0}, {1, 2}},
        {{3, 0, 2, 2560, -512}, {3, 4}},
        {{1, 0, 3, 2560, 512}, {4, 5}},
        {{1, 2, 4, 5120, -1024}, {6}},
        {{0, 0, 5, 5120, 0}, {6, 7}},
        {{2, 0, 6, 5120, 1024}, {7}},
        {{3, 2, 7, 7680, -512}, {8, 9}},
        {{2, 0, 8, 7680, 512}, {9, 10}},
        {{0, 2, 9, 10240, -1024}, {11}},
        {{3, 0, 10, 10240, 0}, {11}},
        {{1, 0, 11, 10240, 1024}, {11}},
        {{4, 0, 12, 12800, 0}, {-1}}
    };
    /**
     * Screen position of the map origin. paintMap clamps mapX horizontally and sets mapY to half
     * the screen height.
     */
    public int mapX;
    public int mapY;
    /**
     * Manual map scroll in pixels per update. Keys 4 and 6 build it up by one per update to
     * maxScroll either way, and it decays by one per update on release.
     */
    public int scrollSpeed;
    public int maxScroll;
    /**
     * Loop counters of paintMap, kept as fields.
     */
    public int nodeIndex;
    public int fromIndex;
    public int linkIndex;
    /**
     * Map decoration cycle: 0 waits for the next spawn, 1 plays the boom sprite, 2 plays the nuke
     * sprite. lastEffect is the time of the last spawn or frame step. effectX and effectY are the
     * pixel offset from node effectNode.
     */
    public int effectState = 0;
    public long lastEffect;
    public int effectX;
    public int effectY;
    public int effectNode;
    /**
     * Map sub-modes, checked by updateMap in this order: dialog, intro, flight, then free
     * hovering. miniGameChosen marks the second stage of the mid-flight dialog, after the game has
     * been drawn.
     */
    public boolean showingDialog = false;
    public boolean miniGameChosen = false;
    public boolean showingIntro = false;
    public boolean flying = false;
    public boolean midwayReached = false;
    /**
     * Flight state in map units of 1/16 pixel: start point, UFO position, target node, and the
     * fixed per-update step computed as distance / flightSteps.
     */
    public int flightStartX;
    public int flightStartY;
    public int ufoX;
    public int ufoY;
    public int targetX;
    public int targetY;
    public int flightSteps;
    public int flightStepX;
    public int flightStepY;
    /**
     * Hover velocity. Each update it accelerates by ufoAccel toward the target, and each axis is
     * capped at ufoMaxSpeed.
     */
    public int ufoSpeedX;
    public int ufoSpeedY;
    public int ufoAccel;
    public int ufoMaxSpeed;
    /**
     * Whether the UFO is painted after every planet (true) or just before the current planet,
     * which hides it behind that planet.
     */
    public boolean ufoInFront = true;
    /**
     * Camera position in pixels (map x >> 4). paintMap places it a quarter of the screen from the
     * left. cameraSpeed eases it back to the current node.
     */
    public int cameraX;
    public int cameraSpeed;
    /**
     * Seven parallel strokes per link. Offsets 0 and ±1 use the link colour; from the first ±2
     * onward the colour stays black, giving a three-pixel line with a two-pixel black border on
     * each side.
     */
    public int[] lineOffsets = {0, -1, 1, -2, 2, -3, 3};
    public int lineIndex;
    /**
     * Index into levelMap of the node the player stands on. It is saved with the progress.
     */
    public static int currentNode = 0;
    /**
     * Mission number passed to campaign.startMission and renderBriefing. It comes from the node's
     * level field, or is 13 for a custom game.
     */
    private static int currentLevel;
    private static int spare;
    /**
     * Set after a won mission. The map then lets the player pick one of the current node's links;
     * routeChoice indexes that link list.
     */
    private static boolean choosingRoute;
    private static int routeChoice;
    /**
     * Updates left before options row 0 can toggle sound again. Each toggle sets it to 25.
     */
    private int toggleCooldown;
    /**
     * soundEnabled is toggled in options and gates the theme-restart check in update. soundChosen
     * records the start-up answer. Both are saved.
     */
    public static boolean soundEnabled;
    public static boolean soundChosen;
    /**
     * The saved record is built and read here. savePos is the read or write cursor. byteValue and
     * byte0 to byte3 are scratch for writeInt and readInt.
     */
    private static byte[] saveBuffer = new byte[512];
    private static int savePos;
    private static RecordStore recordStore;
    private static byte byteValue;
    private static int byte0;
    private static int byte1;
    private static int byte2;
    private static int byte3;

    /**
     * Loads every menu sprite and image. A single catch covers them all, so one failing load
     * leaves that field and all later ones null. The frame sizes cut the strips: icons 18 by 18,
     * planets 38, moon 12, boom 8, nuke 21, ring 31 by 15, UFO 20 by 16, arrow 12 by 16, flags 48
     * by 32.
     */
    public ScreenManager() {
        try {
            softKeyIcons = new Sprite(Image.createImage("/menu_softkeyicons.png"), 18, 18);
            spaceWorm = new Sprite(Image.createImage("/menu_spaceworm.png"));
            wormEye = new Sprite(Image.createImage("/menu_wormeye.png"));
            speaker = new Sprite(Image.createImage("/speaker.png"));
            planets = new Sprite(Image.createImage("/menu_planets.png"), 38, 38);
            // Centres the planets' reference pixel, so setRefPixelPosition places a planet by its
            // middle. The map discs and the planet picker depend on this.
            planets.defineReferencePixel(planets.getWidth() >> 1, planets.getHeight() >> 1);
            moon = new Sprite(Image.createImage("/menu_moon.png"), 12, 12);
            boom = new Sprite(Image.createImage("/menu_boom.png"), 8, 8);
            nuke = new Sprite(Image.createImage("/menu_nuke.png"), 21, 21);
            ring = new Sprite(Image.createImage("/menu_ring.png"), 31, 15);
            ufo = new Sprite(Image.createImage("/menu_ufo.png"), 20, 16);
            markerSprite = new Sprite(Image.createImage("/menu_arrow.png"), 12, 16);
            flags = new Sprite(Image.createImage("/worms_flags.png"), 48, 32);
            starsImage = Image.createImage("/menu_stars.png");
            logoImage = Image.createImage("/menu_logo.png");
            titleImage = Image.createImage("/menu_title.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the fixed layout values and loads saved progress. Only isFinished calls it, on its
     * first call.
     */
    private void init() {
        // menuItems[0] is null only until the first init. The main-menu row list is built here
        // because its length depends on the GameLinkEnabled property.
        if(menuItems[0] == null) {
            try {
                // getAppProperty returns null for an absent property. equals then throws, and the
                // catch leaves the link disabled.
                gameLinkEnabled = NovusMidlet.midlet.getAppProperty("GameLinkEnabled").equals("true");
            } catch(Exception ignored) {
                gameLinkEnabled = false;
            }
            if(gameLinkEnabled) {
                menuItems[0] = new int[] {20, 21, 22, 23, 24, 142, 25};
            } else {
                menuItems[0] = new int[] {20, 21, 22, 23, 24, 25};
            }
        }
        // Layout uses a fixed 240 by 298 area rather than asking the canvas for its size.
        width = 240;
        height = 298;
        screen = 0;
        selection = 0;
        displaySetting = 0;
        gravity = 80;
        // Each init adds 60, and isFinished calls init only while firstRun is set.
        offsetY += 60;
        // Centres a list of rows spaced 24 pixels apart, shifted down by half of offsetY. With
        // offsetY 60 and the six-item main menu: (60 + 298 - 144) >> 1 = 107. The seven-item list
        // gives 95.
        menuTop = (offsetY + height - menuItems[0].length * 24) >> 1;
        // A valid saved record restores progress, sound flags and best scores. Otherwise
        // resetProgress starts the campaign at node 0, level 1.
        if(readSave()) {
            return;
        }
        resetProgress();
    }

    /**
     * Runs the two start-up prompts and returns true only once the sound question is answered. In
     * phase 0, keys 2 and 8 move through the five languages, wrapping between 0 and 4. Key 5 or
     * confirm then fixes assetBase and moves on. In phase 1, confirm sets soundEnabled and
     * soundChosen, and back clears both; either answer ends start-up. Every other call returns
     * false.
     */
    public final boolean isFinished() {
        if(firstRun) {
            init();
            firstRun = false;
        }

        switch(startupPhase) {
            case 0: {
                if(WormsCanvas.key2Held) {
                    WormsCanvas.key2Held = false;
                    if((--selectedLanguage) < 0) {
                        selectedLanguage = 4;
                    }
                } else if(WormsCanvas.key8Held) {
                    WormsCanvas.key8Held = false;
                    if((++selectedLanguage) > 4) {
                        selectedLanguage = 0;
                    }
                }
                if(WormsCanvas.key5Held || WormsCanvas.consumeAction()) {
                    assetBase = languageBases[selectedLanguage];
                    startupPhase = 1;
                }
                break;
            }
            case 1: {
                if(WormsCanvas.consumeAction()) {
                    soundEnabled = true;
                    soundChosen = true;
                    return true;
                }
                if(WormsCanvas.consumeBack()) {
                    soundEnabled = false;
                    soundChosen = false;
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Paints the start-up prompts over black. Phase 0 stacks the five flags 48 pixels apart from y
     * 8, each over a 56 by 40 box, light for the selected language and dark otherwise. For
     * example, flag 2 sits at y 104 over a box starting at y 100. Phase 1 centres the speaker icon
     * and shows soft-key frames 1 and 0. Any exception is printed, not thrown.
     */
    public final void renderScreen(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            switch(startupPhase) {
                case 0: {
                    for(int i = 0; i < 5; i++) {
                        if(i == selectedLanguage) {
                            graphics.setColor(0xBBBBFF);
                        } else {
                            graphics.setColor(0x444466);
                        }
                        flags.setFrame(i);
                        graphics.fillRect((width >> 1) - 28, 8 + (i * 48) - 4, 56, 40);
                        flags.setPosition((width >> 1) - (flags.getWidth() >> 1), 8 + (i * 48));
                        flags.paint(graphics);
                    }
                    paintSoftKeys(graphics, -1, 0);
                    break;
                }
                case 1: {
                    speaker.setPosition((width >> 1) - (speaker.getWidth() >> 1), (height >> 1) - (speaker.getHeight() >> 1));
                    speaker.paint(graphics);
                    paintSoftKeys(graphics, 1, 0);
                    return;
                }
                default:
                    return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves play for a pause menu. The canvas state is saved so resume can restore it, and the
     * orientation is set to 0. Screen 9 is used only when both the argument and campaignMode hold;
     * otherwise screen 8. Rows start still, with no transition.
     */
    public final void openPauseMenu(boolean inCampaign) {
        previousState = WormsCanvas.state;
        WormsCanvas.state = WormsCanvas.STATE_MENU;
        WormsCanvas.battleScreen.setOrientation(0);
        if(inCampaign && campaignMode) {
            screen = 9;
        } else {
            screen = 8;
        }
        selection = 0;
        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
            itemSpeed[itemIndex] = 0;
            itemOffset[itemIndex] = 0;
        }
        menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
        transitioning = false;
        // If the canvas was flagged paused, the menu is parked behind pause screen 24, with
        // pausedScreen remembering it. The theme then waits until 24 is confirmed.
        if(WormsCanvas.paused) {
            pausedScreen = screen;
            setScreen(24);
            WormsCanvas.paused = false;
            return;
        }
        WormsCanvas.playTheme();
    }

    /**
     * Returns to the menus after play. A campaign mission lands on the map after checkLevelResult
     * has judged the result and progress has been written; anything else lands on the main menu.
     * checkLevelResult may replace screen 11 with 26 when the last node is won, so the row reset
     * and menuTop below use whichever screen it left.
     */
    public final void openMainMenu(boolean inCampaign) {
        WormsCanvas.state = WormsCanvas.STATE_MENU;
        WormsCanvas.battleScreen.setOrientation(0);
        if(inCampaign && campaignMode) {
            screen = 11;
            checkLevelResult();
            writeSave();
        } else {
            screen = 0;
        }
        selection = 0;
        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
            itemSpeed[itemIndex] = 0;
            itemOffset[itemIndex] = 0;
        }
        menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
        transitioning = false;
        WormsCanvas.playTheme();
    }

    /**
     * Opens the menus either on the map, saving progress first, or on the mini-game list, screen
     * 7. The canvas state is saved like in openPauseMenu.
     */
    public final void openSelectMenu(boolean showMap) {
        previousState = WormsCanvas.state;
        WormsCanvas.state = WormsCanvas.STATE_MENU;
        WormsCanvas.battleScreen.setOrientation(0);
        if(showMap) {
            screen = 11;
            writeSave();
        } else {
            screen = 7;
        }
        selection = 0;
        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
            itemSpeed[itemIndex] = 0;
            itemOffset[itemIndex] = 0;
        }
        menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
        transitioning = false;
        WormsCanvas.playTheme();
    }

    public final void begin() {
        // The link prompt box is 236 wide and runs from y 56 to the bottom edge (242 high). The
        // lower text sits 40 pixels below the centre.
        linkBoxX = 2;
        linkBoxY = 56;
        linkBoxWidth = 236;
        linkBoxHeight = 298 - linkBoxY;
        linkTextOffset = 40;
        try {
            // The Game-Link application property. When it is absent, drawOverlay omits the link
            // line and the right soft key cannot open the prompt.
            gameLink = NovusMidlet.midlet.getAppProperty("Game-Link");
        } catch(Exception ex) {
            gameLink = null;
        }
    }

    /**
     * Input for the link overlay that update shows instead of the menus. While the prompt is open,
     * confirm asks the platform to open the link and stops the run, and back closes the prompt.
     * With keys set, as in demo mode, the left soft key records the idle time and sets
     * demoAllowed, so update stops routing here. Without keys, the left soft key ends the run. In
     * both cases, the right soft key opens the prompt with text 143 inside the box from begin, if
     * a link exists.
     */
    public final void setActive(boolean keys) {
        if (linkPromptShown) {
            if (WormsCanvas.consumeAction()) {
                if (gameLink != null) {
                    try {
                        NovusMidlet.midlet.platformRequest(gameLink);
                    } catch (Exception ignored) {}
                    WormsCanvas.running = false;
                    return;
                }
            } else if (WormsCanvas.consumeBack()) {
                linkPromptShown = false;
                return;
            }
        } else if(keys) {
            if(WormsCanvas.consumeSoftLeft()) {
                WormsCanvas.idleSince = System.currentTimeMillis();
                WormsCanvas.demoAllowed = true;
                return;
            }
            if(WormsCanvas.consumeSoftRight() && gameLink != null) {
                LabelRenderer.setLayout(linkBoxX, linkBoxY, linkBoxWidth, linkBoxHeight);
                LabelRenderer.addLabel(143, 0);
                linkPromptShown = true;
                return;
            }
        } else {
            if(WormsCanvas.consumeSoftLeft()) {
                WormsCanvas.running = false;
                return;
            }
            if(WormsCanvas.consumeSoftRight() && gameLink != null) {
                LabelRenderer.setLayout(linkBoxX, linkBoxY, linkBoxWidth, linkBoxHeight);
                LabelRenderer.addLabel(143, 0);
                linkPromptShown = true;
            }
        }
    }

    public final void drawOverlay(Graphics graphics, boolean flag) {
        if(!flag) {
            WormsCanvas.battleScreen.setOrientation(0);
            paintBackground(graphics);
        }
        if(linkPromptShown) {
            LabelRenderer.drawLabels(graphics);
            paintSoftKeys(graphics, 2, 0);
            return;
        }
        WormsCanvas.renderer.drawText(graphics, 152, 120, 149, 17, WormsCanvas.styleYellow);
        if(gameLink != null) {
            WormsCanvas.renderer.drawText(graphics, 153, 2, 296, 36, WormsCanvas.stylePlain);
        }
        if(flag) {
            WormsCanvas.renderer.drawText(graphics, 154, 120, 149 + linkTextOffset, 17, WormsCanvas.styleYellow);
            WormsCanvas.renderer.drawText(graphics, 156, 238, 296, 40, WormsCanvas.stylePlain);
            return;
        }
        WormsCanvas.renderer.drawText(graphics, 155, 120, 149 + linkTextOffset, 17, WormsCanvas.styleYellow);
        WormsCanvas.renderer.drawText(graphics, 157, 238, 296, 40, WormsCanvas.stylePlain);
    }

    /**
     * Per-frame menu logic, in a fixed order. First come the pause check, the theme watchdog and
     * the two overlay hand-offs. Then the worm moves. Then a running transition advances, or,
     * without one, loading screens 14, 15 and 25 do one step. Last, input goes to updateMap on
     * screen 11 or to updateMenu elsewhere. Transition phase 0 returns before the input step, so
     * keys do nothing while old rows fall.
     */
    public final void update() {
        if(switchRequested) {
            switchRequested = false;
        }

        // A pause request is taken only when no transition is running, so a screen change is never
        // parked half-done. The theme stops until screen 24 is left.
        if(WormsCanvas.paused && screen != 24 && !transitioning) {
            pausedScreen = screen;
            setScreen(24);
            WormsCanvas.paused = false;
            WormsCanvas.stopTheme();
        }

        // Restart the music when the player has stalled for a while (there is no player where
        // the phone could not make one)
        if (soundEnabled && screen != 24 && WormsCanvas.themePlayer != null) {
            if (WormsCanvas.themePlayer.getMediaTime() == 0L) {
                if ((++silentFrames) > 50) {
                    WormsCanvas.playTheme();
                }
            } else {
                silentFrames = 0;
            }
        }

        // The link hand-off and the demo overlay skip all menu logic, but pause screen 24 keeps
        // working under both.
        if (gameLinkActive && screen != 24) {
            SplashScreen.openLink();
            return;
        }
        if (WormsCanvas.demoMode && !WormsCanvas.demoAllowed && screen != 24) {
            setActive(true);
            return;
        }

        // The worm keeps moving during transitions and on every screen that reaches this point.
        updateWorm();

        if(transitioning) {
            switch(transitionPhase) {
                case 0: {
                    // Items fall off the bottom, then the next screen drops in from above
                    boolean passedBottom = false;
                    // Rows accelerate downward, and only row 0, the fastest, is tested. At gravity
                    // 80 it gains 800 per update, so after n updates its offset is 800·n(n+1)/2.
                    // It passes the 298-pixel bottom (76288) at n = 14 (84000), since n = 13 gives
                    // only 72800.
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        itemSpeed[itemIndex] += gravity * (10 - itemIndex);
                        itemOffset[itemIndex] += itemSpeed[itemIndex];
                        if(itemIndex == 0 && (itemOffset[itemIndex] >> 8) > height) {
                            passedBottom = true;
                        }
                    }
                    if(passedBottom) {
                        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                            // Each row is moved to the negated offset plus a stagger of 5 pixels
                            // per row and randomBelow(40) pixels, keeping its downward speed, so
                            // the new rows fall in from different heights. Only after that do
                            // screen, selection and menuTop switch to the destination.
                            itemOffset[itemIndex] = -(itemOffset[itemIndex] + ((itemIndex * 5 + WormsCanvas.randomBelow(40)) << 8));
                        }
                        screen = nextScreen;
                        selection = 0;
                        menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
                        transitionPhase = 1;
                    }
                    return;
                }
                case 1: {
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        itemSpeed[itemIndex] += gravity * (10 - itemIndex);
                        itemOffset[itemIndex] += itemSpeed[itemIndex];
                        // A row reaching rest bounces up at a quarter of its speed, for example
                        // 2000 per update becomes -500, and gravity then pulls it back.
                        if(itemOffset[itemIndex] > 0) {
                            itemOffset[itemIndex] = 0;
                            itemSpeed[itemIndex] = -(itemSpeed[itemIndex] >> 2);
                        }
                    }
                    boolean settled = true;
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        // The drop-in ends when every row moves less than half a pixel per update
                        // (128), or less than one pixel (256) on loading screens 14 and 15. All
                        // rows are then zeroed.
                        if(screen != 14 && screen != 15) {
                            if(Math.abs(itemSpeed[itemIndex]) > 128) {
                                settled = false;
                            }
                        } else if(Math.abs(itemSpeed[itemIndex]) > 256) {
                            settled = false;
                        }
                    }
                    if(settled) {
                        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                            itemSpeed[itemIndex] = 0;
                            itemOffset[itemIndex] = 0;
                        }
                        transitioning = false;
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // With no transition running, the loading screens do their work here, one step per
            // update.
            switch(screen) {
                case 14: {
                    switchRequested = false;
                    // Screen 14 calls runLevelSetup once per update until it reports done,
                    // counting loadProgress for the bar. The following update enters play with the
                    // chosen orientation and leaves the menu on screen 0 with still rows for the
                    // next return.
                    if(loading) {
                        if(WormsCanvas.battleScreen.runLevelSetup()) {
                            loading = false;
                        }
                        loadProgress++;
                        break;
                    }
                    WormsCanvas.state = WormsCanvas.STATE_GAME;
                    WormsCanvas.battleScreen.setOrientation(displaySetting);
                    screen = 0;
                    selection = 0;
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        itemSpeed[itemIndex] = 0;
                        itemOffset[itemIndex] = 0;
                    }
                    WormsCanvas.stopTheme();
                    break;
                }
                case 15: {
                    switchRequested = false;
                    if(loading) {
                        // Screen 15 calls startMission with true once per update until it reports
                        // done. The next update calls it once more with false and transitions to
                        // briefing screen 17.
                        if (WormsCanvas.campaign.startMission(currentLevel, true)) {
                            loading = false;
                        }
                        loadProgress++;
                        break;
                    }
                    WormsCanvas.campaign.startMission(currentLevel, false);
                    startTransition(17);
                    break;
                }
                case 25: {
                    // Screen 25 waits for the current mini-game to report ready, counting updates
                    // for its bar, and then switches the canvas to the mini-game state.
                    if (WormsCanvas.miniGames[WormsCanvas.currentMiniGame].isReady()) {
                        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
                        WormsCanvas.battleScreen.setOrientation(0);
                        break;
                    }
                    loadProgress++;
                    break;
                }
                default:
                    break;
            }
        }

        // The map has its own input and animation. Every other screen, including one still
        // dropping in, goes through updateMenu.
        if(screen == 11) {
            updateMap();
            return;
        }
        updateMenu();
    }

    /**
     * Handles keys for non-map screens in three stages: per-screen navigation (lists, the team and
     * planet pickers, text scrolling), then confirm by action or key 5, then back. The confirm
     * branch always returns, so a single update acts on confirm or back, never both.
     */
    private void updateMenu() {
        if(toggleCooldown > 0) {
            toggleCooldown--;
        }
        switch(screen) {
            case 5:
                LabelRenderer.handleScroll();
                break;
            // Screen 12 selects a team with keys 2 and 8, wrapping over the four teams. Keys 4 and
            // 6 move it between columns 0 and 2 without wrapping: from the middle column, key 4
            // gives 0, and a second key 4 leaves it at 0.
            case 12: {
                if(WormsCanvas.key2Held) {
                    WormsCanvas.key2Held = false;
                    if((--selection) < 0) {
                        selection = teamSides.length - 1;
                    }
                } else if(WormsCanvas.key8Held) {
                    WormsCanvas.key8Held = false;
                    if((++selection) >= teamSides.length) {
                        selection = 0;
                    }
                }
                if(WormsCanvas.key4Held) {
                    WormsCanvas.key4Held = false;
                    if(teamSides[selection] != 0) {
                        teamSides[selection]--;
                    }
                    break;
                }
                if(WormsCanvas.key6Held) {
                    WormsCanvas.key6Held = false;
                    if(teamSides[selection] != 2) {
                        teamSides[selection]++;
                    }
                }
                break;
            }
            // Screen 13 cycles the planet from 0 to 4 with keys 4 and 6, wrapping at both ends.
            case 13: {
                if(WormsCanvas.key4Held) {
                    WormsCanvas.key4Held = false;
                    if((--MissionHandler.planet) < 0) {
                        MissionHandler.planet = 4;
                    }
                    break;
                }
                if(WormsCanvas.key6Held) {
                    WormsCanvas.key6Held = false;
                    if((++MissionHandler.planet) > 4) {
                        MissionHandler.planet = 0;
                    }
                }
                break;
            }
            case 18:
                LabelRenderer.handleScroll();
                break;
            case 19:
            case 23:
                LabelRenderer.handleScroll();
                break;
            // During the drop-in phase of a transition to screen 20 this runs on every update, so
            // the dialog layout follows row 0's offset while text 124 is added again.
            case 20:
                if(transitioning) {
                    placeDialog();
                    LabelRenderer.addLabel(124, 0);
                    WormsCanvas.campaign.briefingMission = -1;
                }
                LabelRenderer.handleScroll();
                break;
            case 21:
                break;
            case 22:
                LabelRenderer.handleScroll();
                break;
            case 26:
                LabelRenderer.handleScroll();
                break;
            case 27:
                LabelRenderer.handleScroll();
                break;
            // Screens with a list move the selection with keys 2 and 8, wrapping at both ends.
            // Screens marked -1 have no list and ignore those keys.
            default: {
                if(menuItems[screen][0] != -1) {
                    if(WormsCanvas.key2Held) {
                        WormsCanvas.key2Held = false;
                        if((--selection) < 0) {
                            selection = menuItems[screen].length - 1;
                        }
                        break;
                    }
                    if(WormsCanvas.key8Held) {
                        WormsCanvas.key8Held = false;
                        if((++selection) >= menuItems[screen].length) {
                            selection = 0;
                        }
                    }
                }
                break;
            }
        }

        if(WormsCanvas.consumeAction() || WormsCanvas.key5Held) {
            WormsCanvas.key5Held = false;
            switch(screen) {
                // Main-menu rows: 0 opens list 3, 1 opens list 4, 2 opens options screen 1, 3
                // shows text 131 on screen 5 (which also shows the version), and 4 shows text 124
                // on screen 20. Row 5 starts the link hand-off when enabled and otherwise opens
                // quit prompt 19. Row 6, present only with the link row, also opens the quit
                // prompt.
                case 0: {
                    switch(selection) {
                        case 0:
                            startTransition(3);
                            break;
                        case 1:
                            startTransition(4);
                            break;
                        case 2:
                            startTransition(1);
                            break;
                        case 3:
                            placeDialog();
                            LabelRenderer.addLabel(131, 0);
                            WormsCanvas.campaign.briefingMission = -1;
                            setScreen(5);
                            break;
                        case 4:
                            placeDialog();
                            LabelRenderer.addLabel(124, 0);
                            setScreen(20);
                            WormsCanvas.campaign.briefingMission = -1;
                            break;
                        case 5:
                            if(gameLinkEnabled) {
                                gameLinkActive = true;
                                break;
                            }
                            startTransition(19);
                            break;
                        case 6:
                            startTransition(19);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                case 1:
                case 2: {
                    switch(selection) {
                        case 0:
                            // A sound toggle repeated within 25 updates of the last one is
                            // ignored. The theme starts or stops with the new value.
                            if(toggleCooldown == 0) {
                                soundEnabled = !soundEnabled;
                                if(soundEnabled) {
                                    WormsCanvas.playTheme();
                                } else {
                                    WormsCanvas.stopTheme();
                                }
                                toggleCooldown = 25;
                                break;
                            }
                            return;
                        case 1:
                            // Turning the display setting on shows notice 138 on screen 27, whose
                            // confirm leads back to options screen 1. Turning it off only flips
                            // the value.
                            if(displaySetting == 0) {
                                displaySetting = 1;
                                placeDialog();
                                LabelRenderer.addLabel(138, 0);
                                setScreen(27);
                                break;
                            }
                            displaySetting = 0;
                            return;
                        default:
                            return;
                    }
                    break;
                }
                case 3: {
                    switch(selection) {
                        case 0:
                            // Row 0 starts a battle in level mode 2 through loading screen 14.
                            startTransition(14);
                            GameView.levelMode = 2;
                            break;
                        case 1:
                            // Row 1 opens the campaign. The camera is put on the current node and
                            // the UFO 256 units (16 pixels) to its right, with 32 minus
                            // randomBelow(64) units of vertical offset. A player past node 0 then
                            // gets screen 10 (continue or restart); a new player goes straight to
                            // the map.
                            cameraX = levelMap[currentNode][0][3] >> 4;
                            cameraSpeed = 0;
                            ufoX = levelMap[currentNode][0][3] + 256;
                            ufoY = levelMap[currentNode][0][4] + 32 - WormsCanvas.randomBelow(64);
                            if(currentNode > 0) {
                                startTransition(10);
                                break;
                            }
                            startTransition(11);
                            WormsCanvas.campaign.briefingMission = -1;
                            break;
                        case 2:
                            startTransition(7);
                            break;
                        case 3:
                            startTransition(12);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                // List 4 turns the row into level mode 1, 7, 6 or 5, then goes to loading screen
                // 14 whatever the row.
                case 4: {
                    switch(selection) {
                        case 0:
                            GameView.levelMode = 1;
                            break;
                        case 1:
                            GameView.levelMode = 7;
                            break;
                        case 2:
                            GameView.levelMode = 6;
                            break;
                        case 3:
                            GameView.levelMode = 5;
                            break;
                        default:
                            break;
                    }
                    startTransition(14);
                    return;
                }
                // These screens take no confirm here: the map and loading screens are handled in
                // update and updateMap, and the text screens leave by back.
                case 5:
                case 11:
                case 14:
                case 15:
                case 20:
                case 21:
                    return;
                case 6: {
                    switch(selection) {
                        case 0:
                            placeDialog();
                            LabelRenderer.addLabel(124, 0);
                            startTransition(20);
                            break;
                        case 1:
                            startTransition(21);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                // The mini-game list sets the game and its description text. Screen 22 shows the
                // description before the game starts.
                case 7: {
                    placeDialog();
                    switch(selection) {
                        case 0:
                            WormsCanvas.currentMiniGame = 1;
                            LabelRenderer.addLabel(121, 0);
                            break;
                        case 1:
                            WormsCanvas.currentMiniGame = 2;
                            LabelRenderer.addLabel(120, 0);
                            break;
                        default:
                            break;
                    }
                    switchRequested = false;
                    startTransition(22);
                    return;
                }
                // Battle pause menu. Row 0 resumes the saved state and orientation. Row 1 opens
                // help 124. Row 2 opens options, screen 2 when paused from a mini-game and screen
                // 1 otherwise. Row 3 opens quit prompt 23.
                case 8: {
                    switch(selection) {
                        case 0:
                            WormsCanvas.paused = false;
                            WormsCanvas.state = previousState;
                            WormsCanvas.battleScreen.setOrientation(displaySetting);
                            WormsCanvas.stopTheme();
                            break;
                        case 1:
                            placeDialog();
                            LabelRenderer.addLabel(124, 0);
                            setScreen(20);
                            break;
                        case 2:
                            if(previousState == WormsCanvas.STATE_MINIGAME) {
                                startTransition(2);
                                break;
                            }
                            startTransition(1);
                            break;
                        case 3:
                            startTransition(23);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                // The campaign pause menu adds a briefing row (screen 16) at position 1, moving
                // help, options and quit down one row.
                case 9: {
                    switch(selection) {
                        case 0:
                            WormsCanvas.paused = false;
                            WormsCanvas.state = previousState;
                            WormsCanvas.battleScreen.setOrientation(displaySetting);
                            WormsCanvas.stopTheme();
                            break;
                        case 1:
                            startTransition(16);
                            break;
                        case 2:
                            placeDialog();
                            LabelRenderer.addLabel(124, 0);
                            WormsCanvas.campaign.briefingMission = -1;
                            setScreen(20);
                            break;
                        case 3:
                            startTransition(1);
                            break;
                        case 4:
                            startTransition(23);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                // Row 0 continues on the map. Row 1 asks on screen 18 (text 115) whether to
                // restart; confirming there clears the progress before opening the map.
                case 10: {
                    switch(selection) {
                        case 0:
                            startTransition(11);
                            WormsCanvas.campaign.briefingMission = -1;
                            break;
                        case 1:
                            placeDialog();
                            LabelRenderer.addLabel(115, 0);
                            startTransition(18);
                            return;
                        default:
                            return;
                    }
                    break;
                }
                case 12: {
                    // A custom game starts only with at least two teams out of the middle column;
                    // otherwise confirm does nothing.
                    if(countActiveTeams() >= 2) {
                        startTransition(13);
                        return;
                    }
                    break;
                }
                case 13: {
                    // Custom games reuse the mission loader with level 13 and campaignMode
                    // cleared, so the return after play goes to the main menu and not the map.
                    currentLevel = 13;
                    campaignMode = false;
                    startTransition(15);
                    return;
                }
                case 17: {
                    // Confirm on the briefing starts play. The campaign is activated, progress is
                    // saved, and the menu is left on screen 0 with still rows.
                    WormsCanvas.state = WormsCanvas.STATE_GAME;
                    WormsCanvas.battleScreen.setOrientation(displaySetting);
                    WormsCanvas.campaign.activate();
                    writeSave();
                    screen = 0;
                    selection = 0;
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        itemSpeed[itemIndex] = 0;
                        itemOffset[itemIndex] = 0;
                    }
                    WormsCanvas.stopTheme();
                    return;
                }
                case 18: {
                    resetProgress();
                    startTransition(11);
                    WormsCanvas.campaign.briefingMission = -1;
                    return;
                }
                case 19: {
                    // Quitting saves progress before stopping the run.
                    writeSave();
                    WormsCanvas.running = false;
                    return;
                }
                case 22: {
                    // Mini-game 2 goes through wait screen 25 until it is ready; other games
                    // switch state at once.
                    WormsCanvas.miniGames[WormsCanvas.currentMiniGame].begin(false);
                    if (WormsCanvas.currentMiniGame == 2) {
                        setScreen(25);
                    } else {
                        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
                        WormsCanvas.battleScreen.setOrientation(0);
                    }
                    WormsCanvas.stopTheme();
                    return;
                }
                case 23: {
                    // switchRequested is cleared again at the start of the next update.
                    switchRequested = true;
                    WormsCanvas.state = WormsCanvas.STATE_MENU;
                    WormsCanvas.campaign.clearSuccess();
                    openMainMenu(false);
                    return;
                }
                case 24: {
                    // Leaving the pause screen restores the parked screen without animation and
                    // restarts the theme.
                    screen = pausedScreen;
                    selection = 0;
                    menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
                    for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
                        itemSpeed[itemIndex] = 0;
                        itemOffset[itemIndex] = 0;
                    }
                    WormsCanvas.playTheme();
                    return;
                }
                case 26: {
                    setScreen(0);
                    return;
                }
                case 27: {
                    setScreen(1);
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Back goes up one level. Screens 0, 14, 15 and 24 to 27 ignore it, and the map handles
        // its own back.
        if(WormsCanvas.consumeBack()) {
            switch(screen) {
                case 0:
                    return;
                case 1:
                case 2:
                    // Leaving options saves the changed sound setting, then returns to the screen
                    // options was opened from.
                    writeSave();
                    startTransition(returnScreen);
                    return;
                case 3:
                    startTransition(0);
                    return;
                case 4:
                    startTransition(0);
                    return;
                case 5:
                    setScreen(0);
                    return;
                case 6:
                    startTransition(0);
                    return;
                case 7:
                    startTransition(3);
                    return;
                case 8:
                    // Back on either pause menu resumes play exactly like row 0.
                    WormsCanvas.paused = false;
                    WormsCanvas.state = previousState;
                    WormsCanvas.battleScreen.setOrientation(displaySetting);
                    WormsCanvas.stopTheme();
                    return;
                case 9:
                    WormsCanvas.paused = false;
                    WormsCanvas.state = previousState;
                    WormsCanvas.battleScreen.setOrientation(displaySetting);
                    WormsCanvas.stopTheme();
                    return;
                case 10:
                    startTransition(0);
                    return;
                case 11:
                    return;
                case 12:
                    startTransition(3);
                    return;
                case 13:
                    startTransition(12);
                    return;
                case 14:
                    return;
                case 15:
                    return;
                case 16:
                    setScreen(9);
                    return;
                case 17:
                    // Back from the briefing returns to the map for a campaign mission, or to the
                    // planet picker for a custom game.
                    if(campaignMode) {
                        startTransition(11);
                        return;
                    }
                    startTransition(13);
                    return;
                case 18:
                    setScreen(10);
                    WormsCanvas.campaign.briefingMission = -1;
                    return;
                case 19:
                    setScreen(0);
                    return;
                case 20:
                    setScreen(returnScreen);
                    return;
                case 21:
                    setScreen(6);
                    return;
                case 22:
                    // Back from the mini-game description restarts the theme before showing the
                    // list.
                    WormsCanvas.playTheme();
                    setScreen(7);
                    return;
                case 23:
                    setScreen(returnScreen);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the animated screen change that update carries out: the current rows fall, then the
     * destination's rows drop in. Entering options, help or the quit prompt records the current
     * screen as returnScreen, following the same rule as setScreen.
     */
    private void startTransition(int newScreen) {
        switch (newScreen) {
            case 1:
            case 2:
            case 20:
            case 23:
                if(screen != 27) {
                    returnScreen = screen;
                }
                break;
            default:
                break;
        }
        transitionPhase = 0;
        nextScreen = newScreen;
        transitioning = true;
        // Loading screens resume the battle screen and restart the load counter here, at the start
        // of the transition and before the rows have fallen.
        if(newScreen == 15 || newScreen == 14) {
            if(newScreen != 25) {
                WormsCanvas.battleScreen.resume();
            }
            loading = true;
            loadProgress = 0;
        }
    }

    /**
     * Changes screen at once, without animation, resetting selection, menuTop and row offsets.
     * Notice 27 leads to screen 1 through here. Because the current screen is then 27, the earlier
     * returnScreen is kept, so back from options still returns to the screen options was first
     * opened from.
     */
    private void setScreen(int newScreen) {
        switch (newScreen) {
            case 1:
            case 2:
            case 20:
            case 23:
                if(screen != 27) {
                    returnScreen = screen;
                }
                break;
            default:
                break;
        }
        transitioning = false;
        screen = newScreen;
        selection = 0;
        menuTop = (offsetY + height - menuItems[screen].length * 24) >> 1;
        for(itemIndex = 0; itemIndex < menuItems[screen].length; itemIndex++) {
            itemSpeed[itemIndex] = 0;
            itemOffset[itemIndex] = 0;
        }
        // Screen 25 only restarts its counter. Screens 14 and 15 also resume the battle screen and
        // arm loading.
        if(newScreen != 15 && newScreen != 14) {
            if(newScreen == 25) {
                loadProgress = 0;
            }
            return;
        }
        WormsCanvas.battleScreen.resume();
        loading = true;
        loadProgress = 0;
    }

    /**
     * Paints the menus each frame. The link hand-off comes first, and nothing is painted while in
     * play. Then come the background, the demo overlay, the list rows, and each screen's extras.
     * Screens 5 and 20 break out of the switch to draw their dialog labels with soft-key frame 2
     * at the end; every other case returns.
     */
    public final void render(Graphics graphics) {
        if(gameLinkActive && screen != 24) {
            SplashScreen.paintSplash(graphics);
            return;
        }
        // In play, this method paints nothing.
        if(WormsCanvas.state == WormsCanvas.STATE_GAME) {
            return;
        }

        paintBackground(graphics);

        if(WormsCanvas.demoMode && !WormsCanvas.demoAllowed && screen != 24) {
            drawOverlay(graphics, true);
            return;
        }

        paintMenuItems(graphics);
        switch(screen) {
            case 0:
                paintSoftKeys(graphics, -1, 0);
                return;
            case 1:
            case 2:
                paintSoftKeys(graphics, 2, 3);
                return;
            case 3:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 4:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 5:
                graphics.setColor(0xFFFF00);
                // The version string is drawn bottom-centre (anchor BOTTOM | HCENTER), two pixels
                // above the bottom edge.
                graphics.drawString(NovusMidlet.appVersion, width >> 1, height - 2, 33);
                break;
            case 6:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 7:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 8:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 9:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 10:
                paintSoftKeys(graphics, 2, 0);
                return;
            case 11: {
                paintMap(graphics);
                // Once the mini-game has been drawn, the dialog uses soft-key frames 2 and 0 like
                // the other screens.
                if(showingDialog) {
                    if(miniGameChosen) {
                        paintSoftKeys(graphics, 2, 0);
                        return;
                    }
                    if (WormsCanvas.swapSoftKeys) {
                        // Before a mini-game is chosen, the map dialog labels the soft keys with texts
                        // 134 and 135, swapped when WormsCanvas.swapSoftKeys is set.
                        WormsCanvas.renderer.drawText(graphics, 135, width - 2, height, 40, WormsCanvas.styleYellow);
                        WormsCanvas.renderer.drawText(graphics, 134, 2, height, 36, WormsCanvas.styleYellow);
                        return;
                    }
                    WormsCanvas.renderer.drawText(graphics, 134, width - 2, height, 40, WormsCanvas.styleYellow);
                    WormsCanvas.renderer.drawText(graphics, 135, 2, height, 36, WormsCanvas.styleYellow);
                    return;
                }
                if (showingIntro) {
                    paintSoftKeys(graphics, -1, 0);
                    return;
                }
                // With no route to pick, prompt 137 is drawn near the top.
                if(!choosingRoute) {
                    WormsCanvas.renderer.drawText(graphics, 137, width >> 1, 24, 17, WormsCanvas.styleYellow);
                }
                paintSoftKeys(graphics, 2, 0);
                return;
            }
            case 12: {
                // Team picker: title 109 and column headings 68 and 69 at a quarter and three
                // quarters of the width, all moving with row 0's falling offset.
                WormsCanvas.renderer.drawText(graphics, 109, width >> 1, 24 + (itemOffset[0] >> 8), 17, WormsCanvas.stylePlain);
                WormsCanvas.renderer.drawText(graphics, 68, width >> 2, 40 + (itemOffset[0] >> 8), 17, WormsCanvas.stylePlain);
                WormsCanvas.renderer.drawText(graphics, 69, width - (width >> 2), 40 + (itemOffset[0] >> 8), 17, WormsCanvas.stylePlain);
                int x = 0;
                for (teamIndex = 0; teamIndex < teamSides.length; teamIndex++) {
                    switch(teamSides[teamIndex]) {
                        case 0:
                            x = width >> 2;
                            break;
                        case 1:
                            x = width >> 1;
                            break;
                        case 2:
                            x = width - (width >> 2);
                            break;
                        default:
                            break;
                    }
                    // Team rows are 64 pixels apart, starting at 20 + height / 4. At height 298
                    // that start is 94, so team 2 sits at y 222 before the offset.
                    int y = 20 + (height >> 2) + (teamIndex * 64) + (itemOffset[0] >> 8);
                    if(teamIndex == selection) {
                        // Arrows show where the selected team can still move: a mirrored arrow on
                        // the left unless it is in column 0, and a plain one on the right unless
                        // it is in column 2.
                        if((teamSides[teamIndex] == 1) || (teamSides[teamIndex] == 2)) {
                            markerSprite.defineReferencePixel(6, 8);
                            markerSprite.setTransform(Sprite.TRANS_MIRROR);
                            markerSprite.setRefPixelPosition(x - 16, y - 5);
                            markerSprite.paint(graphics);
                        }
                        if((teamSides[teamIndex] == 1) || (teamSides[teamIndex] == 0)) {
                            markerSprite.defineReferencePixel(6, 8);
                            markerSprite.setTransform(Sprite.TRANS_NONE);
                            markerSprite.setRefPixelPosition(x + 16, y - 5);
                            markerSprite.paint(graphics);
                        }
                    }
                    WormsCanvas.renderer.drawText(graphics, 7 + teamIndex, x, y, 33, WormsCanvas.stylePlain);
                }
                if(countActiveTeams() >= 2) {
                    paintSoftKeys(graphics, 2, 0);
                    return;
                }
                // The right soft key appears only when the custom game could start, matching the
                // confirm rule in updateMenu.
                paintSoftKeys(graphics, 2, -1);
                return;
            }
            case 13: {
                int offset = 0;
                // Planet carousel. The two planets before and after the chosen one are drawn 40
                // pixels apart, with indices wrapped into 0 to 4. With planet 0, c = -2 gives
                // frame 3 at 80 pixels left and c = 2 gives frame 2 at 80 right. The chosen planet
                // is drawn last, over a yellow disc, between two arrows.
                for(int c = MissionHandler.planet - 2; c < MissionHandler.planet + 3; c++) {
                    int i = c;
                    if(c != MissionHandler.planet) {
                        if(i < 0) {
                            i += 5;
                        }
                        if(i > 4) {
                            i -= 5;
                        }
                        if(c < MissionHandler.planet) {
                            offset = -40 * Math.abs(c - MissionHandler.planet);
                        } else if(c > MissionHandler.planet) {
                            offset = 40 * Math.abs(c - MissionHandler.planet);
                        }
                        planets.setRefPixelPosition((width >> 1) + offset, (height >> 1) + (itemOffset[0] >> 8));
                        planets.setFrame(i);
                        planets.paint(graphics);
                    }
                }
                WormsCanvas.renderer.drawText(graphics, 110, width >> 1, 24 + (itemOffset[0] >> 8), 17, WormsCanvas.stylePlain);
                graphics.setColor(0);
                graphics.fillArc((width >> 1) - 24, (height >> 1) + (itemOffset[0] >> 8) - 24, 47, 47, 0, 360);
                graphics.setColor(0xEEEE00);
                graphics.fillArc((width >> 1) - 22, (height >> 1) + (itemOffset[0] >> 8) - 22, 43, 43, 0, 360);
                planets.setFrame(MissionHandler.planet);
                planets.setRefPixelPosition(width >> 1, (height >> 1) + (itemOffset[0] >> 8));
                planets.paint(graphics);
                markerSprite.defineReferencePixel(6, 8);
                markerSprite.setTransform(Sprite.TRANS_MIRROR);
                markerSprite.setRefPixelPosition((width >> 1) - 32, (height >> 1) + (itemOffset[0] >> 8));
                markerSprite.paint(graphics);
                markerSprite.setTransform(Sprite.TRANS_NONE);
                markerSprite.setRefPixelPosition((width >> 1) + 32, (height >> 1) + (itemOffset[0] >> 8));
                markerSprite.paint(graphics);
                paintSoftKeys(graphics, 2, 0);
                return;
            }
            // Screen 25 draws its text and then falls through to the progress bar of screen 14.
            case 25:
                WormsCanvas.renderer.drawText(graphics, 6, width >> 1, height >> 1, 33, WormsCanvas.stylePlain);
            case 14:
                graphics.setColor(0);
                graphics.fillRect((width >> 1) - 51, height - 16, 102, 8);
                graphics.setColor(0xFFFF00);
                // The bar starts 12 pixels wide and gains 4 per update, filling the 100-pixel
                // interior at loadProgress 22. Screen 15's bar starts at 16 and fills at 21.
                graphics.fillRect((width >> 1) - 50, height - 15, 12 + (loadProgress << 2), 6);
                paintSoftKeys(graphics, -1, -1);
                return;
            case 15:
                graphics.setColor(0);
                graphics.fillRect((width >> 1) - 51, height - 16, 102, 8);
                graphics.setColor(0xFFFF00);
                graphics.fillRect((width >> 1) - 50, height - 15, 16 + (loadProgress << 2), 6);
                // A campaign mission shows the briefing for currentLevel under the bar; a custom
                // game shows text 6 instead.
                if(campaignMode) {
                    WormsCanvas.campaign.renderBriefing(graphics, currentLevel);
                } else {
                    WormsCanvas.renderer.drawText(graphics, 6, width >> 1, height >> 1, 33, WormsCanvas.stylePlain);
                }
                paintSoftKeys(graphics, -1, -1);
                return;
            case 16:
                WormsCanvas.campaign.renderBriefing(graphics, currentLevel);
                paintSoftKeys(graphics, 2, -1);
                return;
            case 17:
                if(campaignMode) {
                    WormsCanvas.campaign.renderBriefing(graphics, currentLevel);
                } else if(!choosingRoute) {
                    // With language 1, text 137 is laid out as a wrapped dialog; other languages
                    // draw it as one centred line.
                    if(selectedLanguage == 1) {
                        placeDialog();
                        LabelRenderer.addLabel(137, 0);
                        LabelRenderer.drawLabels(graphics);
                    } else {
                        WormsCanvas.renderer.drawText(graphics, 137, width >> 1, height >> 1, 17, WormsCanvas.styleYellow);
                    }
                }
                paintSoftKeys(graphics, 2, 0);
                return;
            case 18:
                LabelRenderer.drawLabels(graphics);
                paintSoftKeys(graphics, 1, 0);
                return;
            case 19:
            case 23:
                WormsCanvas.renderer.drawText(graphics, 116, width >> 1, height >> 1, 17, WormsCanvas.styleYellow);
                paintSoftKeys(graphics, 1, 0);
                return;
            case 20:
                break;
            case 21:
                paintSoftKeys(graphics, 2, -1);
                return;
            case 22:
                LabelRenderer.drawLabels(graphics);
                paintSoftKeys(graphics, 2, 0);
                return;
            case 24:
                paintSoftKeys(graphics, -1, 0);
                return;
            case 26:
                LabelRenderer.drawLabels(graphics);
                paintSoftKeys(graphics, -1, 0);
                return;
            case 27:
                LabelRenderer.drawLabels(graphics);
                paintSoftKeys(graphics, -1, 0);
            default:
                return;
        }
        // Only screens 5 and 20 reach this point.
        LabelRenderer.drawLabels(graphics);
        paintSoftKeys(graphics, 2, -1);
    }

    /**
     * Counts the teams outside the middle column 1.
     */
    public static int countActiveTeams() {
        int active = 0;
        for(teamIndex = 0; teamIndex < teamSides.length; teamIndex++) {
            if(teamSides[teamIndex] != 1) {
                active++;
            }
        }
        return active;
    }

    /**
     * Rows are 24 pixels apart from menuTop, each moved by its falling offset and centred on x 120
     * plus menuOffsetX. The selected row is green, the link row 142 yellow, and the rest plain.
     * Screens marked -1 draw no rows.
     */
    private void paintMenuItems(Graphics g) {
        if(menuItems[screen][0] == -1) {
            return;
        }
        for (drawIndex = 0; drawIndex < menuItems[screen].length; drawIndex++) {
            // The options screens show the sound state as icon frame 0 (on) or 1 (off) at both
            // ends of row 0, 14 pixels above the row.
            if ((screen == 1 || screen == 2) && (drawIndex < 2)) {
                switch(drawIndex) {
                    case 0: {
                        if(soundEnabled) {
                            softKeyIcons.setFrame(0);
                        } else {
                            softKeyIcons.setFrame(1);
                        }
                        softKeyIcons.setPosition(width - 20, menuTop + (drawIndex * 24) + (itemOffset[drawIndex] >> 8) - 14);
                        softKeyIcons.paint(g);
                        softKeyIcons.setPosition(2, menuTop + (drawIndex * 24) + (itemOffset[drawIndex] >> 8) - 14);
                        softKeyIcons.paint(g);
                        break;
                    }
                    default:
                        break;
                }
            }
            if(drawIndex == selection) {
                WormsCanvas.renderer.drawText(g, menuItems[screen][selection], 120 + menuOffsetX, menuTop + (drawIndex * 24) + (itemOffset[drawIndex] >> 8), 17, WormsCanvas.styleGreen);
            } else if(menuItems[screen][drawIndex] == 142) {
                WormsCanvas.renderer.drawText(g, menuItems[screen][drawIndex], 120 + menuOffsetX, menuTop + (drawIndex * 24) + (itemOffset[drawIndex] >> 8), 17, WormsCanvas.styleYellow);
            } else {
                WormsCanvas.renderer.drawText(g, menuItems[screen][drawIndex], 120 + menuOffsetX, menuTop + (drawIndex * 24) + (itemOffset[drawIndex] >> 8), 17, WormsCanvas.stylePlain);
            }
        }
    }

    /**
     * soft1 and soft2 are frames of the soft-key icon strip, with -1 meaning none. soft1 goes
     * bottom left and soft2 bottom right, swapped when WormsCanvas.swapSoftKeys is set. The clip is
     * reset to the full screen first.
     */
    public final void paintSoftKeys(Graphics graphics, int soft1, int soft2) {
        graphics.setClip(0, 0, width, height);
        if(soft1 != -1) {
            softKeyIcons.setFrame(soft1);
            if (WormsCanvas.swapSoftKeys) {
                softKeyIcons.setPosition(width - 2 - softKeyIcons.getWidth(), height - 2 - softKeyIcons.getHeight());
                softKeyIcons.paint(graphics);
            } else {
                softKeyIcons.setPosition(2, height - 2 - softKeyIcons.getHeight());
                softKeyIcons.paint(graphics);
            }
        }
        if(soft2 != -1) {
            softKeyIcons.setFrame(soft2);
            if (WormsCanvas.swapSoftKeys) {
                softKeyIcons.setPosition(2, height - 2 - softKeyIcons.getHeight());
                softKeyIcons.paint(graphics);
                return;
            }
            softKeyIcons.setPosition(width - 2 - softKeyIcons.getWidth(), height - 2 - softKeyIcons.getHeight());
            softKeyIcons.paint(graphics);
        }
    }

    /**
     * Moves the background worm in 1/256 pixel. Every blinkDelay milliseconds the eyes take a
     * random pose from eyePositions. When the worm is more than 48 pixels past either edge, it
     * gets a new height (a quarter of the screen plus randomBelow of half of it) and a speed of
     * 256 plus randomBelow(512) back toward the screen. Its vertical drift is 256 minus
     * randomBelow(512).
     */
    private void updateWorm() {
        if ((System.currentTimeMillis() - lastBlink) > blinkDelay) {
            lastBlink = System.currentTimeMillis();
            eyeFrame = WormsCanvas.randomBelow(eyePositions.length);
            blinkDelay = 150 + WormsCanvas.randomBelow(500);
        }
        wormX += wormSpeedX;
        wormY += wormSpeedY;
        if (wormX > ((width + 48) << 8)) {
            wormY = ((height >> 2) + WormsCanvas.randomBelow(height >> 1)) << 8;
            wormSpeedX = -(256 + WormsCanvas.randomBelow(512));
            wormSpeedY = 256 - WormsCanvas.randomBelow(512);
            return;
        }
        if (wormX < -12288) {
            wormY = ((height >> 2) + WormsCanvas.randomBelow(height >> 1)) << 8;
            wormSpeedX = 256 + WormsCanvas.randomBelow(512);
            wormSpeedY = 256 - WormsCanvas.randomBelow(512);
        }
    }

    /**
     * Draws the background: stars, logo and title centred at fixed heights (anchor TOP | HCENTER),
     * then the worm, then its two eyes offset by the current pose.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(starsImage, width >> 1, -10, 17);
        graphics.drawImage(logoImage, width >> 1, 3, 17);
        graphics.drawImage(titleImage, width >> 1, 45, 17);
        spaceWorm.setPosition(wormX >> 8, wormY >> 8);
        spaceWorm.paint(graphics);
        wormEye.setPosition((wormX >> 8) + eyePositions[eyeFrame][0], (wormY >> 8) + eyePositions[eyeFrame][1]);
        wormEye.paint(graphics);
        wormEye.setPosition((wormX >> 8) + eyePositions[eyeFrame][2], (wormY >> 8) + eyePositions[eyeFrame][3]);
        wormEye.paint(graphics);
    }

    /**
     * Judges the returned mission for the map. A win at node 11, the only node without links,
     * shows text 136 on screen 26 and clears progress, so the next campaign starts over. Any other
     * win enables route choice from the current node. A loss leaves route choice off, so the map
     * offers the same node's mission again.
     */
    private void checkLevelResult() {
        if(WormsCanvas.campaign.succeeded) {
            if(currentNode == 11) {
                placeDialog();
                LabelRenderer.addLabel(136, 0);
                resetProgress();
                screen = 26;
                return;
            }
            choosingRoute = true;
            routeChoice = 0;
            showingIntro = MissionHandler.newRecord;
            showingIntro = false;
            if(showingIntro) {
                placeDialog();
                LabelRenderer.addLabel(117, 0);
            }
        } else {
            choosingRoute = false;
        }
    }

    /**
     * Advances the map by one update. Exactly one mode handles input: the mid-flight dialog, the
     * intro message, the flight, or free hovering, where the player scrolls, picks a route or
     * starts the node's mission. The explosion decorations animate after that in every mode.
     */
    private void updateMap() {
        if (showingDialog) {
            LabelRenderer.handleScroll();
            // Back closes the dialog and lets the flight continue. The first confirm draws a
            // mini-game from randomBelow(1000), below 500 giving game 1, and shows its
            // description. A second confirm starts it, through wait screen 25 for game 2.
            if (WormsCanvas.consumeBack()) {
                showingDialog = false;
            } else if (WormsCanvas.consumeAction()) {
                if (miniGameChosen) {
                    WormsCanvas.stopTheme();
                    WormsCanvas.miniGames[WormsCanvas.currentMiniGame].begin(true);
                    if (WormsCanvas.currentMiniGame == 2) {
                        setScreen(25);
                    } else {
                        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
                        WormsCanvas.battleScreen.setOrientation(0);
                    }
                    showingDialog = false;
                } else {
                    miniGameChosen = true;
                    int roll = WormsCanvas.randomBelow(1000);
                    placeDialog();
                    if (roll < 500) {
                        WormsCanvas.currentMiniGame = 1;
                        LabelRenderer.addLabel(121, 0);
                    } else {
                        WormsCanvas.currentMiniGame = 2;
                        LabelRenderer.addLabel(120, 0);
                    }
                }
                WormsCanvas.stopTheme();
            }
        } else if (showingIntro) {
            if (WormsCanvas.consumeAction()) {
                showingIntro = false;
            }
        } else if (flying) {
            // The UFO moves by fixed steps toward the chosen node. Every link spans 2560 in x, so
            // the step is 2560 / 50 = 51, and truncation costs one extra step: 50 steps reach only
            // 2550, so arrival takes 51. The dialog opens once x passes the midpoint, at step 26
            // (1326 ≥ 1280).
            ufoX += flightStepX;
            ufoY += flightStepY;
            ufoInFront = true;
            if (!midwayReached && ufoX >= flightStartX + ((targetX - flightStartX) >> 1)) {
                midwayReached = true;
                showingDialog = true;
                miniGameChosen = false;
                placeDialog();
                LabelRenderer.addLabel(103, 0);
            } else if (ufoX >= targetX) {
                ufoSpeedX = ufoMaxSpeed;
                flying = false;
                choosingRoute = false;
                cameraSpeed = 0;
                // Arrival makes the chosen link the current node and ends route choice, so the
                // next confirm starts that node's mission.
                currentNode = levelMap[currentNode][1][routeChoice];
            }
        } else {
            // The UFO hovers around the current node
            targetX = levelMap[currentNode][0][3] + WormsCanvas.randomBelow(32);
            targetY = levelMap[currentNode][0][4] + WormsCanvas.randomBelow(32);
            ufoAccel = 48;
            ufoMaxSpeed = 192;
            // The UFO goes behind the planet when more than 128 units (8 pixels) right of its
            // target, and back in front when more than 8 pixels left of it.
            if (ufoX > targetX + 128) {
                ufoInFront = false;
            }
            if (ufoX < targetX - 128) {
                ufoInFront = true;
            }
            // Each axis accelerates by 48 toward the jittered target and is capped at 192 units,
            // 12 pixels per update.
            if (ufoX > targetX) {
                ufoSpeedX -= ufoAccel;
                if (ufoSpeedX < -ufoMaxSpeed) {
                    ufoSpeedX = -ufoMaxSpeed;
                }
            } else {
                ufoSpeedX += ufoAccel;
                if (ufoSpeedX > ufoMaxSpeed) {
                    ufoSpeedX = ufoMaxSpeed;
                }
            }
            if (ufoY > targetY) {
                ufoSpeedY -= ufoAccel;
                if (ufoSpeedY < -ufoMaxSpeed) {
                    ufoSpeedY = -ufoMaxSpeed;
                }
            } else {
                ufoSpeedY += ufoAccel;
                if (ufoSpeedY > ufoMaxSpeed) {
                    ufoSpeedY = ufoMaxSpeed;
                }
            }
            ufoX += ufoSpeedX;
            ufoY += ufoSpeedY;
            maxScroll = 8;
            // Holding key 4 raises scrollSpeed and key 6 lowers it. cameraX drops by scrollSpeed,
            // so key 4 moves the view toward node 0. With both keys released, scrollSpeed decays
            // and the camera eases back to the current node.
            if (WormsCanvas.key4Held) {
                if (scrollSpeed < maxScroll) {
                    scrollSpeed++;
                }
            } else if (WormsCanvas.key6Held) {
                if (scrollSpeed > -maxScroll) {
                    scrollSpeed--;
                }
            } else {
                if (scrollSpeed > 0) {
                    scrollSpeed--;
                } else if (scrollSpeed < 0) {
                    scrollSpeed++;
                }
                // Ease the camera back to the current node
                if (cameraX < (levelMap[currentNode][0][3] >> 4)) {
                    cameraSpeed++;
                    if (cameraSpeed > maxScroll) {
                        cameraSpeed = maxScroll;
                    }
                    cameraX += cameraSpeed;
                    if (cameraX > (levelMap[currentNode][0][3] >> 4)) {
                        cameraX = levelMap[currentNode][0][3] >> 4;
                    }
                } else if (cameraX > (levelMap[currentNode][0][3] >> 4)) {
                    cameraSpeed--;
                    if (cameraSpeed < -maxScroll) {
                        cameraSpeed = -maxScroll;
                    }
                    cameraX += cameraSpeed;
                    if (cameraX < (levelMap[currentNode][0][3] >> 4)) {
                        cameraX = levelMap[currentNode][0][3] >> 4;
                    }
                }
            }

            // While a route is being chosen, key 2 steps forward and key 8 back through the
            // current node's links, wrapping. Confirm starts a 50-step flight from the current
            // node's centre to the chosen node.
            if (choosingRoute && levelMap[currentNode][1][0] != -1) {
                if (WormsCanvas.key2Held) {
                    WormsCanvas.key2Held = false;
                    if (++routeChoice >= levelMap[currentNode][1].length) {
                        routeChoice = 0;
                    }
                } else if (WormsCanvas.key8Held) {
                    WormsCanvas.key8Held = false;
                    if (--routeChoice < 0) {
                        routeChoice = levelMap[currentNode][1].length - 1;
                    }
                } else if (WormsCanvas.key5Held || WormsCanvas.consumeAction()) {
                    WormsCanvas.key5Held = false;
                    flying = true;
                    midwayReached = false;
                    flightStartX = levelMap[currentNode][0][3];
                    flightStartY = levelMap[currentNode][0][4];
                    ufoX = flightStartX;
                    ufoY = flightStartY;
                    targetX = levelMap[levelMap[currentNode][1][routeChoice]][0][3];
                    targetY = levelMap[levelMap[currentNode][1][routeChoice]][0][4];
                    flightSteps = 50;
                    flightStepX = (targetX - flightStartX) / flightSteps;
                    flightStepY = (targetY - flightStartY) / flightSteps;
                }
            }
            cameraX -= scrollSpeed;
            // A confirm taken here starts the current node's mission. The planet frame and level
            // come from the node, campaignMode is set, and loading screen 15 follows. Back instead
            // returns to list 3.
            if (!WormsCanvas.consumeAction() && !WormsCanvas.key5Held) {
                if (WormsCanvas.consumeBack()) {
                    startTransition(3);
                }
            } else {
                MissionHandler.planet = levelMap[currentNode][0][0];
                currentLevel = levelMap[currentNode][0][2];
                WormsCanvas.key5Held = false;
                campaignMode = true;
                startTransition(15);
            }
        }
        // Every 100 ms while idle, this spawns a decoration at an offset of randomBelow(24) minus
        // 12 pixels on each axis. A randomBelow(1000) roll above 700 plays the boom; otherwise the
        // nuke plays. Each effect steps one frame every 50 ms until Sprite.nextFrame wraps back to
        // frame 0, which returns the cycle to waiting.
        switch (effectState) {
            case 0:
                if (System.currentTimeMillis() - lastEffect > 100L) {
                    lastEffect = System.currentTimeMillis();
                    effectX = -12 + WormsCanvas.randomBelow(24);
                    effectY = -12 + WormsCanvas.randomBelow(24);
                    if (WormsCanvas.randomBelow(1000) > 700) {
                        effectState = 1;
                        return;
                    }
                    effectState = 2;
                    // The nuke is pushed at least 8 pixels off centre on each axis, and an offset
                    // of 0 becomes +8. Its quadrant then picks the rotation: up-left 270,
                    // down-left 180, down-right 90, up-right none.
                    if (Math.abs(effectX) < 8) {
                        if (effectX < 0) {
                            effectX -= 8;
                        } else {
                            effectX += 8;
                        }
                    }
                    if (Math.abs(effectY) < 8) {
                        if (effectY < 0) {
                            effectY -= 8;
                        } else {
                            effectY += 8;
                        }
                    }
                    if (effectX < 0 && effectY < 0) {
                        nuke.setTransform(Sprite.TRANS_ROT270);
                        return;
                    }
                    if (effectX < 0 && effectY > 0) {
                        nuke.setTransform(Sprite.TRANS_ROT180);
                        return;
                    }
                    if (effectX > 0 && effectY > 0) {
                        nuke.setTransform(Sprite.TRANS_ROT90);
                        return;
                    }
                    nuke.setTransform(Sprite.TRANS_NONE);
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - lastEffect > 50L) {
                    lastEffect = System.currentTimeMillis();
                    boom.nextFrame();
                    if (boom.getFrame() == 0) {
                        effectState = 0;
                        return;
                    }
                }
                break;
            case 2:
                if (System.currentTimeMillis() - lastEffect > 50L) {
                    lastEffect = System.currentTimeMillis();
                    nuke.nextFrame();
                    if (nuke.getFrame() == 0) {
                        effectState = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void paintMap(Graphics graphics) {
        // The effect sprites are centred on their reference pixels so they burst around the
        // computed point.
        boom.defineReferencePixel(boom.getWidth() >> 1, boom.getHeight() >> 1);
        nuke.defineReferencePixel(nuke.getWidth() >> 1, nuke.getHeight() >> 1);
        // Map coordinates are in 1/16 pixel (node x >> 4), so node 11 at 12800 sits 800 pixels
        // along. The view puts cameraX a quarter of the screen width in and keeps mapX between
        // -460 and 80. Reaching either limit also stops manual scrolling.
        mapX = (width >> 2) - cameraX;
        if (mapX > 80) {
            scrollSpeed = 0;
            mapX = 80;
        } else if (mapX < -460) {
            scrollSpeed = 0;
            mapX = -460;
        }
        mapY = height >> 1;
        // Links are drawn before the planets, so each planet covers the line ends. The link from
        // the current node to the chosen destination is green and all others yellow, each with its
        // black border strokes.
        for (fromIndex = 0; fromIndex < levelMap.length; fromIndex++) {
            for (linkIndex = 0; linkIndex < levelMap[fromIndex][1].length; linkIndex++) {
                if (choosingRoute && fromIndex == currentNode && levelMap[fromIndex][1][linkIndex] == levelMap[currentNode][1][routeChoice]) {
                    graphics.setColor(0x00FF00);
                } else {
                    graphics.setColor(0xEEEE00);
                }
                // Node 11's link list holds only -1, so it draws no line.
                if (levelMap[fromIndex][1][0] != -1) {
                    for (lineIndex = 0; lineIndex < lineOffsets.length; lineIndex++) {
                        if (Math.abs(lineOffsets[lineIndex]) >= 2) {
                            graphics.setColor(0);
                        }
                        graphics.drawLine(mapX + (levelMap[fromIndex][0][3] >> 4),
                                mapY + (levelMap[fromIndex][0][4] >> 4) + (itemOffset[0] >> 8) + lineOffsets[lineIndex],
                                mapX + (levelMap[levelMap[fromIndex][1][linkIndex]][0][3] >> 4),
                                mapY + (levelMap[levelMap[fromIndex][1][linkIndex]][0][4] >> 4) + (itemOffset[0] >> 8) + lineOffsets[lineIndex]);
                    }
                }
            }
        }
        for (nodeIndex = 0; nodeIndex < levelMap.length; nodeIndex++) {
            // The chosen destination gets a green disc and the current node a red one, each ringed
            // in black (47-pixel outer disc, 43-pixel inner).
            if (choosingRoute && levelMap[currentNode][1][routeChoice] == nodeIndex) {
                graphics.setColor(0);
                graphics.fillArc(mapX + (levelMap[nodeIndex][0][3] >> 4) - 24, mapY + (levelMap[nodeIndex][0][4] >> 4) + (itemOffset[0] >> 8) - 24, 47, 47, 0, 360);
                graphics.setColor(0x00FF00);
                graphics.fillArc(mapX + (levelMap[nodeIndex][0][3] >> 4) - 22, mapY + (levelMap[nodeIndex][0][4] >> 4) + (itemOffset[0] >> 8) - 22, 43, 43, 0, 360);
            } else if (nodeIndex == currentNode) {
                graphics.setColor(0);
                graphics.fillArc(mapX + (levelMap[nodeIndex][0][3] >> 4) - 24, mapY + (levelMap[nodeIndex][0][4] >> 4) + (itemOffset[0] >> 8) - 24, 47, 47, 0, 360);
                graphics.setColor(0xFF0000);
                graphics.fillArc(mapX + (levelMap[nodeIndex][0][3] >> 4) - 22, mapY + (levelMap[nodeIndex][0][4] >> 4) + (itemOffset[0] >> 8) - 22, 43, 43, 0, 360);
            }
            // The UFO is drawn behind the current planet when it is not in front
            if (nodeIndex == currentNode && !ufoInFront) {
                ufo.defineReferencePixel(10, 8);
                ufo.setRefPixelPosition(mapX + (ufoX >> 4), mapY + (ufoY >> 4) + (itemOffset[0] >> 8));
                ufo.paint(graphics);
            }

            planets.setFrame(levelMap[nodeIndex][0][0]);
            planets.setRefPixelPosition(mapX + (levelMap[nodeIndex][0][3] >> 4), mapY + (levelMap[nodeIndex][0][4] >> 4) + (itemOffset[0] >> 8));
            planets.paint(graphics);

            // Ring flag 2 draws the ring in two halves, plain to the left of the centre and
            // mirrored to the right, 6 pixels above it. Moon flag 1 places the moon 8 pixels right
            // of and below the centre.
            if ((levelMap[nodeIndex][0][1] & 2) > 0) {
                ring.setTransform(Sprite.TRANS_NONE);
                ring.setRefPixelPosition(mapX + (levelMap[nodeIndex][0][3] >> 4) - ring.getWidth(), mapY + (levelMap[nodeIndex][0][4] >> 4) - 6 + (itemOffset[0] >> 8));
                ring.paint(graphics);
                ring.setTransform(Sprite.TRANS_MIRROR);
                ring.setRefPixelPosition(mapX + (levelMap[nodeIndex][0][3] >> 4) + ring.getWidth() - 1, mapY + (levelMap[nodeIndex][0][4] >> 4) - 6 + (itemOffset[0] >> 8));
                ring.paint(graphics);
            }
            if ((levelMap[nodeIndex][0][1] & 1) > 0) {
                moon.setTransform(Sprite.TRANS_NONE);
                moon.setRefPixelPosition(mapX + (levelMap[nodeIndex][0][3] >> 4) + 8, mapY + (levelMap[nodeIndex][0][4] >> 4) + 8 + (itemOffset[0] >> 8));
                moon.paint(graphics);
            }
        }

        // Decorations burst at the chosen destination while a route is being picked, and at the
        // current node otherwise.
        if (choosingRoute && levelMap[currentNode][1][0] != -1) {
            effectNode = levelMap[currentNode][1][routeChoice];
        } else {
            effectNode = currentNode;
        }
        switch (effectState) {
            case 1:
                boom.setRefPixelPosition(mapX + (levelMap[effectNode][0][3] >> 4) + effectX, mapY + (levelMap[effectNode][0][4] >> 4) + (itemOffset[0] >> 8) + effectY);
                boom.paint(graphics);
                break;
            case 2:
                nuke.setRefPixelPosition(mapX + (levelMap[effectNode][0][3] >> 4) + effectX, mapY + (levelMap[effectNode][0][4] >> 4) + (itemOffset[0] >> 8) + effectY);
                nuke.paint(graphics);
                break;
            default:
                break;
        }

        if (ufoInFront) {
            ufo.defineReferencePixel(10, 8);
            ufo.setRefPixelPosition(mapX + (ufoX >> 4), mapY + (ufoY >> 4) + (itemOffset[0] >> 8));
            ufo.paint(graphics);
        }

        // Route prompt 110 shows only while the player is free to pick a route.
        if (choosingRoute && !showingDialog && !flying && !showingIntro) {
            WormsCanvas.renderer.drawText(graphics, 110, width >> 1, 24 + (itemOffset[0] >> 8), 17, WormsCanvas.stylePlain);
        }

        if (showingDialog | showingIntro) {
            LabelRenderer.drawLabels(graphics);
        }
    }

    /**
     * Puts the campaign back to node 0, mission 1, with no route choice. Called when no save
     * loads, after the last node is won, and when the player restarts.
     */
    private static void resetProgress() {
        currentNode = 0;
        currentLevel = 1;
        spare = 0;
        choosingRoute = false;
        routeChoice = 0;
    }

    /**
     * Fills the 512-byte buffer in this layout: byte 0 is format 1, bytes 1-4 currentNode, 5-8
     * currentLevel, 9-12 spare, 13 choosingRoute, 14-17 routeChoice, 18 soundEnabled, 19 soundChosen,
     * then four bytes per score from byte 20. That leaves room for at most 123 scores. A longer
     * array throws out of bounds inside the try, so the buffer ends up only partly refreshed.
     */
    private static void writeSaveBuffer() {
        try {
            savePos = 0;
            saveBuffer[savePos++] = 1;
            writeInt(currentNode, savePos);
            savePos += 4;
            writeInt(currentLevel, savePos);
            savePos += 4;
            writeInt(spare, savePos);
            savePos += 4;
            if (choosingRoute) {
                saveBuffer[savePos++] = 0x01;
            } else {
                saveBuffer[savePos++] = 0x00;
            }
            writeInt(routeChoice, savePos);
            savePos += 4;
            if (soundEnabled) {
                saveBuffer[savePos++] = 0x01;
            } else {
                saveBuffer[savePos++] = 0x00;
            }
            if (soundChosen) {
                saveBuffer[savePos++] = 0x01;
            } else {
                saveBuffer[savePos++] = 0x00;
            }
            for (int i = 0; i < MissionHandler.bestScores.length; i++) {
                writeInt(MissionHandler.bestScores[i], savePos);
                savePos += 4;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the buffer as the only record of the store. Demo mode never saves. A new store gets
     * the record through addRecord; MIDP numbers the first record 1, which later saves overwrite
     * with setRecord. Errors are swallowed.
     */
    private static void writeSave() {
        if (WormsCanvas.demoMode) {
            return;
        }
        writeSaveBuffer();
        try {
            recordStore = RecordStore.openRecordStore("WORMS2008RMS", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                recordStore.closeRecordStore();
                return;
            }
            recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Opens the store without creating it, so on a first run the open throws and the catch returns
     * false. It returns true only for a record whose first byte is format 1, after restoring
     * progress, sound flags and every best score in writeSaveBuffer's order.
     */
    private static boolean readSave() {
        try {
            recordStore = RecordStore.openRecordStore("WORMS2008RMS", false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            // Saves write all 512 bytes, so a record made by writeSave fills this buffer exactly.
            recordStore.getRecord(1, saveBuffer, 0);
            recordStore.closeRecordStore();
            savePos = 0;
            if (saveBuffer[savePos++] != 1) {
                return false;
            }
            currentNode = readInt(savePos);
            savePos += 4;
            currentLevel = readInt(savePos);
            savePos += 4;
            spare = readInt(savePos);
            savePos += 4;
            choosingRoute = saveBuffer[savePos++] == 1;
            routeChoice = readInt(savePos);
            savePos += 4;
            soundEnabled = saveBuffer[savePos++] == 1;
            soundChosen = saveBuffer[savePos++] == 1;
            for (int i = 0; i < MissionHandler.bestScores.length; i++) {
                MissionHandler.bestScores[i] = readInt(savePos);
                savePos += 4;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Stores a little-endian int in the save buffer
    private static void writeInt(int value, int pos) {
        // Example: 300 (0x12C) is stored as 0x2C, 0x01, 0x00, 0x00. A negative value keeps its
        // two's-complement top byte.
        byteValue = (byte) (value & 0x000000FF);
        saveBuffer[pos] = byteValue;
        byteValue = (byte) ((value >> 8) & 0x000000FF);
        saveBuffer[pos + 1] = byteValue;
        byteValue = (byte) ((value >> 16) & 0x000000FF);
        saveBuffer[pos + 2] = byteValue;
        byteValue = (byte) ((value >> 24) & 0x000000FF);
        saveBuffer[pos + 3] = byteValue;
    }

    /**
     * Reverses writeInt. Java bytes are signed, so any byte below 0 is lifted by 256 into 0 to 255
     * before shifting. The top byte shifted by 24 wraps into the sign bit, so -1, saved as four
     * 0xFF bytes, reads back as -1. A position past the buffer returns 0.
     */
    private static int readInt(int pos) {
        try {
            byte0 = saveBuffer[pos];
            byte1 = saveBuffer[pos + 1];
            byte2 = saveBuffer[pos + 2];
            byte3 = saveBuffer[pos + 3];
            if (byte0 < 0) {
                byte0 = byte0 + 256;
            }
            if (byte1 < 0) {
                byte1 = byte1 + 256;
            }
            if (byte2 < 0) {
                byte2 = byte2 + 256;
            }
            if (byte3 < 0) {
                byte3 = byte3 + 256;
            }
            return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lays out text dialogs 4 pixels in from the sides and 16 from the top, 232 by 250 at the
     * fixed size. The box moves with row 0's falling offset, so dialogs drop in with their screen.
     */
    private void placeDialog() {
        LabelRenderer.setLayout(4, 16 + (itemOffset[0] >> 8), width - 8, height - 48);
    }
}
