package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTest.active;
import static unnamed.BattleTest.blasts;
import static unnamed.BattleTest.groundBelow;
import static unnamed.BattleTest.gun;
import static unnamed.BattleTest.holdUntil;
import static unnamed.BattleTest.landAround;
import static unnamed.BattleTest.newBlast;
import static unnamed.BattleTest.view;
import static unnamed.BattleTest.waitForRest;
import static unnamed.BattleTest.waitForTurnToPass;
import static unnamed.BattleTest.worms;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the battle rests on, in one battle of the list's four human teams: a shot blasts where its
 * trace meets the ground (Gun.hitX/hitY) and hurts the worm there; a turn whose time runs out ends
 * through the camera's pan-then-next-turn call (GameView.panToDelayed; panTo would ignore its
 * (0, 0) target and the turn would never end); all four teams take their turns in order; a
 * blast's score (damage to others less damage to its own, times 94761) goes to the active team; a
 * simulated shot that never ends leaves later shots live; a bar of the landscape turned a
 * quarter turn stands upright; and the turn passes over every surrendered team.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    @BeforeClass
    public static void startBattle() throws Exception {
        BattleTest.startBattle(2);
    }

    @Test
    public void a_bazookaBlastsWhereItsTraceMeetsTheGround() throws Exception {
        // Team 0's worm 0 starts. A bazooka fired straight down at high power leaves the worm's
        // own hit box (down to 5 px below its feet) in its first update (charge / 8 px from 16 px
        // above the feet), so it goes into the ground below it.
        assertEquals(0, worms().activeTeam);
        assertEquals(0, worms().activeWorm);
        final int x = active()[0];
        final int ground = groundBelow(x, active()[1] - 16);
        assertTrue("ground " + ground, ground < 243);
        holdUntil('8', 3000, () -> worms().aimAngle == 1023 || worms().aimAngle == 1025);
        final int land = landAround(x, ground, 12);
        assertTrue(land > 100);
        final int[] surface = new int[17];
        for (int dx = -8; dx <= 8; dx++) {
            surface[dx + 8] = groundBelow(x + dx, active()[1] - 16);
        }
        // The turn's wind (-100..100) would carry the shot away; it is calmed for this one.
        view().windForce = 0;
        final int[] blastsBefore = blasts();
        holdUntil('5', 3000, () -> view().chargeTime >= 184);
        GameHost.waitFor("the pan to the blast", 5000, () -> view().gameState == 3);
        assertEquals(2, gun().type);
        // The blast (a new entry in GameView's blast slots) is at the contact point (hitX, hitY),
        // the first land pixel on the shot's way down (the aim stops a unit short of straight
        // down). (The camera's pan target leaves it for the knocked worm when the damage sweep
        // starts, as the pan does.)
        final int[] blast = newBlast(blastsBefore);
        assertEquals("blast x", x, blast[0], 6);
        assertEquals("blast y", surface[blast[0] - x + 8], blast[1], 3);
        // The crater (radius 24) is cut around it three updates later.
        GameHost.waitFor("the crater", 5000, () -> landAround(x, ground, 12) < land / 4);
        waitForTurnToPass(0);
        waitForRest();
        assertTrue("the worm at the blast is hurt", worms().wormGrid[0][0][4] < 100);
    }

    @Test
    public void b_turnTimeRunningOutPassesTheTurn() throws Exception {
        final int team = waitForRest();
        // The turn lasts 60 s; the timer is set two seconds past its end instead of waiting.
        worms().startTurnTimer(-2);
        GameHost.waitFor("the pan", 5000, () -> view().gameState == 3);
        assertTrue(view().delayedPan);
        waitForTurnToPass(team);
        waitForRest();
        assertTrue(worms().getSecondsLeft() >= 55);
    }

    @Test
    public void c_fourTeamsTakeTheirTurnsInOrder() throws Exception {
        assertEquals(4, worms().teamCount);
        for (int i = 0; i < 4; i++) {
            final int team = waitForRest();
            // Each turn is ended by running its time out.
            worms().startTurnTimer(-2);
            waitForTurnToPass(team);
            assertEquals((team + 1) % 4, worms().activeTeam);
        }
    }

    @Test
    public void d_aBlastScoresForTheActiveTeamAlone() throws Exception {
        final int team = waitForRest();
        final WormManager w = worms();
        // The enemy worm farthest from the active team's worms is blasted (radius 16), on the
        // event thread between two frames.
        int far = -1;
        int target = 0;
        for (int i = 0; i < w.teamCount * w.wormsPerTeam; i++) {
            int[] e = w.wormGrid[i / w.wormsPerTeam][i % w.wormsPerTeam];
            int near = Integer.MAX_VALUE;
            for (int j = 0; j < w.wormsPerTeam; j++) {
                int[] o = w.wormGrid[team][j];
                if (o[4] >= 0) {
                    near = Math.min(near, Math.abs(o[0] - e[0]) + Math.abs(o[1] - e[1]));
                }
            }
            if (i / w.wormsPerTeam != team && e[4] > 0 && near > far) {
                far = near;
                target = i;
            }
        }
        final int[] spot = w.wormGrid[target / w.wormsPerTeam][target % w.wormsPerTeam];
        final int[] before = WormManager.teamScore.clone();
        final int[] damage = new int[1];
        assertTrue(GameHost.handled(() -> {
            int[] pending = new int[w.teamCount * w.wormsPerTeam];
            for (int i = 0; i < pending.length; i++) {
                pending[i] = w.wormGrid[i / w.wormsPerTeam][i % w.wormsPerTeam][13];
            }
            w.explodeAt(spot[0], spot[1], 16);
            for (int i = 0; i < pending.length; i++) {
                int hurt = pending[i] - w.wormGrid[i / w.wormsPerTeam][i % w.wormsPerTeam][13];
                damage[0] += i / w.wormsPerTeam == team ? -hurt : hurt;
            }
        }));
        assertTrue("damage " + damage[0], damage[0] != 0);
        for (int t = 0; t < 8; t++) {
            assertEquals("team " + t + "'s score", before[t] + (t == team ? damage[0] * 94761 : 0),
                    WormManager.teamScore[t]);
        }
    }

    @Test
    public void e_aSimulatedShotThatNeverEndsLeavesLaterShotsLive() throws Exception {
        waitForRest();
        // Shot type 11 is kicked back up 12 px a tick each time it touches land, until a key sets
        // it off, so its simulation finds no end in 500 updates.
        final boolean[] ended = { true };
        assertTrue(GameHost.handled(() -> ended[0] = gun().simulate(active()[0], active()[1] - 16, 3072, 0, 11)));
        assertFalse(ended[0]);
        assertFalse("later shots would be simulated", gun().simulating);
    }

    @Test
    public void f_aBarTurnedAQuarterTurnStandsUpright() throws Exception {
        waitForRest();
        // A spot of open sky (set bits) 20 px around, away from the worms.
        int cx = 0;
        int cy = 0;
        search: for (cy = 30; cy < 200; cy += 10) {
            for (cx = 30; cx < 480; cx += 10) {
                boolean open = landAround(cx, cy, 20) == 0;
                for (int i = 0; i < worms().teamCount * worms().wormsPerTeam; i++) {
                    int[] o = worms().wormGrid[i / worms().wormsPerTeam][i % worms().wormsPerTeam];
                    open &= Math.abs(o[0] - cx) > 40 || Math.abs(o[1] - cy) > 40;
                }
                if (open) {
                    break search;
                }
            }
        }
        assertTrue(cy < 200);
        // The 18x6 wide bar of size 3 (GameView.drawWideBar, as the mode 3 and 4 layouts lay it) at
        // angle 1024 becomes 6x18 land.
        final Method quad = GameView.class.getDeclaredMethod("drawWideBar", int.class, int.class, int.class, int.class);
        quad.setAccessible(true);
        final int x = cx;
        final int y = cy;
        assertTrue(GameHost.handled(() -> {
            try {
                quad.invoke(view(), x, y, 1024, 3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertEquals("land above", 0, GameView.isOpenAt(x, y - 7));
        assertEquals("land below", 0, GameView.isOpenAt(x, y + 7));
        assertEquals("sky beside", 1, GameView.isOpenAt(x + 7, y));
        assertEquals("sky beside", 1, GameView.isOpenAt(x - 7, y));
    }

    @Test
    public void g_twoSurrenderedTeamsInARowAreBothSkipped() throws Exception {
        final int team = waitForRest();
        // Surrender (item 16) marks the team defeated and leaves its worms alive.
        assertTrue(GameHost.handled(() -> {
            worms().teamDefeated[(team + 1) % 4] = true;
            worms().teamDefeated[(team + 2) % 4] = true;
        }));
        worms().startTurnTimer(-2);
        waitForTurnToPass(team);
        assertEquals((team + 3) % 4, worms().activeTeam);
    }
}
