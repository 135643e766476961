package unnamed;

import ZalraTix.main;

/**
 * The text table and the game's tables that main and the case progress read. Worlds are indexed 0
 * to 3; the data holds worlds 0 to 2, so world 3 has no maps.
 */
public class Resources
{
    /**
     * The 148 entries of the text table, filled by main.loadStrings().
     */
    public static String[] texts;
    /**
     * Resource read by main.loadStrings(). main.run() waits until load() has set it.
     */
    public static String textResourcePath;
    /**
     * Maps in each world's map file, one roomFlags slot each. The four are summed for
     * roomFlags and for main.RECORD_SIZE, so this keeps four entries.
     */
    public static byte[] slotCounts = {8, 10, 1, 0};
    /**
     * Per world and level, the index in GameData.texts of the dialogue shown when the level is
     * entered, or -1 for none. A level with a dialogue keeps bit 0 of its roomFlags slot for it,
     * so its counted cells start at bit 1.
     */
    public static byte[][] dialogueIndex = {{1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1}};
    /**
     * The four ghost counts to catch, per bossKills and levelStep. Index 0 counts kind 1.
     */
    public static byte[][][] ghostsToCatch = {
        {{1, 0, 0, 0}, {1, 0, 0, 0}},
        {{0, 1, 0, 0}},
        {{0, 0, 1, 0}},
        {{0, 0, 0, 1}}};
    /**
     * The level entered when step levelStep ends, per bossKills and levelStep: the next step's
     * level, and after the last step the level of the big ghost.
     */
    public static short[][] levelStartIndex = {{2, 6}, {7}, {8}, {9}};
    /**
     * The world of that level.
     */
    public static byte[][] levelWorldIndex = {{1, 1}, {1}, {1}, {1}};
    /**
     * Steps per bossKills value.
     */
    public static byte[] levelStepCounts = {2, 1, 1, 1};
    /**
     * Percent chance, per actor kind minus 1, that a resting actor turns toward the player.
     */
    public static byte[] chaseChance = {30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
    /**
     * killCount needed for ranks 0 to 8; below the last, rank 9.
     */
    public static short[] scoreThresholds = {9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Frames between the walkers of initSpecialActors, per bossKind.
     */
    public static short[] spawnDelays = {200, 200, 200, 200};

    public Resources(main game)
    {
    }

    public final void load()
    {
        textResourcePath = "/strings.txt";
    }
}
