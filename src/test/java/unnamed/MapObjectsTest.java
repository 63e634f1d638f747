package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job "map objects": a battle's objects lie on the ground and are drawn; worms and blasts act on
 * them; a mission counts them. Objects lie at random spots, and walking a worm to one would take
 * many turns, so the tests put an object beside a worm by setting its position.
 */
public class MapObjectsTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHost.startToMenu();
    }

    static SoundBank objects() {
        return WormsCanvas.mapObjects;
    }

    /** The first live object of the kind. */
    static int[] first(int kind) {
        for (int i = 0; i < objects().objectCount; i++) {
            if (objects().objects[i][0] == kind && objects().objects[i][3] > 0) {
                return objects().objects[i];
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    /** The ground in column x nearest to height y: the air pixel right above land. */
    static int groundAt(int x, int y) {
        while (y > 0 && WormManager.isSolid(x, y)) {
            y--;
        }
        while (y < 255 && !WormManager.isSolid(x, y + 1)) {
            y++;
        }
        return y;
    }

    /** No live worm or object but the given ones within r px of the spot. */
    static boolean clear(int x, int y, int r, int[] except, int[] object) {
        for (int i = 0; i < objects().objectCount; i++) {
            int[] o = objects().objects[i];
            if (o != object && o[3] > 0 && Math.abs(o[1] - x) < r && Math.abs(o[2] - y) < r) {
                return false;
            }
        }
        WormManager worms = WormsCanvas.wormManager;
        for (int t = 0; t < worms.teamCount; t++) {
            for (int w = 0; w < worms.wormsPerTeam; w++) {
                int[] worm = worms.wormGrid[t][w];
                if (worm != except && worm[4] > 0 && Math.abs(worm[0] - x) < r && Math.abs(worm[1] - y) < r) {
                    return false;
                }
            }
        }
        return true;
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        GameHost.waitFor(what, 20000, condition);
    }

    @Test
    public void aBattlePutsItsObjectsOnTheGroundAndDrawsThem() throws Exception {
        WormsTest.startQuickGame();
        SoundBank objects = objects();
        int[] kinds = {4, 4, 0, 0, 1, 1, 2, 2};
        assertEquals(kinds.length, objects.objectCount);
        for (int i = 0; i < kinds.length; i++) {
            int[] o = objects.objects[i];
            assertEquals(kinds[i], o[0]);
            assertTrue(o[3] > 0);
            assertTrue("object " + i + " rests on the ground", WormsTest.onGround(o[1], o[2]));
            for (int t = 0; t < 2; t++) {
                for (int w = 0; w < 3; w++) {
                    int[] worm = WormsCanvas.wormManager.wormGrid[t][w];
                    assertTrue("clear of the worms", Math.abs(worm[0] - o[1]) >= 16 || Math.abs(worm[1] - o[2]) >= 16);
                }
            }
        }
        // Only the objects use these sprites; each frame leaves them where the last object of the
        // kind was drawn, relative to the view.
        final int[][] drawn = {{WormsCanvas.oilDrumImage, 1}, {WormsCanvas.proxMineOffFrames, 3},
            {WormsCanvas.crateImage, 5}, {WormsCanvas.healthImage, 7}};
        waitUntil("the objects drawn", new Callable<Boolean>() {
            public Boolean call() {
                SpriteLoader view = WormsCanvas.spriteLoader;
                for (int[] d : drawn) {
                    Sprite s = view.sprites[d[0]];
                    int[] o = objects().objects[d[1]];
                    if (s.getX() != o[1] - view.viewLeft - (s.getWidth() >> 1)
                            || s.getY() != o[2] - view.viewTop - s.getHeight() + 3) {
                        return false;
                    }
                }
                return true;
            }
        });
        WormsTest.quitToMenu();
    }

    @Test
    public void wormsPickUpCratesAndBlastsSetOffMinesAndDrums() throws Exception {
        WormsTest.startQuickGame();
        final WormManager worms = WormsCanvas.wormManager;
        final int[] player = worms.wormGrid[0][0];

        // A worm that reaches a crate picks it up; a health crate heals it by 25.
        int crates = objects().collected(1);
        int healthCrates = objects().collected(2);
        final int[] crate = first(1);
        crate[2] = player[1];
        crate[1] = player[0] + 8;
        player[4] = 60;
        final int[] health = first(2);
        health[2] = player[1];
        health[1] = player[0] - 8;
        waitUntil("both crates picked up and the worm healed", new Callable<Boolean>() {
            public Boolean call() {
                return crate[3] == 0 && health[3] == 0 && player[4] == 85;
            }
        });
        assertEquals(crates + 1, objects().collected(1));
        assertEquals(healthCrates + 1, objects().collected(2));

        // A worm beside a mine lights its fuse; the mine goes off, hurts the worm and sets off a
        // drum within its blast, which goes off in turn. Both lie at the worm's feet.
        final int[] cpu = worms.wormGrid[1][0];
        final int[] mine = first(0);
        final int[] drum = first(4);
        drum[2] = cpu[1];
        drum[1] = cpu[0];
        mine[2] = cpu[1];
        mine[1] = cpu[0];
        waitUntil("the fuse lit", new Callable<Boolean>() {
            public Boolean call() {
                return mine[4] > 0 || mine[3] == 0; // (it burns 32 ticks)
            }
        });
        waitUntil("mine and drum gone off", new Callable<Boolean>() {
            public Boolean call() {
                return mine[3] == 0 && drum[3] == 0;
            }
        });

        assertTrue("the worm took the blast", cpu[4] + cpu[13] < 100);
        assertEquals("a blast is not a pick-up", 0, objects().collected(0) + objects().collected(4));
        WormsTest.quitToMenu();
    }

    @Test
    public void aMissionCountsTheCrystalsCollectedAndLost() throws Exception {
        // Mission 4 (collect 5 of 10 crystals) is node 3 of the campaign map; reaching it by play
        // means winning three missions first.
        ScreenManager.currentNode = 3;
        GameHost.waitForScreen(0);
        GameHost.press('5');
        GameHost.waitForScreen(3);
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(10);
        GameHost.press('5');
        GameHost.waitForScreen(11);
        GameHost.press('5');
        GameHost.waitForScreen(17);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForState(WormsCanvas.STATE_GAME, 30000);
        WormsTest.waitForTurn();
        final SoundBank objects = objects();
        final MissionHandler mission = WormsCanvas.campaign;
        assertEquals(4, mission.state[7]);
        assertEquals(10, objects.remaining(7));
        assertEquals(0, objects.collected(7));

        final WormManager worms = WormsCanvas.wormManager;
        final int[] player = worms.wormGrid[0][0];
        int[] crystal = first(7);
        crystal[2] = player[1];
        crystal[1] = player[0] + 8;
        waitUntil("a crystal collected", new Callable<Boolean>() {
            public Boolean call() {
                return objects.collected(7) == 1;
            }
        });
        GameHost.handled();
        assertEquals(9, objects.remaining(7));

        // A blast destroys a crystal: gone, but not collected. The blast is a mine, left as a
        // sticky mine shot leaves one (Gun: attach(0, x, y)), lit by the worm beside it; the crystal
        // lies 16-22 px on (outside the worm's 16 px reach, inside the mine's 24 px blast), with
        // no other worm or object near.
        int[] near = null;
        final int[] lost = first(7);
        for (int i = 0; i < 8 && near == null; i++) {
            for (int side = -22; side <= 22 && near == null; side += side == -16 ? 32 : 2) {
                int[] candidate = worms.wormGrid[1 - i / 4][i % 4];
                int x = candidate[0] + side;
                int y = groundAt(x, candidate[1]);
                if (candidate[4] > 0 && Math.abs(y - candidate[1]) <= 20 && clear(x, y, 20, candidate, lost)
                        && clear(candidate[0] + side / 2, candidate[1], 24, candidate, lost)) {
                    near = candidate;
                    lost[2] = y;
                    lost[1] = x;
                    objects.attach(0, candidate[0] + side / 2, candidate[1]);
                }
            }
        }
        assertTrue("a clear spot beside a worm", near != null);
        waitUntil("the crystal destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return lost[3] == 0;
            }
        });
        GameHost.handled();
        // A worm the blast throws may pick up another crystal on its way; picked up or still there,
        // all but the lost one count.
        assertEquals("not a pick-up", 9, objects.collected(7) + objects.remaining(7));
        assertEquals(1, mission.state[1]);

        // Five collected win the mission; the battle ends with the turn and the result goes back
        // to the campaign map.
        while (objects.collected(7) < 5) {
            int[] worm = worms.wormGrid[0][0];
            for (int w = 1; worm[4] <= 0; w++) {
                worm = worms.wormGrid[0][w];
            }
            final int[] next = first(7);
            next[2] = worm[1];
            next[1] = worm[0] + 8;
            waitUntil("a crystal collected", new Callable<Boolean>() {
                public Boolean call() {
                    return next[3] == 0;
                }
            });
        }
        GameHost.handled(); // the objective check follows the pick-up in the same update
        assertEquals(3, mission.state[1]);
        assertTrue(mission.succeeded);
        WormsTest.fire();
        WormsTest.waitForEnd();
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(11);
    }
}
