/*
 * Drives the MIDlet from launch through the language and sound screens into loading, then samples
 * the loading step every 20 ms until the state changes. The test checks that the bar only rises
 * and passes through more than 20 distinct values, and that the menu opens with the text table
 * loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torvato.novusapp.NovusMidlet;

/** Job "start": the MIDlet starts, the startup screens run, loading fills its bar, the menu opens. */
public class StartTest {

    @Test
    public void startsThroughTheLoadingScreenToTheMainMenu() throws Exception {
        GameHost.start();
        GameHost.waitForState(WormsCanvas.STATE_INTRO, 20000);
        GameHost.press('8'); // second language
        GameHost.press('5');
        GameHost.press(GameHost.BACK); // sound off
        GameHost.waitForState(WormsCanvas.STATE_LOADING, 10000);
        assertEquals("french", ScreenManager.assetBase);

        WormsCanvas canvas = NovusMidlet.midlet.canvas;
        int seen = 0;
        int last = -1;
        while (WormsCanvas.state == WormsCanvas.STATE_LOADING) {
            int step = canvas.loadStep;
            assertTrue("the bar never goes back", step >= last);
            // seen counts distinct step values that were observed, not loop passes, so a slow load
            // does not inflate it.
            if (step != last) {
                seen++;
                last = step;
            }
            Thread.sleep(20);
        }
        assertTrue("the bar fills step by step, saw " + seen, seen > 20);
        // Once loading has ended, the bar must stand full.
        assertEquals(canvas.loadStepCount, canvas.loadStep);
        assertEquals(WormsCanvas.STATE_MENU, WormsCanvas.state);
        assertTrue("the text table of the chosen language is loaded", WormsCanvas.renderer.textWidth(6) >= 0);
    }
}
