package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

/** J3, J4: a new game from the main menu, then the rules of play on the first level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameScreen game;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.mainMenu(), GameCanvas.KEY_FIRE);
        game = Emulator.midlet.gameScreen;
        // the car slides in (29), the level banner (2), then the level's dialogue (23)
        Emulator.await("dialogue", 30000, () -> game.deathTimer == 23);
        while (game.deathTimer == 23) {
            Emulator.press(game, GameCanvas.KEY_FIRE);
        }
    }

    static void step(int key, int col, int row) throws Exception {
        Emulator.press(game, key);
        Emulator.await("player at " + col + "," + row, 5000, () -> game.actorCol[game.playerIndex] == col
                && game.actorRow[game.playerIndex] == row && game.actorFlags[game.playerIndex] == 2);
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
        assertEquals(0, game.deathTimer);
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
        int ammo = game.ammo;
        blocked(GameCanvas.KEY_UP);
        step(GameCanvas.KEY_UP, 2, 8);
        step(GameCanvas.KEY_UP, 2, 7);
        assertEquals(ammo + 1, game.ammo);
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
}
