package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the mini-games rest on, each game started as the mini-game list starts it: in missile
 * defence a missile is destroyed once, however many bursts it lies in, and one that arrives scores
 * nothing; an interceptor that passes its aim point is freed, with its marker, once it leaves the
 * screen; in the formation shooter a falling cell's frame wraps, and the sixth column fires too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameRulesTest {

    @BeforeClass
    public static void startToMenu() throws Exception {
        GameHost.startToMenu();
    }

    static BaseScreen play(final int mode) throws Exception {
        GameHost.handled(() -> {
            WormsCanvas.currentMiniGame = mode;
            WormsCanvas.miniGames[mode].begin(false);
            WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
        });
        return WormsCanvas.miniGames[mode];
    }

    /** Frees every missile and burst, then puts a missile one update before (x, y). */
    static void missileBefore(int x, int y, int targetX, int targetY, int[]... bursts) {
        for (int i = 0; i < CpuTeam.enemyMissiles.length; i++) {
            CpuTeam.enemyMissiles[i][3] = 0;
            CpuTeam.explosions[i][2] = -1;
        }
        CpuTeam.enemyMissiles[0] = new int[] { x << 16, (y - 1) << 16, 0, 1 << 16, targetX, targetY, 0 };
        for (int i = 0; i < bursts.length; i++) {
            CpuTeam.explosions[i] = bursts[i];
        }
    }

    @Test
    public void a_aMissileIsDestroyedOnceAndAnArrivalScoresNothing() throws Exception {
        final CpuTeam game = (CpuTeam) play(1);
        // Two bursts of age 40 (kill radius 20) over one missile at (120, 200).
        GameHost.handled(() -> missileBefore(120, 200, 16, 266, new int[] { 120, 200, 40, 0 },
                new int[] { 124, 200, 40, 0 }));
        GameHost.waitFor("the missile destroyed", 5000, () -> game.score > 0);
        GameHost.handled();
        assertEquals("one kill", 73, game.score);

        // A missile that reaches launcher 0 inside a burst.
        GameHost.handled(() -> missileBefore(16, 266, 16, 266, new int[] { 16, 266, 40, 0 }));
        GameHost.waitFor("the impact", 5000, () -> CpuTeam.countDown > 0);
        GameHost.handled();
        assertEquals("no points for an impact", 73, game.score);
    }

    @Test
    public void b_anInterceptorThatMissesItsAimIsFreedOffScreen() throws Exception {
        play(1);
        // From launcher 1 (120, 274) to 9 px above it and 80 px to the right: at 2 px a step
        // the interceptor is never within 6 px of the aim on both axes.
        GameHost.handled(() -> {
            try {
                Method launch = CpuTeam.class.getDeclaredMethod("launchShot", int.class, int.class, int.class);
                launch.setAccessible(true);
                launch.invoke(WormsCanvas.miniGames[1], 1, 200, 265);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(200, CpuTeam.shots[0][0]);
        GameHost.waitFor("the interceptor and its marker freed", 5000,
                () -> CpuTeam.activeShots == 0 && CpuTeam.shots[0][2] < 0);
    }

    @Test
    public void c_aFallingCellWrapsItsFrameAndTheSixthColumnFires() throws Exception {
        final GameScreen game = (GameScreen) play(0);
        GameHost.waitFor("the formation", 20000, () -> !game.spawning && game.aliveCount == 30);
        // The cell the sweep moves next is knocked out; the sweep comes back to it only after
        // the other 29, by when it has fallen off the screen.
        final int[] cell = new int[2];
        GameHost.handled(() -> {
            cell[0] = game.sweepCol;
            cell[1] = game.sweepRow;
            int[] c = game.cells[cell[0]][cell[1]];
            c[2] = 16;
            c[3] = 5;
            c[4] = 0;
            c[5] = 20;
        });
        final int[] c = game.cells[cell[0]][cell[1]];
        GameHost.waitFor("the cell off the screen", 10000, () -> {
            assertTrue("falling frame " + c[2], c[2] <= 16);
            return c[3] != 5;
        });

        // Only the sixth column is left, with no shot in flight; its lowest cell fires.
        GameHost.handled(() -> {
            for (int i = 0; i < game.enemyBullets.length; i++) {
                game.enemyBullets[i][0] = 0;
            }
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 5; row++) {
                    game.cells[col][row][3] = 0;
                }
            }
        });
        GameHost.waitFor("an enemy shot", 10000, () -> {
            for (int i = 0; i < game.enemyBullets.length; i++) {
                if (game.enemyBullets[i][0] != 0) {
                    return true;
                }
            }
            return false;
        });
    }
}
