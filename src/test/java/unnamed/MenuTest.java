package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.torvato.novusapp.NovusMidlet;

/**
 * Jobs "startup", "menus", "campaign map" and "pause" on one MIDlet start. Each test begins and
 * ends on the main list (screen 0). ScreenManager's screen numbers (its private fields screen and
 * selection are read by reflection): 0 main list, 1 options, 3 play, 5 help, 7 mini-game list,
 * 8 pause, 9 campaign pause, 11 campaign map, 14/15 loading, 17 mission briefing, 20 about,
 * 22 mini-game dialog, 23 quit to the main menu, 24 system pause.
 */
public class MenuTest {

    private static String baseAfterLanguage;
    private static boolean introAfterLanguage;
    private static boolean soundAfterStartup;
    private static int themeInMenu;

    /** Startup other than StartTest's: '2' wraps to the last language, confirm, sound on. */
    @BeforeClass
    public static void startWithTheLastLanguageAndSoundOn() throws Exception {
        GameHost.start();
        GameHost.waitForState(WormsCanvas.STATE_INTRO, 20000);
        GameHost.press('2');
        GameHost.press(GameHost.ACTION);
        baseAfterLanguage = ScreenManager.assetBase;
        introAfterLanguage = WormsCanvas.state == WormsCanvas.STATE_INTRO;
        GameHost.press(GameHost.ACTION);
        soundAfterStartup = ScreenManager.soundEnabled;
        GameHost.waitForState(WormsCanvas.STATE_MENU, 60000);
        Thread.sleep(200); // the end of loading sets the state, then starts the theme
        themeInMenu = WormsCanvas.themePlayer.getState();
    }

    @Before
    public void onTheMainList() throws Exception {
        waitScreen(0);
    }

    @Test
    public void startupChoosesLanguageThenSoundThenLoads() {
        assertEquals("spanish", baseAfterLanguage);
        assertTrue("the sound screen follows the language screen", introAfterLanguage);
        assertTrue(soundAfterStartup);
        assertEquals("sound on starts the theme after loading", Player.STARTED, themeInMenu);
    }

    @Test
    public void listsMoveOpenAndGoBackAndDialogsOpen() throws Exception {
        GameHost.press('2');
        assertEquals("up from the first item wraps to quit", 5, get("selection"));
        GameHost.press('8');
        GameHost.press('5');
        waitScreen(3);
        GameHost.press('2');
        assertEquals("up wraps to the fourth item", 3, get("selection"));
        GameHost.press('8');
        assertEquals("down wraps to the first", 0, get("selection"));
        GameHost.press(GameHost.BACK);
        waitScreen(0);

        for (int item = 3; item <= 4; item++) { // help (text 131), about (text 124)
            for (int i = 0; i < item; i++) {
                GameHost.press('8');
            }
            GameHost.press(GameHost.ACTION);
            waitScreen(item == 3 ? 5 : 20);
            assertEquals(item == 3 ? 131 : 124, LabelRenderer.labelTextIds[0]);
            // The placeholder texts are empty, so the whole text shows: 8 cannot scroll past
            // the end and 2 stops at the top.
            GameHost.press('8');
            GameHost.press('2');
            assertEquals(0, LabelRenderer.scrollOffset);
            GameHost.press(GameHost.BACK);
            waitScreen(0);
        }
    }

    @Test
    public void soundSettingStopsAndStartsTheTheme() throws Exception {
        openOptions();
        GameHost.press('5');
        assertFalse(ScreenManager.soundEnabled);
        assertTrue(WormsCanvas.themePlayer.getState() != Player.STARTED);
        waitFor("the 25-frame cooldown", new Callable<Boolean>() { // a second toggle waits it out
            public Boolean call() throws Exception {
                return ((Integer) get("toggleCooldown")).intValue() == 0;
            }
        });
        GameHost.press('5');
        assertTrue(ScreenManager.soundEnabled);
        assertEquals(Player.STARTED, WormsCanvas.themePlayer.getState());
        GameHost.press(GameHost.BACK);
        waitScreen(0);
    }

