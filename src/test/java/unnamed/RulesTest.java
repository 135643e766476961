package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameCanvas.KEY_DOWN;
import static unnamed.GameCanvas.KEY_FIRE;
import static unnamed.GameCanvas.KEY_LEFT;
import static unnamed.GameCanvas.KEY_RIGHT;
import static unnamed.GameCanvas.KEY_UP;
import static unnamed.PlayTest.blocked;
import static unnamed.PlayTest.state;
import static unnamed.PlayTest.step;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of the training rooms after the first two (world 0, levels 2 to 7), walked through in
 * one game from the right edge of level 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static GameScreen game;

    @BeforeClass
    public static void toLevel1() throws Exception {
        PlayTest.newGame();
        game = PlayTest.game;
        game.deathTimer = 40;                                  // holds the loop while placed
        Thread.sleep(200);
        game.levelIndex = 1;
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadRoom", short.class);
        load.setAccessible(true);
        load.invoke(game, (short) 1);
        game.actorCol[game.playerIndex] = game.actorHomeCol[game.playerIndex] = 7;
        game.actorRow[game.playerIndex] = game.actorHomeRow[game.playerIndex] = 5;
        game.actorState[game.playerIndex] = 2;
        game.deathTimer = 0;
        Emulator.press(game, KEY_RIGHT);                       // out by the right edge
        Emulator.await("level 2", 5000, () -> game.levelIndex == 2 && game.deathTimer == 0);
    }

    static void walk(int key, int... cells) throws Exception {
        for (int cell : cells) step(key, cell / 10, cell % 10);
    }

    static void dismiss(String text) throws Exception {
        Emulator.await(text, 3000, () -> game.gameOver);
        assertEquals(text, game.message);
        while (game.gameOver) Emulator.press(game, KEY_FIRE);
    }

    @Test
    public void a_platesOfALockedRoomHoldOnlyUnderBlocks() throws Exception {
        assertEquals(1, game.actorCol[game.playerIndex]);
        blocked(KEY_UP);
        walk(KEY_UP, 14, 13, 12);
        blocked(KEY_RIGHT);
        for (int col = 2; col <= 5; col++) {
            blocked(KEY_RIGHT);                                // pushes the block on
            step(KEY_RIGHT, col, 2);
        }
        Emulator.await("block on the plate (12)", 3000, () -> game.tileMap[6][2] == 12);
        assertEquals(34, game.tileMap[8][5]);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 53, 54);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 64);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 65);                                    // onto the plate (109)
        assertEquals(12, game.tileMap[6][5]);
        assertEquals(0, game.tileMap[8][5]);                   // every plate down: the way opens
        blocked(KEY_UP);
        walk(KEY_UP, 64);                                      // off it: applyPushes re-arms it
        assertEquals(11, game.tileMap[6][5]);
        assertEquals(34, game.tileMap[8][5]);                  // and activateCell shuts the way
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 74);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 75);
        blocked(KEY_RIGHT);
        Emulator.press(game, KEY_RIGHT);
        dismiss(Resources.texts[6]);
        blocked(KEY_UP);
        walk(KEY_UP, 74);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 64, 54, 44, 34, 24, 14);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 15);
        blocked(KEY_RIGHT);
        for (int col = 2; col <= 5; col++) {
            blocked(KEY_RIGHT);
            step(KEY_RIGHT, col, 5);
        }
        Emulator.await("the way opens", 3000, () -> game.tileMap[8][5] == 0);
        blocked(KEY_UP);
        walk(KEY_UP, 54);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 64, 74);
        assertEquals(0, game.tileMap[8][5]);                   // the block keeps it open
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 75);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 85);
        Emulator.await("level 3", 5000, () -> game.levelIndex == 3);
    }

    @Test
    public void b_orderedGoalsShowTheirOrderAndOpenOnlyInIt() throws Exception {
        state(22);                                             // entering shows the order
        state(0);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 16, 17, 18);
        blocked(KEY_RIGHT);
        Emulator.press(game, KEY_RIGHT);                       // 111 first: wrong
        state(22);
        assertEquals(11, game.tileMap[2][8]);
        state(0);
        blocked(KEY_UP);
        walk(KEY_UP, 27, 26, 25, 24, 23, 22);                  // 11 first
        assertEquals(12, game.tileMap[2][2]);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 32, 42, 52, 62);                       // then 109
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 63, 64, 65, 66, 67, 68);                // 110
        assertEquals(34, game.tileMap[8][5]);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 58, 48, 38, 28);                        // and 111
        assertEquals(0, game.deathTimer);
        assertEquals(0, game.tileMap[8][5]);
        blocked(KEY_UP);
        walk(KEY_UP, 27, 26, 25);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 35, 45, 55, 65, 75, 85);
        Emulator.await("level 4", 5000, () -> game.levelIndex == 4 && game.deathTimer == 0);
    }

    @Test
    public void c_theChestsSendTwoGhostsOfKind2() throws Exception {
        assertEquals(2, game.keyCounts[0]);
        Emulator.await("a wave", 5000, () -> game.actorSlot[0] == 2 && game.actorSlot[1] == 2);
        assertEquals(-1, game.actorSlot[2]);
        game.actorBlinkTimer[game.playerIndex] = 100;          // ghosts do not hurt on the way
        walk(KEY_RIGHT, 25, 35, 45, 55, 65, 75, 85);
        Emulator.await("level 5", 5000, () -> game.levelIndex == 5 && game.deathTimer == 0);
    }
}
