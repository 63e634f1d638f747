package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.torvato.novusapp.NovusMidlet;

/**
 * Job "battle": the main menu starts a battle of two human teams on a freshly built landscape; the
 * active worm walks, jumps and aims, picks weapons from the 4x4 picker and fires them; shots fly
 * with gravity and wind, a blast carves the terrain and hurts worms, a shot can leave the map, the
 * camera follows, and the turn passes from team to team.
 */
public class BattleTest {

    static WormManager worms() {
        return WormsCanvas.wormManager;
    }

    static GameView view() {
        return WormsCanvas.battleScreen;
    }

    static Gun gun() {
        return WormsCanvas.gun;
    }

    /** The active worm's record: 0 x, 1 y, 2 facing, 4 energy, 9 state, 11 weapon. */
    static int[] active() {
        return worms().wormGrid[worms().activeTeam][worms().activeWorm];
    }

    /** Pixels of the 512x256 map whose bit is set: sky and carved holes. */
    static int carved() {
        int n = 0;
        for (int x = 0; x < 512; x++) {
            for (int y = 0; y < 256; y++) {
                n += GameView.isOpenAt(x, y);
            }
        }
        return n;
    }

    static int totalEnergy() {
        int sum = 0;
        for (int t = 0; t < worms().teamCount; t++) {
            for (int w = 0; w < 3; w++) {
                sum += Math.max(0, worms().wormGrid[t][w][4]);
            }
        }
        return sum;
    }

    /**
     * From the main menu: item 1 opens the battle list, whose entries set GameView.levelMode 1, 7,
     * 6 and 5 (two, three and four human teams, four CPU teams).
     */
    static void startBattle(int entry) throws Exception {
        GameHost.startToMenu();
        GameHost.waitForScreen(0);
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitForScreen(4);
        for (int i = 0; i < entry; i++) {
            GameHost.press('8');
        }
        GameHost.press('5');
        GameHost.waitForState(WormsCanvas.STATE_GAME, 60000);
        assertEquals(new int[] { 1, 7, 6, 5 }[entry], GameView.levelMode);
        assertEquals(0, waitForRest());
        // The map objects (mines, drums, crates: SoundBank, MapObjectsTest's job) lie at random
        // spots; one that a worm steps near goes off and ends the turn by chance, so they go.
        WormsCanvas.mapObjects.reset();
    }

