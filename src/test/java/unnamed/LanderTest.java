package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.torvato.novusapp.NovusMidlet;

/**
 * Job "lander": the map's flight dialog starts mode 2 once its landscape is ready; the saucer falls
 * with gravity, thrust burns fuel, a slow landing on the pad scores the fuel left, a fast one or
 * terrain contact costs a worm, wind blows from round 3, and the last worm ends the game; a new
 * game from the mini-game list starts afresh.
 */
public class LanderTest {

    static LandscapeScreen game;

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess();
    }

    static void waitForFlight() throws Exception {
        GameHost.waitFor("a new flight", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return LandscapeScreen.subState == 1 && (game.worldY >> 16) < 8;
            }
        });
    }

    static void waitForSubState(final int subState) throws Exception {
        GameHost.waitFor("lander state " + subState, 20000, new Callable<Boolean>() {
            public Boolean call() {
                return LandscapeScreen.subState == subState;
            }
        });
    }

    /**
     * Flies down to the pad as a player would: thrust up (key 2) whenever the fall is faster than
     * the speed that can still be braked before the pad, and against any sideways drift (4/6).
     */
    static void landSlowly() throws Exception {
        boolean up = false;
        int side = 0;
        while (LandscapeScreen.subState == 1) {
            double y = game.worldY / 65536.0;
            double vy = game.velY / 65536.0;
            double vx = game.velX / 65536.0;
            double allowed = Math.max(0.5, 0.8 * Math.sqrt(0.25 * Math.max(0, 152 - y)));
            boolean wantUp = vy > allowed;
            if (wantUp != up) {
                if (wantUp) {
                    display().keyPressed('2');
                } else {
                    display().keyReleased('2');
                }
                up = wantUp;
            }
            double wanted = (256 - game.worldX / 65536.0) / 32;
            int wantSide = vx > wanted + 0.1 ? '4' : vx < wanted - 0.1 ? '6' : 0;
            if (wantSide != side) {
                if (side != 0) {
                    display().keyReleased(side);
                }
                if (wantSide != 0) {
                    display().keyPressed(wantSide);
                }
                side = wantSide;
            }
            Thread.sleep(5);
        }
        display().keyReleased('2');
        if (side != 0) {
            display().keyReleased(side);
        }
    }

    @Test
    public void landsOnThePadAndLosesWormsOnHardContact() throws Exception {
        MissileDefenceTest.rollModeInFlightDialog(2);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 30000);
        game = (LandscapeScreen) WormsCanvas.miniGames[2];
        assertTrue("started from the map", game.fromMap);
        assertEquals(3, LandscapeScreen.worms);

        // Gravity: the saucer falls faster and faster; thrust slows it and burns 8 fuel a frame.
        int y0 = game.worldY;
        Thread.sleep(500);
        assertTrue("falls", game.worldY > y0 && game.velY > 0);
        int v0 = game.velY;
        GameHost.hold('2', 300);
        assertTrue("thrust brakes", game.velY < v0);
        assertTrue("thrust burns fuel", game.power < 1024 && game.power % 8 == 0);

        landSlowly();
        assertEquals("slow landing on the pad", 3, LandscapeScreen.subState);
        final int fuel = game.power;
        waitForFlight();
        assertEquals("the fuel left is the score", fuel, game.score);
        assertEquals(2, LandscapeScreen.currentRound);
        assertEquals(3, LandscapeScreen.worms);

        // Terrain contact: drift left into the valley wall.
        GameHost.hold('4', 800);
        waitForSubState(2);
        assertTrue("not on the pad", LandscapeScreen.wormX < 226);
        waitForFlight();
        assertEquals(2, LandscapeScreen.worms);

        landSlowly();
        final int fuel2 = game.power;
        waitForFlight();
        assertEquals(fuel + fuel2, game.score);
        assertEquals(3, LandscapeScreen.currentRound);
        assertEquals("wind from round 3", 3, game.maxWind);
        assertTrue(game.windForce >= -3 && game.windForce < 3);
        assertEquals(game.windForce, WormsCanvas.battleScreen.windForce);

        // Free fall onto the pad: too fast. Without a side key only the wind moves it sideways.
        Thread.sleep(1000);
        assertEquals("the wind pushes", Integer.signum(game.windForce), Integer.signum(game.velX));
        waitForSubState(2);
        waitForFlight();
        assertEquals(1, LandscapeScreen.worms);

        waitForSubState(2);
        GameHost.waitFor("the end of the game", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return game.gameOver;
            }
        });
        assertEquals(0, LandscapeScreen.worms);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(11);

        // A game left mid-explosion must not hand its crash to the next one: the mini-game list
        // (play, third row, second row) starts a fresh flight with the round-1 banner.
        GameHost.waitFor("the map's flight to end", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return !WormsCanvas.screenManager.flying;
            }
        });
        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(3);
        startFromTheList();
        waitForSubState(2);
        GameHost.quitToTheMainList();
        GameHost.press('5');
        GameHost.waitForScreen(3);
        startFromTheList();
        assertEquals("a new flight", 1, LandscapeScreen.subState);
        assertTrue("the round-1 banner", game.roundLabelTimer > 0);
        assertEquals(3, LandscapeScreen.worms);
    }

    static void startFromTheList() throws Exception {
        GameHost.press('8');
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(7);
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(22);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 30000);
        assertEquals(2, WormsCanvas.currentMiniGame);
    }
}
