/*
 * Drives one game through the in-game menu with raw key codes: -7 opens it, -1 and -2 step the
 * cursor up and down, -5 selects and -4 turns tutorial pages. The three tests run in name order
 * and share the game that start() begins, so a_ and b_ each leave play in state 0 for the next,
 * and c_, which ends the MIDlet, must stay last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalraTix.main;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The in-game menu (state 3), opened with a soft key during play: resume, tutorial, save and
 * load through main's record store, sound, quit and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
    static main m;
    static GameScreen gs;

    @BeforeClass
    public static void start() throws Exception {
        m = Emulator.start();
        newGame();
    }

    /**
     * gameScreen is read before the first key, so the waits below poll the screen that the new
     * game is played on; the controls are asked for only on the first new game, so the second call
     * from c_ goes straight to state 23.
     */
    static void newGame() throws Exception {
        IntroMenuCanvas menu = Emulator.mainMenu();
        gs = m.gameScreen;
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        if (menu.screen == 8) Emulator.press(menu, GameCanvas.KEY_FIRE);  // the controls, asked once
        state(23);
        Emulator.press(gs, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);    // the start dialogue
        state(0);
    }

    static void state(int s) throws Exception {
        Emulator.await("state " + s, 20000, () -> gs.screenState == s);
    }

    @Test
    public void a_menuResumesPagesTheTutorialAndTurnsSoundOffAndOn() throws Exception {
        // The menu opens with the cursor on resume (0), so one Up that wraps to 6 reaches the last
        // entry.
        Emulator.press(gs, -7, -1);
        assertEquals(3, gs.screenState);
        assertEquals(6, gs.menuSelection);                       // Up wraps to exit
        Emulator.press(gs, -2, -2, -5, -4, -4, -4, -4);                   // tutorial, to its last page
        assertEquals(4, gs.screenState);
        assertEquals(4, gs.menuSelection);
        Emulator.press(gs, -4, -2, -2, -2, -2, -5);                      // past the last page; sound
        assertEquals(5, gs.screenState);
        // Each select on the sound screen flips soundEnabled, and the music player follows it:
        // stopped when off, started when on.
        Emulator.press(gs, -5);
        assertTrue(!m.sound.soundEnabled && m.sound.musicPlayer.getState() != Player.STARTED);
        Emulator.press(gs, -5);
        assertTrue(m.sound.soundEnabled && m.sound.musicPlayer.getState() == Player.STARTED);
        Emulator.press(gs, -7, -1, -5, -5);                              // back; exit, no
        // The stored volume reads 1 once the sound screen has been left with sound back on.
        assertEquals(1, m.getSavedVolume());
        assertEquals(3, gs.screenState);
        // A lastFrameTime at or after this reading shows that resume took a new frame time rather
        // than keeping the one from before the menu opened.
        long before = GameClock.elapsedMillis();
        Emulator.press(gs, -5);                                          // resume
        assertEquals(0, gs.screenState);
        assertTrue(gs.lastFrameTime >= before);
    }

    @Test
    public void b_savedGameLoadsBackAndEmptySlotsCannotBeLoaded() throws Exception {
        // Values that differ from a fresh game (3 lives, 7 coins, 12 kills), so the load at the
        // end can be told apart from the start of play.
        gs.reserveLives = 3;
        gs.coinCount = 7;
        gs.killCount = 12;
        gs.bossVisible = true;
        // Menu entry 2 is save.
        Emulator.press(gs, -7, -2, -2, -5);
        assertEquals(3, gs.screenState);                        // save is inert while the boss shows
        gs.bossVisible = false;
        Emulator.press(gs, -5, -2, -5, -2, -5);                          // slot 2, yes
        assertEquals(11, gs.screenState);
        // Index 1 is the second slot, the one just saved; its first byte must come back as 3, the
        // reserveLives that was saved.
        m.reloadRecord(1);
        assertEquals(3, m.recordBuffer[0]);
        Emulator.press(gs, -5, -5, -1, -1, -1);                          // back to play, walk away
        // The fields are changed after saving, so the asserts after the load pass only if it
        // restored them; the row check makes sure that the player left row 9.
        gs.reserveLives = 1;
        gs.coinCount = 0;
        gs.killCount = 0;
        assertTrue(gs.actorRow[gs.playerIndex] != 9);
        // Entry 3 is load; its slot list opens as state 25 with the cursor on index 1, the only
        // used slot, so Down finds no other slot and stays.
        Emulator.press(gs, -7, -2, -2, -2, -5, -5);
        assertEquals(25, gs.screenState);                       // slot 1 is empty
        assertArrayEquals(new byte[] {0, 3, 0}, m.introMenu.slotUsed);
        Emulator.press(gs, -2, -2);
        assertEquals(1, gs.menuSelection);                       // slot 3 is empty and skipped
        Emulator.press(gs, -5, -2, -5);
        // The level banner (2) comes before play. The 500 ms wait then checks that no dialogue
        // (23) reopens: world 0's level 0 has one in Resources.dialogueIndex, and bit 0 of its
        // roomFlags slot marks it as seen.
        state(2);
        state(0);
        Thread.sleep(500);
        assertEquals(0, gs.screenState);                        // the room's dialogue was seen
        assertEquals(3, gs.reserveLives);
        assertEquals(7, gs.coinCount);
        assertEquals(12, gs.killCount);
        assertEquals(0, gs.levelIndex);
        assertEquals(4, gs.actorCol[gs.playerIndex]);
        assertEquals(9, gs.actorRow[gs.playerIndex]);
    }

    @Test
    public void c_quitGoesToTheMainMenuAndExitYesEndsTheMidlet() throws Exception {
        // Two Ups from resume reach quit (5), which goes straight to the main menu, where the
        // menu's music starts again.
        Emulator.press(gs, -7, -1, -1, -5);
        Emulator.mainMenu();
        Emulator.await("menu music", 5000, () -> m.sound.musicPlayer.getState() == Player.STARTED);
        newGame();
        // Exit (6), Down to yes, then select: the MIDlet context is gone once the MIDlet has been
        // destroyed.
        Emulator.press(gs, -7, -1, -5, -2, -5);
        Emulator.await("MIDlet ended", 5000, () -> MIDletBridge.getMIDletContext(m) == null);
    }
}
