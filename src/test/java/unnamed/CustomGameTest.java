package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "custom game": from the MIDlet start, the sides are chosen on the custom-game screen, a
 * planet is picked, and mission 13 plays a free battle that ends when one team is left, back to
 * the main menu (not the map). Routes: /work/notes/ROUTES.md.
 */
public class CustomGameTest {

    @Test
    public void chosenSidesPlayAFreeBattleToTheLastTeam() throws Exception {
        GameHost.startToMenu(); // first: touching WormsCanvas before the start builds the menu without images
        MissionHandler mission = WormsCanvas.campaign;
        GameHost.waitForScreen(0);
        GameHost.press('5'); // play
        GameHost.waitForScreen(3);
        for (int i = 0; i < 3; i++) {
            GameHost.press('8');
        }
        GameHost.press('5'); // custom game
        GameHost.waitForScreen(12);
        GameHost.press('5');
        assertEquals("fewer than two sides cannot start", 12, GameHost.menu("screen"));
        GameHost.press('6'); // menu team 0 to the right side: CPU
        GameHost.press('8');
        GameHost.press('8');
        GameHost.press('4'); // menu teams 2 and 3 to the left side: human
        GameHost.press('8');
        GameHost.press('4');
        assertEquals(2, ScreenManager.teamSides[0]);
        assertEquals(1, ScreenManager.teamSides[1]);
        assertEquals(0, ScreenManager.teamSides[3]);
        GameHost.press('5');
        GameHost.waitForScreen(13);
        GameHost.press('6'); // planet 1
        assertEquals(1, MissionHandler.planet);
        GameHost.press('5');

        CampaignTest.startBattle();
        assertEquals(13, mission.state[7]);
        assertEquals(1, GameView.landscapeIndex);
        WormManager worms = WormsCanvas.wormManager;
        assertEquals(3, worms.teamCount);
        // The human sides take the first slots (slot 0 plays first), each with its menu team's look,
        // then the CPU side.
        assertFalse(worms.aiTeam[0]);
        assertFalse(worms.aiTeam[1]);
        assertTrue(worms.aiTeam[2]);
        assertEquals(2, WormManager.teamIndex[0]);
        assertEquals(3, WormManager.teamIndex[1]);
        assertEquals(0, WormManager.teamIndex[2]);
        // Both human slots get the top tier's loadout (slot 1 got none while the menu row was read
        // for the slot: menu team 1 is out).
        assertEquals(4, Gun.inventory[0][13][0]);
        assertEquals(4, Gun.inventory[1][13][0]);

        // One team left ends it; energy 0 on the human sides is the quick way there.
        CampaignTest.killTeam(0);
        CampaignTest.killTeam(1);
        GameHost.waitFor("the check", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !WormsCanvas.campaign.campaignMissionStillActive();
            }
        });
        CampaignTest.endTurnAndLeave();
        assertEquals("the last side standing wins", 2, worms.winnerTeam);
        GameHost.waitForScreen(0);
        assertEquals("the campaign is untouched", 0, ScreenManager.currentNode);
    }
}
