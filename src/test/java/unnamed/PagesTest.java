package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileWriter;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** J8 tutorial pages (screen 5), J9 about pages (screen 10), J10 exit (screen 11), in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    static final String VERSION = "1.0.0";
    static IntroMenuCanvas menu;

    /** Starts as Emulator.start() does, with the JAR manifest's properties given as a JAD. */
    @BeforeClass
    public static void start() throws Exception {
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
        Emulator.await("MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof ZalraTix.main);
        Emulator.midlet = (ZalraTix.main) MIDletBridge.getCurrentMIDlet();
        menu = Emulator.mainMenu();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) Emulator.press(menu, code);
    }

    static void assertScreen(int screen, int selection) {
        assertEquals("screen", screen, menu.screen);
        assertEquals("selection", selection, menu.selection);
    }

    /** Draws the current page off screen, so that a fault in its painting fails the test. */
    static void paintPage() {
        menu.paint(Image.createImage(menu.getWidth(), menu.getHeight()).getGraphics());
    }

    @Test
    public void j08TutorialHasSevenPagesAndLeavesAtEitherEnd() throws Exception {
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        assertScreen(5, 0);
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(1, 0);
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        for (int page = 0; page < 6; page++) {
            assertScreen(5, page);
            paintPage();
            keys(page % 2 == 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT_SOFT);
        }
        paintPage();
        keys(GameCanvas.KEY_LEFT);
        assertScreen(5, 5);
        keys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertScreen(1, 0);
    }

    @Test
    public void j09AboutHasFivePagesAndTheSecondShowsTheVersion() throws Exception {
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        assertScreen(10, 0);
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(1, 0);
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_RIGHT);
        assertScreen(10, 1);
        assertEquals(VERSION, Emulator.midlet.getAppProperty("MIDlet-Version"));
        paintPage();
        keys(GameCanvas.KEY_FIRE, GameCanvas.KEY_LEFT_SOFT, GameCanvas.KEY_RIGHT);
        assertScreen(10, 4);
        paintPage();
        keys(GameCanvas.KEY_RIGHT);
        assertScreen(1, 0);
    }

    @Test
    public void j10ExitAsksAndYesEndsTheMidlet() throws Exception {
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        assertScreen(11, 0);
        keys(GameCanvas.KEY_FIRE);
        assertScreen(1, 0);
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_DOWN);
        assertScreen(11, 1);
        keys(GameCanvas.KEY_FIRE);
        assertNotEquals(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertNotEquals(Player.STARTED, Emulator.midlet.sound.musicPlayer.getState());
    }
}
