package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "campaign": from the MIDlet start, a map node's mission is set up, briefed and played; a won
 * mission records its score and opens the route to the next nodes, a lost one returns to the map
 * on the same node. Routes: /work/notes/ROUTES.md.
 */
public class CampaignTest {



    /** From the briefing (screen 17): confirm, then wait for the player's first turn. */
    static void startBattle() throws Exception {
        GameHost.waitForScreen(17);
        GameHost.press(GameHost.ACTION);
        GameHost.waitFor("the player's turn", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.state == WormsCanvas.STATE_GAME && WormsCanvas.battleScreen.gameState == 1;
            }
        });
    }

    /**
     * The objective has decided the mission; the battle ends when the turn does, so the player
     * fires (up = aim, hold fire = charge and shoot). Then the end screen's confirm leaves the battle.
     */
    static void endTurnAndLeave() throws Exception {
        GameHost.press('2');
        GameHost.hold('5', 700);
        GameHost.waitFor("the end of the battle", 60000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.battleScreen.gameState == 4;
            }
        });
        GameHost.press(GameHost.ACTION);
    }

    /** The briefing box holds the mission's page: text 56 + mission - 1. */
    static void waitForBriefing(final int mission) throws Exception {
        GameHost.waitForScreen(17);
        GameHost.waitFor("the briefing of mission " + mission, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.campaign.briefingMission == mission && LabelRenderer.labelCount == 1
                        && LabelRenderer.labelTextIds[0] == 55 + mission;
            }
        });
    }

    /** Energy 0 on every worm of the team: the quick way to let the objective decide. */
    static void killTeam(int team) {
        for (int w = 0; w < 4; w++) {
            WormsCanvas.wormManager.wormGrid[team][w][4] = 0;
        }
    }

    @Test
    public void wonMissionOpensTheNextNodeLostOneStaysOpenQuitOneEndsNothing() throws Exception {
        GameHost.startToMenu(); // first: touching WormsCanvas before the start builds the menu without images
        MissionHandler mission = WormsCanvas.campaign;
        GameHost.waitForScreen(0);
        GameHost.press('5'); // play
        GameHost.waitForScreen(3);
        GameHost.press('8');
        GameHost.press('5'); // campaign
        GameHost.waitForScreen(11);
        assertEquals(0, ScreenManager.currentNode);
        GameHost.press('5'); // the node's mission: node 0 = mission 1 on planet 0
        waitForBriefing(1);
        startBattle();
        assertEquals(1, mission.state[7]);
        assertEquals(0, GameView.landscapeIndex);
        assertEquals(2, WormsCanvas.wormManager.teamCount);
        assertEquals(33, WormsCanvas.wormManager.wormGrid[1][3][4]); // the enemy team's energy
        assertEquals(1, Gun.inventory[0][8][0]); // the first tier's loadout
        assertEquals(100, WormsCanvas.mapObjects.healthOf(mission.state[11])); // the objective object

        // Win: the score the win records would come from damage; set it so the record is seen.
        WormManager.teamScore[0] = 1234;
        killTeam(1);
        GameHost.waitFor("the objective check", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !WormsCanvas.campaign.campaignMissionStillActive();
            }
        });
        assertTrue(mission.succeeded);
        assertEquals(1234, MissionHandler.bestScores[1]);
        assertTrue(MissionHandler.newRecord);
        endTurnAndLeave();
        GameHost.waitForScreen(11);
        assertTrue("a win opens the route choice", (Boolean) GameHost.menu("choosingRoute"));

        GameHost.press('5'); // fly the first route, to node 1
        GameHost.waitFor("the midway dialog", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) GameHost.menu("showingDialog");
            }
        });
        GameHost.press(GameHost.BACK); // no side game
        GameHost.waitFor("the arrival", 20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) GameHost.menu("flying");
            }
        });
        assertEquals(1, ScreenManager.currentNode);
        GameHost.press('5'); // node 1 = mission 2 on planet 3
        waitForBriefing(2);
        startBattle();
        assertEquals(2, mission.state[7]);
        assertEquals(3, GameView.landscapeIndex);
        killTeam(0); // lose: all player worms dead
        endTurnAndLeave();
        GameHost.waitForScreen(11);
        assertFalse(mission.succeeded);
        assertFalse("a loss opens no route", (Boolean) GameHost.menu("choosingRoute"));
        assertEquals("the node stays open to play again", 1, ScreenManager.currentNode);
        assertEquals(0, MissionHandler.bestScores[2]);

        // Play the node again, quit from the pause menu, then win a quick game: the quit mission
        // must not take the quick game's end as its own (it did: bestScores[2] became 777).
        GameHost.press('5');
        startBattle();
        assertEquals(2, mission.state[7]);
        GameHost.press(GameHost.BACK); // pause: the campaign list (screen 9), last item quits
        GameHost.waitForScreen(9);
        for (int i = 0; i < 4; i++) {
            GameHost.press('8');
        }
        GameHost.press('5');
        GameHost.waitForScreen(23);
        GameHost.press(GameHost.ACTION);
        GameHost.waitForScreen(0);
        GameHost.press('5');
        GameHost.waitForScreen(3);
        GameHost.press('5'); // quick game
        GameHost.waitFor("the quick game", 60000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.state == WormsCanvas.STATE_GAME && WormsCanvas.battleScreen.gameState == 1;
            }
        });
        WormManager.teamScore[0] = 777;
        killTeam(1);
        Thread.sleep(1000);
        assertEquals(0, MissionHandler.bestScores[2]);
        assertFalse(mission.succeeded);
    }
}
