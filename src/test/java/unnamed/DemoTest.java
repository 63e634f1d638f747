package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job "demo": with Demo-Enabled=true a start screen replaces the menu until its start key, and four
 * minutes later WormsCanvas hands the screen to the demo-end overlay. Both screens offer the
 * Game-Link prompt (link key = the confirm key), whose confirm asks the platform for Game-Link
 * and ends the game.
 */
public class DemoTest {

    @Test
    public void afterFourMinutesTheDemoEndOverlayTakesOverAndOffersTheGameLink() throws Exception {
        final List<String> requests = GameHost.platformRequests();
        GameHost.startToMenu("Demo-Enabled: true", "Game-Link: http://example.com/game-link");
        assertTrue(WormsCanvas.demoMode);
        GameHost.press('8');
        assertEquals("the start screen holds the menu", 0, ((Integer) GameHost.menu("selection")).intValue());
        GameHost.press(GameHost.ACTION); // the link key
        assertTrue(WormsCanvas.screenManager.linkPromptShown);
        GameHost.press(GameHost.BACK);
        assertFalse(WormsCanvas.screenManager.linkPromptShown);
        GameHost.press(GameHost.BACK); // the start key
        assertTrue(WormsCanvas.demoAllowed);
        GameHost.press('8');
        assertEquals(1, ((Integer) GameHost.menu("selection")).intValue());

        // Four minutes of play: the demo clock is moved back instead of waiting.
        WormsCanvas.idleSince -= 240000;
        GameHost.press('8');
        assertEquals("the end overlay holds the menu", 1, ((Integer) GameHost.menu("selection")).intValue());
        GameHost.press(GameHost.ACTION);
        assertTrue(WormsCanvas.screenManager.linkPromptShown);
        GameHost.press(GameHost.ACTION);
        WormsCanvas.gameThread.join(10000);
        assertFalse("the game ended", WormsCanvas.gameThread.isAlive());
        GameHost.waitFor("the platform request", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !requests.isEmpty();
            }
        });
        assertEquals("http://example.com/game-link", requests.get(0).substring(requests.get(0).indexOf("http")));
    }
}
