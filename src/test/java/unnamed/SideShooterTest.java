package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "side shooter" (mode 3, no menu route): the saucer flies over the wrapping world, in view,
 * and shoots the saucers that come down for the walkers, pause opens the pause menu, a chaser that
 * reaches the player throws it off and costs a life, a new game starts on the saucer, and the last
 * life ends the game, whose end key returns to the mini-game list.
 */
public class SideShooterTest {

    static NetworkTeam game;

    static void chaserThrowsThePlayer() throws Exception {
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
    }

    @Test(timeout = 120000)
    public void shootsTargetsUntilTheLastLifeIsLost() throws Exception {
        GameHost.startToMenu();
        // As the mini-game list would start it (ScreenManager screen 22).
        WormsCanvas.currentMiniGame = 3;
        game = (NetworkTeam) WormsCanvas.miniGames[3];
        game.begin(false);
        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
        assertEquals(1, game.levelCount);

        // '4' flies the saucer left (the world wraps at -120 and 1143), '6' turns it right.
        final int x0 = game.cannonPos;
        GameHost.press('4');
        assertTrue("flew left", game.cannonPos != x0 && game.facing < 0);
        GameHost.press('6');
        assertEquals(12, game.facing);
        // On the world's right part the view still follows the saucer.
        MissileDefenceTest.holdUntil('6', "the saucer at x 800", new Callable<Boolean>() {
            public Boolean call() {
                return game.cannonPos >= 800;
            }
        });
        GameHost.handled();
        int screenX = (game.cannonX >> 16) - WormsCanvas.spriteLoader.viewLeft;
        assertTrue("the saucer at screen x " + screenX, screenX >= 0 && screenX <= 240);
        // Lining up with a moving target by keys is a matter of luck and timing, so a descending
        // one (200 points while it still goes for its walker) is put level with the saucer, 40 px
        // to its right, and shot.
        int k = 0;
        while (game.targets[0][k][5] != 0) {
            k++;
        }
        game.targets[0][k][2] = 0;
        game.targets[0][k][3] = 0;
        game.targets[0][k][1] = game.cannonY;
        game.targets[0][k][0] = game.cannonX + (40 << 16);
        GameHost.press('5');
        GameHost.waitFor("a target shot down", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return game.score > 0;
            }
        });
        // A shot flies on and may hit another.
        assertEquals(0, game.score % 200);

        GameHost.press(GameHost.BACK);
        GameHost.waitForScreen(8);
        GameHost.press(GameHost.BACK);
        GameHost.waitForState(WormsCanvas.STATE_MINIGAME, 10000);

        // A target only turns chaser after carrying its walker to the top, about 40 s per life; so
        // the test turns a target into a chaser just above the player. A game left while the
        // player is thrown must not hand the throw to the next one.
        chaserThrowsThePlayer();
        GameHost.quitToTheMainList();
        game.begin(false);
        WormsCanvas.state = WormsCanvas.STATE_MINIGAME;
        assertFalse("a new game starts on the saucer", game.launched);

        // The last life lost ends the game.
        game.lives = 1;
        chaserThrowsThePlayer();
        GameHost.waitFor("the end of the game", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return game.gameOver;
            }
        });
        assertEquals(0, game.lives);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(7);
    }
}
