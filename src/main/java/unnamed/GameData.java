package unnamed;

/**
 * The level tables of the three worlds that the data holds, indexed [world] or [world][level].
 * Each level has its own map, so a level's map index is the level itself.
 */
public class GameData
{
    /**
     * The texts of the loaded world, refilled by loadLevelData from textFiles: the messages of map
     * codes 99 to 108 (code minus 99) and the dialogues of Resources.dialogueIndex.
     */
    public static String[] texts;
    public static String[] mapFiles = {"/map0.dat", "/map1.dat", "/map2.dat"};
    public static String[] routeFiles = {"/route0.dat", "/route1.dat", "/route2.dat"};
    public static String[] textFiles = {"/text0.txt", "/text1.txt", "/text2.txt"};
    public static byte[] textCounts = {2, 1, 0};
    /**
     * Levels per world, one routeTable row each.
     */
    public static byte[] routeCounts = {8, 10, 1};
    public static short[] startLevels = {0, 0, 0};
    public static byte[][] mapIndex = {{0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0}};
    /**
     * Bit 0x20 orders the goal cells and bit 0x40 darkens the room.
     */
    public static byte[][] levelFlags = {{0, 0, 0, 0x20, 0, 0, 0x40, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0}};
    /**
     * The cellImages strip of each level.
     */
    public static byte[][] tilesetIndices = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1}};
    /**
     * The level that an exit tile leads to, for all levels of all worlds in a row, or -1.
     */
    public static short[] levelLinks = {-1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
    /**
     * Per world and text, 0 when the text box shows the portrait.
     */
    public static byte[][] messageTypes = {{1, 0}, {1}, {}};
    /**
     * The level of world 1 whose tiles 34 to 38 each own a flag bit, and whose gate cells the
     * caught selectors open.
     */
    public static short specialRoom = 1;
    /**
     * The soft key label of the message screens 11 and 41, in Resources.texts.
     */
    public static int softKeyTextIndex = 20;
    /**
     * Speed in 1/256 pixel a frame, per actor kind minus 1.
     */
    public static short[] actorSpeeds = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512};
}
