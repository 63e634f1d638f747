package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "formation shooter" (mode 0, no menu route): the formation forms and marches, the cannon
 * moves and shoots cells down for (row + 1) * 15 points, pause opens the pause menu, enemy fire
 * costs lives, and the last life ends the game, whose end key returns to the mini-game list.
 */
public class FormationShooterTest {

    @Test(timeout = 120000)
    public void shootsTheFormationUntilTheLastLifeIsLost() throws Exception {
        GameHost.startToMenu();
        // As the mini-game list would start it (ScreenManager screen 22).
        WormsCanvas.currentMiniGame = 0;
        final GameScreen game = (GameScreen) WormsCanvas.miniGames[0];
        game.begin(false);
        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
        GameHost.waitFor("the formation", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return !game.spawning && game.aliveCount == 30;
            }
        });
        assertEquals(1, game.wave);

        MissileDefenceTest.holdUntil('4', "the cannon at x 80", new Callable<Boolean>() {
            public Boolean call() {
                return game.playerX <= 80;
            }
        });
        MissileDefenceTest.holdUntil('5', "a cell shot down", new Callable<Boolean>() {
            public Boolean call() {
                return game.score > 0;
            }
        });
        assertEquals(0, game.score % 15);

        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(8);
        GameHost.press(GameHost.BACK);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 10000);

        // Steer under the enemy shots until the last life is gone.
        while (!game.gameOver) {
            int target = -1;
            for (int i = 0; i < game.enemyBullets.length; i++) {
                if (game.enemyBullets[i][0] != 0) {
                    target = game.enemyBullets[i][1];
                }
            }
            if (target >= 0 && Math.abs(target - game.playerX) >= 8 && !game.debrisActive) {
                final int x = target;
                MissileDefenceTest.holdUntil(x < game.playerX ? '4' : '6', "the cannon under a shot",
                        new Callable<Boolean>() {
                            public Boolean call() {
                                return Math.abs(x - game.playerX) < 8 || game.debrisActive || game.gameOver;
                            }
                        });
            }
            Thread.sleep(20);
        }
        assertEquals(0, game.lives);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(7);
    }
}
