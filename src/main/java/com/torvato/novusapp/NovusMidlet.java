package com.torvato.novusapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.WormsCanvas;

/**
 * The MIDlet: creates the game canvas on the first start and shows it again on a resume.
 */
public class NovusMidlet extends MIDlet {

    public static NovusMidlet midlet;
    public static String appVersion;
    public WormsCanvas canvas;

    public NovusMidlet() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            appVersion = getAppProperty("MIDlet-Version");
            canvas = new WormsCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        WormsCanvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        WormsCanvas.running = false;
        WormsCanvas.stopTheme();
    }

    /** Called by the game thread once its loop has ended. */
    public void kill_midlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
