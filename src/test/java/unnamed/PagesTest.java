/*
 * Checks the main menu's tutorial, about and exit screens, turning pages with the arrows, select
 * and the soft keys, and paints each visited page into an off-screen image so that a painting
 * error fails the test. The MIDlet starts with a JAD that carries VERSION, so getAppProperty has a
 * value for the about page to show. The tests run in name order; d_ ends the MIDlet and must run
 * last, and c_ calls the two wrapping methods directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The tutorial pages (screen 5), the about pages (screen 10) and exit (screen 11), in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    /**
     * Written into the JAD as MIDlet-Version and compared with getAppProperty in b_.
     */
    static final String VERSION = "1.0.0";
    static IntroMenuCanvas menu;

    /** Starts as Emulator.start() does, with the JAR manifest's properties given as a JAD. */
    @BeforeClass
    public static void start() throws Exception {
        // The temporary JAD gives MicroEmulator the MIDlet-1, name, vendor and version properties,
        // and it is removed when the JVM exits.
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: ZalraTix,,ZalraTix.main\nMIDlet-Name: ZalraTix\nMIDlet-Vendor: ZalraTix\n"
                    + "MIDlet-Version: " + VERSION + "\n");
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader",
                "system", "ZalraTix.main", "--propertiesjad", jad.getPath()}));
        host.setDaemon(true);
        host.start();
        // Stored in Emulator.midlet so that Emulator's helpers work on this instance.
        Emulator.await("MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof ZalraTix.main);
        Emulator.midlet = (ZalraTix.main) MIDletBridge.getCurrentMIDlet();
        menu = Emulator.mainMenu();
    }

    /** Draws the current page off screen, so that a fault in its painting fails the test. */
    static void paintPage() {
        menu.paint(Image.createImage(menu.getWidth(), menu.getHeight()).getGraphics());
    }

    @Test
    public void a_tutorialHasSevenPagesAndLeavesAtEitherEnd() throws Exception {
        // Three Downs from 0 reach entry 3, the tutorial. The right soft key leaves it at once,
        // and three Ups reach the same entry again, so the list wraps.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 5, 0);
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 1, 0);
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        // Pages 0 to 5 are each checked, painted and turned, alternating Right and the left soft
        // key to show that both turn forward; the loop ends on page 6, the seventh.
        for (int page = 0; page < 6; page++) {
            Emulator.assertScreen(menu, 5, page);
            paintPage();
            Emulator.press(menu, page % 2 == 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT_SOFT);
        }
        paintPage();
        // Left on any page after the first goes back one; from 5, two Rights pass page 6 and leave
        // for the main menu.
        Emulator.press(menu, GameCanvas.KEY_LEFT);
        Emulator.assertScreen(menu, 5, 5);
        Emulator.press(menu, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 1, 0);
        assertEquals(-1, Emulator.midlet.controlScheme);          // the pages keep the controls unset
    }

    @Test
    public void b_aboutHasFivePagesAndTheSecondShowsTheVersion() throws Exception {
        // Two Ups from 0 reach about (10).
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 10, 0);
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 1, 0);
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 10, 1);
        // The value that the JAD set; page 1 is then painted, so drawing the version is exercised.
        assertEquals(VERSION, Emulator.midlet.getAppProperty("MIDlet-Version"));
        paintPage();
        // Select also turns a page, so select, the left soft key and Right take page 1 to 4, the
        // last, where Right leaves.
        Emulator.press(menu, GameCanvas.KEY_FIRE, GameCanvas.KEY_LEFT_SOFT, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 10, 4);
        paintPage();
        Emulator.press(menu, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 1, 0);
    }

    /** The pages' and the loading screen's wrapping give a word wider than the screen its own line. */
    @Test(timeout = 10000)
    public void c_wordWiderThanTheScreenTakesALineOfItsOwn() throws Exception {
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER. Three font heights back means one line
        // each for a, the wide word and b: the word is neither split nor joined to its neighbours.
        // The timeout makes wrapping that never returns fail instead of hang.
        Graphics g = Image.createImage(menu.getWidth(), menu.getHeight()).getGraphics();
        String text = "a WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW b";
        assertEquals(3 * g.getFont().getHeight(), Emulator.midlet.gameScreen.drawAligned(g, text, 0, 0, 17));
        // drawWrappedText is private in SplashCanvas, so it is reached by reflection on a new
        // canvas.
        Method splash = SplashCanvas.class.getDeclaredMethod("drawWrappedText", Graphics.class, String.class,
                int.class, int.class, int.class);
        splash.setAccessible(true);
        assertEquals(3 * g.getFont().getHeight(), splash.invoke(new SplashCanvas(Emulator.midlet), g, text, 0, 0, 17));
    }

    @Test
    public void d_exitAsksAndYesEndsTheMidlet() throws Exception {
        // One Up from 0 wraps to exit (11), which opens on 0; select there means no and returns to
        // the main menu.
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 11, 0);
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 1, 0);
        // Down moves to 1 (yes); selecting it destroys the MIDlet, so the bridge no longer holds
        // it and the music has stopped.
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_DOWN);
        Emulator.assertScreen(menu, 11, 1);
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        assertNotEquals(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertNotEquals(Player.STARTED, Emulator.midlet.sound.musicPlayer.getState());
    }
}
