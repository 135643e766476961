package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import java.lang.reflect.Proxy;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu, then the rules of play on the levels of the data, in one
 * game: walls, an item, a block pushed onto a plate, game over, a key and its gate, a room change,
 * the exit that ends world 0, and in world 1 a ghost caught with the beam.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        IntroMenuCanvas menu = Emulator.mainMenu();
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        // the first new game asks for the controls (8), on the platform's choice
        Emulator.assertScreen(menu, 8, 2);
        Emulator.press(menu, GameCanvas.KEY_FIRE);
        game = Emulator.midlet.gameScreen;
        // the car slides in (29), the level banner (2), then the level's dialogue (23)
        Emulator.await("dialogue", 30000, () -> game.screenState == 23);
        while (game.screenState == 23) {
            Emulator.press(game, GameCanvas.KEY_FIRE);
        }
    }

    static void step(int key, int col, int row) throws Exception {
        Emulator.press(game, key);
        Emulator.await("player at " + col + "," + row, 5000, () -> game.actorCol[game.playerIndex] == col
                && game.actorRow[game.playerIndex] == row && game.actorFlags[game.playerIndex] == 2);
    }

    static void state(int s) throws Exception {
        Emulator.await("state " + s, 20000, () -> game.screenState == s);
    }

    static void blocked(int key) throws Exception {
        int col = game.actorCol[game.playerIndex], row = game.actorRow[game.playerIndex];
        Emulator.press(game, key);
        Thread.sleep(400);
        assertEquals(col, game.actorCol[game.playerIndex]);
        assertEquals(row, game.actorRow[game.playerIndex]);
    }

    @Test
    public void a_playStartsOnTheStartCellAndWallsStopThePlayer() throws Exception {
        assertEquals(0, game.screenState);
        assertEquals(0, game.worldIndex);
        assertEquals(0, game.levelIndex);
        assertEquals(4, game.actorCol[game.playerIndex]);
        assertEquals(9, game.actorRow[game.playerIndex]);
        blocked(GameCanvas.KEY_DOWN); // turns to face down
        blocked(GameCanvas.KEY_DOWN); // the bottom wall
        blocked(GameCanvas.KEY_LEFT);
        step(GameCanvas.KEY_LEFT, 3, 9);
        step(GameCanvas.KEY_LEFT, 2, 9);
    }

    @Test
    public void b_anItemIsPickedUp() throws Exception {
        int ammo = game.reserveLives;
        blocked(GameCanvas.KEY_UP);
        step(GameCanvas.KEY_UP, 2, 8);
        step(GameCanvas.KEY_UP, 2, 7);
        assertEquals(ammo + 1, game.reserveLives);
        step(GameCanvas.KEY_UP, 2, 6);
        blocked(GameCanvas.KEY_UP);
    }

    @Test
    public void c_theBlockPushedOntoThePlateOpensTheBarrier() throws Exception {
        blocked(GameCanvas.KEY_RIGHT);
        step(GameCanvas.KEY_RIGHT, 3, 6);
        step(GameCanvas.KEY_RIGHT, 4, 6);
        assertEquals(11, game.tileMap[4][3]);
        assertEquals(34, game.tileMap[2][1]);
        blocked(GameCanvas.KEY_UP); // turns up
        blocked(GameCanvas.KEY_UP); // pushes the block from 4,5 to 4,4; the player stays
        step(GameCanvas.KEY_UP, 4, 5);
        blocked(GameCanvas.KEY_UP); // pushes it onto the plate at 4,3
        Emulator.await("plate filled", 3000, () -> game.tileMap[4][3] == 12);
        assertEquals(0, game.tileMap[2][1]);
    }

    @Test
    public void d_theKeyOpensTheGateToTheNextRoom() throws Exception {
        step(GameCanvas.KEY_UP, 4, 4);
        blocked(GameCanvas.KEY_UP);                            // the block goes on, off the plate
        step(GameCanvas.KEY_UP, 4, 3);
        blocked(GameCanvas.KEY_LEFT);
        step(GameCanvas.KEY_LEFT, 3, 3);
        blocked(GameCanvas.KEY_UP);
        step(GameCanvas.KEY_UP, 3, 2);
        step(GameCanvas.KEY_UP, 3, 1);
        blocked(GameCanvas.KEY_LEFT);
        step(GameCanvas.KEY_LEFT, 2, 1);                       // through the open barrier
        assertEquals(0, game.collectedMask);
        step(GameCanvas.KEY_LEFT, 1, 1);
        assertEquals(1, game.collectedMask);                   // the key (77)
        blocked(GameCanvas.KEY_RIGHT);
        for (int col = 2; col <= 6; col++) step(GameCanvas.KEY_RIGHT, col, 1);
        blocked(GameCanvas.KEY_UP);
        Emulator.press(game, GameCanvas.KEY_UP);               // the gate (23) opens; row 0 leads up
        Emulator.await("the next room", 5000, () -> game.levelIndex == 1 && game.messageBoxOpen);
        assertEquals(0, game.collectedMask);                   // the key is used up
        assertEquals(6, game.actorCol[game.playerIndex]);      // in at row 10, on to the message
        assertEquals(9, game.actorRow[game.playerIndex]);
        assertEquals(GameData.texts[0], game.message);
        while (game.messageBoxOpen) Emulator.press(game, GameCanvas.KEY_FIRE);
    }

    @Test
    public void e_theLastLifeLostEndsInGameOver() throws Exception {
        game.reserveLives = 0;                                         // no life left in reserve
        blocked(GameCanvas.KEY_RIGHT);
        Emulator.press(game, GameCanvas.KEY_RIGHT);            // onto the trap (16) at 7,9
        state(6);
        assertEquals(0, game.reserveLives);
        Emulator.press(game, GameCanvas.KEY_FIRE);             // try again
        state(37);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        state(0);
        Emulator.await("the message", 5000, () -> game.messageBoxOpen); // in again at row 10
        assertEquals(1, game.levelIndex);
        assertEquals(6, game.actorCol[game.playerIndex]);
        assertEquals(9, game.actorRow[game.playerIndex]);
        while (game.messageBoxOpen) Emulator.press(game, GameCanvas.KEY_FIRE);
    }

    @Test
    public void f_theExitEndsTheWorld() throws Exception {
        blocked(GameCanvas.KEY_LEFT);
        step(GameCanvas.KEY_LEFT, 5, 9);
        step(GameCanvas.KEY_LEFT, 4, 9);
        blocked(GameCanvas.KEY_UP);
        for (int row = 8; row >= 1; row--) step(GameCanvas.KEY_UP, 4, row);
        Emulator.press(game, GameCanvas.KEY_UP);               // onto the exit (119)
        state(38);                                             // save the game? No
        assertEquals(1, game.worldIndex);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.ghostsLeft);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        assertEquals(2, game.screenState);                      // the banner of world 1
        state(0);
        assertEquals(0, game.levelIndex);
        assertEquals(4, game.actorCol[game.playerIndex]);
        assertEquals(9, game.actorRow[game.playerIndex]);
    }

    @Test
    public void g_theBeamCatchesAGhostAndEndsTheStep() throws Exception {
        int[] shots = {0};
        Emulator.midlet.sound.sfxPlayer = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Player.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) shots[0]++;
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
        // A wave brings a ghost into the corridor above the player, who faces up and fires.
        Emulator.await("a ghost", 10000, () -> game.actorKind[0] == 1);
        for (int i = 0; i < 200 && game.killCount == 0; i++) {
            if (game.screenState == 0 && !game.beamFiring) Emulator.press(game, GameCanvas.KEY_FIRE);
            Thread.sleep(100);
        }
        assertEquals(1, game.killCount);
        assertTrue(shots[0] > 0);                              // main.playShot, with sound on
        assertArrayEquals(new byte[] {0, 0, 0, 0}, game.ghostsLeft);
        state(33);                                             // the step's end screen
        Emulator.await("its prompt", 20000, () -> game.animStep == 3);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        state(0);                                              // the next step, with its counts
        assertEquals(1, game.levelStep);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.ghostsLeft);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.shownGhostsLeft);
    }
}
