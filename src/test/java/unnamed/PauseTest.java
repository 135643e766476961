/*
 * Calls the host's pauseApp and startApp on the running MIDlet, and checks which canvas loop runs,
 * whether music plays and where the game comes back to. loops() counts a canvas's live
 * callSerially loops by walking MicroEmulator's event queue through reflection. Name order runs
 * the menu test first, so the second test starts from the main menu that the first leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ZalraTix.main;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The host pauses and resumes the MIDlet (MicroEmulator does so when its window is iconified
 * and restored), first on the main menu, then during play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static main midlet;
    static IntroMenuCanvas menu;
    static MIDletAccess host;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        menu = Emulator.mainMenu();
        host = MIDletBridge.getMIDletAccess(midlet);
    }

    /**
     * How many callSerially loops of the canvas are alive: counted on the event thread, where each
     * loop has its next pass waiting in the queue.
     */
    static int loops(Runnable canvas) throws Exception {
        // Gives a loop that is between passes time to queue its next one before the count.
        Thread.sleep(200);
        Class<?> queue = Class.forName("org.microemu.device.ui.EventDispatcher");
        Class<?> event = Class.forName("org.microemu.device.ui.EventDispatcher$Event");
        Class<?> runnableEvent = Class.forName("org.microemu.device.ui.EventDispatcher$RunnableEvent");
        Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        Field head = queue.getDeclaredField("head");
        Field next = event.getDeclaredField("next");
        Field runnable = runnableEvent.getDeclaredField("runnable");
        for (Field f : new Field[] {dispatcher, head, next, runnable}) f.setAccessible(true);
        // The queue is walked inside a callSerially task so that it runs on the event thread;
        // count starts at -1 so that await can tell when the task has run.
        Object events = dispatcher.get(Display.getDisplay(midlet));
        int[] count = {-1};
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                int n = 0;
                // The dispatcher's linked list is walked while holding its lock, so it does not
                // change during the count.
                synchronized (events) {
                    for (Object e = head.get(events); e != null; e = next.get(e)) {
                        if (runnableEvent.isInstance(e) && runnable.get(e) == canvas) n++;
                    }
                }
                count[0] = n;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        Emulator.await("event thread", 5000, () -> count[0] >= 0);
        return count[0];
    }

    @Test
    public void onTheMenuPauseStopsLoopAndMusicAndResumeStartsOneLoop() throws Exception {
        assertEquals(1, loops(menu));
        // Two rounds show that each resume starts exactly one loop and no second loop piles up.
        for (int round = 0; round < 2; round++) {
            // more than main.MIN_INTERVAL_MS after the last resume, so the pause is a real one
            Thread.sleep(300);
            // Pause clears the menu's thread, stops the music and lets its loop end; resume brings
            // all three back, still on screen 1.
            host.pauseApp();
            assertNull(menu.thread);
            assertNotEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
            assertEquals(0, loops(menu));
            host.startApp();
            assertNotNull(menu.thread);
            assertEquals(Player.STARTED, midlet.sound.musicPlayer.getState());
            assertEquals(1, loops(menu));
            assertEquals(1, menu.screen);
        }
    }

    @Test
    public void thenDuringPlayPauseOpensTheGameMenuAndResumeComesBackThere() throws Exception {
        GameScreen game = midlet.gameScreen;
        // The first new game in this JVM asks for the controls, hence the second select.
        Emulator.press(menu, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);   // new game, the controls
        Emulator.await("play", 30000, () -> Emulator.current() == game
                && (game.screenState == 0 || game.screenState == 23));
        // the level's opening text (23) or play (0), whichever it settles in
        Thread.sleep(500);
        // The menu's loop ended when the game screen took over.
        assertEquals(0, loops(menu));
        byte play = game.screenState;
        // Pausing during play opens the in-game menu (3) and keeps the play state in resumeState,
        // and no game loop runs while paused.
        host.pauseApp();
        assertEquals(3, game.screenState);
        assertEquals(play, game.resumeState);
        assertEquals(0, loops(game));
        // Resume keeps the menu up with one loop; select on its first entry returns to the kept
        // state, still with a single loop.
        host.startApp();
        assertEquals(3, game.screenState);
        assertEquals(1, loops(game));
        Emulator.press(game, GameCanvas.KEY_FIRE);
        assertEquals(play, game.screenState);
        assertEquals(1, loops(game));
    }
}
