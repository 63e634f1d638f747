package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.torvato.novusapp.NovusMidlet;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM (one start per JVM: the
 * game keeps its state in statics) and drives it with key events on the canvas.
 */
final class GameHost {

    /** The confirm and back soft keys with the default swapSoftKeys. */
    static final int ACTION = -6;
    static final int BACK = -7;

    /** Starts the MIDlet; each argument is one "Name: value" application property. */
    static void start(String... properties) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        args.add("--device");
        args.add("device/device-240x320.xml");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, , com.torvato.novusapp.NovusMidlet\nMIDlet-Name: Game\n"
                + "MIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        args.add("--propertiesjad");
        args.add(jad.getPath());
        args.add("com.torvato.novusapp.NovusMidlet");
        Headless.main(args.toArray(new String[0]));
        waitFor("the game thread", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.gameThread != null;
            }
        });
    }

    /**
     * Starts the MIDlet and takes the startup screens (language: the first, fire; sound: off) up to
     * the main menu.
     */
    static void startToMenu(String... properties) throws Exception {
        start(properties);
        waitForState(WormsCanvas.STATE_INTRO, 20000);
        press('5');
        press(BACK);
        waitForState(WormsCanvas.STATE_MENU, 60000);
    }

    /** Presses and releases one key, held long enough for a few frames to see it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        handled();
        Thread.sleep(160);
        display.keyReleased(keyCode);
        handled();
        Thread.sleep(110);
    }

    /**
     * Waits until the host's event thread has handled what is queued now. Key events and the
     * game's frames (paints) share that queue, and the release clears what the press set: a
     * busy thread (a long frame) would otherwise see both after the hold, with no frame between.
     * It also lets a frame under way finish before the test reads its results.
     */
    static void handled() throws Exception {
        handled(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Runs the task on the host's event thread, between two frames, once what is queued now has
     * been handled; returns whether it ran.
     */
    static boolean handled(final Runnable task) throws Exception {
        if (MIDletBridge.getMIDletContext(NovusMidlet.midlet) == null) {
            return false; // the MIDlet has ended
        }
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(NovusMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                task.run();
                done.countDown();
            }
        });
        return done.await(10, TimeUnit.SECONDS);
    }

    static void press(char key) throws Exception {
        press((int) key);
    }

    /** Holds one key down for the given time. */
    static void hold(char key, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(NovusMidlet.midlet).getDisplayAccess();
        display.keyPressed(key);
        handled();
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(110);
    }

    static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + WormsCanvas.state + ")");
            }
            Thread.sleep(50);
        }
    }

    static void waitForState(final int state, long timeoutMs) throws Exception {
        waitFor("state " + state, timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                return WormsCanvas.state == state;
            }
        });
    }

    /** Reads a private field of the menu (its screen number and transition are not public). */
    static Object menu(String name) throws Exception {
        Field f = ScreenManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(WormsCanvas.screenManager);
    }

    /**
     * Waits until the menu shows the screen and takes keys. A drop transition keeps running in
     * phase 1 on most screens (the bounce never settles) but already takes keys there.
     */
    static void waitForScreen(final int screen) throws Exception {
        waitFor("menu screen " + screen, 60000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return WormsCanvas.state == WormsCanvas.STATE_MENU && (Integer) menu("screen") == screen
                        && (!(Boolean) menu("transitioning") || (Integer) menu("transitionPhase") == 1);
            }
        });
    }

    /** From a battle or a mini-game: the pause key, the pause list's last row (quit), confirm. */
    static void quitToTheMainList() throws Exception {
        press(BACK);
        waitForScreen(8);
        press('2');
        press('5');
        waitForScreen(23);
        press(ACTION);
        waitForScreen(0);
    }

    /** Collects the URLs the headless host is asked to open (its platformRequest logs them). */
    static List<String> platformRequests() {
        final List<String> requests = new CopyOnWriteArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("://") >= 0) {
                    requests.add(text);
                }
            }
        });
        return requests;
    }
}
