package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job "save record" (and the menu's quit, which ends the MIDlet): progress and best scores go to
 * record 1 of WORMS2008RMS (byte 0 format 1, bytes 1-4 the map node, four bytes per best score
 * from byte 20, little-endian) and come back on the next start.
 */
public class SaveRecordTest {

    @Test
    public void progressAndBestScoresAreSavedReadBackAndSavedAgainOnQuit() throws Exception {
        GameHost.startToMenu();
        // A won mission 1 stores its best score and opens the route choice (MissionHandler
        // endMission, ScreenManager checkLevelResult); winning one by keys takes minutes, so both
        // are set here. The flight to the next node is made with keys.
        MissionHandler.bestScores[1] = 4321;
        Field route = ScreenManager.class.getDeclaredField("choosingRoute");
        route.setAccessible(true);
        route.setBoolean(null, true);
        GameHost.press('5');
        waitScreen(3);
        GameHost.press('8');
        GameHost.press('5');
        waitScreen(11);
        GameHost.press(GameHost.ACTION); // fly along node 0's first link
        waitFor("the flight dialog", new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.screenManager.showingDialog;
            }
        });
        GameHost.press(GameHost.BACK); // back closes the dialog; the flight goes on
        waitFor("the next node", new Callable<Boolean>() {
            public Boolean call() {
                return !WormsCanvas.screenManager.flying;
            }
        });
        assertEquals(1, ScreenManager.currentNode);
        GameHost.press(GameHost.BACK);
        waitScreen(3);
        GameHost.press(GameHost.BACK);
        waitScreen(0);
        GameHost.press('8'); // the options save when left
        GameHost.press('8');
        GameHost.press('5');
        waitScreen(1);
        GameHost.press(GameHost.BACK);
        waitScreen(0);

        byte[] record = RecordStore.openRecordStore("WORMS2008RMS", false).getRecord(1);
        assertEquals(1, record[0]);
        assertEquals(1, intAt(record, 1));
        assertEquals(4321, intAt(record, 20 + 4 * 1));

        // The next start: a new MIDlet in this host would get an empty memory store, so the
        // startup runs again on this one (it reads the record on its first screen).
        ScreenManager.currentNode = 0;
        MissionHandler.bestScores[1] = 0;
        WormsCanvas.screenManager.firstRun = true;
        WormsCanvas.state = WormsCanvas.STATE_INTRO;
        GameHost.press(GameHost.BACK); // the sound screen
        GameHost.waitForState(WormsCanvas.STATE_MENU, 20000);
        assertEquals(1, ScreenManager.currentNode);
        assertEquals(4321, MissionHandler.bestScores[1]);

        MissionHandler.bestScores[2] = 99; // stands for a later win, saved only by the quit below
        GameHost.press('2'); // up from the first item wraps to quit
        GameHost.press('5');
        waitScreen(19);
        GameHost.press(GameHost.ACTION);
        WormsCanvas.gameThread.join(10000);
        assertFalse("the game loop ended", WormsCanvas.gameThread.isAlive());
        waitFor("the MIDlet destroyed (the host closes its players)", new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.themePlayer.getState() == Player.CLOSED;
            }
        });
        record = RecordStore.openRecordStore("WORMS2008RMS", false).getRecord(1);
        assertEquals(99, intAt(record, 20 + 4 * 2));
        assertEquals(4321, intAt(record, 20 + 4 * 1));
    }

    private static int intAt(byte[] b, int pos) {
        return (b[pos] & 255) | (b[pos + 1] & 255) << 8 | (b[pos + 2] & 255) << 16 | b[pos + 3] << 24;
    }

    private static void waitScreen(final int screen) throws Exception {
        final Field f = ScreenManager.class.getDeclaredField("screen");
        f.setAccessible(true);
        waitFor("screen " + screen, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return f.getInt(WormsCanvas.screenManager) == screen;
            }
        });
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        GameHost.waitFor(what, 20000, condition);
    }
}
