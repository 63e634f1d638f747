/*
 * Drives the splash and link screen. loadProperties resets the stage, lays out label 143 in a
 * bottom strip and stores the fourth app property as the link target. openLink relays the label
 * over a larger area and handles input: back clears ScreenManager.gameLinkActive, and action asks
 * the platform to open the stored link, then stops the game loop. paintSplash clears the screen,
 * advances a wrapping frame counter, draws the labels once a link is requested and finishes with
 * the soft keys.
 */
package unnamed;

import com.torvato.novusapp.NovusMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash and link screen shown while ScreenManager.gameLinkActive is set.
 */
public final class SplashScreen {


public static int frameCounter;

public static int stage = 1;

public static String moreGamesUrl;

public static boolean linkRequested = false;


public static void loadProperties()
{
	
	try {
		
		Image.createImage("/thq-logo_gmgw.png");
		
	} catch (Exception ignore) {}
	
	stage = 1;
	setLogoArea();
	
	try {
		NovusMidlet.midlet.getAppProperty("GMG_Property_1");
	} catch (Exception ignore) {}
	
	try {
		NovusMidlet.midlet.getAppProperty("GMG_Property_2");
	} catch (Exception ignore) {}
	
	try {
		NovusMidlet.midlet.getAppProperty("GMG_Property_3");
	} catch (Exception ignore) {}
	
	try {
		// getAppProperty returns null for an absent key, leaving moreGamesUrl null.
		moreGamesUrl = NovusMidlet.midlet.getAppProperty("GMG_Property_4");
	} catch (Exception ignore) {}
	
}


private static void setLogoArea() {
	
	LabelRenderer.setLayout(2, 234, 236, 44);
	LabelRenderer.addLabel(143, 0);
	
}


public static void openLink() {
	
	linkRequested = true;
	
	LabelRenderer.setLayout(2, 56, 236, 242);
	LabelRenderer.addLabel(143, 0);
	
	if ( linkRequested ) {
      
		if ( WormsCanvas.consumeBack() ) {
			
			ScreenManager.gameLinkActive = false;
			
		}
			
		if ( WormsCanvas.consumeAction() ) {
			
			try {
				// Only a successful request stops the game; if it throws, the trace is printed and
				// the screen stays active.
				NovusMidlet.midlet.platformRequest( moreGamesUrl );
				WormsCanvas.running = false;
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
                                	
		}

	}
	
}

public static void paintSplash(final Graphics graphics) {
	
	graphics.setColor(0);
	graphics.fillRect(0, 0, 240, 298);
					
	++frameCounter;
	// Keeps the counter in 0..511.
	frameCounter &= 511;
	
	if ( linkRequested && stage == 4 ) {
		LabelRenderer.drawAllLabels(graphics);
	}
	
	try
	{
		// With the check above, labels are drawn once per frame whenever linkRequested is set,
		// whatever the stage. Only this branch swallows drawing exceptions.
		if ( !(stage == 4) && linkRequested )
			LabelRenderer.drawAllLabels(graphics);
	}
	catch (Exception error) {}
	
	WormsCanvas.screenManager.paintSoftKeys(graphics, 2, 0);
	
}

}
