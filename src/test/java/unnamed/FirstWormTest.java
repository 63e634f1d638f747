package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTest.blasts;
import static unnamed.BattleTest.groundBelow;
import static unnamed.BattleTest.gun;
import static unnamed.BattleTest.newBlast;
import static unnamed.BattleTest.view;
import static unnamed.BattleTest.worms;

import org.junit.Test;

/**
 * A rule of the battle: team 0's worm 0, which WormManager.findWormAt gives as 0, stops falling
 * worms and shots like any other worm. It is checked on a fresh battle of two human teams, where
 * that worm has the first turn at full energy.
 */
public class FirstWormTest {

    @Test
    public void theFirstTeamsFirstWormStopsWormsAndShots() throws Exception {
        BattleTest.startBattle(0);
        // Team 0 has the turn.
        final int[] head = worms().wormGrid[0][0];
        final int x = head[0];
        final int y = head[1];
        assertTrue("open air above the worm's box", groundBelow(x, y - 24) > y - 17);
        // Team 1's worm 0, dropped from 24 px above its feet, lands on its head (the top of its
        // hit box, 20 px up, plus 4), then goes back.
        final int[] other = worms().wormGrid[1][0];
        final int[] from = { other[0], other[1], 0 };
        assertTrue(GameHost.handled(() -> {
            other[0] = x;
            other[1] = y - 24;
        }));
        Thread.sleep(1000);
        assertTrue(GameHost.handled(() -> {
            from[2] = other[1];
            other[0] = from[0];
            other[1] = from[1];
        }));
        assertEquals("lands on its head", y - 16, from[2]);
        // A bazooka shot falling on it from just above its box goes off on the box, not on the
        // ground under its feet.
        final int[] blastsBefore = blasts();
        assertTrue(GameHost.handled(() -> {
            view().windForce = 0;
            view().gameState = 2;
            gun().launch(2, x, y - 22, 1024, 40);
        }));
        GameHost.waitFor("the blast", 5000, () -> newBlast(blastsBefore) != null);
        assertTrue("blast at " + newBlast(blastsBefore)[1] + ", feet at " + y, newBlast(blastsBefore)[1] < y - 8);
    }
}
