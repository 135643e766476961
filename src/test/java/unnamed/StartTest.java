package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The MIDlet starts through its own path to the main menu, whose cursor wraps. */
public class StartTest {
    @Test
    public void startsToTheMainMenuAndItsCursorWraps() throws Exception {
        Emulator.start();
        IntroMenuCanvas menu = Emulator.mainMenu();
        assertEquals(148, Resources.texts.length);
        assertNotNull(Resources.texts[147]);
        assertEquals(0, menu.selection);
        Emulator.press(menu, GameCanvas.KEY_UP);
        assertEquals(5, menu.selection);
        Emulator.press(menu, GameCanvas.KEY_DOWN);
        assertEquals(0, menu.selection);
    }
}
