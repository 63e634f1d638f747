/*
 * One mini-game screen, held in WormsCanvas.miniGames. The menu starts it with begin, and while the
 * canvas is in STATE_MINIGAME it calls update and then render once per frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	/**
	 * Starts a new run. fromMap is true when the campaign map starts the game; the run is then
	 * shorter and its end returns to the map.
	 */
	public abstract void begin(boolean fromMap);
	
	/** One game tick. */
	public abstract void update();
	
	/** Draws the frame. */
	public abstract void render(Graphics g);
	
	/** The menu waits until this is true before it shows the screen. */
	public boolean isReady()
	{
		return true;
	}
}
