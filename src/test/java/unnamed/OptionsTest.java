/*
 * Steps through the options screen from the main menu with key presses, and checks the menu's
 * screen and cursor, the sound player and what main stores. JUnit's order is not fixed here, so
 * every test starts on the main menu with the cursor on 0 and ends there again. Stored values
 * carry from one test to the next in the single MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ZalraTix.main;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/** The options screen (2): sound, the choice of three (6), delete a save (7, 9), help (3). */
public class OptionsTest {
    static main midlet;
    static IntroMenuCanvas menu;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        menu = Emulator.mainMenu();
    }

    @Test
    public void soundTogglesTheMusicAndBackSavesIt() throws Exception {
        // Main menu entry 2 opens options, and the first select there turns sound off and stops
        // the music.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 2, 0);
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        assertEquals(false, midlet.sound.soundEnabled);
        assertNotEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
        // Leaving options with the right soft key stores the volume: 0 now, and 1 after the second
        // round turns sound back on.
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 1, 0);
        assertEquals(0, midlet.getSavedVolume());
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);
        assertEquals(true, midlet.sound.soundEnabled);
        assertEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        assertEquals(1, midlet.getSavedVolume());
    }

    /** The arrows skip an empty slot on the delete list (handleDeleteSlotKey) and the load list (handleLoadKey). */
    @Test
    public void deleteSkipsEmptySlotsAndClearsOnlyAfterYes() throws Exception {
        // Slots 0 and 2 get a record and slot 1 stays empty, so the lists have a gap to skip.
        midlet.saveRecord(0);
        midlet.saveRecord(2);
        // From options entry 0, Down jumps to the delete entry because the choice entry (1) is
        // stepped over; select opens the delete list on slot 0.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 7, 0);
        // Down from slot 0 skips the empty slot 1 and lands on 2, and Up skips it again on the way
        // back to 0.
        Emulator.press(menu, GameCanvas.KEY_DOWN);
        Emulator.assertScreen(menu, 7, 2);
        Emulator.press(menu, GameCanvas.KEY_UP);
        Emulator.assertScreen(menu, 7, 0);
        // The confirm screen (9) opens on selection 1; selecting it returns to the list with slot
        // 2 still used, so 1 is no.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 9, 1);
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 7, 0);
        assertEquals(1, menu.slotUsed[2]);
        // This time Up moves to 0 before select, which deletes slot 2 and puts the cursor back on
        // 0; with no other used slot, Down then stays.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 7, 0);
        assertEquals(0, menu.slotUsed[2]);
        Emulator.press(menu, GameCanvas.KEY_DOWN);
        Emulator.assertScreen(menu, 7, 0);
        // Two backs return to the main menu, whose entry 1 opens the load list (4); only slot 0 is
        // used now, so Down stays there too.
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT, GameCanvas.KEY_RIGHT_SOFT, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 4, 0);
        assertEquals(1, menu.slotUsed[0]);
        assertEquals(0, menu.slotUsed[2]);
        Emulator.press(menu, GameCanvas.KEY_DOWN);
        Emulator.assertScreen(menu, 4, 0);
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 1, 0);
    }

    @Test
    public void helpHasFivePagesAndLeavesForOptionsAtEitherEnd() throws Exception {
        // Up from options entry 0 wraps to help (3) on page 0, and Left on the first page leaves
        // for options.
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 3, 0);
        Emulator.press(menu, GameCanvas.KEY_LEFT);
        Emulator.assertScreen(menu, 2, 0);
        // The left soft key turns a page forward just as Right does, so four turns reach page 4,
        // the last, where Right leaves as well.
        Emulator.press(menu, GameCanvas.KEY_UP, GameCanvas.KEY_FIRE, GameCanvas.KEY_RIGHT, GameCanvas.KEY_LEFT_SOFT,
                GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 3, 4);
        Emulator.press(menu, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 2, 0);
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 1, 0);
    }

    /**
     * The options entry of the choice screen is not drawn and the arrows step over it, so the test
     * puts the cursor on it. It opens on the stored choice, at first the platform's (2). Left and
     * right stop at 0 and 2; select keeps the choice, back does not.
     */
    @Test
    public void choiceOfThreeKeepsWhatSelectChose() throws Exception {
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_DOWN, GameCanvas.KEY_FIRE);
        // Set straight on the field, since no arrow key lands on 1.
        menu.selection = 1;
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 6, 2);
        // Three Lefts from 2 stop at 0 and three Rights stop at 2, so the extra press each way
        // shows the bounds hold.
        Emulator.press(menu, GameCanvas.KEY_LEFT, GameCanvas.KEY_LEFT, GameCanvas.KEY_LEFT);
        Emulator.assertScreen(menu, 6, 0);
        Emulator.press(menu, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_RIGHT);
        Emulator.assertScreen(menu, 6, 2);
        // Left to 1 and select: options comes back on entry 0 and controlScheme is 1.
        Emulator.press(menu, GameCanvas.KEY_LEFT, GameCanvas.KEY_FIRE);
        Emulator.assertScreen(menu, 2, 0);
        assertEquals(1, midlet.controlScheme);
        menu.selection = 1;
        // The screen reopens on the stored 1; Left to 0 and then back throws the change away,
        // leaving 1.
        Emulator.press(menu, GameCanvas.KEY_FIRE, GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT_SOFT);
        Emulator.assertScreen(menu, 2, 0);
        assertEquals(1, midlet.controlScheme);
        // Leaving options is what stores the choice.
        Emulator.press(menu, GameCanvas.KEY_RIGHT_SOFT);
        assertEquals(1, midlet.getSavedControlScheme());
        Emulator.press(menu, GameCanvas.KEY_DOWN, GameCanvas.KEY_UP);  // the main menu keeps it
        assertEquals(1, midlet.controlScheme);
    }
}
