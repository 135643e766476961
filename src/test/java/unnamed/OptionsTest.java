package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ZalraTix.main;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/** J7: the options screen (2): sound, the choice of three (6), delete a save (7, 9), help (3). */
public class OptionsTest {
    static main midlet;
    static IntroMenuCanvas menu;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        menu = Emulator.mainMenu();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) Emulator.press(menu, code);
    }

    static void assertScreen(int screen, int selection) {
        assertEquals("screen", screen, menu.screen);
        assertEquals("selection", selection, menu.selection);
    }

    @Test
    public void soundTogglesTheMusicAndBackSavesIt() throws Exception {
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        assertScreen(2, 0);
        keys(GameCanvas.KEY_FIRE);
        assertEquals(false, midlet.sound.soundEnabled);
        assertNotEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(1, 0);
        assertEquals(0, midlet.getSavedVolume());
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);
        assertEquals(true, midlet.sound.soundEnabled);
        assertEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertEquals(1, midlet.getSavedVolume());
    }

    /** The arrows skip an empty slot on the delete list (handleSlotKey) and the load list (handleLoadKey). */
    @Test
    public void deleteSkipsEmptySlotsAndClearsOnlyAfterYes() throws Exception {
        midlet.saveRecord(0);
        midlet.saveRecord(2);
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        assertScreen(7, 0);
        keys(GameCanvas.KEY_DOWN);
        assertScreen(7, 2);
        keys(GameCanvas.KEY_UP);
        assertScreen(7, 0);
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        assertScreen(9, 1);
        keys(GameCanvas.KEY_FIRE);
        assertScreen(7, 0);
        assertEquals(1, menu.slotEmpty[2]);
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        assertScreen(7, 0);
        assertEquals(0, menu.slotEmpty[2]);
        keys(GameCanvas.KEY_DOWN);
        assertScreen(7, 0);
        keys(GameCanvas.KEY_RIGHT_SOFT, GameCanvas.KEY_RIGHT_SOFT, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        assertScreen(4, 0);
        assertEquals(1, menu.slotEmpty[0]);
        assertEquals(0, menu.slotEmpty[2]);
        keys(GameCanvas.KEY_DOWN);
        assertScreen(4, 0);
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(1, 0);
    }

    @Test
    public void helpHasFivePagesAndLeavesForOptionsAtEitherEnd() throws Exception {
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        assertScreen(3, 0);
        keys(GameCanvas.KEY_LEFT);
        assertScreen(2, 0);
        keys(GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT_SOFT,
                GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertScreen(3, 4);
        keys(GameCanvas.KEY_RIGHT);
        assertScreen(2, 0);
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(1, 0);
    }

    /**
     * The options entry of the choice screen is not drawn and the arrows step over it, so the test
     * puts the cursor on it. Left and right stop at 0 and 2; select keeps the choice, back does not.
     */
    @Test
    public void choiceOfThreeKeepsWhatSelectChose() throws Exception {
        keys(GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        menu.selection = 1;
        keys(GameCanvas.KEY_FIRE, GameCanvas.KEY_LEFT);
        assertScreen(6, 0);
        keys(GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        assertScreen(6, 2);
        keys(GameCanvas.KEY_FIRE);
        assertScreen(2, 0);
        assertEquals(2, midlet.savedLevel);
        menu.selection = 1;
        keys(GameCanvas.KEY_FIRE, GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT_SOFT);
        assertScreen(2, 0);
        assertEquals(2, midlet.savedLevel);
        keys(GameCanvas.KEY_RIGHT_SOFT);
        assertEquals(2, midlet.getSavedLevel());
    }
}