    /** Holds a key until the condition holds (at most ms), then lets it go. */
    static void holdUntil(char key, long ms, Callable<Boolean> done) throws Exception {
        MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess().keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * Waits until a worm has the turn and stands still with the view on it (state 1, no sweep
     * pending) on two looks 300 ms apart; returns its team.
     */
    static int waitForRest() throws Exception {
        final int[] team = { -1 };
        try {
            GameHost.waitFor("a worm's turn", 30000, () -> {
                int t = worms().activeTeam;
                if (!resting()) {
                    return false;
                }
                Thread.sleep(300);
                team[0] = t;
                return resting() && worms().activeTeam == t;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + status());
        }
        return team[0];
    }

    static void waitForTurnToPass(final int team) throws Exception {
        GameHost.waitFor("the turn to pass from team " + team, 30000, () -> worms().activeTeam != team);
    }

    /**
     * Waits for the team's turn. Game events can end a turn early (a worm knocked by the last blast
     * lands hard on its own turn), so other teams' turns are ended by running their time out.
     */
    static void waitForTeam(int team) throws Exception {
        for (int i = 0; i < 4 && waitForRest() != team; i++) {
            worms().startTurnTimer(-2);
            waitForTurnToPass(worms().activeTeam);
        }
        assertEquals(team, worms().activeTeam);
    }

    static boolean resting() {
        // State 1, no picker, the worm idle and not falling, no damage sweep pending.
        return view().gameState == 1 && Gun.menuState == 0 && active()[9] == 0 && active()[5] == 0
                && active()[6] == 0 && worms().mortalityCounter == 0;
    }

    static String status() {
        StringBuilder b = new StringBuilder("view state " + view().gameState + ", team " + worms().activeTeam
                + " worm " + worms().activeWorm + ", picker " + Gun.menuState + ", shot " + gun().type + " at "
                + gun().posX + "," + gun().posY + ", mortality " + worms().mortalityCounter + ", worms");
        for (int t = 0; t < worms().teamCount; t++) {
            for (int w = 0; w < 3; w++) {
                int[] g = worms().wormGrid[t][w];
                b.append(" (" + g[0] + "," + g[1] + " e" + g[4] + " s" + g[9] + ")");
            }
        }
        return b.toString();
    }

    /** First land row of column x from y down to the water, or 999. */
    static int groundBelow(int x, int y) {
        for (int row = Math.max(y, 0); row < 243; row++) {
            if (WormManager.isSolid(x, row)) {
                return row;
            }
        }
        return 999;
    }

    /** The side (1 right, -1 left) with more ground near the worm's height over the next 80 px. */
    static int safeSide() {
        int x = active()[0];
        int y = active()[1];
        int right = 0;
        int left = 0;
        for (int dx = 8; dx <= 80; dx += 8) {
            right += groundBelow(x + dx, y - 48) < y + 48 ? 0 : 1;
            left += groundBelow(x - dx, y - 48) < y + 48 ? 0 : 1;
        }
        return right <= left ? 1 : -1;
    }

    /** Whether land lies within 20 px above the worm's feet, where a jump would hit it at once. */
    static boolean roofed(int x, int y) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = 2; dy <= 20; dy++) {
                if (WormManager.isSolid(x + dx, y - dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** GameView's ten blast slots (x, y, radius), which keep their values after the blast. */
    static int[] blasts() {
        int[] b = new int[30];
        for (int i = 0; i < 10; i++) {
            b[3 * i] = view().blastX[i];
            b[3 * i + 1] = view().blastY[i];
            b[3 * i + 2] = view().blastRadius[i];
        }
        return b;
    }

    /** The slot that changed since the snapshot, as (x, y, radius), or null. */
    static int[] newBlast(int[] before) {
        int[] now = blasts();
        for (int i = 0; i < 30; i += 3) {
            if (now[i] != before[i] || now[i + 1] != before[i + 1] || now[i + 2] != before[i + 2]) {
                return new int[] { now[i], now[i + 1], now[i + 2] };
            }
        }
        return null;
    }

    static int[][] wormPositions() {
        int[][] p = new int[6][];
        for (int i = 0; i < 6; i++) {
            int[] g = worms().wormGrid[i / 3][i % 3];
            p[i] = new int[] { g[0], g[1], g[4] };
        }
        return p;
    }

    /** Whether a live worm stood within r px of (x, y). */
    static boolean inRange(int[][] positions, int x, int y, int r) {
        for (int[] p : positions) {
            if (p[2] > 0 && (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) <= r * r) {
                return true;
            }
        }
        return false;
    }

    static int landAround(int cx, int cy, int r) {
        int n = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r && WormManager.isSolid(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    static void openPicker() throws Exception {
        GameHost.press(GameHost.ACTION);
        GameHost.waitFor("the picker", 5000, () -> Gun.menuState == 2);
    }

    @Test
    public void battleFromTheMainMenu() throws Exception {
        startBattle(0);

        // The landscape is built (land and sky), two teams of three worms, the camera on the worm.
        int sky = carved();
        assertTrue("sky " + sky, sky > 20000 && sky < 512 * 256 - 5000);
        assertEquals(2, worms().teamCount);
        assertEquals(3, worms().getTeamSize(0));
        assertEquals(3, worms().getTeamSize(1));
        assertEquals(active()[0], view().viewX + 120, 2);

        // HUD: a fresh turn timer, and the team bars drawn (18 px per live worm; team 1's goes last).
        assertTrue(worms().getSecondsLeft() >= 55);
        GameHost.waitFor("the HUD", 5000, () -> view().centerX == 120 && view().barWidth == 18 * 3);

        // Walking ('4'/'6'), ending toward the side where a jump lands on ground; jump ('7'). The
        // first steps go the other way only over land: off an island's edge the worm would drown
        // (it is set facing that way instead).
        final int side = safeSide();
        final int[] worm = active();
        final int x0 = worm[0];
        if (groundBelow(x0 - 8 * side, worm[1] - 8) < 243) {
            GameHost.hold(side > 0 ? '4' : '6', 150);
        } else {
            worm[2] = side > 0 ? 1 : 0;
        }
        final int x1 = worm[0];
        GameHost.hold(side > 0 ? '6' : '4', 500);
        assertTrue("walked " + x0 + " " + x1 + " " + worm[0], x1 != x0 || worm[0] != x1);
        assertEquals(side > 0 ? 0 : 1, worm[2]);
        // The hop shows as state 1, its cooldown or a shift, unless rock right above stops it.
        final int x2 = active()[0];
        final int y2 = active()[1];
        final Callable<Boolean> jumped = () -> active()[9] == 1 || worms().cooldown > 0
                || active()[0] != x2 || active()[1] != y2;
        holdUntil('7', 1500, jumped);
        if (!jumped.call()) {
            holdUntil('7', 1500, jumped);
        }
        assertTrue("jumping: " + status(), jumped.call() || roofed(x2, y2));
        // A jump off a ledge can end in the water, and then the other team takes the turn.
        final int team = waitForRest();

        // Picker (right soft key): '8' moves to the grenade (item 1), '5' picks it.
        openPicker();
        GameHost.press('8');
        GameHost.press('5');
        GameHost.waitFor("the picker to close", 5000, () -> Gun.menuState == 0);
        assertEquals("picked " + gun().selCol + "," + gun().selRow + " " + status(), 1, active()[11]);

        // Aim ('2') straight up; holding '5' charges the power bar, letting it go throws (at half
        // power the grenade climbs for over half a second, long enough to be seen rising).
        holdUntil('2', 3000, () -> worms().aimAngle == 3073 || worms().aimAngle == 3071);
        assertEquals(3, active()[9]);
        final int[] blastsBefore = blasts();
        final int[][] wormsBefore = wormPositions();
        final int energy0 = totalEnergy();
        holdUntil('5', 3000, () -> view().chargeTime >= 100);
        GameHost.waitFor("the throw", 5000, () -> view().gameState == 2);
        GameHost.handled();
        assertEquals(1, gun().type);
        assertEquals(0, Gun.inventory[team][1][0]);
        // Straight up: cos is 0 and sin -1, so velX stays near 0 while the grenade rises, unless
        // rock within its first update's climb turns it back at once (with a sideways jitter).
        final int y0 = gun().originY;
        final boolean roofed = groundBelow(gun().originX, y0 - 16) <= y0;
        assertTrue("velX " + gun().velX, Math.abs(gun().velX) < 16384 || roofed);
        int top = gun().posY;
        while (view().gameState == 2) {
            assertEquals("the camera follows the grenade", gun().posX, view().viewX + 120, 24);
            top = Math.min(top, gun().posY);
            Thread.sleep(30);
        }
        assertTrue("rose from " + y0 + " to " + top, top < y0 || roofed);

        // Its blast (radius 24, a new entry in GameView's blast slots) hurts the worms in range and
        // carves the land there, unless a bounce took it into the sea; the other team has the turn.
        final int[] blast = newBlast(blastsBefore);
        final int land = blast == null ? 0 : landAround(blast[0], blast[1], 12);
        waitForTurnToPass(team);
        final int shooter = waitForRest();
        if (blast == null) {
            assertEquals("no blast, no damage", energy0, totalEnergy());
        } else {
            assertEquals(24, blast[2]);
            assertTrue("blast at " + blast[0] + "," + blast[1] + ": land " + land + " -> "
                    + landAround(blast[0], blast[1], 12), land < 20 || landAround(blast[0], blast[1], 12) < land / 4);
            if (inRange(wormsBefore, blast[0], blast[1], 24)) {
                assertTrue("energy " + energy0 + " -> " + totalEnergy(), totalEnergy() < energy0);
            }
        }
        assertEquals(active()[0], view().viewX + 120, 2);

        // The next worm's bazooka (weapon 2, every turn's default) at 45 degrees toward the nearer
        // edge at full power: it leaves up and sideways (cos, sin of the aim), gravity and the wind
        // bend it, the camera follows it, and wherever it ends the turn passes back.
        final int edge = active()[0] < 256 ? -1 : 1;
        // One step turns the worm (facing 0 right, 1 left) and lays the aim flat on that side.
        holdUntil(edge > 0 ? '6' : '4', 1000, () -> worms().aimAngle == (edge > 0 ? 0 : 2048));
        holdUntil('2', 3000, () -> Math.abs(worms().aimAngle - (edge > 0 ? 3584 : 2560)) < 40);
        // The turn's wind is random and may be calm; a set one is always seen.
        view().windForce = 40 * edge;
        // The speed is read as soon as the shot flies: gravity soon turns the climb. (A shot that
        // meets a worm's box or rock in its first update ends in the frame that launches it;
        // released is set from the launch on.)
        final int[] launched = new int[2];
        holdUntil('5', 5000, () -> {
            if (view().gameState != 2 && !view().released) {
                return false;
            }
            GameHost.handled(); // the frame that sets the state goes on to launch the shot
            launched[0] = gun().velX;
            launched[1] = gun().velY;
            return true;
        });
        assertEquals("the bazooka: " + status(), 2, gun().type);
        int vx0 = launched[0];
        int vy0 = launched[1];
        assertTrue("velX " + vx0, vx0 * edge > 500000);
        assertTrue("velY " + vy0, vy0 < -500000);
        int vx1 = vx0;
        int vy1 = vy0;
        while (view().gameState == 2) {
            vx1 = gun().velX;
            vy1 = gun().velY;
            assertEquals("the camera follows the shot", gun().posX, view().viewX + 120, 60);
            Thread.sleep(20);
        }
        // (A worm standing right in the way can end the flight before a change shows.)
        if (vy1 != vy0) {
            assertTrue("gravity " + vy0 + " -> " + vy1, vy1 > vy0);
            assertTrue("wind " + view().windForce + ": " + vx0 + " -> " + vx1, (vx1 - vx0) * edge > 0);
        }
        waitForTurnToPass(shooter);
        waitForTeam(team);

        // Back to the first team, whose only grenade is spent: '5' on its cell picks nothing and
        // the picker stays open. The airstrike (item 5, one cell right of the bazooka) is picked.
        openPicker();
        GameHost.press('8');
        GameHost.press('5');
        Thread.sleep(300);
        assertEquals(2, Gun.menuState);
        assertFalse(Gun.isItemPicked());
        GameHost.press('2');
        GameHost.press('6');
        GameHost.press('5');
        GameHost.waitFor("the picker to close", 5000, () -> Gun.menuState == 0);
        assertEquals(5, Gun.nextWeapon);

        // The airstrike aims with the free cursor (state 0, the view centre): '6' drives it past the
        // right edge of the map, '5' calls the strike there, and the bombs fall out of the map: no
        // crater, the camera pans back (panToDelayed) and the turn passes.
        assertEquals(0, view().gameState);
        holdUntil('6', 5000, () -> WormsCanvas.spriteLoader.cameraX > 560);
        final int sky1 = carved();
        holdUntil('5', 3000, () -> view().gameState != 0);
        assertEquals(5, gun().type);
        assertEquals(0, Gun.inventory[team][5][0]);
        GameHost.waitFor("the bombs to leave", 10000, () -> view().gameState == 3);
        assertTrue("the pan back before the next turn", view().delayedPan);
        waitForTurnToPass(team);
        waitForRest();
        assertTrue("no crater", Math.abs(carved() - sky1) < 100);
    }
}
