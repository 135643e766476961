package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World 1 played with keys through its four bossKills rows. Each row's steps end in the room
 * of a big ghost (tiles 115 to 118); the result screen of kinds 0 to 2 leads back to play at the
 * world's start, with a gate pair of the special room open and the next row's counts, and the
 * last big ghost (kind 3) leads to the score screen and the main menu. The exits 119 and 120 lead
 * from world to world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    static GameScreen game;

    static boolean atRest() {
        int p = game.playerIndex;
        return game.screenState == 0 && !game.messageBoxOpen && !game.beamFiring && game.actorFlags[p] == 2
                && game.actorPixelX[p] >> 8 == 0 && game.actorPixelY[p] >> 8 == 0;
    }

    /** Presses key whenever the player rests, until the condition holds. */
    static void go(int key, Emulator.Check until) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking");
            if (game.screenState == 37 || game.messageBoxOpen) Emulator.press(game, GameCanvas.KEY_FIRE);
            else if (atRest()) Emulator.press(game, key);
            else Thread.sleep(20);
        }
    }

    /** Fires the way the player faces until the step's ghost is caught, then awaits the next room. */
    static void catchStepGhost(int room) throws Exception {
        go(GameCanvas.KEY_FIRE, () -> game.ghostsLeft[0] + game.ghostsLeft[1] + game.ghostsLeft[2]
                + game.ghostsLeft[3] == 0);
        Emulator.await("room " + room, 20000, () -> game.levelIndex == room && game.screenState == 0);
    }

    /** Walks along the bottom row under a big or small ghost, faces up and fires, until the result. */
    static void fight(int kind) throws Exception {
        assertEquals(kind, game.bossKind);
        long end = System.currentTimeMillis() + 240000;
        int p = game.playerIndex;
        while (game.screenState != 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out fighting " + kind);
            int target = -1;
            for (int i = 0; i < 8; i++) {
                if (game.actorKind[i] >= 10 && game.actorKind[i] <= 13 && game.actorBlinkTimer[i] == 0
                        && game.actorCol[i] >= 1 && game.actorCol[i] <= 7 && (target == -1
                        || Math.abs(game.actorCol[i] - game.actorCol[p]) < Math.abs(game.actorCol[target] - game.actorCol[p]))) {
                    target = i;
                }
            }
            if (game.screenState == 37 || game.messageBoxOpen) Emulator.press(game, GameCanvas.KEY_FIRE);
            else if (!atRest() || target == -1) Thread.sleep(20);
            else if (game.actorCol[target] > game.actorCol[p]) Emulator.press(game, GameCanvas.KEY_RIGHT);
            else if (game.actorCol[target] < game.actorCol[p]) Emulator.press(game, GameCanvas.KEY_LEFT);
            else if (game.actorState[p] != 0) Emulator.press(game, GameCanvas.KEY_UP); // turns only
            else Emulator.press(game, GameCanvas.KEY_FIRE);
        }
        assertEquals(kind, game.bossKind);                  // picks the result's text
    }

    /** The result's key leads back to world 1's start with the next row's counts. */
    static void resume(int bossKills, byte[] counts) throws Exception {
        Emulator.press(game, GameCanvas.KEY_FIRE);
        assertEquals(2, game.screenState);                     // the level banner
        Emulator.await("play", 10000, () -> game.screenState == 0);
        assertEquals(bossKills, game.bossKills);
        assertEquals(0, game.levelStep);
        assertEquals(1, game.worldIndex);
        assertEquals(0, game.levelIndex);
        assertArrayEquals(counts, game.ghostsLeft);
        if (bossKills == 1) {
            // saved here into slot 1 and loaded back, the game resumes here, not at the big ghost
            Emulator.press(game, -7, -2, -2, -5, -5, -2, -5, -5, -2, -2, -2, -5, -5, -2, -5);
            Emulator.await("loaded", 10000, () -> game.screenState == 0);
            assertEquals(0, game.levelIndex);
            assertEquals(false, game.bossVisible);
        }
        go(GameCanvas.KEY_UP, () -> game.levelIndex == GameData.specialRoom && atRest());
    }

    static void assertGates(boolean left, boolean top, boolean right) {
        assertEquals(left, game.tileMap[1][5] == 0 && game.tileMap[1][6] == 0);
        assertEquals(top, game.tileMap[4][2] == 0 && game.tileMap[4][3] == 0);
        assertEquals(right, game.tileMap[7][5] == 0 && game.tileMap[7][6] == 0);
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** A new game of world 1 from the main menu, as the exit of the training starts it. */
    static void newGameOfWorld1() throws Exception {
        Emulator.mainMenu();
        game = Emulator.midlet.gameScreen;
        Display.getDisplay(Emulator.midlet).callSerially(() -> Emulator.midlet.startNewGame(0, 1));
        Emulator.await("the car", 10000, () -> game.screenState == 29);
        Emulator.await("world 1", 30000, () -> game.worldIndex == 1 && game.screenState == 0);
    }

    @Test
    public void a_theFourBigGhostsOpenTheGatesInTurnAndTheLastEndsTheGame() throws Exception {
        newGameOfWorld1();
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.ghostsLeft);

        // row 0: a ghost at the start, the step's end screen, a ghost in the next room
        go(GameCanvas.KEY_UP, () -> game.actorState[game.playerIndex] == 0);
        go(GameCanvas.KEY_FIRE, () -> game.screenState == 33);
        Emulator.await("its prompt", 20000, () -> game.animStep == 3);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        Emulator.await("step 1", 10000, () -> game.levelIndex == 2 && game.screenState == 0);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, game.ghostsLeft);
        catchStepGhost(6);
        fight(0);
        resume(1, new byte[] {0, 1, 0, 0});
        assertGates(true, false, false);

        // row 1: through the left gate
        go(GameCanvas.KEY_UP, () -> game.actorRow[game.playerIndex] == 5 && atRest());
        go(GameCanvas.KEY_LEFT, () -> game.levelIndex == 3);
        catchStepGhost(7);
        fight(1);
        resume(2, new byte[] {0, 0, 1, 0});
        assertGates(true, true, false);

        // row 2: through the top gate
        go(GameCanvas.KEY_UP, () -> game.levelIndex == 4);
        catchStepGhost(8);
        fight(2);
        resume(3, new byte[] {0, 0, 0, 1});
        assertGates(true, true, true);

        // row 3: through the right gate to the last big ghost, then the score screen
        go(GameCanvas.KEY_UP, () -> game.actorRow[game.playerIndex] == 5 && atRest());
        go(GameCanvas.KEY_RIGHT, () -> game.levelIndex == 5);
        catchStepGhost(9);
        fight(3);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        assertEquals(14, game.screenState);
        Emulator.await("the count", 20000, () -> game.score == game.killCount);
        Emulator.press(game, GameCanvas.KEY_FIRE);
        Emulator.mainMenu();
    }

    /** Exit 119 leads on to the next world and exit 120 back, each through the level banner. */
    @Test
    public void b_theExitsLeadToTheNextWorldAndBack() throws Exception {
        newGameOfWorld1();
        go(GameCanvas.KEY_DOWN, () -> game.screenState == 2);
        assertEquals(2, game.worldIndex);
        Emulator.await("play", 10000, () -> game.screenState == 0);
        assertEquals(0, game.levelIndex);
        go(GameCanvas.KEY_DOWN, () -> game.screenState == 2);
        assertEquals(1, game.worldIndex);
        Emulator.await("play", 10000, () -> game.screenState == 0);
        assertEquals(0, game.levelIndex);
        assertEquals(4, game.actorCol[game.playerIndex]);
        assertEquals(0, game.actorRow[game.playerIndex]);
    }
}