    @Test
    public void mapScrollsAndANodeStartsItsMissionAfterTheBriefing() throws Exception {
        openMap();
        final int home = ((int[][][]) get("levelMap"))[ScreenManager.currentNode][0][3] >> 4;
        Callable<Boolean> onTheNode = new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get("cameraX")).intValue() == home;
            }
        };
        waitFor("the view on the node", onTheNode);
        MissileDefenceTest.holdUntil('6', "6 to scroll the map", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get("cameraX")).intValue() > home + 20;
            }
        });
        waitFor("the view back on the node", onTheNode);
        GameHost.press('5');
        waitScreen(17);
        waitFor("the briefing", new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.campaign.briefingMission == ScreenManager.currentNode + 1;
            }
        });
        GameHost.press('5');
        GameHost.waitForState(WormsCanvas.STATE_GAME, 10000);

        GameHost.press(GameHost.BACK); // the pause soft key
        waitScreen(9);
        quitToTheMainList();
    }

    @Test
    public void theFlightDialogStartsAMiniGame() throws Exception {
        // A won mission sets the route choice (checkLevelResult); winning one by keys takes
        // minutes, so the flag is set here.
        Field route = ScreenManager.class.getDeclaredField("choosingRoute");
        route.setAccessible(true);
        route.setBoolean(null, true);
        assertEquals("starts on the first node", 0, ScreenManager.currentNode);
        openMap();
        GameHost.press('2'); // the second of node 0's links {1, 2}
        GameHost.press(GameHost.ACTION);
        assertTrue(WormsCanvas.screenManager.flying);
        waitFor("the flight dialog", new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.screenManager.showingDialog;
            }
        });
        assertEquals(103, LabelRenderer.labelTextIds[0]);
        GameHost.press(GameHost.ACTION);
        int team = WormsCanvas.currentMiniGame;
        assertTrue("mode 1 or 2", team == 1 || team == 2);
        assertEquals(team == 1 ? 121 : 120, LabelRenderer.labelTextIds[0]);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 20000);

        GameHost.press(GameHost.BACK); // the pause soft key in the mini-game
        waitScreen(8);
        GameHost.press('5'); // resume
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 5000);
        GameHost.press(GameHost.BACK);
        waitScreen(8);
        quitToTheMainList(); // the flight ends on the map later (SaveRecordTest follows one to its node)
    }

    @Test
    public void hidingOrThePauseKeyOpensThePauseMenuInABattle() throws Exception {
        GameHost.press('5');
        waitScreen(3);
        GameHost.press('5'); // quick battle
        GameHost.waitForState(WormsCanvas.STATE_GAME, 20000);
        NovusMidlet.midlet.canvas.hideNotify();
        waitScreen(24);
        NovusMidlet.midlet.canvas.showNotify();
        GameHost.press('5');
        waitScreen(8);
        GameHost.press('5'); // resume
        GameHost.waitForState(WormsCanvas.STATE_GAME, 5000);
        // A game loop stalled for over 4 s (a suspended phone) counts as a pause too; the stall
        // is made by moving the loop's last frame time back.
        NovusMidlet.midlet.canvas.lastFrameTime -= 5000;
        waitScreen(24);
        assertEquals(WormsCanvas.STATE_MENU, WormsCanvas.state);
        GameHost.press('5');
        waitScreen(8);
        GameHost.press('5');
        GameHost.waitForState(WormsCanvas.STATE_GAME, 5000);
        GameHost.press(GameHost.BACK); // the pause soft key
        waitScreen(8);
        quitToTheMainList();
    }

    @Test
    public void numbersShowEveryDigitAndARowEndsAtItsZeroByte() throws Exception {
        final int[] digits = new int[8];
        final int[] rowEnd = new int[1];
        assertTrue(GameHost.handled(new Runnable() {
            public void run() {
                // A score past 16389 that ends in 9, and past the int range of x * 6554.
                WormsCanvas.spriteLoader.drawScreenNumber(15825089, 120, 40, WormsCanvas.styleYellow);
                System.arraycopy(WormsCanvas.spriteLoader.digits, 0, digits, 0, 8);
                // String 0 of a table of two, each ended by a zero byte as textWidth expects.
                Renderer r = WormsCanvas.renderer;
                byte[] chars = r.chars;
                short[] offsets = r.offsets;
                r.chars = new byte[] { 12, 13, 0, 14, 15, 0, -1 };
                r.offsets = new short[] { 0, 3 };
                r.drawText(Image.createImage(240, 20).getGraphics(), 0, 0, 0, 20, 0);
                rowEnd[0] = r.charIndex;
                r.chars = chars;
                r.offsets = offsets;
            }
        }));
        assertArrayEquals(new int[] { 9, 8, 0, 5, 2, 8, 5, 1 }, digits);
        assertEquals(2, rowEnd[0]);
    }

    /** From pause screen 8 or 9: up wraps to the last item, quit, confirm. */
    private static void quitToTheMainList() throws Exception {
        GameHost.press('2');
        GameHost.press('5');
        waitScreen(23);
        GameHost.press('5');
        waitScreen(0);
        assertEquals(WormsCanvas.STATE_MENU, WormsCanvas.state);
    }

    private static void openOptions() throws Exception {
        GameHost.press('8');
        GameHost.press('8');
        GameHost.press('5');
        waitScreen(1);
    }

    private static void openMap() throws Exception {
        GameHost.press('5');
        waitScreen(3);
        GameHost.press('8');
        GameHost.press('5');
        if (ScreenManager.currentNode > 0) {
            waitScreen(10); // continue the campaign
            GameHost.press('5');
        }
        waitScreen(11);
        waitFor("no flight under way", new Callable<Boolean>() {
            public Boolean call() {
                return !WormsCanvas.screenManager.flying;
            }
        });
    }

    private static Object get(String name) throws Exception {
        Field f = ScreenManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(WormsCanvas.screenManager);
    }

    private static void waitScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get("screen")).intValue() == screen;
            }
        });
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        GameHost.waitFor(what, 20000, condition);
    }
}
