package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "side shooter" (mode 3, no menu route): the saucer flies over the wrapping world and shoots
 * the saucers that come down for the walkers, pause opens the pause menu, a chaser that reaches
 * the player throws it off and costs a life, and the last life ends the game, whose end key
 * returns to the mini-game list.
 */
public class SideShooterTest {

    static NetworkTeam game;

    /** A descending target in shooting range, or -1. */
    static int targetInRange() {
        for (int i = 0; i < 8; i++) {
            int y = game.targets[0][i][1] >> 16;
            if (game.targets[0][i][5] == 0 && y > 40 && y < 250) {
                return i;
            }
        }
        return -1;
    }

    @Test(timeout = 120000)
    public void shootsTargetsUntilTheLastLifeIsLost() throws Exception {
        GameHost.startToMenu();
        // As the mini-game list would start it (ScreenManager screen 22).
        WormsCanvas.currentTeam = 3;
        game = (NetworkTeam) WormsCanvas.teams[3];
        game.begin(false);
        WormsCanvas.state = WormsCanvas.STATE_TEAMS;
        assertEquals(1, game.levelCount);

        // Fly left of a descending target, level with it, and fire to the right.
        while (game.score == 0) {
            final int k = targetInRange();
            if (k < 0) {
                Thread.sleep(50);
                continue;
            }
            MissileDefenceTest.holdUntil('4', "left of the target", new Callable<Boolean>() {
                public Boolean call() {
                    return game.cannonPos < (game.targets[0][k][0] >> 16) - 40;
                }
            });
            GameHost.press('6');
            final int dy = (game.targets[0][k][1] >> 16) + 4 - (game.cannonY >> 16);
            if (Math.abs(dy) > 4) {
                MissileDefenceTest.holdUntil(dy < 0 ? '2' : '8', "level with the target", new Callable<Boolean>() {
                    public Boolean call() {
                        return Math.abs((game.targets[0][k][1] >> 16) + 4 - (game.cannonY >> 16)) <= 4;
                    }
                });
            }
            GameHost.press('5');
            Thread.sleep(400);
        }
        // 200 for a target still chasing its walker; a shot flies on and may hit another.
        assertEquals(0, game.score % 200);

        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(8);
        GameHost.press(GameHost.BACK);
        GameHost.waitForState(WormsCanvas.STATE_TEAMS, 10000);

        // A target only turns chaser after carrying its walker to the top, about 40 s per life; so
        // the test leaves one life and turns a target into a chaser just above the player.
        game.lives = 1;
        for (int i = 0; i < 8; i++) {
            if (game.targets[0][i][5] != 3) {
                game.targets[0][i][0] = game.cannonX;
                game.targets[0][i][1] = game.cannonY - (20 << 16);
                game.targets[0][i][5] = 2;
                break;
            }
        }
        GameHost.waitFor("the player thrown off", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.launched || game.gameOver;
            }
        });
        GameHost.waitFor("the end of the game", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.gameOver;
            }
        });
        assertEquals(0, game.lives);
        assertTrue(game.score >= 200);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(7);
    }
}
