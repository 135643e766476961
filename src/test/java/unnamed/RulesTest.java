/*
 * Drives one game through the training rooms by key presses. Each test starts where the one before
 * left the player, so the NAME_ASCENDING order from a0 to f is needed and no test runs alone.
 * toLevel1 puts the player straight into level 1. walk and step move the player cell by cell, and
 * dismiss clears a message whose text must match. catchGhosts chases and beams ghosts. Several
 * steps pause the game loop by setting screenState to 40, change fields, and then resume with 0.
 */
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
 * The rules of the training rooms (world 0, the vine in level 1, then levels 2 to 7), walked
 * through in one game from the left of level 1's exit row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Reseeds game.random in test c so the wave's spawn cells repeat from run to run; the
     * assertion that the spawn lands on 2,5 depends on it.
     */
    static final long SEED = 1017;
    /**
     * Shared by every test and taken from PlayTest, so each test sees the room and position the
     * last one left.
     */
    static GameScreen game;

    /**
     * Loads room 1 through the private loadRoom by reflection rather than playing through world 0.
     */
    @BeforeClass
    public static void toLevel1() throws Exception {
        PlayTest.newGame();
        game = PlayTest.game;
        game.screenState = 40;                                  // holds the loop while placed
        Thread.sleep(200);
        game.levelIndex = 1;
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadRoom", short.class);
        load.setAccessible(true);
        load.invoke(game, (short) 1);
        // The target cell is set equal to the cell itself so the player does not walk toward a
        // leftover target from the previous room.
        game.actorCol[game.playerIndex] = game.actorTargetCol[game.playerIndex] = 1;
        game.actorRow[game.playerIndex] = game.actorTargetRow[game.playerIndex] = 5;
        // State 2 faces right (catchGhosts maps KEY_RIGHT to facing 2), so the first beam in a0
        // goes along row 5 toward 3,5.
        game.actorState[game.playerIndex] = 2;
        game.screenState = 0;
    }

    /**
     * Each cell is written as col * 10 + row: 25 becomes step(key, 2, 5). Row 10 cannot be written
     * this way, so f calls step(KEY_DOWN, 7, 10) directly.
     */
    static void walk(int key, int... cells) throws Exception {
        for (int cell : cells) step(key, cell / 10, cell % 10);
    }

    /**
     * Waits up to 3 s for the box and checks the exact text. It then keeps pressing fire until the
     * box closes, in case the text needs more than one press.
     */
    static void dismiss(String text) throws Exception {
        Emulator.await(text, 3000, () -> game.messageBoxOpen);
        assertEquals(text, game.message);
        while (game.messageBoxOpen) Emulator.press(game, KEY_FIRE);
    }

    @Test
    public void a0_theBeamTurnsItem82IntoAVine() throws Exception {
        Emulator.press(game, KEY_FIRE);                        // the beam reaches the 82 at 3,5
        Emulator.await("a vine", 3000, () -> game.actorKind[3] == 14);
        Emulator.await("the vine leaves", 5000, () -> game.actorKind[3] == -1);
        // Row 5 from column 2 to 7; the next press leaves through the right edge.
        walk(KEY_RIGHT, 25, 35, 45, 55, 65, 75);
        Emulator.press(game, KEY_RIGHT);                       // out by the right edge
        Emulator.await("level 2", 5000, () -> game.levelIndex == 2 && game.screenState == 0);
    }

    @Test
    public void a_platesOfALockedRoomHoldOnlyUnderBlocks() throws Exception {
        assertEquals(1, game.actorCol[game.playerIndex]);
        blocked(KEY_UP);
        walk(KEY_UP, 14, 13, 12);
        blocked(KEY_RIGHT);
        // Each pass moves the player one column along row 2, from 1,2 to 5,2, pushing the block
        // ahead of it. The block ends on the plate at 6,2, which reads 12 when held and 11 when
        // free.
        for (int col = 2; col <= 5; col++) {
            blocked(KEY_RIGHT);                                // pushes the block on
            step(KEY_RIGHT, col, 2);
        }
        Emulator.await("block on the plate (12)", 3000, () -> game.tileMap[6][2] == 12);
        // Tile 34 at 8,5 is the shut way, while the plate at 6,5 is still free.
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
        // Walking into the shut way at 8,5 shows text 6 and does not move the player.
        dismiss(Resources.texts[6]);
        blocked(KEY_UP);
        walk(KEY_UP, 74);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 64, 54, 44, 34, 24, 14);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 15);
        blocked(KEY_RIGHT);
        // A second block is pushed along row 5 onto the plate at 6,5, so both plates stay held
        // without the player.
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
        // The goal at 2,8 stays 11 because it was not first in the order, and the order is shown
        // again (state 22).
        Emulator.press(game, KEY_RIGHT);                       // 111 first: wrong
        state(22);
        assertEquals(11, game.tileMap[2][8]);
        state(0);
        blocked(KEY_UP);
        walk(KEY_UP, 27, 26, 25, 24, 23, 22);                  // 11 first
        // Stepping on the right first goal turns it to 12.
        assertEquals(12, game.tileMap[2][2]);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 32, 42, 52, 62);                       // then 109
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 63, 64, 65, 66, 67, 68);                // 110
        // With 111 still untouched, the way at 8,5 stays shut.
        assertEquals(34, game.tileMap[8][5]);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 58, 48, 38, 28);                        // and 111
        assertEquals(0, game.screenState);
        assertEquals(0, game.tileMap[8][5]);
        blocked(KEY_UP);
        walk(KEY_UP, 27, 26, 25);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 35, 45, 55, 65, 75, 85);
        Emulator.await("level 4", 5000, () -> game.levelIndex == 4 && game.screenState == 0);
    }

    /** Faces a ghost of the wave in line and fires, walking along the row, until n more are caught. */
    static void catchGhosts(int n) throws Exception {
        // Target is the kill count plus n, so the loop ends only after n new catches. Each pass
        // resets the blink timer so contact costs no life.
        int p = game.playerIndex, kills = game.killCount + n;
        long end = System.currentTimeMillis() + 60000;
        while (game.killCount < kills) {
            if (System.currentTimeMillis() > end) throw new AssertionError("ghosts not caught");
            game.actorBlinkTimer[p] = 100;                     // ghosts do not hurt
            // Slot 0 is chased first, then slot 1; a kind below 2 (for example the -3 of a ghost
            // still appearing) is not chased.
            int g = game.actorKind[0] >= 2 ? 0 : game.actorKind[1] >= 2 ? 1 : -1;
            // Keys are sent only when the player rests on a cell and no beam is out; otherwise
            // presses could be lost mid-step.
            if (g == -1 || game.beamFiring || game.actorFlags[p] != 2 || game.actorPixelX[p] >> 8 != 0
                    || game.actorPixelY[p] >> 8 != 0) {
                Thread.sleep(20);
                continue;
            }
            int dc = game.actorCol[g] - game.actorCol[p], dr = game.actorRow[g] - game.actorRow[p];
            // Columns are closed first, then rows. Example: player 2,3 and ghost 5,3 give dc 3 and
            // dr 0, so the key is RIGHT and the facing 2.
            int key = dc < 0 ? KEY_LEFT : dc > 0 ? KEY_RIGHT : dr < 0 ? KEY_UP : KEY_DOWN;
            int facing = key == KEY_UP ? 0 : key == KEY_DOWN ? 1 : key == KEY_RIGHT ? 2 : 3;
            // When the ghost is off both lines, the player walks toward it; when in line but
            // facing elsewhere, the key only turns; when in line and facing it, the player fires.
            Emulator.press(game, dc != 0 && dr != 0 || game.actorState[p] != facing ? key : KEY_FIRE);
        }
    }

    @Test
    public void c_theChestsSendWavesOfKinds2Then3Then9() throws Exception {
        assertEquals(2, game.waveSizes[0]);
        // The first wave's two spawns pick one cell, the one before the player (the seed's first
        // picks). The second is beamed while it still appears, once the first ghost has left.
        game.screenState = 40;
        Thread.sleep(200);
        // The wave timer must still be above 30 here; lowering it to 31 brings the spawns sooner
        // while the seed is fixed.
        assertTrue(game.effectTimers[game.waveTimerSlot] > 30);
        game.random = new java.util.Random(SEED);
        game.effectTimers[game.waveTimerSlot] = 31;
        game.screenState = 0;
        // Kind -3 marks a ghost still appearing in both slots.
        Emulator.await("both spawns", 3000, () -> game.actorKind[0] == -3 && game.actorKind[1] == -3);
        assertEquals(2, game.actorCol[1]);
        assertEquals(5, game.actorRow[1]);
        // The second spawn's effect slot and the current kill count are kept to follow that ghost
        // and its catch.
        int second = game.spawnEffectSlots[1], kills = game.killCount;
        game.actorBlinkTimer[game.playerIndex] = 100;
        // The first ghost must be more than one cell from 2,5 by both position and target, so the
        // beam from the player can only hit the second. Its spawn effect must be kind 0 with at
        // most 5 ticks left, so it is still appearing.
        Emulator.await("the first ghost two cells off while the second appears", 5000,
                () -> game.actorKind[0] == 2 && Math.abs(game.actorCol[0] - 2) + Math.abs(game.actorRow[0] - 5) > 1
                        && Math.abs(game.actorTargetCol[0] - 2) + Math.abs(game.actorTargetRow[0] - 5) > 1
                        && game.effectKinds[second] == 0 && game.effectTimers[second] <= 5);
        Emulator.press(game, KEY_FIRE);
        Emulator.await("the appearing ghost caught", 5000, () -> game.killCount == kills + 1);
        Thread.sleep(1000);                                    // its spawn would have ended
        assertEquals(-1, game.actorKind[1]);
        // The first wave's remaining ghost; after it none of that wave is left to spawn.
        catchGhosts(1);
        assertEquals(0, game.pendingSpawns);
        Emulator.await("a wave of kind 3", 15000, () -> game.actorKind[0] == 3);
        assertEquals(-1, game.actorKind[1]);
        catchGhosts(1);
        Emulator.await("a wave of kind 9", 15000, () -> game.actorKind[0] == 9);
        assertEquals(-1, game.actorKind[1]);
        // The exit is on row 5, so the player first moves to that row and then presses right until
        // the level changes, with the blink timer reset on each press.
        while (game.actorRow[game.playerIndex] != 5) {
            game.actorBlinkTimer[game.playerIndex] = 100;
            Emulator.press(game, game.actorRow[game.playerIndex] < 5 ? KEY_DOWN : KEY_UP);
        }
        while (game.levelIndex == 4) {
            game.actorBlinkTimer[game.playerIndex] = 100;
            Emulator.press(game, KEY_RIGHT);
        }
        Emulator.await("level 5", 5000, () -> game.levelIndex == 5 && game.screenState == 0);
    }

    @Test
    public void d_coinsAndItem82EnrageUntilThePlate() throws Exception {
        walk(KEY_RIGHT, 25, 35);
        blocked(KEY_UP);
        walk(KEY_UP, 34, 33, 32, 31);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 21, 11);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 21, 31, 41, 51);
        // Five coins picked up on the way round rows 1 to 5.
        assertEquals(5, game.coinCount);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 52, 53, 54);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 64);
        blocked(KEY_DOWN);
        Emulator.press(game, KEY_DOWN);                        // the gate at 6,5 holds
        dismiss(Resources.texts[6]);
        // The player stays on row 4, shown by the unchanged row after the text.
        assertEquals(4, game.actorRow[game.playerIndex]);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 54);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 55);
        // The route so far has enraged the boss, which the plate at 7,5 then ends.
        assertTrue(game.bossEnraged);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 65, 75);                               // through the gate onto the plate
        state(31);
        state(32);
        state(0);
        assertTrue(!game.bossEnraged);
        // No item of kind 9 or 10 is left in any of the 16 slots.
        for (int i = 0; i < 16; i++) {                         // the walk used up the 82
            assertTrue(game.itemKinds[i] != 9 && game.itemKinds[i] != 10);
        }
        assertEquals(5, game.actorCol[game.playerIndex]);
        assertEquals(0, game.tileMap[6][5]);
        assertEquals(0, game.tileMap[8][5]);
    }

    @Test
    public void e_theFlameTakesALifeAndTheBeamBreaksBlocks() throws Exception {
        walk(KEY_DOWN, 56);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 46, 36, 26, 16);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 17);
        // The flame at 1,7 leaves the player with health 5.
        Emulator.await("burnt", 5000, () -> game.actorHealth[game.playerIndex] == 5);
        walk(KEY_DOWN, 18);
        // For columns 1 to 7 the player stands on row 8, faces down and fires; the block below at
        // col,9 breaks to tile 5. Example: col 3 walks to cell 38 and checks tileMap[3][9].
        for (int col = 1; col <= 7; col++) {
            if (col > 1) {
                blocked(KEY_RIGHT);
                walk(KEY_RIGHT, col * 10 + 8);
            }
            blocked(KEY_DOWN);
            Emulator.press(game, KEY_FIRE);
            // A final copy of col for the lambda.
            int c = col;
            Emulator.await("broken", 3000, () -> game.tileMap[c][9] == 5);
        }
        game.actorBlinkTimer[game.playerIndex] = 100;          // a walker may come out
        blocked(KEY_UP);
        walk(KEY_UP, 77);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 67);
        blocked(KEY_UP);
        walk(KEY_UP, 66, 65);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 75, 85);
        Emulator.await("level 6", 5000, () -> game.levelIndex == 6 && game.screenState == 0);
    }

    /**
     * The pause gives a chance for one of those texts to open before the loop clears it.
     */
    static void calm() throws Exception {
        Thread.sleep(300);
        while (game.messageBoxOpen) Emulator.press(game, KEY_FIRE); // texts 90 to 93, one time in four
    }

    @Test
    public void f_stairsAndWrapEdges() throws Exception {
        assertEquals(1, game.darkRoomMode);                       // dark
        blocked(KEY_UP);
        walk(KEY_UP, 14);
        blocked(KEY_RIGHT);
        Emulator.press(game, KEY_RIGHT);
        dismiss(Resources.texts[7]);                           // tile 22
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 15);
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 25, 35, 45, 55, 65);
        blocked(KEY_DOWN);
        walk(KEY_DOWN, 66, 67, 68, 69);                        // onto the stairs (18)
        Emulator.press(game, KEY_DOWN);
        Emulator.await("level 7", 5000, () -> game.levelIndex == 7 && game.screenState == 0);
        calm();
        walk(KEY_DOWN, 62, 63);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 53, 43, 33, 23, 13);
        // Pressing LEFT at 1,3 steps onto 121 at 0,3 and comes out at 7,3.
        Emulator.press(game, KEY_LEFT);                        // 121 at 0,3 to 8,3, on to 7,3
        Emulator.await("wrapped", 3000, () -> game.actorCol[game.playerIndex] == 7 && game.screenState == 0);
        calm();
        blocked(KEY_UP);
        walk(KEY_UP, 72, 71);
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 61, 51, 41, 31);
        blocked(KEY_UP);
        Emulator.press(game, KEY_UP);                          // 122 at 3,0 to 3,10, on to 3,9
        Emulator.await("wrapped", 3000, () -> game.actorRow[game.playerIndex] == 9 && game.screenState == 0);
        calm();
        blocked(KEY_RIGHT);
        walk(KEY_RIGHT, 49, 59, 69, 79);
        blocked(KEY_DOWN);
        // Row 10 cannot be written as a walk cell, so step is called directly.
        step(KEY_DOWN, 7, 10);
        Emulator.press(game, KEY_DOWN);                        // 123 at 7,10 to 7,1, on to 7,2
        Emulator.await("wrapped", 3000, () -> game.actorRow[game.playerIndex] == 2 && game.screenState == 0);
        calm();
        blocked(KEY_LEFT);
        walk(KEY_LEFT, 62, 52, 42, 32, 22, 12);
        blocked(KEY_UP);
        Emulator.press(game, KEY_UP);                          // 124 at 1,1 to 1,9
        Emulator.await("wrapped", 3000, () -> game.actorRow[game.playerIndex] == 9 && game.screenState == 0);
    }
}
