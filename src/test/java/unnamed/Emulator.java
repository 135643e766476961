package unnamed;

import ZalraTix.main;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts ZalraTix.main in MicroEmulator without a display, as the phone would, and
 * waits for what the game shows. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class Emulator {
    public static main midlet;

    public static main start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "ZalraTix.main"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof main)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        midlet = (main) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the condition holds, failing after the given milliseconds. */
    public static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }

    /** Waits for the main menu (IntroMenuCanvas screen 1) to be on the display. */
    public static IntroMenuCanvas mainMenu() throws Exception {
        await("main menu", 30000, () -> midlet.introMenu != null
                && current() == midlet.introMenu && midlet.introMenu.screen == 1);
        return midlet.introMenu;
    }

    /** Presses and releases each key in turn on the canvas, as the phone's keypad does. */
    public static void press(GameCanvas canvas, int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            canvas.pressKey(keyCode);
            Thread.sleep(60);
            canvas.releaseKey(keyCode);
            Thread.sleep(60);
        }
    }

    /** Checks the menu canvas's screen and cursor. */
    public static void assertScreen(IntroMenuCanvas menu, int screen, int selection) {
        org.junit.Assert.assertEquals("screen", screen, menu.screen);
        org.junit.Assert.assertEquals("selection", selection, menu.selection);
    }

    public interface Check {
        boolean holds() throws Exception;
    }
}
