package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs "worms and turns", "CPU turns" and "end of a game", in quick games started from the main
 * menu (play, quick game: team 0 is the player's, team 1 the CPU's, three worms each).
 */
public class WormsTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    static WormManager worms() {
        return WormsCanvas.wormManager;
    }



    /** Waits until the battle's camera rests on the active worm (state 1). */
    static void waitForTurn() throws Exception {
        GameHost.waitFor("a worm's turn", 60000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.battleScreen.gameState == 1;
            }
        });
    }

    /** Main menu: play, quick game; returns once the player's first turn has begun. */
    static void startQuickGame() throws Exception {
        GameHost.waitForScreen(0);
        GameHost.press('5');
        GameHost.waitForScreen(3);
        GameHost.press('5');
        GameHost.waitForState(WormsCanvas.STATE_GAME, 30000);
        waitForTurn();
    }

    /** The player's worm aims up and fires weapon 2 (hold fire to charge). */
    static void fire() throws Exception {
        GameHost.press('2');
        GameHost.hold('5', 700);
    }

    /** A worm at rest on the ground: open air where it stands, land right below. */
    static boolean onGround(int x, int y) {
        return !WormManager.isSolid(x, y) && WormManager.isSolid(x, y + 1);
    }

    static void waitForCpuTurn() throws Exception {
        GameHost.waitFor("the CPU team's turn", 60000, new Callable<Boolean>() {
            public Boolean call() {
                return worms().activeTeam == 1;
            }
        });
        GameHost.handled(); // the frame that changes the team goes on to choose the worm
    }

    /** Watches the CPU team's turn to its end; returns whether its worm fired. */
    static boolean cpuTurn() throws Exception {
        boolean shot = false;
        long end = System.currentTimeMillis() + 120000;
        while (worms().activeTeam == 1 && System.currentTimeMillis() < end) {
            // A shot that goes off in its first update shows no flight (state 2); released stays
            // set from the launch to the end of the turn.
            shot |= WormsCanvas.battleScreen.gameState == 2 || WormsCanvas.battleScreen.released;
            Thread.sleep(10);
        }
        GameHost.handled();
        return shot;
    }

    /** The team's first live worm after worm 0. */
    static int nextLive(int team) {
        int w = 1;
        while (w < 3 && worms().wormGrid[team][w][4] <= 0) {
            w++;
        }
        return w % 3;
    }

    static void waitForEnd() throws Exception {
        GameHost.waitFor("the end of the game", 90000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.battleScreen.gameState == 4;
            }
        });
    }

    @Test
    public void turnsPassFromTeamToTeamAndTheCpuTeamFiresByItself() throws Exception {
        startQuickGame();
        final WormManager worms = worms();
        assertEquals(2, worms.teamCount);
        assertEquals(3, worms.wormsPerTeam);
        assertFalse(worms.aiTeam[0]);
        assertTrue(worms.aiTeam[1]);
        GameHost.waitFor("all worms at rest on the ground", 10000, new Callable<Boolean>() {
            public Boolean call() {
                for (int t = 0; t < 2; t++) {
                    for (int w = 0; w < 3; w++) {
                        int[] worm = worms.wormGrid[t][w];
                        if (worm[4] != 100 || !onGround(worm[0], worm[1])) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        assertEquals(0, worms.activeTeam);
        assertEquals(0, worms.activeWorm);
        int firstWind = WormsCanvas.battleScreen.windForce;

        fire();
        waitForCpuTurn();
        // Each team keeps a worm pointer that moves on before it is read: the CPU starts with worm 1,
        // or the next live one if the first shot drowned it.
        assertEquals(nextLive(1), worms.activeWorm);
        int secondWind = WormsCanvas.battleScreen.windForce;

        // No key is touched: the CPU worm aims and fires.
        boolean shot = cpuTurn();
        assertEquals("back to the player's team", 0, worms.activeTeam);
        assertEquals("the team's next worm", nextLive(0), worms.activeWorm);
        assertFalse("new wind each turn", firstWind == secondWind && secondWind == WormsCanvas.battleScreen.windForce);
        for (int t = 0; t < 2; t++) {
            for (int w = 0; w < 3; w++) {
                assertEquals("damage is applied at the end of the turn", 0, worms.wormGrid[t][w][13]);
            }
        }
        // A CPU worm may jump first and land hard, or find no shot before its time runs out: its
        // turn then ends unfired, and the next CPU turn is watched (three at most).
        for (int i = 0; i < 2 && !shot; i++) {
            BattleTest.waitForRest();
            fire();
            waitForCpuTurn();
            shot = cpuTurn();
        }
        assertTrue("the CPU worm fired", shot);
        quitToMenu();
    }

    @Test
    public void theGameEndsWhenOneTeamOrNoTeamIsLeft() throws Exception {
        final WormManager worms = worms();
        // Killing worms with shots takes many turns, so the blasts are set up directly: two CPU
        // worms are gone (the -100000 of a drowned worm), the third is down to 50 and holds a
        // pending -100 (the most a blast leaves pending).
        startQuickGame();
        worms.wormGrid[1][1][4] = -100000;
        worms.wormGrid[1][2][4] = -100000;
        worms.wormGrid[1][0][4] = 50;
        worms.wormGrid[1][0][13] = -100;
        Thread.sleep(500);
        assertEquals("pending damage waits for the end of the turn", 50, worms.wormGrid[1][0][4]);
        fire();
        waitForEnd();
        assertTrue(worms.wormGrid[1][0][4] < 0);
        assertEquals(0, worms.winnerTeam);
        assertFalse(worms.stalemate);
        for (int w = 0; w < 3; w++) {
            if (worms.wormGrid[0][w][4] > 0) {
                assertEquals("the winners cheer", 10, worms.wormGrid[0][w][9]);
            }
        }
        // Worms still flying when a battle is left (the knock-back a blast gives) must not hand
        // their speed to the next battle's worms, which reuse the slots.
        for (int t = 0; t < 2; t++) {
            for (int w = 0; w < 3; w++) {
                worms.wormGrid[t][w][5] = 4;
                worms.wormGrid[t][w][6] = -12;
            }
        }
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(0);

        // The player's worm and the CPU's last worm both die in the same sweep: a stalemate.
        GameHost.press('5');
        GameHost.waitForScreen(3);
        GameHost.press('5');
        long end = System.currentTimeMillis() + 30000;
        while (!(WormsCanvas.state == WormsCanvas.STATE_GAME && WormsCanvas.battleScreen.gameState == 1)) {
            assertTrue("the next battle starts", System.currentTimeMillis() < end);
            for (int t = 0; WormsCanvas.state == WormsCanvas.STATE_GAME && t < 2; t++) {
                for (int w = 0; w < 3; w++) {
                    assertEquals("the new worms stand still", 0, worms.wormGrid[t][w][5]);
                }
            }
            Thread.sleep(5);
        }
        worms.wormGrid[0][1][4] = -100000;
        worms.wormGrid[0][2][4] = -100000;
        worms.wormGrid[1][1][4] = -100000;
        worms.wormGrid[1][2][4] = -100000;
        for (int t = 0; t < 2; t++) {
            worms.wormGrid[t][0][4] = 50;
            worms.wormGrid[t][0][13] = -100;
        }
        fire();
        waitForEnd();
        assertTrue(worms.stalemate);
        assertEquals(0, worms.countAliveTeams());
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(0);
    }

    /** Pause (soft-left), the last row (quit), confirm. */
    static void quitToMenu() throws Exception {
        waitForTurn();
        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(8);
        GameHost.press('8');
        GameHost.press('8');
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(23);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(0);
    }
}
