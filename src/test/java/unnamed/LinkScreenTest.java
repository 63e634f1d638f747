package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "link screens": GameLinkEnabled=true adds the link entry (text 142) before quit on the main
 * list; it opens the "more games" screen (SplashScreen, while ScreenManager.gameLinkActive), whose
 * confirm asks the platform for GMG_Property_4 and ends the game. (Game-Link is the URL of the demo
 * start/end screens' prompt, see DemoTest.)
 */
public class LinkScreenTest {

    @Test
    public void theLinkEntryOpensTheMoreGamesScreenWhoseConfirmRequestsItsUrl() throws Exception {
        final List<String> requests = GameHost.platformRequests();
        GameHost.startToMenu("GameLinkEnabled: true", "Game-Link: http://example.com/game-link",
                "GMG_Property_4: http://example.com/more-games");
        GameHost.press('2');
        assertEquals("seven items: up wraps to quit at 6", 6, ((Integer) GameHost.menu("selection")).intValue());
        GameHost.press('2'); // the link entry
        GameHost.press('5');
        assertTrue(ScreenManager.gameLinkActive);
        assertEquals(143, LabelRenderer.labelTextIds[0]);
        GameHost.press(GameHost.BACK);
        assertFalse("back returns to the list", ScreenManager.gameLinkActive);
        assertEquals(WormsCanvas.STATE_MENU, WormsCanvas.state);

        GameHost.press('5');
        assertTrue(ScreenManager.gameLinkActive);
        GameHost.press(GameHost.ACTION);
        WormsCanvas.gameThread.join(10000);
        assertFalse("the game ended", WormsCanvas.gameThread.isAlive());
        GameHost.waitFor("the platform request", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !requests.isEmpty();
            }
        });
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith(" http://example.com/more-games"));
    }
}
