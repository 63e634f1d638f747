package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.torvato.novusapp.NovusMidlet;

/**
 * Job "missile defence": the campaign map's flight dialog starts mode 1; missiles fall, the
 * crosshair moves, interceptors burst and destroy missiles, the level advances, pause opens the
 * pause menu, a missile reaching a launcher ends the game, and the end key returns to the map.
 */
public class MissileDefenceTest {



    /**
     * Main menu -> play -> campaign -> map, then a flight to the next planet up to its dialog, and
     * the dialog's first confirm, which rolls mode 1 or 2; the roll is then set to the mode wanted.
     * A route to fly only opens after a won battle (minutes of play), so the test sets the menu's
     * choosingRoute flag, as the map does after a win.
     */
    static void rollModeInFlightDialog(int mode) throws Exception {
        GameHost.startToMenu();
        GameHost.waitForScreen(0);
        GameHost.press('5');
        GameHost.waitForScreen(3);
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(11);
        Field route = ScreenManager.class.getDeclaredField("choosingRoute");
        route.setAccessible(true);
        route.set(null, true);
        GameHost.press('5');
        GameHost.waitFor("the flight dialog", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.screenManager.showingDialog;
            }
        });
        assertTrue(WormsCanvas.screenManager.flying);
        GameHost.press(GameHost.ACTION);
        assertTrue("the first confirm rolls the mode", WormsCanvas.screenManager.miniGameChosen);
        assertTrue(WormsCanvas.currentMiniGame == 1 || WormsCanvas.currentMiniGame == 2);
        WormsCanvas.currentMiniGame = mode;
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
        MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess().keyPressed(key);
        try {
            GameHost.waitFor(what, 20000, condition);
        } finally {
            MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess().keyReleased(key);
            Thread.sleep(110);
        }
    }

    /** Moves the crosshair (4 px a frame) until it reaches or passes the point, 4 px short. */
    static void moveCrosshairTo(final int x, final int y) throws Exception {
        final int dx = x < CpuTeam.cursorX ? -1 : 1;
        holdUntil(dx < 0 ? '4' : '6', "crosshair x " + x, new Callable<Boolean>() {
            public Boolean call() {
                return (CpuTeam.cursorX - x) * dx > -4;
            }
        });
        final int dy = y < CpuTeam.cursorY ? -1 : 1;
        holdUntil(dy < 0 ? '2' : '8', "crosshair y " + y, new Callable<Boolean>() {
            public Boolean call() {
                return (CpuTeam.cursorY - y) * dy > -4;
            }
        });
    }

    static boolean anyExplosion() {
        for (int i = 0; i < CpuTeam.explosions.length; i++) {
            if (CpuTeam.explosions[i][2] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** A missile high enough to be met at y 200, or -1. */
    static int youngMissile() {
        for (int i = 0; i < CpuTeam.enemyMissiles.length; i++) {
            if (CpuTeam.enemyMissiles[i][3] != 0 && (CpuTeam.enemyMissiles[i][1] >> 16) < 40) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void interceptorsDestroyMissilesUntilALauncherIsLost() throws Exception {
        rollModeInFlightDialog(1);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 10000);
        final CpuTeam game = (CpuTeam) WormsCanvas.miniGames[1];
        assertTrue("started from the map: the shorter run", game.fromMap);
        assertEquals(99, game.shotsReserve);

        // Aim ahead of a young missile at y 200 and fire so that the burst has grown by the time
        // the missile gets there (missiles fall 1 px a frame, interceptors climb 2).
        GameHost.waitFor("a young missile", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return youngMissile() >= 0;
            }
        });
        final int m = youngMissile();
        int aimX = (CpuTeam.enemyMissiles[m][0] + CpuTeam.enemyMissiles[m][2] * (200 - (CpuTeam.enemyMissiles[m][1] >> 16))) >> 16;
        moveCrosshairTo(aimX, 200);
        assertTrue("the crosshair moved", CpuTeam.cursorY > 149);
        GameHost.waitFor("the missile 80 px above the aim", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return (CpuTeam.enemyMissiles[m][1] >> 16) >= 120 || CpuTeam.enemyMissiles[m][3] == 0;
            }
        });
        GameHost.press('5');
        assertEquals(98, game.shotsReserve);
        assertTrue("an interceptor flies", CpuTeam.activeShots > 0);
        GameHost.waitFor("the interceptor's burst", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return anyExplosion();
            }
        });
        GameHost.waitFor("the missile destroyed (73 points)", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.score > 0;
            }
        });
        assertEquals(0, game.score % 73);

        // Pause soft key: the pause menu opens; back resumes.
        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(8);
        GameHost.press(GameHost.BACK);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 10000);

        // Level 0 advances after 21 missiles; playing them all out takes minutes, so the count is
        // set to the last but one.
        int shots = game.shotsReserve;
        game.spawnCounter = 20;
        GameHost.waitFor("level 1", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return game.level == 1;
            }
        });
        assertEquals("the level tops up 20 shots", shots + 20, game.shotsReserve);

        // Undefended, a missile reaches a launcher or saucer, and the round ends 32 frames later.
        GameHost.waitFor("the end of the round", 40000, new Callable<Boolean>() {
            public Boolean call() {
                return game.ending;
            }
        });
        assertEquals(0, CpuTeam.countDown);
        GameHost.press(GameHost.BACK);
        assertEquals("no pause once the round is over", WormsCanvas.STATE_MINIGAME, WormsCanvas.state);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(11);
        assertFalse(WormsCanvas.screenManager.showingDialog);
    }
}
