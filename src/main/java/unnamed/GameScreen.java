package unnamed;

import ZalraTix.main;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen's state as public fields. Every field not given a value here starts at its Java
 * default (0, false or null), so each array must be allocated before it is first used.
 *
 * The game canvas. Its constructor loads the images, sizes the per-actor, per-item and per-level
 * arrays, and fills the animation tables before reading level data and configuration.
 *
 * Game canvas for a board of 9 rows by 11 columns. It reads layout values from /config.txt and
 * per-world maps, routes and texts from resources, and sets up the player and actor arrays when a
 * level starts or restarts.
 *
 * Game board screen: menu input, actor movement on the 9x11 grid,
 * tile timers and per-level cell flag bits.
 *
 * Grid game screen whose actors move between cells with 8.8 fixed-point sub-cell offsets. Index
 * playerIndex in the actor arrays is the player.
 *
 * Game screen that draws and updates the game world.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener
{
    public static final byte DIR_COUNT = 4;
    public static final byte SCREEN_IDLE = 25;

    /**
     * With 9 columns and 11 rows the view spans 99 cells, which still fits in a byte index.
     */
    public static final byte VIEW_COLS = 9;
    public static final byte VIEW_ROWS = 11;
    /**
     * Static and not final like playerSpeed, so one value is shared by every instance.
     */
    public static long frameInterval = 33L;
    public short originX;
    public short originY;
    public byte cellWidth;
    public byte cellHeight;
    public int coinIconX;
    public int coinIconY;
    public int livesIconX;
    public int livesIconY;
    public int healthBarX;
    public int healthBarY;
    public int keyIcon1X;
    public int keyIcon1Y;
    public int keyIcon2X;
    public int keyIcon2Y;
    public int keyIcon3X;
    public int keyIcon3Y;
    public int keyIcon4X;
    public int keyIcon4Y;
    public int keyIcon5X;
    public int keyIcon5Y;
    public byte[] frameOffsetX = new byte[8];
    public byte[] frameOffsetY = new byte[8];
    public byte[] frameWidth = new byte[15];
    public byte[] frameHeight = new byte[15];
    public byte[] redrawOffsetY = new byte[15];
    public byte[] redrawOffsetX = new byte[15];
    public byte[] redrawWidth = new byte[15];
    public byte[] redrawHeight = new byte[15];
    public byte[] spriteOffsetX = new byte[15];
    public byte[] spriteOffsetY = new byte[15];

    /**
     * Static and not final, so a change made through any instance applies to every instance.
     */
    public static short playerSpeed = 768;
    public main game;
    public Display display;
    public boolean needsRedraw;
    public boolean boardChanged;
    public Image hudIconsImage;
    public Image healthBarImage;
    public Image ghostCounterImage;
    public Thread gameThread;
    public Random random;
    public byte[][] tileMap = new byte[][]{{2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
                                   {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
                                   {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}, {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}};
    public short[] roomFlags;
    /**
     * Four entries per route, -1 where the file byte was 255.
     */
    public short[][] routeTable;
    public short levelIndex;
    public short nextLevelIndex;
    public byte worldIndex;
    public byte[][][] levelMaps;
    /**
     * When set, restartLevel resumes from the saved level and cell. Both level routines clear it.
     */
    public boolean resumeAtCheckpoint;
    public short checkpointLevel;
    public byte checkpointCol;
    public byte checkpointRow;
    public byte[][] dirtyCells;
    public byte[][] cellModes;
    public byte darkRoomMode;
    public static Image[] animFrames;
    public short[] actorFrame;
    public short[] actorFrameTick;
    public byte[] actorKind;
    public byte[] actorCol;
    public byte[] actorRow;
    public byte[] actorState;
    public byte[] actorTargetCol;
    public byte[] actorTargetRow;
    public byte[] actorFlags;
    public byte[] actorBlinkTimer;
    public byte[] actorStunTimer;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public short[] actorPrevPixelX;
    public short[] actorPrevPixelY;
    public byte[] actorHealth;
    public byte startCol;
    public byte startRow;
    public byte gameMode;
    public int[] actorDrawVariant;
    public byte lastFacing;
    public byte goalOrderStep;
    public byte cooldown;
    public byte[][][] frameRows;
    public byte[][][] frameMirrored;
    public byte[][] animFrameCounts;
    public byte[][] animTicksPerFrame;
    public short collectedMask;
    public byte reserveLives;
    public byte difficulty;
    public byte slotCount;
    public byte extraSlots;
    /**
     * Counts kept in bytes can hold at most 127 and wrap to -128 past that. This also limits how
     * many array entries an index of this type can reach.
     */
    public byte actorCount;
    public byte playerIndex;
    public boolean previewOnly;
    public byte beamFrameCount;
    public Image[] beamImages;
    public boolean beamRetracting;
    public boolean beamFiring;
    public byte pullDelay;
    public byte[] beamCellCols;
    public byte[] beamCellRows;
    public byte[] beamCellFrames;
    public byte caughtIndex;
    public byte beamLength;
    public byte blockCount;
    // Pushable boxes: current cell (1), target cell (2) and pixel offset while moving
    public byte[] blockFromCols;
    public byte[] blockFromRows;
    public byte[] blockToCols;
    public byte[] blockToRows;
    public byte[] blockOffsetX;
    public byte[] blockOffsetY;
    public static Image pushableImage;
    public byte drawListSize;
    public byte drawKindFree;
    public byte drawKindBeam;
    public byte drawKindActor;
    public byte drawKindBlock;
    public byte[] drawListKinds;
    public byte[] drawListIds;
    public short[] drawListY;
    public static Image pickupsImage;
    public byte[] itemCols;
    public byte[] itemRows;
    public byte[] itemKinds;
    public int elapsedTime;
    public long now;
    public long lastFrameTime;
    public byte menuSelection;
    public byte saveSlotNumber;
    public byte restartMode;
    public byte foundRow;
    public byte foundCol;
    public byte screenState;
    public byte resumeState;
    public byte hitFlash;
    public byte animStep;
    public byte fadeLevel;
    /**
     * A short score can hold at most 32767. Adding past that wraps to a negative value without any
     * exception.
     */
    public short score;
    public int heldKey;
    public boolean hasDoor;
    public boolean doorOpen;
    public byte exitCount;
    public byte[] exitRows;
    public byte[] exitCols;
    /**
     * This array is static, so one copy is shared by every GameScreen and outlives any single
     * screen. Its one slot is null until an image is stored in it.
     */
    public static Image[] effectImages = new Image[1];
    public byte[] waveGhostKinds;
    public byte[] effectCols;
    public byte[] effectRows;
    public byte[] effectSteps;
    public byte[] effectKinds;
    public byte[] spawnActorSlots;
    public short[] effectTimers;
    public byte[] spawnEffectSlots;
    public byte pendingSpawns;
    public byte[] waveSizes;
    public byte waveTimerSlot;
    public int effectFrameWidth;
    public int effectFrameHeight;
    /**
     * This array is also static and shared. Both slots start as null, and any index other than 0
     * or 1 throws ArrayIndexOutOfBoundsException.
     */
    public static Image[] cellImages = new Image[2];
    public static Image doorImage;
    public byte tilesetIndex;
    public Image egonPortrait;
    public Image blinkImage;
    public boolean levelComplete;
    public Image carImage;
    public short introX;
    public short introY;
    public boolean messageBoxOpen;
    public String message;
    public int nextPageOffset;
    public int pageOffset;
    public byte messageType;
    public boolean edgeWarped;
    public byte coinCount;
    public boolean bossActive;
    public boolean bossEnraged;
    public short returnRoom;
    public byte returnTileset;
    public byte baseCol;
    public byte baseRow;
    public Image[] bossImages;
    public byte bossKind;
    public boolean bossVisible;
    public byte actorsAlive;
    public short walkerSpawnTimer;
    public byte spawnRow;
    public byte[] aiStepCount;
    public byte[] aiFlag;
    public byte[] aiState;
    public byte animX;
    public byte animXBase;
    public byte animYBase;
    public byte animY;
    public byte animPhase;
    public short killCount;
    public byte dropIndicatorHeight;
    public byte tickDivider;
    public byte caughtGhostKind;
    public byte[] ghostsLeft;
    public byte levelStep;
    public byte bossKills;
    public byte[] shownGhostsLeft;
    public int[] menuRowY;
    public boolean blinkPhase;
    public byte[] choiceThresholds;
    public boolean[] directionOpen;
    public int randomValue;
    public boolean forcePause = false;

    public byte entryDirection;
    // Dimensions of the playfield in cells
    private final static byte SCREEN_X = 9, SCREEN_Y = 11;
    private static final byte ROOM_LIT = 0, ROOM_DARK = 1;
    private static final byte MONSTER_ONE = 1, MONSTER_TWO = 2, MONSTER_TWO_BIS = 3, MONSTER_THREE = 9, SELECTOR = 13, VINE = 14;


   public GameScreen(main game) {
      this.levelIndex = -1;
      this.nextLevelIndex = -1;
      this.worldIndex = 0;
      this.resumeAtCheckpoint = false;
      this.checkpointLevel = -1;
      this.checkpointCol = -1;
      this.checkpointRow = -1;
      this.gameMode = 0;
      this.lastFacing = -1;
      this.goalOrderStep = 0;
      this.cooldown = 80;
      this.slotCount = 3;
      this.extraSlots = 7;
      // Three slots plus seven extra plus one gives 11 actors; every per-actor array below takes
      // this length. This must follow the two assignments above it.
      this.actorCount = (byte)(this.slotCount + this.extraSlots + 1);
      // The player takes the last actor index, 10, so indexes 0 to 9 belong to the other actors.
      this.playerIndex = (byte)(this.slotCount + this.extraSlots);
      this.previewOnly = false;
      this.beamFrameCount = 3;
      this.beamRetracting = false;
      this.beamFiring = false;
      this.pullDelay = 0;
      this.beamCellCols = new byte[4];
      this.beamCellRows = new byte[4];
      this.beamCellFrames = new byte[4];
      this.caughtIndex = -1;
      this.beamLength = 0;
      this.blockCount = 0;
      this.blockFromCols = new byte[5];
      this.blockFromRows = new byte[5];
      this.blockToCols = new byte[5];
      this.blockToRows = new byte[5];
      this.blockOffsetX = new byte[5];
      this.blockOffsetY = new byte[5];
      // 11 actors plus 4 plus 5 gives 20. The 4 and 5 equal the lengths of the cell and block
      // arrays above. This must come after actorCount is set and before the entry arrays are sized
      // from it.
      drawListSize = (byte)(actorCount + 4 + 5);
      this.drawKindFree = -1;
      this.drawKindBeam = 0;
      this.drawKindActor = 1;
      this.drawKindBlock = 2;
      this.hitFlash = 0;
      this.animStep = 0;
      this.fadeLevel = 0;
      this.hasDoor = false;
      this.doorOpen = false;
      this.exitCount = 0;
      this.exitRows = new byte[4];
      this.exitCols = new byte[4];
      this.waveGhostKinds = new byte[3];
      this.pendingSpawns = 0;
      this.waveSizes = new byte[3];
      this.waveTimerSlot = -1;
      this.effectFrameWidth = 0;
      this.effectFrameHeight = 0;
      this.tilesetIndex = -1;
      this.levelComplete = false;
      this.messageBoxOpen = false;
      this.nextPageOffset = -1;
      this.pageOffset = -1;
      this.messageType = 0;
      this.edgeWarped = false;
      this.coinCount = 0;
      this.bossActive = false;
      this.bossEnraged = false;
      this.returnRoom = -1;
      this.returnTileset = -1;
      this.baseCol = 0;
      this.baseRow = 0;
      this.bossKind = 0;
      this.bossVisible = false;
      this.actorsAlive = 0;
      this.walkerSpawnTimer = 0;
      this.spawnRow = 0;
      this.animX = 0;
      this.animXBase = 0;
      this.animYBase = 0;
      this.animY = 0;
      this.animPhase = 1;
      this.killCount = 0;
      this.dropIndicatorHeight = 0;
      this.tickDivider = 0;
      this.caughtGhostKind = -1;
      this.bossKills = 0;
      this.levelStep = 0;
      this.shownGhostsLeft = new byte[]{0, 0, 0, 0};
      this.menuRowY = new int[7];
      this.blinkPhase = false;
      this.choiceThresholds = new byte[]{0, 0, 0, 0};
      this.directionOpen = new boolean[]{false, false, false, false};
      this.randomValue = 0;
      // In all, the constructor adds 5 eighteen times, 90 in total, when every image loads. An
      // IOException skips the eight steps inside the try, leaving 50.
      SplashCanvas.loadProgress += 5;
      this.game = game;
      this.display = Display.getDisplay(game);
      this.random = new Random();

      // One try covers every image load. If any createImage throws IOException, every later load
      // in the block is skipped and its field stays null. The loadProgress steps inside the block
      // are skipped as well.
      try {
         if (this.hudIconsImage == null) {
            this.hudIconsImage = Image.createImage("/hud_icons.png");
         }

         if (this.healthBarImage == null) {
            this.healthBarImage = Image.createImage("/hud_slimed.png");
         }

         if (this.ghostCounterImage == null) {
            this.ghostCounterImage = Image.createImage("/Sprite_Ghost_counter.png");
         }

         SplashCanvas.loadProgress += 5;
         // cellImages, doorImage, pushableImage, pickupsImage and effectImages are static. Once loaded
         // they are shared, and these null checks skip reloading them for any later GameScreen.
         // The instance image fields are always null at this point, so their checks always load.
         if (this.cellImages[0] == null) {
            this.cellImages[0] = Image.createImage("/GB_Tileset_topside.png");
         }

         if (this.cellImages[1] == null) {
            this.cellImages[1] = Image.createImage("/GB_Tileset_basement.png");
         }

         if (this.doorImage == null) {
            this.doorImage = Image.createImage("/sprite_extra_floortiles.png");
         }

         SplashCanvas.loadProgress += 5;
         if (this.pushableImage == null) {
            this.pushableImage = Image.createImage("/sprite_pushable.png");
         }

         if (this.carImage == null) {
            this.carImage = Image.createImage("/Sprite_Ecto_1.png");
         }

         SplashCanvas.loadProgress += 5;
         if (this.blinkImage == null) {
            this.blinkImage = Image.createImage("/Sprite_Rift.png");
         }

         if (this.pickupsImage == null) {
            this.pickupsImage = Image.createImage("/sprite_pickups.png");
         }

         SplashCanvas.loadProgress += 5;
         // bossImages gets a fresh array first, so both boss images are always loaded here.
         this.bossImages = new Image[2];
         if (this.bossImages[0] == null) {
            this.bossImages[0] = Image.createImage("/Ghost_Boss_1.png");
         }

         if (this.bossImages[1] == null) {
            this.bossImages[1] = Image.createImage("/Ghost_Boss_0.png");
         }

         SplashCanvas.loadProgress += 5;
         // A new array replaces the static animFrames on every construction, so both strips are
         // loaded again each time.
         animFrames = new Image[2];
         if (animFrames[0] == null) {
            animFrames[0] = Image.createImage("/sprite_gb_animations.png");
         }

         SplashCanvas.loadProgress += 5;
         if (animFrames[1] == null) {
            animFrames[1] = Image.createImage("/sprite_ghost_strip.png");
         }

         SplashCanvas.loadProgress += 5;
         if (effectImages[0] == null) {
            effectImages[0] = Image.createImage("/sprite_materialize_effect.png");
         }

         // effectImages[0] is cut into five equal frames stacked vertically, so one frame is the full
         // width and a fifth of the height. A height of 100 gives 20, and integer division drops
         // any remainder. If any load before this fails, both values keep their starting 0.
         this.effectFrameWidth = effectImages[0].getWidth();
         this.effectFrameHeight = effectImages[0].getHeight() / 5;
         SplashCanvas.loadProgress += 5;
         if (this.egonPortrait == null) {
            this.egonPortrait = Image.createImage("/Egon_portrait.png");
         }

         // The length comes from beamFrameCount, 3; the three fixed indexes below need it to stay
         // at least 3.
         this.beamImages = new Image[this.beamFrameCount];
         this.beamImages[0] = Image.createImage("/GB_ProtonBeam_Horizontal.png");
         this.beamImages[1] = Image.createImage("/GB_ProtonBeam_Vertical.png");
         this.beamImages[2] = Image.createImage("/GB_Ghost_Bound.png");
      } catch (IOException e) {
         e.printStackTrace();
      }
      SplashCanvas.loadProgress += 5;
      this.drawListKinds = new byte[this.drawListSize];
      this.drawListIds = new byte[this.drawListSize];
      this.drawListY = new short[this.drawListSize];
      SplashCanvas.loadProgress += 5;

      this.effectCols = new byte[24];
      this.effectRows = new byte[24];
      this.effectSteps = new byte[24];
      this.effectKinds = new byte[24];
      this.spawnEffectSlots = new byte[3];
      this.spawnActorSlots = new byte[3];
      this.effectTimers = new short[24];
      SplashCanvas.loadProgress += 5;

      this.actorKind = new byte[this.actorCount];
      this.actorRow = new byte[this.actorCount];
      this.actorFrame = new short[this.actorCount];
      this.actorFrameTick = new short[this.actorCount];
      this.actorState = new byte[this.actorCount];
      this.actorPixelX = new short[this.actorCount];
      this.actorPixelY = new short[this.actorCount];
      this.actorHealth = new byte[this.actorCount];
      SplashCanvas.loadProgress += 5;
      this.actorPrevPixelX = new short[this.actorCount];
      this.actorPrevPixelY = new short[this.actorCount];
      this.actorBlinkTimer = new byte[this.actorCount];
      this.actorTargetCol = new byte[this.actorCount];
      this.actorTargetRow = new byte[this.actorCount];
      this.actorFlags = new byte[this.actorCount];
      this.actorCol = new byte[this.actorCount];
      this.actorStunTimer = new byte[this.actorCount];
      // These three arrays are one shorter than actorCount, covering indexes 0 to 9. They leave
      // out the player slot at index 10, so they must never be indexed with playerIndex.
      this.aiStepCount = new byte[this.actorCount - 1];
      this.aiFlag = new byte[this.actorCount - 1];
      this.aiState = new byte[this.actorCount - 1];
      SplashCanvas.loadProgress += 5;
      SplashCanvas.loadProgress += 5;
      // Indexed as [kind][animation][frame], with up to 15 kinds, 9 animations and 7 frames each.
      // animFrameCounts and animTicksPerFrame hold one value per kind and animation. Entries not
      // set below stay 0.
      this.frameRows = new byte[15][9][7];
      this.frameMirrored = new byte[15][9][7];
      this.animFrameCounts = new byte[15][9];
      this.animTicksPerFrame = new byte[15][9];
      this.ghostsLeft = new byte[4];
      SplashCanvas.loadProgress += 5;
      this.actorDrawVariant = new int[this.actorCount];
      // One entry per member of the four groups in Resources.slotCounts, summed.
      this.roomFlags = new short[Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]];
      // Same shape as tileMap: 9 by 11.
      this.dirtyCells = new byte[SCREEN_X][SCREEN_Y];
      this.cellModes = new byte[SCREEN_X][SCREEN_Y];
      SplashCanvas.loadProgress += 5;
      this.itemCols = new byte[16];
      this.itemRows = new byte[16];
      this.itemKinds = new byte[16];

      frameRows[0][0][0] = 1;
      frameMirrored[0][0][0] = 0;
      frameRows[0][0][1] = 2;
      frameMirrored[0][0][1] = 0;
      frameRows[0][0][2] = 1;
      frameMirrored[0][0][2] = 0;
      frameRows[0][0][3] = 3;
      frameMirrored[0][0][3] = 0;
      frameRows[0][0][4] = 0;
      frameMirrored[0][0][4] = 0;
      frameRows[0][0][5] = 16;
      frameMirrored[0][0][5] = 0;
      animFrameCounts[0][0] = 4;
      animTicksPerFrame[0][0] = 1;
      frameRows[0][1][0] = 5;
      frameMirrored[0][1][0] = 0;
      frameRows[0][1][1] = 6;
      frameMirrored[0][1][1] = 0;
      frameRows[0][1][2] = 5;
      frameMirrored[0][1][2] = 0;
      frameRows[0][1][3] = 7;
      frameMirrored[0][1][3] = 0;
      frameRows[0][1][4] = 4;
      frameMirrored[0][1][4] = 0;
      frameRows[0][1][5] = 17;
      frameMirrored[0][1][5] = 0;
      animFrameCounts[0][1] = 4;
      animTicksPerFrame[0][1] = 1;
      // Animations 2 and 3 of this kind use the same frameRows values and differ only in
      // frameMirrored: 5 here and 0 for animation 2. Kinds 1 to 4, 6 and 14 follow the same split.
      // For kinds 5, 7, 8 and 9 it is animation 2 that gets 5 instead.
      frameRows[0][3][0] = 9;
      frameMirrored[0][3][0] = 5;
      frameRows[0][3][1] = 10;
      frameMirrored[0][3][1] = 5;
      frameRows[0][3][2] = 11;
      frameMirrored[0][3][2] = 5;
      frameRows[0][3][3] = 12;
      frameMirrored[0][3][3] = 5;
      frameRows[0][3][4] = 8;
      frameMirrored[0][3][4] = 5;
      frameRows[0][3][5] = 18;
      frameMirrored[0][3][5] = 5;
      animFrameCounts[0][3] = 4;
      animTicksPerFrame[0][3] = 1;
      frameRows[0][2][0] = 9;
      frameMirrored[0][2][0] = 0;
      frameRows[0][2][1] = 10;
      frameMirrored[0][2][1] = 0;
      frameRows[0][2][2] = 11;
      frameMirrored[0][2][2] = 0;
      frameRows[0][2][3] = 12;
      frameMirrored[0][2][3] = 0;
      frameRows[0][2][4] = 8;
      frameMirrored[0][2][4] = 0;
      frameRows[0][2][5] = 18;
      frameMirrored[0][2][5] = 0;
      animFrameCounts[0][2] = 4;
      animTicksPerFrame[0][2] = 1;
      frameRows[0][7][0] = 15;
      frameMirrored[0][7][0] = 5;
      frameRows[0][7][5] = 18;
      frameMirrored[0][7][5] = 5;
      animFrameCounts[0][7] = 1;
      animTicksPerFrame[0][7] = 4;
      frameRows[0][6][0] = 15;
      frameMirrored[0][6][0] = 0;
      frameRows[0][6][5] = 18;
      frameMirrored[0][6][5] = 0;
      animFrameCounts[0][6] = 1;
      animTicksPerFrame[0][6] = 4;
      frameRows[0][4][0] = 13;
      frameMirrored[0][4][0] = 0;
      frameRows[0][4][5] = 16;
      frameMirrored[0][4][5] = 0;
      animFrameCounts[0][4] = 1;
      animTicksPerFrame[0][4] = 4;
      frameRows[0][5][0] = 14;
      frameMirrored[0][5][0] = 0;
      frameRows[0][5][5] = 17;
      frameMirrored[0][5][5] = 0;
      animFrameCounts[0][5] = 1;
      animTicksPerFrame[0][5] = 4;
      frameRows[0][8][0] = 17;
      frameMirrored[0][8][0] = 0;
      frameRows[0][8][1] = 18;
      frameMirrored[0][8][1] = 5;
      frameRows[0][8][2] = 16;
      frameMirrored[0][8][2] = 0;
      frameRows[0][8][3] = 18;
      frameMirrored[0][8][3] = 0;
      frameRows[0][8][4] = 17;
      frameMirrored[0][8][4] = 0;
      frameRows[0][8][5] = 18;
      frameMirrored[0][8][5] = 5;
      frameRows[0][8][6] = 16;
      frameMirrored[0][8][6] = 0;
      // Seven frames, the most the third dimension of frameRows and frameMirrored can hold. A
      // longer animation needs larger arrays.
      animFrameCounts[0][8] = 7;
      animTicksPerFrame[0][8] = 2;
      frameRows[1][0][0] = 0;
      frameMirrored[1][0][0] = 0;
      frameRows[1][0][1] = 1;
      frameMirrored[1][0][1] = 0;
      animFrameCounts[1][0] = 2;
      animTicksPerFrame[1][0] = 1;
      frameRows[1][1][0] = 0;
      frameMirrored[1][1][0] = 0;
      frameRows[1][1][1] = 1;
      frameMirrored[1][1][1] = 0;
      animFrameCounts[1][1] = 2;
      animTicksPerFrame[1][1] = 1;
      frameRows[1][3][0] = 0;
      frameMirrored[1][3][0] = 5;
      frameRows[1][3][1] = 1;
      frameMirrored[1][3][1] = 5;
      animFrameCounts[1][3] = 2;
      animTicksPerFrame[1][3] = 1;
      frameRows[1][2][0] = 0;
      frameMirrored[1][2][0] = 0;
      frameRows[1][2][1] = 1;
      frameMirrored[1][2][1] = 0;
      animFrameCounts[1][2] = 2;
      animTicksPerFrame[1][2] = 1;
      frameRows[2][0][0] = 2;
      frameMirrored[2][0][0] = 0;
      frameRows[2][0][1] = 3;
      frameMirrored[2][0][1] = 0;
      animFrameCounts[2][0] = 2;
      animTicksPerFrame[2][0] = 1;
      frameRows[2][1][0] = 2;
      frameMirrored[2][1][0] = 0;
      frameRows[2][1][1] = 3;
      frameMirrored[2][1][1] = 0;
      animFrameCounts[2][1] = 2;
      animTicksPerFrame[2][1] = 1;
      frameRows[2][3][0] = 2;
      frameMirrored[2][3][0] = 5;
      frameRows[2][3][1] = 3;
      frameMirrored[2][3][1] = 5;
      animFrameCounts[2][3] = 2;
      animTicksPerFrame[2][3] = 1;
      frameRows[2][2][0] = 2;
      frameMirrored[2][2][0] = 0;
      frameRows[2][2][1] = 3;
      frameMirrored[2][2][1] = 0;
      animFrameCounts[2][2] = 2;
      animTicksPerFrame[2][2] = 1;
      frameRows[3][0][0] = 4;
      frameMirrored[3][0][0] = 0;
      frameRows[3][0][1] = 5;
      frameMirrored[3][0][1] = 0;
      animFrameCounts[3][0] = 2;
      animTicksPerFrame[3][0] = 1;
      frameRows[3][1][0] = 4;
      frameMirrored[3][1][0] = 0;
      frameRows[3][1][1] = 5;
      frameMirrored[3][1][1] = 0;
      animFrameCounts[3][1] = 2;
      animTicksPerFrame[3][1] = 1;
      frameRows[3][3][0] = 4;
      frameMirrored[3][3][0] = 5;
      frameRows[3][3][1] = 5;
      frameMirrored[3][3][1] = 5;
      animFrameCounts[3][3] = 2;
      animTicksPerFrame[3][3] = 1;
      frameRows[3][2][0] = 4;
      frameMirrored[3][2][0] = 0;
      frameRows[3][2][1] = 5;
      frameMirrored[3][2][1] = 0;
      animFrameCounts[3][2] = 2;
      animTicksPerFrame[3][2] = 1;
      frameRows[4][0][0] = 6;
      frameMirrored[4][0][0] = 0;
      frameRows[4][0][1] = 7;
      frameMirrored[4][0][1] = 0;
      animFrameCounts[4][0] = 2;
      animTicksPerFrame[4][0] = 1;
      frameRows[4][1][0] = 6;
      frameMirrored[4][1][0] = 0;
      frameRows[4][1][1] = 7;
      frameMirrored[4][1][1] = 0;
      animFrameCounts[4][1] = 2;
      animTicksPerFrame[4][1] = 1;
      frameRows[4][3][0] = 6;
      frameMirrored[4][3][0] = 5;
      frameRows[4][3][1] = 7;
      frameMirrored[4][3][1] = 5;
      animFrameCounts[4][3] = 2;
      animTicksPerFrame[4][3] = 1;
      frameRows[4][2][0] = 6;
      frameMirrored[4][2][0] = 0;
      frameRows[4][2][1] = 7;
      frameMirrored[4][2][1] = 0;
      animFrameCounts[4][2] = 2;
      animTicksPerFrame[4][2] = 1;
      frameRows[5][0][0] = 8;
      frameMirrored[5][0][0] = 0;
      frameRows[5][0][1] = 9;
      frameMirrored[5][0][1] = 0;
      animFrameCounts[5][0] = 2;
      animTicksPerFrame[5][0] = 1;
      frameRows[5][1][0] = 8;
      frameMirrored[5][1][0] = 0;
      frameRows[5][1][1] = 9;
      frameMirrored[5][1][1] = 0;
      animFrameCounts[5][1] = 2;
      animTicksPerFrame[5][1] = 1;
      frameRows[5][3][0] = 8;
      frameMirrored[5][3][0] = 0;
      frameRows[5][3][1] = 9;
      frameMirrored[5][3][1] = 0;
      animFrameCounts[5][3] = 2;
      animTicksPerFrame[5][3] = 1;
      frameRows[5][2][0] = 8;
      frameMirrored[5][2][0] = 5;
      frameRows[5][2][1] = 9;
      frameMirrored[5][2][1] = 5;
      animFrameCounts[5][2] = 2;
      animTicksPerFrame[5][2] = 1;
      frameRows[6][0][0] = 10;
      frameMirrored[6][0][0] = 0;
      frameRows[6][0][1] = 11;
      frameMirrored[6][0][1] = 0;
      animFrameCounts[6][0] = 2;
      animTicksPerFrame[6][0] = 1;
      frameRows[6][1][0] = 10;
      frameMirrored[6][1][0] = 0;
      frameRows[6][1][1] = 11;
      frameMirrored[6][1][1] = 0;
      animFrameCounts[6][1] = 2;
      animTicksPerFrame[6][1] = 1;
      frameRows[6][3][0] = 10;
      frameMirrored[6][3][0] = 5;
      frameRows[6][3][1] = 11;
      frameMirrored[6][3][1] = 5;
      animFrameCounts[6][3] = 2;
      animTicksPerFrame[6][3] = 1;
      frameRows[6][2][0] = 10;
      frameMirrored[6][2][0] = 0;
      frameRows[6][2][1] = 11;
      frameMirrored[6][2][1] = 0;
      animFrameCounts[6][2] = 2;
      animTicksPerFrame[6][2] = 1;
      frameRows[7][0][0] = 12;
      frameMirrored[7][0][0] = 0;
      frameRows[7][0][1] = 13;
      frameMirrored[7][0][1] = 0;
      animFrameCounts[7][0] = 2;
      animTicksPerFrame[7][0] = 1;
      frameRows[7][1][0] = 12;
      frameMirrored[7][1][0] = 0;
      frameRows[7][1][1] = 13;
      frameMirrored[7][1][1] = 0;
      animFrameCounts[7][1] = 2;
      animTicksPerFrame[7][1] = 1;
      frameRows[7][3][0] = 12;
      frameMirrored[7][3][0] = 0;
      frameRows[7][3][1] = 13;
      frameMirrored[7][3][1] = 0;
      animFrameCounts[7][3] = 2;
      animTicksPerFrame[7][3] = 1;
      frameRows[7][2][0] = 12;
      frameMirrored[7][2][0] = 5;
      frameRows[7][2][1] = 13;
      frameMirrored[7][2][1] = 5;
      animFrameCounts[7][2] = 2;
      animTicksPerFrame[7][2] = 1;
      frameRows[8][0][0] = 14;
      frameMirrored[8][0][0] = 0;
      frameRows[8][0][1] = 15;
      frameMirrored[8][0][1] = 0;
      animFrameCounts[8][0] = 2;
      animTicksPerFrame[8][0] = 1;
      frameRows[8][1][0] = 14;
      frameMirrored[8][1][0] = 0;
      frameRows[8][1][1] = 15;
      frameMirrored[8][1][1] = 0;
      animFrameCounts[8][1] = 2;
      animTicksPerFrame[8][1] = 1;
      frameRows[8][3][0] = 14;
      frameMirrored[8][3][0] = 0;
      frameRows[8][3][1] = 15;
      frameMirrored[8][3][1] = 0;
      animFrameCounts[8][3] = 2;
      animTicksPerFrame[8][3] = 1;
      frameRows[8][2][0] = 14;
      frameMirrored[8][2][0] = 5;
      frameRows[8][2][1] = 15;
      frameMirrored[8][2][1] = 5;
      animFrameCounts[8][2] = 2;
      animTicksPerFrame[8][2] = 1;
      frameRows[9][0][0] = 16;
      frameMirrored[9][0][0] = 0;
      frameRows[9][0][1] = 17;
      frameMirrored[9][0][1] = 0;
      animFrameCounts[9][0] = 2;
      animTicksPerFrame[9][0] = 1;
      frameRows[9][1][0] = 16;
      frameMirrored[9][1][0] = 0;
      frameRows[9][1][1] = 17;
      frameMirrored[9][1][1] = 0;
      animFrameCounts[9][1] = 2;
      animTicksPerFrame[9][1] = 1;
      frameRows[9][3][0] = 16;
      frameMirrored[9][3][0] = 0;
      frameRows[9][3][1] = 17;
      frameMirrored[9][3][1] = 0;
      animFrameCounts[9][3] = 2;
      animTicksPerFrame[9][3] = 1;
      frameRows[9][2][0] = 16;
      frameMirrored[9][2][0] = 5;
      frameRows[9][2][1] = 17;
      frameMirrored[9][2][1] = 5;
      animFrameCounts[9][2] = 2;
      animTicksPerFrame[9][2] = 1;
      // Kinds 10 to 13 get counts and ticks but no frameRows or frameMirrored entries, so every
      // frame they look up reads the default 0.
      animFrameCounts[10][0] = 2;
      animTicksPerFrame[10][0] = 1;
      animFrameCounts[10][1] = 2;
      animTicksPerFrame[10][1] = 1;
      animFrameCounts[10][3] = 2;
      animTicksPerFrame[10][3] = 1;
      animFrameCounts[10][2] = 2;
      animTicksPerFrame[10][2] = 1;
      animFrameCounts[11][0] = 2;
      animTicksPerFrame[11][0] = 1;
      animFrameCounts[11][1] = 2;
      animTicksPerFrame[11][1] = 1;
      animFrameCounts[11][3] = 2;
      animTicksPerFrame[11][3] = 1;
      animFrameCounts[11][2] = 2;
      animTicksPerFrame[11][2] = 1;
      animFrameCounts[12][0] = 2;
      animTicksPerFrame[12][0] = 1;
      animFrameCounts[12][1] = 2;
      animTicksPerFrame[12][1] = 1;
      animFrameCounts[12][3] = 2;
      animTicksPerFrame[12][3] = 1;
      animFrameCounts[12][2] = 2;
      animTicksPerFrame[12][2] = 1;
      animFrameCounts[13][0] = 2;
      animTicksPerFrame[13][0] = 1;
      animFrameCounts[13][1] = 2;
      animTicksPerFrame[13][1] = 1;
      animFrameCounts[13][3] = 2;
      animTicksPerFrame[13][3] = 1;
      animFrameCounts[13][2] = 2;
      animTicksPerFrame[13][2] = 1;
      // Kind 14 sets only animations 2 and 3. Its other animations keep 0 in animFrameCounts.
      frameRows[14][3][0] = 8;
      frameMirrored[14][3][0] = 5;
      frameRows[14][3][1] = 9;
      frameMirrored[14][3][1] = 5;
      frameRows[14][3][2] = 10;
      frameMirrored[14][3][2] = 5;
      frameRows[14][3][3] = 11;
      frameMirrored[14][3][3] = 5;
      animFrameCounts[14][3] = 4;
      animTicksPerFrame[14][3] = 1;
      frameRows[14][2][0] = 8;
      frameMirrored[14][2][0] = 0;
      frameRows[14][2][1] = 9;
      frameMirrored[14][2][1] = 0;
      frameRows[14][2][2] = 10;
      frameMirrored[14][2][2] = 0;
      frameRows[14][2][3] = 11;
      frameMirrored[14][2][3] = 0;
      animFrameCounts[14][2] = 4;
      animTicksPerFrame[14][2] = 1;
      // Every array above is allocated before these two calls, and cellWidth and cellHeight are
      // read straight after them, so keep this order.
      this.loadLevelData(this.worldIndex);
      this.loadConfig();
      // Nine cell widths from the left edge; with cellWidth 16 this is 144. cellWidth is still 0
      // here unless one of the two calls above assigned it.
      this.introX = (short)(9 * this.cellWidth);
      // Halves the screen height, rounds it down to a whole number of cells, then moves up 10
      // pixels. With a height of 320 and cellHeight 16 this gives 160 / 16 * 16 - 10 = 150.
      // Nothing earlier in this constructor assigns cellHeight, so it must be nonzero after the
      // two calls above or the division throws ArithmeticException. shortValue cuts the result to
      // 16 bits.
      this.introY = (new Integer((this.getHeight() >> 1) / this.cellHeight * this.cellHeight - 10)).shortValue();
      SplashCanvas.loadProgress += 5;
   }
    
    public final void startLevel(final int ignored, final int worldIndex, final int mode, final int ignoredExtra) {
        this.worldIndex = (byte)worldIndex;
        this.levelIndex = GameData.startLevels[this.worldIndex];
        this.loadLevelData(worldIndex);
        this.nextLevelIndex = this.levelIndex;
        this.coinCount = 0;
        this.bossKills = 0;
        this.levelStep = 0;
        this.killCount = 0;
        this.bossEnraged = false;
        // World 0 starts from the fixed counts 0, 2, 0, 0. Other worlds copy row 0, step 0 of
        // stageValues, since bossKills and levelStep were just zeroed. shownGhostsLeft gets the same
        // values.
        if (worldIndex != 0) {
            for (byte b = 0; b < 4; ++b) {
                this.shownGhostsLeft[b] = (this.ghostsLeft[b] = Resources.ghostsToCatch[this.bossKills][this.levelStep][b]);
            }
        }
        else {
            this.shownGhostsLeft[0] = (this.ghostsLeft[0] = 0);
            this.shownGhostsLeft[1] = (this.ghostsLeft[1] = 2);
            this.shownGhostsLeft[2] = (this.ghostsLeft[2] = 0);
            this.shownGhostsLeft[3] = (this.ghostsLeft[3] = 0);
        }
        // tile 84 marks the start cell
        for (byte column = 0; column < SCREEN_X; ++column) {
            for (byte row = 0; row < SCREEN_Y; ++row) {
                if (this.levelMaps[GameData.mapIndex[this.worldIndex][this.levelIndex]][column][row] == 84) {
                    this.startCol = column;
                    this.startRow = row;
                    // break leaves only the row loop, so the search goes on through later columns,
                    // and the last column holding tile 84 wins. If no cell holds 84, startCol and
                    // startRow keep their previous values.
                    break;
                }
            }
        }
        this.resumeAtCheckpoint = false;
        // These save the level and start cell that restartLevel resumes from when resumeAtCheckpoint is set.
        this.checkpointLevel = this.levelIndex;
        this.checkpointCol = this.startCol;
        this.checkpointRow = this.startRow;
        // Bit 0x40 of the level flags selects mode 1, which clears every cellModes entry.
        // Otherwise the whole 9 by 11 board goes through markBlockedRect.
        if ((GameData.levelFlags[this.worldIndex][this.levelIndex] & 0x40) > 0) {
            this.darkRoomMode = ROOM_DARK;
            this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
            for (int i = 0; i < SCREEN_X; ++i) {
                for (int j = 0; j < SCREEN_Y; ++j) {
                    this.cellModes[i][j] = 0;
                }
            }
        }
        else {
            this.darkRoomMode = ROOM_LIT;
            this.markBlockedRect(0, 0, SCREEN_X, SCREEN_Y, false, false);
        }
        this.tilesetIndex = GameData.tilesetIndices[this.worldIndex][this.levelIndex];
        this.needsRedraw = true;
        this.restartMode = (byte)mode;
        // roomFlags is indexed across all four worlds, as getLevelOffset computes, so the whole
        // range is reset, not just this world's part.
        for (int k = 0; k < Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]; ++k) {
            this.roomFlags[k] = -1;
        }
        for (int i = 0; i < 24; ++i) {
            this.effectKinds[i] = -1;
        }
        // All 16 bullet entries are zeroed, with itemKinds set to -1.
        for (int index = 15; index >= 0; --index) {
            this.itemRows[index] = (this.itemCols[index] = 0);
            this.itemKinds[index] = -1;
        }
        // The player fields below are written after loadRoom returns, so they hold these values
        // whatever loadRoom left there.
        this.loadRoom(this.levelIndex);
        this.reserveLives = 5;
        // The search put the column in startCol and the row in startRow, so actorCol and
        // actorTargetCol hold the column index and actorRow the row. tileMap is read as
        // [actorCol][actorRow] on that basis.
        this.actorTargetCol[this.playerIndex] = (this.actorCol[this.playerIndex] = this.startCol);
        this.actorTargetRow[this.playerIndex] = (this.actorRow[this.playerIndex] = this.startRow);
        this.actorFrame[this.playerIndex] = 0;
        this.actorFrameTick[this.playerIndex] = 0;
        this.actorState[this.playerIndex] = 1;
        this.actorFlags[this.playerIndex] = 2;
        this.actorPixelX[this.playerIndex] = (this.actorPixelY[this.playerIndex] = 0);
        this.actorPrevPixelX[this.playerIndex] = (this.actorPrevPixelY[this.playerIndex] = 1);
        this.actorBlinkTimer[this.playerIndex] = 0;
        this.gameMode = 0;
        this.actorKind[this.playerIndex] = 0;
        this.actorDrawVariant[this.playerIndex] = 1;
        this.actorHealth[this.playerIndex] = 6;
        this.collectedMask = 0;
        // Non-player slots start at the player's cell with state 0 and slot -1, and with
        // actorPixelX and actorPrevPixelX at 256 rather than the player's 0 and 1.
        for (byte slot = 0; slot < this.slotCount + this.extraSlots; ++slot) {
            this.actorTargetCol[slot] = (this.actorCol[slot] = this.startCol);
            this.actorTargetRow[slot] = (this.actorRow[slot] = this.startRow);
            this.actorFrame[slot] = (this.actorFrameTick[slot] = 0);
            this.actorState[slot] = 0;
            this.actorFlags[slot] = 2;
            this.actorPixelX[slot] = (this.actorPrevPixelX[slot] = 256);
            this.actorPixelY[slot] = (this.actorPrevPixelY[slot] = 0);
            this.actorBlinkTimer[slot] = 0;
            this.actorKind[slot] = -1;
        }
        // Counts down from drawListSize - 1, so a drawListSize of 0 runs no iteration.
        for (byte slot = (byte)(this.drawListSize - 1); slot >= 0; --slot) {
            this.drawListY[slot] = (this.drawListIds[slot] = 0);
            this.drawListKinds[slot] = this.drawKindFree;
        }
        this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        this.elapsedTime = 0;
        this.screenState = 29;
        this.menuSelection = 0;
        this.score = 0;
        this.killCount = 0;
        // Nine cell widths: cellWidth 16 gives 144.
        this.introX = (short)(9 * this.cellWidth);
        this.baseCol = this.actorCol[this.playerIndex];
        this.baseRow = this.actorRow[this.playerIndex];
        this.lastFrameTime = GameClock.elapsedMillis();
        this.boardChanged = true;
    }
    
    /**
     * Restart keeps reserveLives, coinCount, ghostsLeft, roomFlags, killCount, collectedMask and
     * elapsedTime from the current run, and sets score 60 and screenState 2 instead of 0 and 29.
     * With resumeAtCheckpoint set, play resumes at the level and cell saved in checkpointLevel, checkpointCol and
     * checkpointRow. Otherwise it starts at the world's start level and its tile 84.
     */
    public final void restartLevel(final int ignored, final int worldIndex, final int mode, final int ignoredExtra) {
        // loadLevelData takes the world as a parameter, so it may run before worldIndex is
        // updated.
        this.loadLevelData(worldIndex);
        this.worldIndex = (byte)worldIndex;
        if (this.resumeAtCheckpoint) {
            this.levelIndex = this.checkpointLevel;
            this.nextLevelIndex = this.checkpointLevel;
            this.startCol = this.checkpointCol;
            this.startRow = this.checkpointRow;
        }
        else {
            this.levelIndex = GameData.startLevels[this.worldIndex];
            this.nextLevelIndex = this.levelIndex;
            // tile 84 marks the start cell
            for (byte column = 0; column < SCREEN_X; ++column) {
                for (byte row = 0; row < SCREEN_Y; ++row) {
                    if (this.levelMaps[GameData.mapIndex[this.worldIndex][this.levelIndex]][column][row] == 84) {
                        this.startCol = column;
                        this.startRow = row;
                        break;
                    }
                }
            }
        }
        if ((GameData.levelFlags[this.worldIndex][this.levelIndex] & 0x40) > 0) {
            this.darkRoomMode = ROOM_DARK;
            this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
            for (int i = 0; i < SCREEN_X; ++i) {
                for (int j = 0; j < SCREEN_Y; ++j) {
                    this.cellModes[i][j] = 0;
                }
            }
        }
        else {
            this.darkRoomMode = ROOM_LIT;
            this.markBlockedRect(0, 0, SCREEN_X, SCREEN_Y, false, false);
        }
        this.tilesetIndex = GameData.tilesetIndices[this.worldIndex][this.levelIndex];
        this.needsRedraw = true;
        this.restartMode = (byte)mode;
        for (int k = 0; k < 24; ++k) {
            this.effectKinds[k] = -1;
        }
        for (int i = 15; i >= 0; --i) {
            this.itemRows[i] = (this.itemCols[i] = 0);
            this.itemKinds[i] = -1;
        }
        this.loadRoom(this.levelIndex);
        this.actorTargetCol[this.playerIndex] = (this.actorCol[this.playerIndex] = this.startCol);
        this.actorTargetRow[this.playerIndex] = (this.actorRow[this.playerIndex] = this.startRow);
        this.actorFrame[this.playerIndex] = 0;
        this.actorFrameTick[this.playerIndex] = 0;
        this.actorState[this.playerIndex] = 1;
        this.actorFlags[this.playerIndex] = 2;
        this.actorPixelX[this.playerIndex] = (this.actorPixelY[this.playerIndex] = 0);
        this.actorPrevPixelX[this.playerIndex] = (this.actorPrevPixelY[this.playerIndex] = 1);
        this.actorBlinkTimer[this.playerIndex] = 0;
        this.gameMode = 0;
        this.actorHealth[this.playerIndex] = 6;
        this.actorKind[this.playerIndex] = 0;
        this.actorDrawVariant[this.playerIndex] = 1;
        // While bossVisible is set the other actors keep their positions and state. Otherwise they
        // are reset as in startLevel, but with state 1.
        if (!this.bossVisible) {
            for (byte slot = 0; slot < this.slotCount + this.extraSlots; ++slot) {
                this.actorTargetCol[slot] = (this.actorCol[slot] = this.startCol);
                this.actorTargetRow[slot] = (this.actorRow[slot] = this.startRow);
                this.actorFrame[slot] = (this.actorFrameTick[slot] = 0);
                this.actorState[slot] = 1;
                this.actorFlags[slot] = 2;
                this.actorPixelX[slot] = (this.actorPrevPixelX[slot] = 256);
                this.actorPixelY[slot] = (this.actorPrevPixelY[slot] = 0);
                this.actorBlinkTimer[slot] = 0;
                this.actorKind[slot] = -1;
            }
        }
        for (int slot = this.drawListSize - 1; slot >= 0; --slot) {
            this.drawListY[slot] = (this.drawListIds[slot] = 0);
            this.drawListKinds[slot] = this.drawKindFree;
        }
        this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        this.score = 60;
        this.screenState = 2;
        this.lastFrameTime = GameClock.elapsedMillis();
        this.boardChanged = true;
        // Edge entry on resume. The row checks come before the column checks, so a corner cell
        // takes the row 0 or row 8 branch. heldKey holds a negative code only for the
        // applyHeldKey call and is restored afterwards.
        if (this.resumeAtCheckpoint) {
            final int savedMode = this.heldKey;
            this.resumeAtCheckpoint = false;
            if (this.startCol == 0) {
                this.heldKey = KEY_RIGHT;
                this.actorState[this.playerIndex] = 2;
            }
            else if (this.startCol == 8) {
                this.heldKey = KEY_LEFT;
                this.actorState[this.playerIndex] = 3;
            }
            else if (this.startRow == 0) {
                this.heldKey = KEY_DOWN;
                this.actorState[this.playerIndex] = 1;
                // On the column 0 edge, a tile code above 21 or below 0 at the entry cell moves
                // the player and its home one column inward, once, without checking the new cell.
                if (this.tileMap[this.actorCol[this.playerIndex]][this.actorRow[this.playerIndex]] > 21 || this.tileMap[this.actorCol[this.playerIndex]][this.actorRow[this.playerIndex]] < 0) {
                    this.actorTargetRow[this.playerIndex] = ++this.actorRow[this.playerIndex];
                }
            }
            else if (this.startRow == 10) {
                this.heldKey = KEY_UP;
                this.actorState[this.playerIndex] = 0;
            }
            else {
                // A resume cell on no border only forces a redraw and resets state, flags, delay
                // and facing.
                this.needsRedraw = true;
                this.actorState[this.playerIndex] = 1;
                this.actorFlags[this.playerIndex] = 2;
                this.actorFrameTick[this.playerIndex] = 0;
                this.actorFrame[this.playerIndex] = 0;
            }
            this.applyHeldKey();
            this.heldKey = savedMode;
        }
    }
    
    /**
     * Keys are positional: the nth '=' line of the config sets key n. Keys 0 to 19 set scalar
     * layout values. Keys 20 to 27 write entries 0 and 14 of the eight per-frame tables, and 28 to
     * 35 fill entries 1 to 9 with one value. Keys 36 to 67 set entries 10 to 13 in blocks of
     * eight, in the order frameWidth, frameHeight, redrawOffsetY, redrawOffsetX, redrawWidth, redrawHeight,
     * spriteOffsetX, spriteOffsetY. Keys 68 to 83 set frameOffsetX/Y pairs 0 to 7, and any other key
     * only reruns the clamp below. A value that does not parse or does not fit the field's type
     * throws NumberFormatException, which loadConfig does not catch.
     */
    public final void applyConfigValue(final byte key, final String value) {
        if (key == 0) {
            this.originX = Short.parseShort(value);
        }
        else if (key == 1) {
            this.originY = Short.parseShort(value);
        }
        else if (key == 2) {
            this.cellWidth = Byte.parseByte(value);
        }
        else if (key == 3) {
            this.cellHeight = Byte.parseByte(value);
        }
        else if (key == 4) {
            this.coinIconX = Integer.parseInt(value);
        }
        else if (key == 5) {
            this.coinIconY = Integer.parseInt(value);
        }
        else if (key == 6) {
            this.livesIconX = Integer.parseInt(value);
        }
        else if (key == 7) {
            this.livesIconY = Integer.parseInt(value);
        }
        else if (key == 8) {
            this.healthBarX = Integer.parseInt(value);
        }
        else if (key == 9) {
            this.healthBarY = Integer.parseInt(value);
        }
        else if (key == 10) {
            this.keyIcon1X = Integer.parseInt(value);
        }
        else if (key == 11) {
            this.keyIcon1Y = Integer.parseInt(value);
        }
        else if (key == 12) {
            this.keyIcon2X = Integer.parseInt(value);
        }
        else if (key == 13) {
            this.keyIcon2Y = Integer.parseInt(value);
        }
        else if (key == 14) {
            this.keyIcon3X = Integer.parseInt(value);
        }
        else if (key == 15) {
            this.keyIcon3Y = Integer.parseInt(value);
        }
        else if (key == 16) {
            this.keyIcon4X = Integer.parseInt(value);
        }
        else if (key == 17) {
            this.keyIcon4Y = Integer.parseInt(value);
        }
        else if (key == 18) {
            this.keyIcon5X = Integer.parseInt(value);
        }
        else if (key == 19) {
            this.keyIcon5Y = Integer.parseInt(value);
        }
        else if (key == 20) {
            this.frameWidth[0] = (this.frameWidth[14] = Byte.parseByte(value));
        }
        else if (key == 21) {
            this.frameHeight[0] = (this.frameHeight[14] = Byte.parseByte(value));
        }
        else if (key == 22) {
            this.redrawOffsetY[0] = (this.redrawOffsetY[14] = Byte.parseByte(value));
        }
        else if (key == 23) {
            this.redrawOffsetX[0] = (this.redrawOffsetX[14] = Byte.parseByte(value));
        }
        else if (key == 24) {
            this.redrawWidth[0] = (this.redrawWidth[14] = Byte.parseByte(value));
        }
        else if (key == 25) {
            this.redrawHeight[0] = (this.redrawHeight[14] = Byte.parseByte(value));
        }
        else if (key == 26) {
            this.spriteOffsetX[0] = (this.spriteOffsetX[14] = Byte.parseByte(value));
        }
        else if (key == 27) {
            this.spriteOffsetY[0] = (this.spriteOffsetY[14] = Byte.parseByte(value));
        }
        else if (key == 28) {
            for (int i = 1; i <= 9; ++i) {
                this.frameWidth[i] = Byte.parseByte(value);
            }
        }
        else if (key == 29) {
            for (int i = 1; i <= 9; ++i) {
                this.frameHeight[i] = Byte.parseByte(value);
            }
        }
        else if (key == 30) {
            for (int i = 1; i <= 9; ++i) {
                this.redrawOffsetY[i] = Byte.parseByte(value);
            }
        }
        else if (key == 31) {
            for (int i = 1; i <= 9; ++i) {
                this.redrawOffsetX[i] = Byte.parseByte(value);
            }
        }
        else if (key == 32) {
            for (int i = 1; i <= 9; ++i) {
                this.redrawWidth[i] = Byte.parseByte(value);
            }
        }
        else if (key == 33) {
            for (int i = 1; i <= 9; ++i) {
                this.redrawHeight[i] = Byte.parseByte(value);
            }
        }
        else if (key == 34) {
            for (int i = 1; i <= 9; ++i) {
                this.spriteOffsetX[i] = Byte.parseByte(value);
            }
        }
        else if (key == 35) {
            for (int i = 1; i <= 9; ++i) {
                this.spriteOffsetY[i] = Byte.parseByte(value);
            }
        }
        else if (key == 36) {
            this.frameWidth[10] = Byte.parseByte(value);
        }
        else if (key == 37) {
            this.frameHeight[10] = Byte.parseByte(value);
        }
        else if (key == 38) {
            this.redrawOffsetY[10] = Byte.parseByte(value);
        }
        else if (key == 39) {
            this.redrawOffsetX[10] = Byte.parseByte(value);
        }
        else if (key == 40) {
            this.redrawWidth[10] = Byte.parseByte(value);
        }
        else if (key == 41) {
            this.redrawHeight[10] = Byte.parseByte(value);
        }
        else if (key == 42) {
            this.spriteOffsetX[10] = Byte.parseByte(value);
        }
        else if (key == 43) {
            this.spriteOffsetY[10] = Byte.parseByte(value);
        }
        else if (key == 44) {
            this.frameWidth[11] = Byte.parseByte(value);
        }
        else if (key == 45) {
            this.frameHeight[11] = Byte.parseByte(value);
        }
        else if (key == 46) {
            this.redrawOffsetY[11] = Byte.parseByte(value);
        }
        else if (key == 47) {
            this.redrawOffsetX[11] = Byte.parseByte(value);
        }
        else if (key == 48) {
            this.redrawWidth[11] = Byte.parseByte(value);
        }
        else if (key == 49) {
            this.redrawHeight[11] = Byte.parseByte(value);
        }
        else if (key == 50) {
            this.spriteOffsetX[11] = Byte.parseByte(value);
        }
        else if (key == 51) {
            this.spriteOffsetY[11] = Byte.parseByte(value);
        }
        else if (key == 52) {
            this.frameWidth[12] = Byte.parseByte(value);
        }
        else if (key == 53) {
            this.frameHeight[12] = Byte.parseByte(value);
        }
        else if (key == 54) {
            this.redrawOffsetY[12] = Byte.parseByte(value);
        }
        else if (key == 55) {
            this.redrawOffsetX[12] = Byte.parseByte(value);
        }
        else if (key == 56) {
            this.redrawWidth[12] = Byte.parseByte(value);
        }
        else if (key == 57) {
            this.redrawHeight[12] = Byte.parseByte(value);
        }
        else if (key == 58) {
            this.spriteOffsetX[12] = Byte.parseByte(value);
        }
        else if (key == 59) {
            this.spriteOffsetY[12] = Byte.parseByte(value);
        }
        else if (key == 60) {
            this.frameWidth[13] = Byte.parseByte(value);
        }
        else if (key == 61) {
            this.frameHeight[13] = Byte.parseByte(value);
        }
        else if (key == 62) {
            this.redrawOffsetY[13] = Byte.parseByte(value);
        }
        else if (key == 63) {
            this.redrawOffsetX[13] = Byte.parseByte(value);
        }
        else if (key == 64) {
            this.redrawWidth[13] = Byte.parseByte(value);
        }
        else if (key == 65) {
            this.redrawHeight[13] = Byte.parseByte(value);
        }
        else if (key == 66) {
            this.spriteOffsetX[13] = Byte.parseByte(value);
        }
        else if (key == 67) {
            this.spriteOffsetY[13] = Byte.parseByte(value);
        }
        else if (key == 68) {
            this.frameOffsetX[0] = Byte.parseByte(value);
        }
        else if (key == 69) {
            this.frameOffsetY[0] = Byte.parseByte(value);
        }
        else if (key == 70) {
            this.frameOffsetX[1] = Byte.parseByte(value);
        }
        else if (key == 71) {
            this.frameOffsetY[1] = Byte.parseByte(value);
        }
        else if (key == 72) {
            this.frameOffsetX[2] = Byte.parseByte(value);
        }
        else if (key == 73) {
            this.frameOffsetY[2] = Byte.parseByte(value);
        }
        else if (key == 74) {
            this.frameOffsetX[3] = Byte.parseByte(value);
        }
        else if (key == 75) {
            this.frameOffsetY[3] = Byte.parseByte(value);
        }
        else if (key == 76) {
            this.frameOffsetX[4] = Byte.parseByte(value);
        }
        else if (key == 77) {
            this.frameOffsetY[4] = Byte.parseByte(value);
        }
        else if (key == 78) {
            this.frameOffsetX[5] = Byte.parseByte(value);
        }
        else if (key == 79) {
            this.frameOffsetY[5] = Byte.parseByte(value);
        }
        else if (key == 80) {
            this.frameOffsetX[6] = Byte.parseByte(value);
        }
        else if (key == 81) {
            this.frameOffsetY[6] = Byte.parseByte(value);
        }
        else if (key == 82) {
            this.frameOffsetX[7] = Byte.parseByte(value);
        }
        else if (key == 83) {
            this.frameOffsetY[7] = Byte.parseByte(value);
        }
        // Runs after every key, so originY is only ever raised, to the small bold system font
        // height plus the larger of coinIconY and livesIconY. With height 12, coinIconY 4 and
        // livesIconY 6 the floor is 18. A later key that lowers either margin does not lower
        // originY back.
        if (this.originY < Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + ((this.coinIconY > this.livesIconY) ? this.coinIconY : this.livesIconY)) {
            this.originY = new Integer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + ((this.coinIconY > this.livesIconY) ? this.coinIconY : this.livesIconY)).shortValue();
        }
        // Recomputed on every call, so a value read for key 0 never survives. It centers nine
        // cells: width 176 and cellWidth 16 give (176 - 144) >> 1 = 16. A board wider than the
        // screen gives a negative origin.
        this.originX = (short)(this.getWidth() - this.cellWidth * SCREEN_X >> 1);
    }
    
    /**
     * Reads /config.txt whole, in the platform default encoding. A missing file returns at once
     * and skips the final gc. An IOException is swallowed, and keys applied before it stay
     * applied.
     */
    public final void loadConfig() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/config.txt");
            if (resourceAsStream == null) {
                return;
            }
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
            final StringBuffer sb = new StringBuffer();
            byte key = 0;
            int read;
            while ((read = inputStreamReader.read()) != -1) {
                sb.append((char)read);
            }
            // The added newline lets a last line with no line break still be applied.
            sb.append("\n");
            final String string = sb.toString();
            int beginIndex = 0;
            int equalsIndex;
            // the name before '=' is ignored; values are applied in line order
            while ((equalsIndex = string.indexOf("=", beginIndex)) != -1) {
                // A line without '=' consumes no key, because the search jumps to the next '=' and
                // the skipped text becomes part of an ignored name. trim also strips a trailing
                // '\r'.
                string.substring(beginIndex, equalsIndex).trim();
                final int valueStart = equalsIndex + 1;
                final int lineEnd = string.indexOf("\n", valueStart);
                if (lineEnd == -1) {
                    break;
                }
                final String value = string.substring(valueStart, lineEnd).trim();
                beginIndex = lineEnd + 1;
                this.applyConfigValue(key, value);
                ++key;
            }
            inputStreamReader.close();
        }
        catch (IOException ex) {}
        System.gc();
    }
    
    public final void loadLevelData(final int world) {
        // Old arrays are dropped and collected before the new ones are allocated, so both sets
        // need not fit in the heap at once.
        this.routeTable = null;
        this.levelMaps = null;
        System.gc();
        this.routeTable = new short[GameData.routeCounts[world]][4];
        this.levelMaps = new byte[Resources.slotCounts[world]][SCREEN_X][SCREEN_Y];
        try {
            // A missing resource gives a null stream and a NullPointerException, which the
            // IOException handler does not catch. An IOException itself is swallowed and leaves
            // the tables partly filled.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(GameData.mapFiles[world]);
            for (int i = 0; i < Resources.slotCounts[world]; ++i) {
                for (int j = 0; j < SCREEN_X; ++j) {
                    for (int k = 0; k < SCREEN_Y; ++k) {
                        // One file byte per cell, offset by 32, 99 bytes per map, row by row: byte
                        // 116 becomes 84, the start tile. End of stream yields -1 - 32 = -33 with
                        // no error, and the byte cast wraps codes above 127 to negative values.
                        final int value = resourceAsStream.read() - 32;
                        this.levelMaps[i][j][k] = (byte)value;
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            final InputStream resourceAsStream2 = this.getClass().getResourceAsStream(GameData.routeFiles[world]);
            for (int route = 0; route < GameData.routeCounts[world]; ++route) {
                for (int index = 0; index < 4; ++index) {
                    final int read = resourceAsStream2.read();
                    this.routeTable[route][index] = (short)read;
                    // File byte 255 is stored as -1, and end of stream also yields -1.
                    if (this.routeTable[route][index] == 255) {
                        this.routeTable[route][index] = -1;
                    }
                }
            }
            resourceAsStream2.close();
            System.gc();
            // GameData.texts is static, so this replaces the text table for every reader of
            // GameData.
            GameData.texts = null;
            GameData.texts = new String[GameData.textCounts[world]];
            final InputStream resourceAsStream3 = this.getClass().getResourceAsStream(GameData.textFiles[world]);
            final StringBuffer sb = new StringBuffer();
            String text = new String();
            int start = 0;
            int ch;
            while ((ch = resourceAsStream3.read()) != -1) {
                sb.append((char)ch);
            }
            text = sb.toString();
            // texts are separated by '+'
            for (int t = 0; t < GameData.textCounts[world]; ++t) {
                final int end = text.indexOf("+", start);
                GameData.texts[t] = text.substring(start, end).trim();
                start = end + 1;
            }
            resourceAsStream3.close();
        }
        catch (IOException ex) {}
        System.gc();
    }
    
    /**
     * Same scan as setCellKinds, but writes the paired tile code: 2 and -125 become 0, 55 becomes
     * 54, 56 becomes 57, 68 becomes 66 and 69 becomes 67. Other cells keep both their tileMap and
     * dirtyCells values.
     */
    private final void setCellKindsMirrored(final int level) {
        this.needsRedraw = true;
        for (int i = 8; i >= 0; --i) {
            for (int j = 10; j >= 0; --j) {
                switch (this.levelMaps[GameData.mapIndex[this.worldIndex][level]][i][j]) {
                    case -125:
                    case 2: {
                        this.tileMap[i][j] = 0;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 55: {
                        this.tileMap[i][j] = 54;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 56: {
                        this.tileMap[i][j] = 57;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 68: {
                        this.tileMap[i][j] = 66;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 69: {
                        this.tileMap[i][j] = 67;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Marks each cell holding 2, -125, 55, 56, 68 or 69 with dirtyCells 1 and copies the code into
     * tileMap, folding -125 into 2. Other cells are left unchanged.
     */
    private final void setCellKinds(final int level) {
        this.needsRedraw = true;
        for (int i = 8; i >= 0; --i) {
            for (int j = 10; j >= 0; --j) {
                switch (this.levelMaps[GameData.mapIndex[this.worldIndex][level]][i][j]) {
                    case -125:
                    case 2: {
                        this.tileMap[i][j] = 2;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 55: {
                        this.tileMap[i][j] = 55;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 56: {
                        this.tileMap[i][j] = 56;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 68: {
                        this.tileMap[i][j] = 68;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    case 69: {
                        this.tileMap[i][j] = 69;
                        this.dirtyCells[i][j] = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Flattens (world, level) into one index across worlds: the map index plus the map counts of
     * all earlier worlds. With mapCounts 10 and 12 for worlds 0 and 1 and map index 3, world 2
     * gives 3 + 10 + 12 = 25.
     */
    private final short getLevelOffset(final byte world, final short level) {
        short offset = GameData.mapIndex[world][level];
        for (byte w = 0; w < world; ++w) {
            offset += Resources.slotCounts[w];
        }
        return offset;
    }

    // Builds the tile map of the given room from its layout and the room's saved flag bits.
    private final void loadRoom(short room) {
        // Flag bits are handed out by pre-increment, so the first flagged tile reads bit 1 when
        // the room has an item base and bit 0 when it does not.
        int bitIndex = Resources.dialogueIndex[worldIndex][room] != -1 ? 0 : -1;
        byte chestIndex = 0;
        byte giftSlot = 0;
        int chestSpawned = 0;
        tilesetIndex = GameData.tilesetIndices[worldIndex][room];
        walkerSpawnTimer = 0;
        actorsAlive = 0;
        waveTimerSlot = -1;
        this.hasDoor = false;
        doorOpen = false;
        bossVisible = false;
        bossActive = false;
        exitCount = 0;
        this.blockCount = 0;
        waveSizes[0] = waveSizes[1] = waveSizes[2] = 0;
        pendingSpawns = 0;
        waveGhostKinds[0] = waveGhostKinds[1] = waveGhostKinds[2] = -1;
        beamLength = 0;
        bossKind = -1;
        spawnEffectSlots[0] = spawnEffectSlots[1] = spawnEffectSlots[2];
        spawnActorSlots[0] = spawnActorSlots[1] = spawnActorSlots[2];
        // Room flags are kept per room. The low bits are numbered per flagged tile, 0x800 keeps
        // tile 16 and tiles 34 to 38 as placed, bits 12-13 hold the bonus rank and bits 14-15 the
        // bonus taken count.
        short flags = roomFlags[getLevelOffset(worldIndex, room)];
        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        if (!previewOnly) {
            // A preview leaves animation, actor and effect slots as they are. Every state change
            // below is guarded the same way, so a preview mostly rebuilds tileMap.
            for (int slot = 15; slot >= 0; slot--) {
                itemKinds[slot] = -1;
            }
            // The last actor slot, index actorCount - 1, is not cleared here.
            for (int slot = 0; slot < actorCount - 1; slot++) {
                actorKind[slot] = -1;
            }
            for (int slot = 0; slot < 24; slot++) {
                effectKinds[slot] = -1;
            }
        }
        // Attribute bit 0x40 turns on fog only for full loads; a preview always takes the else
        // branch.
        if ((GameData.levelFlags[worldIndex][room] & 0x40) > 0 && !previewOnly) {
            darkRoomMode = ROOM_DARK;
            markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
            for (int row = 0; row < SCREEN_X; row++) {
                for (int col = 0; col < SCREEN_Y; col++) {
                    cellModes[row][col] = 0;
                }
            }
        } else {
            darkRoomMode = ROOM_LIT;
            markBlockedRect(0, 0, SCREEN_X, SCREEN_Y, false, false);
        }
        // The scan runs from the bottom-right cell back to the top-left, and each flagged tile
        // takes the next room flag bit in that order. Reversing either loop would pair saved bits
        // with different cells. Door, gift and chest numbering follow the same order.
        for (int row = 8; row >= 0; row--) {
            for (int col = 10; col >= 0; col--) {
                byte tile = levelMaps[GameData.mapIndex[worldIndex][room]][row][col];
                if (tile == 16) {
                    if ((flags & 0x800) > 0) {
                        tileMap[row][col] = tile;
                        if (!previewOnly) {
                            // The highest free effect slot is taken. With none free the tile is
                            // still kept, only without an effect.
                            for (int slot = 23; slot >= 0; slot--) {
                                if (effectKinds[slot] == -1) {
                                    effectKinds[slot] = 1;
                                    effectCols[slot] = (byte) row;
                                    effectRows[slot] = (byte) col;
                                    effectSteps[slot] = 0;
                                    effectTimers[slot] = 0;
                                    break;
                                }
                            }
                        }
                    } else {
                        tileMap[row][col] = 17;
                    }
                } else if (tile >= 34 && tile <= 38) {
                    // Only the special room of world 1 gives tiles 34 to 38 their own flag bits.
                    // Elsewhere these tiles consume no bit and all follow 0x800 together.
                    if (GameData.specialRoom == room && worldIndex == 1) {
                        bitIndex++;
                        if ((flags & 1 << bitIndex) > 0) {
                            tileMap[row][col] = tile;
                            continue;
                        }
                    } else if ((flags & 0x800) > 0) {
                        tileMap[row][col] = tile;
                        continue;
                    }
                    switch (tile) {
                        case 34:
                        case 35:
                            tileMap[row][col] = 0;
                            break;
                        case 36:
                            tileMap[row][col] = 57;
                            break;
                        case 37:
                            tileMap[row][col] = 0;
                            break;
                        case 38:
                            tileMap[row][col] = 75;
                            break;
                        default:
                            break;
                    }
                } else if (tile >= 23 && tile <= 32) {
                    // Gates stay closed while their flag bit is set
                    bitIndex++;
                    if ((flags & 1 << bitIndex) > 0) {
                        tileMap[row][col] = tile;
                    } else {
                        switch (tile) {
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                                tileMap[row][col] = 20;
                                break;
                            case 28:
                            case 29:
                            case 30:
                            case 31:
                            case 32:
                                tileMap[row][col] = 21;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (tile >= 11 && tile <= 12 || tile >= 109 && tile <= 111) {
                    bitIndex++;
                    // Both branches map door tiles 11, 12 and 109-111 to 11 when their bit is set
                    // and to 12 otherwise. Only 12 and 109-111 are recorded as doors, and only 12
                    // marks the room locked.
                    if (tile >= 109 && tile <= 111 || tile == 12) {
                        if (!previewOnly) {
                            if (tile == 12) {
                                doorOpen = true;
                            }
                            // exitCount stops at 4, so a fifth door tile overwrites the last
                            // stored position rather than running past the arrays.
                            if (exitCount < 4) {
                                exitCount++;
                            }
                            exitRows[exitCount - 1] = (byte) row;
                            exitCols[exitCount - 1] = (byte) col;
                        }
                        if ((flags & 1 << bitIndex) > 0) {
                            tileMap[row][col] = 11;
                        } else {
                            tileMap[row][col] = 12;
                        }
                    } else if ((flags & 1 << bitIndex) > 0) {
                        tileMap[row][col] = 11;
                    } else {
                        tileMap[row][col] = 12;
                    }
                    if (!previewOnly) {
                        this.hasDoor = true;
                    }
                } else if (tile >= 86 && tile <= 94) {
                    if (!previewOnly) {
                        // Each gift fills every slot from giftSlot to the end, so no -1 is left
                        // after the first gift. For example, gift tiles 88 then 90 give {2,2,2}
                        // and then {2,4,4}. giftSlot stops at 2, so further gifts overwrite the
                        // last slot.
                        for (byte slot = giftSlot; slot < 3; slot++) {
                            this.waveGhostKinds[slot] = (byte) (tile - 86);
                        }
                        if (giftSlot < 2) {
                            giftSlot++;
                        }
                    }
                    tileMap[row][col] = 48;
                } else if (tile == 98) {
                    // Random bonus chest, appears one time in four
                    if (!previewOnly) {
                        int nextInt = random.nextInt();
                        // Integer.MIN_VALUE stays negative after negation; its remainder by 100 is
                        // -48, which still counts as a hit below 25.
                        if (nextInt < 0) {
                            nextInt *= -1;
                        }
                        if (nextInt % 100 < 25) {
                            // Setting all four top bits stores rank 3 and taken 3 and writes them
                            // back to the saved room flags. The local copy changes too, so cells
                            // scanned after this one see the same bits.
                            flags |= 0xf000;
                            roomFlags[getLevelOffset(worldIndex, room)] = flags;
                            chestSpawned = 1;
                            byte slot = 0;
                            // With all 24 effect slots busy no chest effect is made and
                            // waveTimerSlot stays -1, but the three bonus types are still set to 1.
                            while (slot < 24) {
                                if (effectKinds[slot] != -1) {
                                    slot++;
                                    continue;
                                }
                                waveTimerSlot = slot;
                                effectKinds[slot] = 102;
                                effectSteps[slot] = 0;
                                effectTimers[slot] = 60;
                                break;
                            }
                            this.waveSizes[0] = 1;
                            this.waveSizes[1] = 1;
                            this.waveSizes[2] = 1;
                        }
                    }
                    tileMap[row][col] = 48;
                } else if (tile != 95 && tile != 96 && tile != 97) {
                    // Tiles -127 to -117 map to 0 to 10; for example -120 becomes 7.
                    if (tile >= -127 && tile <= -117) {
                        tileMap[row][col] = (byte) (tile - -127);
                    } else if (tile == 84) {
                        tileMap[row][col] = 10;
                    } else if (tile != 85 && tile != 119 && tile != 120 && tile != 127 && tile != -128) {
                        if (tile == 121) {
                            tileMap[row][col] = 9;
                        } else if (tile == 122) {
                            tileMap[row][col] = 10;
                        } else if (tile == 123) {
                            tileMap[row][col] = 18;
                        } else if (tile == 124) {
                            tileMap[row][col] = 20;
                        } else if (tile == 125) {
                            tileMap[row][col] = 21;
                        } else if (tile == 126) {
                            tileMap[row][col] = 19;
                        } else if (tile != 14 && tile != 15) {
                            if (tile != 64 && tile != 65) {
                                if (tile != 112 && tile != 113 && tile != 114 && (tile < 77 || tile > 83)) {
                                    if (tile >= 99 && tile <= 108) {
                                        tileMap[row][col] = 0;
                                    } else if (tile == 76) {
                                        // Movable block
                                        if (!previewOnly && this.blockCount < 5) {
                                            blockToCols[this.blockCount] = blockFromCols[this.blockCount] = (byte) row;
                                            blockToRows[this.blockCount] = blockFromRows[this.blockCount] = (byte) col;
                                            blockOffsetX[this.blockCount] = blockOffsetY[this.blockCount] = 0;
                                            this.blockCount++;
                                        }
                                        tileMap[row][col] = 0;
                                    } else if (tile >= 115 && tile <= 118) {
                                        // Enemy spawn point; kind 1 spawns three enemies
                                        if (!previewOnly) {
                                            walkerSpawnTimer = 0;
                                            bossVisible = true;
                                            // Kind is the tile minus 115, so 0 to 3.
                                            bossKind = (byte) (tile - 115);
                                            int spawnCount = 1;
                                            if (bossKind == 1) {
                                                spawnCount = 3;
                                            }
                                            // Enemies always start at actor index 0. A second
                                            // spawn tile therefore overwrites the first group
                                            // while actorsAlive keeps adding, and spawnRow
                                            // ends at the last spawn column scanned.
                                            for (byte actor = 0; actor < spawnCount; actor++) {
                                                actorsAlive++;
                                                actorTargetCol[actor] = actorCol[actor] = (byte) row;
                                                actorTargetRow[actor] = actorRow[actor] = spawnRow = (byte) col;
                                                actorPixelX[actor] = 0;
                                                actorPixelY[actor] = 0;
                                                actorFrame[actor] = 0;
                                                actorFrameTick[actor] = 0;
                                                actorKind[actor] = 10;
                                                actorBlinkTimer[actor] = 0;
                                                actorState[actor] = 1;
                                                aiStepCount[actor] = 0;
                                                aiFlag[actor] = 0;
                                                aiState[actor] = 4;
                                                actorStunTimer[actor] = 0;
                                                actorFlags[actor] = 2;
                                                actorHealth[actor] = 3;
                                            }
                                            // Actor slots after the spawned ones, up to index 7,
                                            // are cleared; this needs the actor arrays to hold at
                                            // least 8 entries.
                                            for (byte actor = (byte) spawnCount; actor < 8; actor++) {
                                                actorKind[actor] = -1;
                                            }
                                        }
                                        tileMap[row][col] = 40;
                                    } else {
                                        tileMap[row][col] = tile;
                                    }
                                } else {
                                    // Hidden items, placed while their flag bit is set
                                    bitIndex++;
                                    if (!previewOnly) {
                                        // Item numbers: 77 to 82 give 4 to 9, 83 gives 3, and 112
                                        // to 114 give 1, 2 and 0.
                                        switch (tile) {
                                            case 77:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 4);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 78:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 5);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 79:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 6);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 80:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 7);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 81:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 8);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 82:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    bossActive = true;
                                                    addItem(row, col, 9);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 83:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 3);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 112:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 1);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 113:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 2);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 114:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    addItem(row, col, 0);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        tileMap[row][col] = 0;
                                    }
                                }
                            } else {
                                // Tiles 64 and 65 stay while their bit is set and otherwise become
                                // tile 5.
                                bitIndex++;
                                if ((flags & 1 << bitIndex) > 0) {
                                    tileMap[row][col] = tile;
                                } else {
                                    tileMap[row][col] = 5;
                                }
                            }
                        } else {
                            // Tile 14 gets frame 0 and timer 5 and stays 14; tile 15 gets frame 2
                            // and timer 20 and becomes 17. If no effect slot is free the tile is
                            // still converted.
                            if (!previewOnly) {
                                for (int slot = 23; slot >= 0; slot--) {
                                    if (effectKinds[slot] == -1) {
                                        effectKinds[slot] = 1;
                                        effectCols[slot] = (byte) row;
                                        effectRows[slot] = (byte) col;
                                        effectSteps[slot] = (byte) (tile == 14 ? 0 : 2);
                                        effectTimers[slot] = (short) (tile == 14 ? 5 : 20);
                                        break;
                                    }
                                }
                            }
                            tileMap[row][col] = tile == 14 ? (byte) 14 : (byte) 17;
                        }
                    } else if (tile == 127) {
                        tileMap[row][col] = 10;
                    } else if (tile == -128) {
                        tileMap[row][col] = 0;
                    } else {
                        tileMap[row][col] = 7;
                    }
                } else {
                    // Bonus chest contents kept in the top bits of the room flags
                    if (!previewOnly) {
                        // For example, flags with 0x6000 in the top bits give rank 2 and taken 1.
                        byte bonusRank = (byte) ((flags & 0x3000) >> 12);
                        byte bonusTaken = (byte) ((flags & 0xc000) >> 14);
                        // With rank 0 chestIndex does not advance and waveSizes keep the zeros
                        // set at the top.
                        if (bonusRank != 0) {
                            // The chest effect is created only at the first chest tile. chestIndex
                            // stops at 2, so a fourth chest tile overwrites the last waveSizes
                            // entry.
                            if (chestIndex == 0) {
                                chestSpawned = 1;
                                for (byte slot = 0; slot < 24; slot++) {
                                    if (effectKinds[slot] == -1) {
                                        waveTimerSlot = slot;
                                        effectKinds[slot] = 102;
                                        // Frame is 3 - rank, so rank 3 gives frame 0, the same
                                        // frame the random chest uses.
                                        effectSteps[slot] = (byte) (3 - bonusRank);
                                        effectTimers[slot] = 60;
                                        break;
                                    }
                                }
                            }
                            switch (tile) {
                                case 95:
                                    this.waveSizes[chestIndex] = 1;
                                    break;
                                case 96:
                                    this.waveSizes[chestIndex] = 2;
                                    break;
                                case 97:
                                    this.waveSizes[chestIndex] = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Only the chest at index 3 - bonusRank is reduced, by 3 - bonusTaken.
                            // For example, rank 2 with taken 1 reduces chest 1 by 2, so a type 3
                            // there becomes 1.
                            if (chestIndex == 3 - bonusRank) {
                                this.waveSizes[chestIndex] -= 3 - bonusTaken;
                            }
                            if (chestIndex < 2) {
                                chestIndex++;
                            }
                        }
                    }
                    tileMap[row][col] = 48;
                }
            }
        }
        // The bonus event is set up only after the scan, when every chest type is known. Actors
        // are initialised last, after enemy spawns are placed.
        if (chestSpawned == 1 && !previewOnly) {
            setCellKindsMirrored(room);
        }
        if (!previewOnly) {
            initRoomActors(room);
        }
    }

    // Moves to the neighbouring room in the given direction; returns -1 if there is none.
    private final byte changeRoom(int direction) {
        // Directions 0 to 3 read routeTable columns 0 to 3 and set entry codes 6, 1, 2 and 5.
        // enterRoom turns these into the right, left, top and bottom edges.
        switch (direction) {
            case 0:
                entryDirection = 6;
                nextLevelIndex = routeTable[levelIndex][0];
                break;
            case 1:
                entryDirection = 1;
                nextLevelIndex = routeTable[levelIndex][1];
                break;
            case 2:
                entryDirection = 2;
                nextLevelIndex = routeTable[levelIndex][2];
                break;
            case 3:
                entryDirection = 5;
                nextLevelIndex = routeTable[levelIndex][3];
                break;
            // Any other direction keeps nextLevelIndex and entryDirection from the previous call.
            default:
                break;
        }
        // -1 in routeTable means no neighbour; levelIndex, the timer and the effects stay
        // unchanged.
        if (nextLevelIndex == -1) {
            return -1;
        }
        screenState = 19;
        levelIndex = nextLevelIndex;
        for (int slot = 23; slot >= 0; slot--) {
            effectKinds[slot] = -1;
        }
        enterRoom();
        return 0;
    }

    // Loads the current room and puts the player on the edge it came in from.
    private final void enterRoom() {
        loadRoom(levelIndex);
        // Only the coordinate across the edge is reset, and the other carries over. Leaving at row
        // 4 through the right edge enters at row 4, column 0. The board is 9 rows by 11 columns,
        // so the edges are rows 0 and 8 and columns 0 and 10.
        switch (entryDirection) {
            case 1:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorRow[this.playerIndex] = actorTargetRow[this.playerIndex] = 0;
                    checkpointCol = this.actorCol[this.playerIndex];
                    checkpointRow = 0;
                    break;
                }
            case 2:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorCol[this.playerIndex] = actorTargetCol[this.playerIndex] = 0;
                    checkpointCol = 0;
                    checkpointRow = this.actorRow[this.playerIndex];
                    break;
                }
            case 5:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorCol[this.playerIndex] = actorTargetCol[this.playerIndex] = 8;
                    checkpointCol = 8;
                    checkpointRow = this.actorRow[this.playerIndex];
                    break;
                }
            case 6:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorRow[this.playerIndex] = actorTargetRow[this.playerIndex] = 10;
                    checkpointCol = this.actorCol[this.playerIndex];
                    checkpointRow = 10;
                    break;
                }
            // Other entry codes leave the player and the entry cell where they were.
            default:
                break;
        }
    }

    /**
     * Integer.MIN_VALUE comes back unchanged and still negative.
     */
    public final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    // Handles an actor stepping onto a cell: pickups, gates opened with keys and locked tiles.
    private final boolean tryInteract(int actorIndex, int row, int col, int direction) {
        // Any actor can collect on a cell it can stand on. Gates and messages below apply to the
        // player only.
        if (canStandAt(row, col) && canMoveTo((byte) row, (byte) col)) {
            return true;
        }
        // Key bits: 23/28 need 0x1, 24/29 0x2, 26/31 0x4, 25/30 0x8 and 27/32 0x10, so 25 and 26
        // are not in bit order. While bossEnraged is set a held key does not open the gate, and the
        // player gets the message below instead.
        if (actorIndex == playerIndex && !bossEnraged && ((tileMap[row][col] == 23 || tileMap[row][col] == 28) && (collectedMask & 1) > 0
                || (tileMap[row][col] == 24 || tileMap[row][col] == 29) && (collectedMask & 2) > 0
                || (tileMap[row][col] == 26 || tileMap[row][col] == 31) && (collectedMask & 4) > 0
                || (tileMap[row][col] == 25 || tileMap[row][col] == 30) && (collectedMask & 8) > 0
                || (tileMap[row][col] == 27 || tileMap[row][col] == 32) && (collectedMask & 0x10) > 0)) {
            // The key is used up. Gates 23-27 open to 20 and 28-32 to 21, the same tiles loadRoom
            // gives gates whose bit is clear.
            switch (tileMap[row][col]) {
                case 23:
                    collectedMask &= ~1;
                    tileMap[row][col] = 20;
                    break;
                case 24:
                    collectedMask &= ~2;
                    tileMap[row][col] = 20;
                    break;
                case 25:
                    collectedMask &= ~8;
                    tileMap[row][col] = 20;
                    break;
                case 26:
                    collectedMask &= ~4;
                    tileMap[row][col] = 20;
                    break;
                case 27:
                    collectedMask &= ~0x10;
                    tileMap[row][col] = 20;
                    break;
                case 28:
                    collectedMask &= ~1;
                    tileMap[row][col] = 21;
                    break;
                case 29:
                    collectedMask &= ~2;
                    tileMap[row][col] = 21;
                    break;
                case 30:
                    collectedMask &= ~8;
                    tileMap[row][col] = 21;
                    break;
                case 31:
                    collectedMask &= ~4;
                    tileMap[row][col] = 21;
                    break;
                case 32:
                    collectedMask &= ~0x10;
                    tileMap[row][col] = 21;
                    break;
                default:
                    break;
            }
            // The board is marked changed and the gate is passed to clearFlagBit before the step
            // is reported as handled.
            boardChanged = true;
            clearFlagBit(worldIndex, levelIndex, (byte) row, (byte) col);
            return true;
        }
        if (actorIndex == playerIndex && (tileMap[row][col] == 28 || tileMap[row][col] == 29 || tileMap[row][col] == 31 || tileMap[row][col] == 30
                || tileMap[row][col] == 32 || tileMap[row][col] == 23 || tileMap[row][col] == 24 || tileMap[row][col] == 26 || tileMap[row][col] == 25
                || tileMap[row][col] == 27)) {
            messageType = 0;
            Object[] os = {new String()};
            // The key name goes into texts[0]: texts[3] for 23/28, texts[2] for 24/29, texts[1]
            // for 25/30, texts[4] for 26/31 and texts[5] for 27/32.
            switch (tileMap[row][col]) {
                case 23:
                case 28:
                    os[0] = Resources.texts[3];
                    break;
                case 24:
                case 29:
                    os[0] = Resources.texts[2];
                    break;
                case 25:
                case 30:
                    os[0] = Resources.texts[1];
                    break;
                case 26:
                case 31:
                    os[0] = Resources.texts[4];
                    break;
                case 27:
                case 32:
                    os[0] = Resources.texts[5];
                    break;
                default:
                    break;
            }
            message = format(Resources.texts[0], os);
            startText(0);
            return false;
        }
        if (actorIndex == playerIndex && tileMap[row][col] == 22) {
            message = Resources.texts[7];
            messageType = 0;
            startText(0);
            return false;
        }
        // Tiles 34 to 38 show texts[6] only in rooms that have a door.
        if (actorIndex == playerIndex && hasDoor && tileMap[row][col] >= 34 && tileMap[row][col] <= 38) {
            message = Resources.texts[6];
            messageType = 0;
            startText(0);
            return false;
        }
        return false;
    }

    /**
     * The menu cursor runs 0..6 and wraps both ways. Keys -6, -5 and 53 confirm the highlighted
     * entry.
     */
    private final void handleMenuKey(int eventKey) {
        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        boardChanged = true;
        // device key codes
        if (eventKey == KEY_UP) {
            if (menuSelection > 0) { menuSelection--; }
            else                 { menuSelection = 6; }
        } else if (eventKey == KEY_DOWN) {
            if (menuSelection < 6) { menuSelection++; }
            else               { menuSelection = 0; }
        } else if (eventKey == KEY_LEFT_SOFT || eventKey == KEY_FIRE || eventKey == KEY_NUM5) {
            switch (menuSelection) {
                case 0: 
                    // Entry 0 restores screenState from resumeState and restarts the clock.
                    screenState = resumeState;
                    lastFrameTime = GameClock.elapsedMillis();
                    markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                    boardChanged = true;
                    needsRedraw = true;
                    break; 
                case 1: 
                    screenState = 4;
                    menuSelection = 0;
                    needsRedraw = true;
                    break;
                case 2: 
                    // Entry 2 does nothing while bossVisible is set.
                    if (!bossVisible) { 
                        screenState = 15;
                        game.introMenu.loadSlots();
                        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                        boardChanged = true;
                        menuSelection = 0;
                    } 
                    break; 
                case 3: 
                    screenState = 25;
                    game.introMenu.loadSlots();
                    markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                    boardChanged = true;
                    menuSelection = 0;
                    break;
                case 4: 
                    screenState = 5;
                    markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                    boardChanged = true;
                    menuSelection = 0;
                    break;
                case 5:
                    // Entry 5 leaves the cursor where it is.
                    if (game.sound.soundEnabled) { game.setMusicTrack(0); }
                    game.showMainMenu();
                    break;
                case 6: 
                    screenState = 13;
                    markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                    boardChanged = true;
                    menuSelection = 0;
                    break;
            }
        } 
    }
    /**
     * Callers check bounds and tryInteract first. actorFlags 0 marks a step in progress, and the
     * states are 0 up, 1 down, 2 right, 3 left.
     */
    private final void startMove(byte actorIndex, int direction) {
        switch (direction) {
            case Canvas.UP:
                actorTargetRow[actorIndex] = (byte)(actorRow[actorIndex] - 1);
                // Up and left change the row or column at once and start the offset near the far
                // edge; cellHeight 16 gives 14 << 8 = 3584. Down and right keep the cell and start
                // at 2 << 8 = 512.
                actorPixelY[actorIndex] = (short)((cellHeight - 2) << 8);
                actorRow[actorIndex]--;
                actorFlags[actorIndex] = 0;
                actorState[actorIndex] = 0;
            break;
            case Canvas.LEFT:
                actorTargetCol[actorIndex] = (byte)(actorCol[actorIndex] - 1);
                actorPixelX[actorIndex] = (short)((cellWidth - 2) << 8);
                actorCol[actorIndex]--;
                actorFlags[actorIndex] = 0;
                actorState[actorIndex] = 3;
            break;
            case Canvas.RIGHT:
                actorTargetCol[actorIndex] = (byte)(actorCol[actorIndex] + 1);
                actorPixelX[actorIndex] = (short)(2 << 8);
                actorFlags[actorIndex] = 0;
                actorState[actorIndex] = 2;
            break;
            case Canvas.DOWN:
                actorTargetRow[actorIndex] = (byte)(actorRow[actorIndex] + 1);
                actorPixelY[actorIndex] = (short)(2 << 8);
                actorFlags[actorIndex] = 0;
                actorState[actorIndex] = 1;
            break;
            }
    }
    /**
     * Each call handles at most one direction from heldKey: -4 right, -3 left, -2 down, -1 up.
     */
    public final void applyHeldKey() {
        // Offsets are 8.8 fixed point. While the whole-pixel part of either offset is nonzero a
        // step is still animating, so input waits. State 8 also ignores input.
        if (actorPixelX[playerIndex] >> 8 != 0 || actorPixelY[playerIndex] >> 8 != 0 || actorState[playerIndex] == 8) {return;}
        if (actorStunTimer[playerIndex] != 0) { actorStunTimer[playerIndex]--;
                                                     return; }
        // device key codes for the four directions
        switch (heldKey) {
            case KEY_RIGHT:
                needsRedraw = true;
                // Any direction first ends an active selection.
                if (beamFiring) {endBeam();}
                // A press in a new direction only turns. The old facing goes to lastFacing and
                // the stun timer swallows the next three calls.
                if (actorState[playerIndex] != 2) { actorStunTimer[playerIndex] = 3;
                                                         lastFacing = actorState[playerIndex];
                                                         actorState[playerIndex] = 2;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                                                         break; }
                // The home column stays within 0..8 and the home row within 0..10, because
                // tryInteract is only reached for neighbours inside those bounds.
                if (actorTargetCol[playerIndex] < 8                                      && tryInteract(playerIndex, actorTargetCol[playerIndex] + 1, actorTargetRow[playerIndex], Canvas.RIGHT)) {
                    startMove(playerIndex, Canvas.RIGHT);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                }
                break;
            case KEY_LEFT:
                needsRedraw = true;
                if (beamFiring) {endBeam();}
                if (actorState[playerIndex] != 3) { actorStunTimer[playerIndex] = 3;
                                                         lastFacing = actorState[playerIndex];
                                                         actorState[playerIndex] = 3;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                                                         break; }
                if (actorTargetCol[playerIndex] > 0                                      && tryInteract(playerIndex, actorTargetCol[playerIndex] - 1, actorTargetRow[playerIndex], Canvas.LEFT)) {
                    startMove(playerIndex, Canvas.LEFT);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                }
                break;
            case KEY_DOWN:
                needsRedraw = true;
                if (beamFiring) {endBeam();}
                if (actorState[playerIndex] != 1) { actorStunTimer[playerIndex] = 3;
                                                         lastFacing = actorState[playerIndex];
                                                         actorState[playerIndex] = 1;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                                                         break; }
                if (actorTargetRow[playerIndex] < 10                                     && tryInteract(playerIndex, actorTargetCol[playerIndex], actorTargetRow[playerIndex] + 1, Canvas.DOWN)) {
                    startMove(playerIndex, Canvas.DOWN);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                }
                break;
            case KEY_UP:
                needsRedraw = true;
                if (beamFiring) {endBeam();}
                if (actorState[playerIndex] != 0) { actorStunTimer[playerIndex] = 3;
                                                         lastFacing = actorState[playerIndex];
                                                         actorState[playerIndex] = 0;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                                                         break; }
                if (actorTargetRow[playerIndex] > 0                                      && tryInteract(playerIndex, actorTargetCol[playerIndex], actorTargetRow[playerIndex] - 1, Canvas.UP)) {
                    startMove(playerIndex, Canvas.UP);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                }
                break;
        }
        // actorFrame 4 records that the stopped redraw was already requested, so it happens once
        // per stop.
        if (actorFlags[playerIndex] == 2 && actorFrame[playerIndex] != 4 && !beamFiring) {
            markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]],
                          redrawWidth[actorKind[playerIndex]], redrawHeight[actorKind[playerIndex]]);
            needsRedraw = true;
            actorFrame[playerIndex] = 4;
        }
    }
    private final boolean checkGoalsFilled() {
        // Only levels with flag 0x20 check their goals. The result is true whenever the flag is
        // set, whether or not the goals are filled.
        if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0) {
            byte filledGoals = 0;
            byte totalRequired = 0;
            for (byte _y = 8; _y >= 0; _y--) {
                for (byte _x = 10; _x >= 0; _x--) {
                    if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][_y][_x] == 12
                     || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][_y][_x] == 11
                     || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][_y][_x] == 109
                     || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][_y][_x] == 110
                     || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][_y][_x] == 111) {
                        totalRequired++;
                        if (tileMap[_y][_x] == 12) {filledGoals++;}
                    }
                }
            }
            // Any goal cell not showing 12 resets every goal cell to 11, zeroes goalOrderStep and sets
            // screenState 22 with a fresh cooldown of 80.
            if (filledGoals < totalRequired) {
                markCellSolid(levelIndex);
                goalOrderStep = 0;
                screenState = 22;
                cooldown = 80;
            } else {cooldown = 80; screenState = 0;}
            return true;
        } else {cooldown = 80; screenState = 0; return false;}
    }
    private final boolean findTileCell(int room, int tile) {
        // Scanning from the bottom-right corner backwards keeps the last match in row-major order.
        // The lookup uses the level's original map, not tileMap.
        for (byte _y = 8; _y >= 0; _y--) {
            for (byte _x = 10; _x >= 0; _x--) {
                if (levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x] == tile) {
                    foundRow = _y;
                    foundCol = _x;
                    return true;
                }
            }
        }
        return false;
    }
    private final void advanceTileTimer() {
        needsRedraw = true;
        cooldown--;
        // cooldown drops before the switch, so counting from 80 the first case fires on the 20th
        // call. Each search picks a cell and shows 11, then 12 seven ticks later, then 11 again
        // after seven or eight more. The search order is 12 or 11, then 109, 110, 111. Cases
        // between searches act on the cell found last.
        switch (cooldown) {
            case  0: tileMap[foundRow][foundCol] = 11;
                     dirtyCells[foundRow][foundCol] = 1;
                     cooldown = 80;
                     screenState = 0;
                     break;
            case  7: tileMap[foundRow][foundCol] = 12;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 14: if (findTileCell(levelIndex, 111)) {
                         tileMap[foundRow][foundCol] = 11;
                         dirtyCells[foundRow][foundCol] = 1;
                     }
                     else {
                         // A failed search ends the cycle early, exactly as reaching 0 does.
                         cooldown = 80;
                         screenState = 0;
                     }
                     break;
            case 15: tileMap[foundRow][foundCol] = 11;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 22: tileMap[foundRow][foundCol] = 12;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 29: if (findTileCell(levelIndex, 110)) {
                         tileMap[foundRow][foundCol] = 11;
                         dirtyCells[foundRow][foundCol] = 1;
                     }
                     else {
                        cooldown = 80;
                        screenState = 0;
                     }
                     break;
            case 30: tileMap[foundRow][foundCol] = 11;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 37: tileMap[foundRow][foundCol] = 12;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 44: if (findTileCell(levelIndex, 109)) {
                         tileMap[foundRow][foundCol] = 11;
                         dirtyCells[foundRow][foundCol] = 1;
                     }
                     else {
                         cooldown = 80;
                         screenState = 0;
                     }
                     break;
            case 45: tileMap[foundRow][foundCol] = 11;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 53: tileMap[foundRow][foundCol] = 12;
                     dirtyCells[foundRow][foundCol] = 1;
                     break;
            case 60: if (findTileCell(levelIndex, 12)) {
                         tileMap[foundRow][foundCol] = 11;
                         dirtyCells[foundRow][foundCol] = 1;
                     }
                     else if (findTileCell(levelIndex, 11)) {
                              tileMap[foundRow][foundCol] = 11;
                              dirtyCells[foundRow][foundCol] = 1;
                    }
                     else     {
                              cooldown = 80;
                              screenState = 0;
                    }
                     break;
        }
    }
    /**
     * Reads bit 0 of the current world's slot flags for the given level.
     */
    private final boolean isDialoguePending(short room) {
        if ((roomFlags[getLevelOffset(worldIndex, room)] & 1) > 0) {return true;}
        else                                                            {return false;}
    }
    /**
     * Clears one slot bit, for the given world and level, of the cell at the given row and column.
     * Without a position it clears the start bit.
     */
    private final void clearFlagBit(byte world, short room, int row, int column) {
        // Nothing changes while screenState is 33.
        if (screenState == 33) {return;}
        int bit = Resources.dialogueIndex[world][room] != - 1 ? 0 : -1;
        if (row != -1 || column != -1){
            // levelMaps holds one world at a time, so another world is loaded for the count and
            // the current world is reloaded afterwards.
            if (world != worldIndex) {loadLevelData(world);}
            // The scan runs backwards, so the counted cells are those reached up to and including
            // row, column. bit ends as that cell's number, matching setMarkBit.
            for (int _y = 8; _y >= 0; _y--) {
                for (int _x = 10; _x >= 0; _x--) {
                    byte _id = levelMaps[GameData.mapIndex[world][room]][_y][_x];
                    // only cells at or after (row, column) in scan order are counted
                    if ((_y <= row && !(_y == row && _x >= column)));
                    else                                                      {
                    if ((_id >= 23 && _id <= 32
                      || _id >= 11 && _id <= 12
                      || _id >= 109 && _id <= 111
                      || _id == 64 || _id == 65
                      || _id == 112 || _id == 113 || _id == 114
                      || _id >= 77 && _id <= 83
                      || (room == GameData.specialRoom && _id >= 34 && _id <= 38))) {
                             bit++; }}
                }
            }
        }
        // With no position given, bit keeps its start value: 0 clears bit 0, and -1 shifts by 31
        // in Java. That bit lies outside the 16-bit short, so the slot is unchanged.
        roomFlags[getLevelOffset(world, room)] &= (~(1 << bit));
        if (world != worldIndex) {loadLevelData(worldIndex);}
    }
    /**
     * Copies tiles 16 and 34..38 from the original map into tileMap and sets 0x800.
     */
    private final void activateCell(short room) {
        int bit = Resources.dialogueIndex[worldIndex][room] != -1 ? 0 : -1;
        short mask = roomFlags[getLevelOffset(worldIndex, room)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {bit++;}
                switch (_type) {
                    case 16:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 16;
                        break;
                    case 34:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 34;
                        break;
                    case 35:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 35;
                        break;
                    case 36:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 36;
                        break;
                    case 37:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 37;
                        break;
                    case 38:
                        dirtyCells[_y][_x] = 1;
                        tileMap[_y][_x] = 38;
                        break;
                }
            }
        }
        needsRedraw = true;
        // Bit 0x800 marks the opened state. clearActiveFlag removes it once all goal bits are
        // clear.
        roomFlags[getLevelOffset(worldIndex, room)] = (short)(mask | 0x800);
    }
    private final void setMarkBit(short room, int row, int column) {
        // Slot bits follow counted tile types in scan order, row 8 down to 0 and column 10 down to
        // 0. With a goal index the first counted cell gets bit 1, otherwise bit 0, so bit 0 stays
        // free for isDialoguePending. For example, counted cells at (8,10) and (8,3) take bits 1 and 2.
        // Every method that walks these bits must keep this exact scan and type list.
        int bit = Resources.dialogueIndex[worldIndex][room] != -1 ? 0 : -1;
        short mask = roomFlags[getLevelOffset(worldIndex, room)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {bit++;}
                // The slot is written only when the scan reaches the given cell. Otherwise it
                // keeps its old value.
                if (row == _y && column == _x    ) {
                    mask |= (short)(1 << bit);
                    dirtyCells[_y][_x] = 1;
                    tileMap[_y][_x] = 11;
                    needsRedraw = true;
                    roomFlags[getLevelOffset(worldIndex, room)] = mask;
                    return;
                }
            }
        }
    }
    /**
     * Runs only while doorOpen. It marks filled exits and may open the level's cell.
     */
    private final void applyPushes(short room) {
        int boxPresent = 0;
        byte cellsReady = 0;
        if (!doorOpen)             {return;}
        for (byte _i = 0; _i < exitCount; _i++) {
            int shouldMark = 0;
            if (tileMap[exitRows[_i]][exitCols[_i]] == 12) {
                cellsReady++;
                // An exit is skipped when it equals the player's home pair or a block's starting
                // pair, with the row arrays compared against the column arrays as written. With no
                // blocks, every filled exit not under the player is marked.
                if (actorTargetCol[playerIndex] != exitRows[_i] || actorTargetRow[playerIndex] != exitCols[_i]) {
                    for (byte _o = 0; _o < blockCount; _o++) {
                        if (exitRows[_i] ==blockFromCols[_o] && exitCols[_i] == blockFromRows[_o]) {
                            shouldMark = 0;
                            break; }
                        else                                                                              {shouldMark = 1;}
                    }
                    if (blockCount == 0)                              {shouldMark = 1;}
                }
                if (shouldMark == 1) {
                    if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0)
                        if (--goalOrderStep < 0) {goalOrderStep = 0;}
                    boxPresent = 1;
                    needsRedraw = true;
                    setMarkBit(room, exitRows[_i], exitCols[_i]);
                }
            }
        }
        // The cell opens only if this call marked at least one exit and every exit shows tile 12.
        if (boxPresent == 1 && cellsReady == exitCount) {activateCell(room);}
    }
    /**
     * Reverts the opened tiles once every goal bit is clear, then drops 0x800.
     */
    private final void clearActiveFlag(short room) {
        int bit = Resources.dialogueIndex[worldIndex][room] != -1 ? 0 : -1;
        int goalTotal = 0;
        int goalsClear = 0;
         short mask = roomFlags[getLevelOffset(worldIndex, room)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {
                    bit++;
                    if (_type >= 11 && _type <= 12
                     || _type >= 109 && _type <= 111){
                        goalTotal++;
                        if ((mask & (1 << bit)) == 0)   {goalsClear++;}
                    }
                }
            }
        }
        // True when no goal cell has its bit set. This also holds for a level with no goal cells,
        // since 0 equals 0.
        if (goalTotal == goalsClear) {
            for (int _y = 8; _y >= 0; _y--) {
                for (int _x = 10; _x >= 0; _x--) {
                    if ((tileMap[_y][_x] >= 34 && tileMap[_y][_x] <= 38)
                     || (tileMap[_y][_x] == 16)) {
                        switch (tileMap[_y][_x]) {
                            case 16: tileMap[_y][_x] = 17; break;
                            case 34:
                            case 35: tileMap[_y][_x] = 0; break;
                            // Tile 37 also converts the cell to its left: 36 becomes 57 and 38
                            // becomes 75.
                            case 37: dirtyCells[_y][_x - 1] = 1;
                                           if (levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x - 1] == 36)
                                                tileMap[_y][_x - 1] = 57;
                                           else if (levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x - 1] == 38)
                                                tileMap[_y][_x - 1] = 75;
                                           tileMap[_y][_x] = 0; break;
                       }
                        dirtyCells[_y][_x] = 1;
                    }
                    needsRedraw = true;
                    roomFlags[getLevelOffset(worldIndex, room)] &= (~0x800);
                }
            }
            // With bossEnraged, opening the tiles also sets screenState 31.
            if (bossEnraged) {screenState = 31;}
        }
    }
    /**
     * Resets every goal cell (11, 12, 109..111) to tile 11 and sets its bit, keeping the slot's
     * other bits.
     */
    private final void markCellSolid(short room) {
        int bit = Resources.dialogueIndex[worldIndex][room] != -1 ? 0 : -1;
        short mask = roomFlags[getLevelOffset(worldIndex, room)];
         for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                  byte _type = levelMaps[GameData.mapIndex[worldIndex][room]][_y][_x];
                  if (_type >= 23 && _type <= 32
                    || _type >= 11 && _type <= 12
                    || _type >= 109 && _type <= 111
                    || _type == 64 || _type == 65
                    || _type == 112 || _type == 113 || _type == 114
                    || _type >= 77 && _type <= 83) {
                      bit++;
                      if ((_type >= 109 && _type <= 111)
                       || _type == 12 || ( _type == 11)){
                          mask |= (1 << bit);
                          tileMap[_y][_x] = 11;
                          dirtyCells[_y][_x] = 1;
                   }}
            }
        }
        roomFlags[getLevelOffset(worldIndex, room)] = mask;
    }

  /**
   * Advances one actor by one tick: death handling, sub-cell movement, contact with the player,
   * then tile effects once the actor is at rest on a cell. The parameter is the actor index.
   */
  private final void updateActor(int actorIndex) {
    // State 8 is dying. With flags 2, the first pass sets gameMode to 1 and uses up a reserve
    // life, and the next pass resets it to 0 and restarts the level.
    if (actorState[actorIndex] == 8) {
      if (beamFiring) {
        endBeam();
      }

      actorBlinkTimer[actorIndex] = 0;
      actorDrawVariant[actorIndex] = 1;
      // While mid-move the sprite still overlaps one extra cell, hence the +1 when an offset is
      // nonzero.
      markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]], redrawWidth[actorKind[actorIndex]]
              + (this.actorPixelX[actorIndex] >> 8 == 0 ? 0 : 1), redrawHeight[actorKind[actorIndex]] + (actorPixelY[actorIndex] >> 8 == 0 ? 0 : 1));
      if (actorFlags[actorIndex] == 2 && gameMode == 0) {
        gameMode++;
        actorState[actorIndex] = 8;
        actorFlags[actorIndex] = 1;
        actorFrame[actorIndex] = 0;
        actorFrameTick[actorIndex] = 0;
        needsRedraw = true;
        reserveLives--;
        checkGameOver();
      } else if (actorFlags[actorIndex] == 2 && gameMode == 1) {
        gameMode = 0;
        restartLevel(actorIndex, worldIndex, restartMode, 0);
        screenState = 37;
      }

    } else {
      if (actorFlags[actorIndex] == 2
              && (actorState[actorIndex] == 7 || actorState[actorIndex] == 6 || actorState[actorIndex] == 5 || actorState[actorIndex] == 4)) {
        needsRedraw = true;
      }

      // actorSpeeds is indexed by actorKind - 1, so a moving non-player actor needs a slot of at
      // least 1.
      short speed = (short) (actorIndex == playerIndex ? (int) playerSpeed : GameData.actorSpeeds[actorKind[actorIndex] - 1]);
      // Non-player actors crawl at 1 pixel a tick in world 0, or when bossKills and levelStep are
      // both 0 and the boss is hidden.
      if (actorIndex != playerIndex && (worldIndex == 0 || bossKills == 0 && levelStep == 0) && !bossVisible) {
        speed = 256;
      }

      // remember the sub-cell offsets from before this step
      actorPrevPixelX[actorIndex] = actorPixelX[actorIndex];
      actorPrevPixelY[actorIndex] = actorPixelY[actorIndex];
      // Flag 0x40 freezes the actor in place and also keeps it out of the hit test below.
      if ((actorFlags[actorIndex] & 0x40) <= 0) {
        if (this.actorPixelX[actorIndex] >> 8 != 0) {
          // A sprite between two cells covers one extra cell in its direction of travel, so the
          // repainted area is one cell wider here and one cell taller in the vertical branch.
          markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]],
                  redrawWidth[actorKind[actorIndex]] + 1, redrawHeight[actorKind[actorIndex]]);
          if (actorCol[actorIndex] < this.actorTargetCol[actorIndex]) {
            if (actorIndex == playerIndex) {
              lastFacing = 2;
            }

            this.actorPixelX[actorIndex] += speed;
            // The column only advances once the offset reaches a full cell. With cellWidth 16 and
            // speed 768, that takes 6 ticks (3, 6, ... 18 pixels).
            if (this.actorPixelX[actorIndex] >> 8 >= this.cellWidth) {
              this.actorPixelX[actorIndex] = 0;
              ++actorCol[actorIndex];
            }
          } else {
            if (actorIndex == playerIndex) {
              lastFacing = 3;
            }

            // Moving left or up only runs the offset back down to 0 and never changes actorCol, so
            // the column must already hold the destination cell when the move begins.
            this.actorPixelX[actorIndex] -= speed;
            if (this.actorPixelX[actorIndex] >> 8 <= 0) {
              this.actorPixelX[actorIndex] = 0;
            }
          }

          needsRedraw = true;
        } else if (actorPixelY[actorIndex] >> 8 != 0) {
          markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]],
                  redrawWidth[actorKind[actorIndex]], redrawHeight[actorKind[actorIndex]] + 1);
          if (actorRow[actorIndex] < this.actorTargetRow[actorIndex]) {
            if (actorIndex == playerIndex) {
              lastFacing = 1;
            }

            actorPixelY[actorIndex] += speed;
            if (actorPixelY[actorIndex] >> 8 >= this.cellHeight) {
              actorPixelY[actorIndex] = 0;
              ++actorRow[actorIndex];
            }
          } else {
            if (actorIndex == playerIndex) {
              lastFacing = 0;
            }

            actorPixelY[actorIndex] -= speed;
            if (actorPixelY[actorIndex] >> 8 <= 0) {
              actorPixelY[actorIndex] = 0;
            }
          }

          needsRedraw = true;
        }
      }

      // another actor touching the player costs the player a life
      if (actorIndex != playerIndex && (actorDrawVariant[playerIndex] & 1) > 0 && actorState[playerIndex] != 8 && actorBlinkTimer[playerIndex] == 0 && !bossEnraged
              && actorBlinkTimer[playerIndex] == 0 && (actorFlags[actorIndex] & 0x40) == 0
              && abs(actorCol[actorIndex] * cellWidth + (actorPixelX[actorIndex] >> 8) - actorCol[playerIndex] * cellWidth - (actorPixelX[playerIndex] >> 8)) < 16
              && abs(actorRow[actorIndex] * cellHeight + (actorPixelY[actorIndex] >> 8) - actorRow[playerIndex] * cellHeight - (actorPixelY[playerIndex] >> 8)) < 12) {
        // While lives remain, the player blinks for 80 ticks, which blocks further hits. On the
        // last life, the state before dying is kept in lastFacing and the player enters state 8.
        if (--actorHealth[playerIndex] > 0) {
          boardChanged = true;
          actorBlinkTimer[playerIndex] = 80;
          needsRedraw = true;
        } else {
          resumeAtCheckpoint = true;
          lastFacing = actorState[playerIndex];
          actorState[playerIndex] = 8;
          actorFlags[playerIndex] = 1;
          actorFrame[playerIndex] = 0;
          actorFrameTick[playerIndex] = 0;
          needsRedraw = true;
        }
      }

      // Reached only once both offsets are whole-cell aligned.
      if (this.actorPixelX[actorIndex] >> 8 == 0 && actorPixelY[actorIndex] >> 8 == 0) {
        if (actorFlags[actorIndex] != 2 || actorBlinkTimer[playerIndex] > 0) {
          markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]],
                  redrawWidth[actorKind[actorIndex]], redrawHeight[actorKind[actorIndex]]);
        }

        // Tile effects fire only when the actor was already at rest before this tick, not on the
        // tick it arrives.
        if (this.actorPrevPixelX[actorIndex] >> 8 == 0 && actorPrevPixelY[actorIndex] >> 8 == 0) {
          if (actorFlags[actorIndex] == 2 && this.actorPixelX[actorIndex] >> 8 == 0 && actorPixelY[actorIndex] >> 8 == 0 && actorIndex == playerIndex) {
            // Map codes 121 to 126 are screen edges, which move the player to the opposite side
            // without changing level.
            if (!bossEnraged
                    && (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] >= 121
                            && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] <= 125
                    || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 126)) {
              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 125
                      && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 121) {
                if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 122) {
                  if (actorRow[actorIndex] == 0) {
                    actorRow[actorIndex] = 10;
                    actorTargetRow[actorIndex] = 10;
                    // heldKey is set to a negative entry code only for the applyHeldKey call
                    // and then put back. Codes -1, -2, -3 and -4 pair with player states 0, 1, 3
                    // and 2, the same mapping the level switch below uses.
                    int savedMode = heldKey;
                    heldKey = KEY_UP;
                    actorState[playerIndex] = 0;
                    applyHeldKey();
                    heldKey = savedMode;
                    screenState = 19;
                    edgeWarped = true;
                  } else {
                    actorRow[actorIndex] = 0;
                    actorTargetRow[actorIndex] = 0;
                    int savedMode = heldKey;
                    heldKey = KEY_DOWN;
                    actorState[playerIndex] = 1;
                    applyHeldKey();
                    heldKey = savedMode;
                    screenState = 19;
                    edgeWarped = true;
                  }
                } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 123
                        && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 126) {
                  if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 124 && actorState[playerIndex] == 0) {
                    actorRow[actorIndex] = 9;
                    actorTargetRow[actorIndex] = 9;
                    screenState = 19;
                    edgeWarped = true;
                  }
                } else if (actorState[playerIndex] == 1 && heldKey == KEY_DOWN && actorStunTimer[playerIndex] == 0) {
                  // 9 by 11 cells repaints the whole board.
                  markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                  needsRedraw = true;
                  actorRow[actorIndex] = 1;
                  actorTargetRow[actorIndex] = 1;
                  int savedMode = heldKey;
                  heldKey = KEY_DOWN;
                  actorState[playerIndex] = 1;
                  applyHeldKey();
                  heldKey = savedMode;
                  screenState = 19;
                  edgeWarped = true;
                }
              } else if (actorCol[actorIndex] == 0) {
                actorCol[actorIndex] = 8;
                actorTargetCol[actorIndex] = 8;
                int savedMode = heldKey;
                heldKey = KEY_LEFT;
                actorState[playerIndex] = 3;
                applyHeldKey();
                heldKey = savedMode;
                screenState = 19;
                edgeWarped = true;
              } else {
                actorCol[actorIndex] = 0;
                actorTargetCol[actorIndex] = 0;
                int savedMode = heldKey;
                heldKey = KEY_RIGHT;
                actorState[playerIndex] = 2;
                applyHeldKey();
                heldKey = savedMode;
                screenState = 19;
                edgeWarped = true;
              }
            } else if (actorRow[actorIndex] == 0 && actorState[actorIndex] == 0 && actorStunTimer[playerIndex] == 0) {
              if (changeRoom(0) != -1) {
                // Only tile codes 0 to 21 accept the player. For any other code, including
                // negative ones, the row steps back one and home follows.
                if (tileMap[actorCol[actorIndex]][actorRow[actorIndex]] <= 21 && tileMap[actorCol[actorIndex]][actorRow[actorIndex]] >= 0) {
                  int savedMode = heldKey;
                  heldKey = KEY_UP;
                  actorState[playerIndex] = 0;
                  applyHeldKey();
                  heldKey = savedMode;
                } else {
                  this.actorTargetRow[actorIndex] = --actorRow[actorIndex];
                }
              }
            } else if (!bossEnraged && tileMap[actorCol[actorIndex]][actorRow[actorIndex]] == 20 && actorStunTimer[playerIndex] == 0) {
              if (changeRoom(0) != -1) {
                if (tileMap[actorCol[actorIndex]][actorRow[actorIndex]] <= 21 && tileMap[actorCol[actorIndex]][actorRow[actorIndex]] >= 0) {
                  int savedMode = heldKey;
                  heldKey = KEY_UP;
                  actorState[playerIndex] = 0;
                  applyHeldKey();
                  heldKey = savedMode;
                } else {
                  this.actorTargetRow[actorIndex] = --actorRow[actorIndex];
                }
              }
            } else if ((tileMap[actorCol[actorIndex]][actorRow[actorIndex]] == 18 || tileMap[actorCol[actorIndex]][actorRow[actorIndex]] == 19)
                    && actorState[playerIndex] == 1 && heldKey == KEY_DOWN && !bossEnraged && actorStunTimer[playerIndex] == 0) {
              if (changeRoom(1) != -1) {
                if (tileMap[actorCol[actorIndex]][actorRow[actorIndex]] > 21 || tileMap[actorCol[actorIndex]][actorRow[actorIndex]] < 0) {
                  this.actorTargetRow[actorIndex] = ++actorRow[actorIndex];
                }

                actorStunTimer[playerIndex] = 0;
                int savedMode = heldKey;
                heldKey = KEY_DOWN;
                actorState[playerIndex] = 1;
                applyHeldKey();
                heldKey = savedMode;
              }
            } else if (actorRow[actorIndex] == 10 && actorState[actorIndex] == 1 && actorStunTimer[playerIndex] == 0) {
              changeRoom(actorState[actorIndex]);
              if (tileMap[actorCol[actorIndex]][actorRow[actorIndex]] > 21 || tileMap[actorCol[actorIndex]][actorRow[actorIndex]] < 0) {
                this.actorTargetRow[actorIndex] = ++actorRow[actorIndex];
              }

              int savedMode = heldKey;
              heldKey = KEY_DOWN;
              actorState[playerIndex] = 1;
              applyHeldKey();
              heldKey = savedMode;
            } else if (actorCol[actorIndex] == 0 && actorState[actorIndex] == 3 && actorStunTimer[playerIndex] == 0) {
              int savedMode = heldKey;
              changeRoom(actorState[actorIndex]);
              heldKey = KEY_LEFT;
              actorState[playerIndex] = 3;
              applyHeldKey();
              heldKey = savedMode;
            } else if (actorCol[actorIndex] == 8 && actorState[actorIndex] == 2 && actorStunTimer[playerIndex] == 0) {
              int savedMode = heldKey;
              changeRoom(actorState[actorIndex]);
              heldKey = KEY_RIGHT;
              actorState[playerIndex] = 2;
              applyHeldKey();
              heldKey = savedMode;
            }
          }
        } else {
          // On arrival, any flag value other than 1 or 2 becomes 2.
          if (actorFlags[actorIndex] != 2 && actorFlags[actorIndex] != 1) {
            actorFlags[actorIndex] = 2;
          }

          needsRedraw = true;
          if (actorIndex == playerIndex) {
            this.collectItems(actorIndex);
            if (tileMap[actorCol[actorIndex]][actorRow[actorIndex]] == 11) {
              // on some levels these tiles must be stepped on in a fixed order
              if ((GameData.levelFlags[worldIndex][levelIndex] & 32) > 0) {
                if ((levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 12
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 11) && goalOrderStep == 0
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 109 && goalOrderStep == 1
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 110 && goalOrderStep == 2
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 111 && goalOrderStep == 3) {
                  ++goalOrderStep;
                  tileMap[actorCol[actorIndex]][actorRow[actorIndex]] = 12;
                  clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
                  this.clearActiveFlag(levelIndex);
                } else {
                  this.markCellSolid(levelIndex);
                  goalOrderStep = 0;
                  screenState = 22;
                  cooldown = 80;
                }
              } else {
                tileMap[actorCol[actorIndex]][actorRow[actorIndex]] = 12;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
                this.clearActiveFlag(levelIndex);
              }
            } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 85
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 119
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 120
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != 127
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] != -128) {
              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] >= 99
                      && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] <= 108 && !bossEnraged) {
                // Map codes 99 to 108 select message 0 to 9 and its type for the current world.
                this.message = GameData.texts[levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] - 99];
                messageType = GameData.messageTypes[worldIndex][levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] - 99];
                this.startText(0);
                needsRedraw = true;
              }
            } else {
              // the player stands on an exit tile: move to the linked level
              if (bossEnraged) {
                return;
              }

              short[] levelLinks = GameData.levelLinks;
              short linkIndex = levelIndex;
              // Links for all worlds share one flat table. Each earlier world's level count is
              // added, e.g. worldIndex 2 with 5 and 7 levels in worlds 0 and 1 gives levelIndex +
              // 12.
              for (byte world = 0; world < worldIndex; ++world) {
                linkIndex += GameData.routeCounts[world];
              }

              // The target is read before worldIndex changes below, so it always comes from the
              // link table of the world being left. A value of -1 means the exit leads nowhere and
              // the player stays put.
              short targetLevel = levelLinks[linkIndex];
              if (targetLevel == -1) {
                return;
              }

              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 119) {
                menuSelection = 0;
                score = 60;
                if (worldIndex == 0) {
                  screenState = 38;
                  collectedMask = 0;
                  coinCount = 0;
                  actorHealth[playerIndex] = 6;
                  reserveLives = 5;

                  for (byte i = 0; i < 4; ++i) {
                    this.ghostsLeft[i] = shownGhostsLeft[i] = Resources.ghostsToCatch[bossKills][levelStep][i];
                  }
                } else {
                  screenState = 2;
                }

                ++worldIndex;
                // Worlds after 0 wrap within 1 to 3. World 0 is never re-entered this way, and the
                // first exit from it resets coins, items, lives to 6, reserveLives to 5 and the start
                // counts.
                if (worldIndex > 3) {
                  worldIndex = 1;
                }

                this.loadLevelData(worldIndex);
              } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[actorIndex]][actorRow[actorIndex]] == 120) {
                menuSelection = 0;
                score = 60;
                screenState = 2;
                --worldIndex;
                if (worldIndex < 1) {
                  worldIndex = 3;
                }

                this.loadLevelData(worldIndex);
              }

              this.nextLevelIndex = targetLevel;
              levelIndex = targetLevel;
              int savedMode = this.heldKey;
              // The board is 9 columns by 11 rows, so the player reappears on the opposite edge:
              // leaving by the top (states 0/4) enters at row 10, the bottom at row 0, the right
              // (2/6) at column 0, the left (3/7) at column 8. startCol and startRow hold the new
              // column and row here.
              switch (actorState[playerIndex]) {
                case 0:
                case 4:
                  heldKey = KEY_UP;
                  startCol = actorCol[playerIndex];
                  startRow = 10;
                  break;
                case 1:
                case 5:
                  heldKey = KEY_DOWN;
                  startCol = actorCol[playerIndex];
                  startRow = 0;
                  break;
                case 2:
                case 6:
                  heldKey = KEY_RIGHT;
                  startCol = 0;
                  startRow = actorRow[playerIndex];
                  break;
                case 3:
                case 7:
                  heldKey = KEY_LEFT;
                  startCol = 8;
                  startRow = actorRow[playerIndex];
                  break;
                default:
                  break;
              }

              this.actorTargetCol[playerIndex] = actorCol[playerIndex] = startCol;
              this.actorTargetRow[playerIndex] = actorRow[playerIndex] = startRow;
              actorPixelY[this.playerIndex] = 0;
              actorPixelX[playerIndex] = 0;
              this.needsRedraw = true;
              this.resumeAtCheckpoint = false;
              this.checkpointLevel = this.levelIndex;
              this.checkpointCol = startCol;
              this.checkpointRow = startRow;

              // All actor slots and all 24 effect slots are freed before loadRoom, so the new
              // stage starts with no leftover actors or effects.
              for (byte slot = 0; slot < this.slotCount; ++slot) {
                this.actorKind[slot] = -1;
              }

              for (byte slot = 0; slot < 24; ++slot) {
                this.effectKinds[slot] = -1;
              }

              loadRoom(levelIndex);
              // The tile event only runs when no timed transition is pending. Both 119 and 120
              // exits set screenState.
              if (screenState == 0) {
                this.triggerTileEvent();
              }

              applyHeldKey();
              heldKey = savedMode;
              this.needsRedraw = true;
              return;
            }
          }
        }
      }

    }
  }

  /**
   * Picks up every item in the 16 item slots that lies on the actor's cell. itemKinds holds the
   * item kind, and -1 marks an empty slot.
   */
  private final void collectItems(int actorIndex) {
    if (!bossEnraged) {
      for (int i = 0; i < 16; ++i) {
        if (itemKinds[i] != -1 && actorCol[actorIndex] == itemCols[i] && actorRow[actorIndex] == itemRows[i]) {
          switch (itemKinds[i]) {
            case 0:
            case 1:
            case 2:
              // Coins cap at 5. At the cap the coin stays on the board.
              if (coinCount < 5) {
                ++coinCount;
                boardChanged = true;
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 3:
              ++reserveLives;
              itemKinds[i] = -1;
              clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              break;
            case 4:
              boardChanged = true;
              // Kinds 4 to 8 each own one bit of collectedMask, 1 shifted by (kind - 4). A second
              // copy of a held item stays on the board.
              if ((collectedMask & 1) == 0) {
                collectedMask = (short) (collectedMask | 1);
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 5:
              boardChanged = true;
              if ((collectedMask & 2) == 0) {
                collectedMask = (short) (collectedMask | 2);
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 6:
              boardChanged = true;
              if ((collectedMask & 4) == 0) {
                collectedMask = (short) (collectedMask | 4);
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 7:
              boardChanged = true;
              if ((collectedMask & 8) == 0) {
                collectedMask = (short) (collectedMask | 8);
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 8:
              boardChanged = true;
              if ((collectedMask & 16) == 0) {
                collectedMask = (short) (collectedMask | 16);
                itemKinds[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[actorIndex], actorRow[actorIndex]);
              }
              break;
            case 9:
              // with five coins collected this item turns every active actor into an effect
              if (coinCount == 5) {
                coinCount = 0;
                needsRedraw = true;
                bossEnraged = true;
                returnRoom = levelIndex;
                returnTileset = tilesetIndex;
                baseCol = actorCol[playerIndex];
                baseRow = actorRow[playerIndex];
                spawnActorSlots[2] = -1;
                spawnActorSlots[1] = -1;
                spawnActorSlots[0] = -1;
                spawnEffectSlots[2] = -1;
                spawnEffectSlots[1] = -1;
                spawnEffectSlots[0] = -1;

                for (byte slot = 0; slot < slotCount + extraSlots; ++slot) {
                  if (actorKind[slot] != -2 && actorKind[slot] != -3) {
                    if (actorKind[slot] != -1) {
                      markDirtyRect(actorCol[slot] - redrawOffsetX[actorKind[slot]], actorRow[slot] - redrawOffsetY[actorKind[slot]],
                              redrawWidth[actorKind[slot]] + (this.actorPixelX[slot] >> 8 == 0 ? 0 : 1), redrawHeight[actorKind[slot]]
                                      + (this.actorPixelY[slot] >> 8 == 0 ? 0 : 1));
                      actorKind[slot] = -1;
                      int free = this.indexOfByte(effectKinds, 24, -1);
                      if (free != -1) {
                        effectKinds[free] = 0;
                        effectTimers[free] = 5;
                        effectSteps[free] = 0;
                        effectCols[free] = actorCol[slot];
                        effectRows[free] = actorRow[slot];
                      }
                    }
                  } else {
                    actorKind[slot] = -1;
                  }
                }

                itemKinds[i] = 10;
              }
              break;
            case 13:
              ++actorHealth[playerIndex];
              // Lives cap at 6. At the cap the item is left on the board.
              if (actorHealth[playerIndex] > 6) {
                actorHealth[playerIndex] = 6;
              } else {
                itemKinds[i] = -1;
              }
              break;
            default:
              break;
          }
        }
      }

    }
  }

    private final void paintStatusBar(Graphics g)
    {
        // hudIconsImage is a vertical strip of 10 equal frames; each icon below clips to one frame
        // cell and shifts the image up by sh * k to show frame k.
        int w = hudIconsImage.getWidth();
        int sh = hudIconsImage.getHeight() / 10;
        g.setClip(0, 0, getWidth(), getHeight());
        // The strips left and right of the board, where a text box or a soft key label was drawn
        g.setColor(0);
        g.fillRect(0, originY, originX, getHeight() - originY);
        g.fillRect(originX + 9 * cellWidth, originY, getWidth() - originX - 9 * cellWidth, getHeight() - originY);
        g.setColor(0x52, 0x52, 0x52);
        g.fillRect(0, 0, getWidth(), originY);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(String.valueOf(coinCount), coinIconX + w + 4, coinIconY, Graphics.LEFT | Graphics.TOP);
        g.drawString(String.valueOf(reserveLives), livesIconX + w + 4, livesIconY, Graphics.LEFT | Graphics.TOP);
        g.setClip(coinIconX, coinIconY, w, sh);
        g.drawImage(hudIconsImage, coinIconX, coinIconY - sh, Graphics.LEFT | Graphics.TOP);
        g.setClip(livesIconX, livesIconY, w, sh);
        g.drawImage(hudIconsImage, livesIconX, livesIconY - (sh * 2), Graphics.LEFT | Graphics.TOP);
        // The clip covers one half of the slider image and the draw is shifted up by that half, so
        // the lower half shows as the empty track.
        g.setClip(healthBarX, healthBarY, healthBarImage.getWidth(), healthBarImage.getHeight() >> 1);
        g.drawImage(healthBarImage, healthBarX, healthBarY - (healthBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        // When the blink timer modulo 6 is above 3, the bar shows one extra sixth, so the next
        // step flashes. A negative timer gives a remainder of 3 or less and takes the first
        // branch.
        if(actorBlinkTimer[playerIndex] % 6 <= 3)
        {
            // The upper half is the filled bar, clipped to actorHealth sixths of the width. For
            // example, a width of 60 and a counter of 4 give 60 - 10 * 2 = 40 pixels.
            g.setClip(
                    healthBarX,
                    healthBarY,
                    healthBarImage.getWidth() - (healthBarImage.getWidth() / 6) * (6 - actorHealth[playerIndex]),
                    healthBarImage.getHeight() >> 1);
            g.drawImage(healthBarImage, healthBarX, healthBarY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            g.setClip(
                    healthBarX,
                    healthBarY,
                    healthBarImage.getWidth() - (healthBarImage.getWidth() / 6) * (6 - actorHealth[playerIndex] - 1),
                    healthBarImage.getHeight() >> 1);
            g.drawImage(healthBarImage, healthBarX, healthBarY, Graphics.LEFT | Graphics.TOP);
        }
        // Each of bits 0 to 4 of collectedMask shows one icon, using frames 3 to 7 of the strip at
        // its own position.
        if((collectedMask & 1) > 0)
        {
            g.setClip(keyIcon1X, keyIcon1Y, w, sh);
            g.drawImage(
                    hudIconsImage,
                    keyIcon1X,
                    keyIcon1Y - (sh * 3),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 2) > 0)
        {
            g.setClip(keyIcon2X, keyIcon2Y, w, sh);
            g.drawImage(
                    hudIconsImage,
                    keyIcon2X,
                    keyIcon2Y - (sh * 4),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 4) > 0)
        {
            g.setClip(keyIcon3X, keyIcon3Y, w, sh);
            g.drawImage(
                    hudIconsImage,
                    keyIcon3X,
                    keyIcon3Y - (sh * 5),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 8) > 0)
        {
            g.setClip(keyIcon4X, keyIcon4Y, w, sh);
            g.drawImage(
                    hudIconsImage,
                    keyIcon4X,
                    keyIcon4Y - (sh * 6),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 16) > 0)
        {
            g.setClip(keyIcon5X, keyIcon5Y, w, sh);
            g.drawImage(
                    hudIconsImage,
                    keyIcon5X,
                    keyIcon5Y - (sh * 7),
                    Graphics.LEFT | Graphics.TOP);
        }
        // The whole screen is filled only while screenState is 1 or 2.
        if(screenState == 2 || screenState == 1)
        {
            g.setColor(2046820352);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    private final void paintBlocks(Graphics g)
    {
        byte blocks;
        // Bits 12 and 13 of the cell flags give a count from 0 to 3. For example, 0x2000 gives 2,
        // so indexes 1 and 2 are checked below.
        blocks = (byte) ((roomFlags[getLevelOffset(worldIndex, levelIndex)] & 12288) >> 12);
        if(blocks > 0)
        {
            if(waveSizes[3 - blocks] != 0)
            {
                for(byte i = (byte) (3 - blocks); i < 3; i++)
                {
                    if(waveGhostKinds[i] == 0 || waveGhostKinds[i] == 1 || waveGhostKinds[i] == 2 || waveGhostKinds[i] == 8)
                    {
                        short clipX = (short) (originX + cellWidth * 7);
                        short clipY = (short) (originY + cellHeight * 9);
                        g.setClip(clipX + (cellWidth >> 1), clipY, cellWidth, cellHeight * 2);
                        g.drawImage(
                                pickupsImage, clipX + (cellWidth >> 1), clipY - (cellHeight * 11), Graphics.LEFT | Graphics.TOP);
                        // The second banner frame is laid over the top cell only while blinkPhase
                        // is false, which makes it flash.
                        if(!blinkPhase)
                        {
                            g.setClip(clipX + (cellWidth >> 1), clipY, cellWidth, cellHeight);
                            g.drawImage(
                                    pickupsImage, clipX + (cellWidth >> 1), clipY - (cellHeight * 14), Graphics.LEFT | Graphics.TOP);
                        }
                        markDirtyRect(7, 9, 2, 2);
                    }
                }
            }
        }
    }

    private final void paintDropIndicator(Graphics g)
    {
        // A caughtGhostKind of -1 means no drop is shown. updateDrop returns early on the same value.
        if(caughtGhostKind == -1)
        {
            return;
        }
        int x = originX + cellWidth * 4;
        markDirtyRect(4, 9, 3, 2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int fontHeight = g.getFont().getHeight();
        Object[] params = {new Byte(shownGhostsLeft[(int) caughtGhostKind])};
        // Resources.texts[146] takes %0 as the remaining backup count. The text is moved down by
        // cellHeight - fontHeight so it sits at the bottom of the cell.
        drawFormatted(
                g,
                Resources.texts[146],
                params,
                x + cellWidth,
                getHeight() - dropIndicatorHeight + (cellHeight - fontHeight),
                Graphics.LEFT | Graphics.TOP);
        params = null;
        // dropIndicatorHeight is the visible height in pixels, so the icon slides up from the
        // bottom edge as it grows. ghostCounterImage is a horizontal strip with one frame of cellWidth per index.
        g.setClip(x, getHeight() - dropIndicatorHeight, cellWidth, dropIndicatorHeight);
        g.drawImage(ghostCounterImage, x - (cellWidth * caughtGhostKind), getHeight() - dropIndicatorHeight, Graphics.LEFT | Graphics.TOP);
    }

    private final void updateDrop()
    {
        if(caughtGhostKind == -1)
        {
            return;
        }
        needsRedraw = true;
        // The slide-out starts only when tickDivider is 0, so a 30-tick cycle that has started
        // always finishes before the indicator hides.
        if(shownGhostsLeft[(int) caughtGhostKind] <= ghostsLeft[(int) caughtGhostKind] && tickDivider == 0)
        {
            if(dropIndicatorHeight > 0 && tickDivider == 0)
            {
                if(--dropIndicatorHeight <= 0)
                {
                    // In world 0 the indicator stays selected once it has slid out, and the
                    // level-advance code below never runs.
                    if(worldIndex == 0)
                    {
                        return;
                    }
                    caughtGhostKind = -1;
                    dropIndicatorHeight = tickDivider = 0;
                    // The next level step is loaded only when all four ghostsLeft have reached
                    // zero.
                    if((ghostsLeft[0] + ghostsLeft[1] + ghostsLeft[2] + ghostsLeft[3]) == 0)
                    {
                        for(byte i = 0; i < 4; i++)
                        {
                            ghostsLeft[i] = Resources.ghostsToCatch[bossKills][levelStep][i];
                        }
                        levelIndex = Resources.levelStartIndex[bossKills][levelStep];
                        nextLevelIndex = levelIndex;
                        if(worldIndex != Resources.levelWorldIndex[bossKills][levelStep])
                        {
                            worldIndex = Resources.levelWorldIndex[bossKills][levelStep];
                            loadLevelData(worldIndex);
                        }
                        ++levelStep;
                        // After the last step for this bossKills value, the step wraps to 0 and
                        // screenState is set to 34. Otherwise screenState is 33 and the player is
                        // reset.
                        if(levelStep >= Resources.levelStepCounts[bossKills])
                        {
                            levelStep = 0;
                            screenState = 34;
                            needsRedraw = true;
                        }
                        else
                        {
                            screenState = 33;
                            // The old home column and row are saved before the lines below
                            // overwrite them with 0 and 6.
                            startCol = actorTargetCol[playerIndex];
                            startRow = actorTargetRow[playerIndex];
                            actorCol[playerIndex] = actorTargetCol[playerIndex] = 0;
                            actorRow[playerIndex] = actorTargetRow[playerIndex] = (byte) 6;
                            actorPixelY[playerIndex] = actorPixelX[playerIndex] = (short) 0;
                            actorFlags[playerIndex] = (byte) 2;
                            actorDrawVariant[playerIndex] = 1;
                            endBeam();
                            // Bit 2 makes paintStatusBar show frame 5 at the hint position.
                            collectedMask |= 4;
                            animStep = 0;
                        }
                    }
                }
            }
        }
        else
        {
            // The indicator first slides in one pixel per call until dropIndicatorHeight equals cellWidth.
            if(dropIndicatorHeight < cellWidth)
            {
                dropIndicatorHeight++;
            }
            else if(dropIndicatorHeight == cellWidth)
            {
                // Once fully shown, tickDivider counts ticks. The count is taken off at tick 10 and
                // the cycle restarts at 30, so it drops by one every 30 calls.
                if(++tickDivider == 10)
                {
                    shownGhostsLeft[(int) caughtGhostKind]--;
                }
                else if(tickDivider >= 30)
                {
                    tickDivider = 0;
                }
            }
        }
    }

    private final void animateActor(int slot)
    {
        // A flags value of exactly 2 marks an animation that has finished, and it is no longer
        // updated.
        if(actorFlags[slot] == 2)
        {
            return;
        }
        // Bit 64 means stunned. Animation is frozen, and other actors jitter actorFrameTick through 0
        // to 2 until the stun timer reaches zero.
        if((actorFlags[slot] & 64) > 0)
        {
            if(slot != playerIndex)
            {
                needsRedraw = true;
                if(++actorFrameTick[slot] > 2)
                {
                    actorFrameTick[slot] = 0;
                }
            }
            if(--actorStunTimer[slot] == 0)
            {
                // -65 clears only bit 64 and keeps the other flag bits.
                actorFlags[slot] &= -65;
            }
            return;
        }
        actorFrameTick[slot]++;
        // A frame lasts animTicksPerFrame + 1 calls. For example, 2 ticks change the frame every
        // third call.
        if(actorFrameTick[slot] > animTicksPerFrame[(int) actorKind[slot]][(int) actorState[slot]])
        {
            actorFrameTick[slot] = 0;
            actorFrame[slot]++;
            if(actorFrame[slot] >= animFrameCounts[(int) actorKind[slot]][(int) actorState[slot]])
            {
                // Only flags of exactly 0 loop back to frame 0. Any other value holds the last
                // frame and sets flags to 2, so the animation plays once.
                if(actorFlags[slot] == 0)
                {
                    actorFrame[slot] = 0;
                }
                else
                {
                    actorFrame[slot]--;
                    actorFlags[slot] = 2;
                }
            }
            needsRedraw = true;
        }
    }

    private final void setHighlightColor(Graphics g, int index)
    {
        // The entry equal to menuSelection is drawn red and every other entry yellow.
        if(menuSelection == index)
        {
            g.setColor(0xFF1111);
        }
        else
        {
            g.setColor(0xFFFF11);
        }
    }

    public final int drawFormatted(Graphics g, String format, Object[] params, int x, int y, int anchor)
    {
        int paramIndex = 0;
        boolean isParam = false;
        StringBuffer sb = new StringBuffer(format.length());
        char[] buf = new char[format.length()];
        format.getChars(0, format.length(), buf, 0);
        for(int i = 0; i < buf.length; i++)
        {
            // "%d" with a single digit d is replaced by params[d]. "%12" gives params[1] followed
            // by '2'. A '%' at the end or before a non-digit stays as literal text. A digit beyond
            // params.length throws ArrayIndexOutOfBoundsException.
            if(buf[i] == '%' && i + 1 < buf.length)
            {
                char next = buf[i + 1];
                isParam = Character.isDigit(next);
                if(isParam)
                {
                    paramIndex = Character.digit(next, 10);
                }
            }
            if(isParam)
            {
                isParam = false;
                sb.append(params[paramIndex]);
                i++;
            }
            else
            {
                sb.append(buf[i]);
            }
        }
        int result = drawWrapped(g, sb.toString(), x, y, anchor);
        sb = null;
        params = null;
        return result;
    }

    public final String format(String format, Object[] params)
    {
        // The placeholder rules match drawFormatted, but the result is returned and not drawn.
        int paramIndex = 0;
        boolean isParam = false;
        StringBuffer sb = new StringBuffer(format.length());
        char[] buf = new char[format.length()];
        format.getChars(0, format.length(), buf, 0);
        for(int i = 0; i < buf.length; i++)
        {
            if(buf[i] == '%' && i + 1 < buf.length)
            {
                char next = buf[i + 1];
                isParam = Character.isDigit(next);
                if(isParam)
                {
                    paramIndex = Character.digit(next, 10);
                }
            }
            if(isParam)
            {
                isParam = false;
                sb.append(params[paramIndex]);
                i++;
            }
            else
            {
                sb.append(buf[i]);
            }
        }
        String result = sb.toString();
        sb = null;
        params = null;
        return result;
    }

    public final int drawWrapped(Graphics g, String text, int x, int y, int anchor)
    {
        char[] buf;
        int start = 0;
        int end = 0;
        int xc = x;
        int screenWidth = getWidth();
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        buf = new char[text.length()];
        text.getChars(0, text.length(), buf, 0);
        while(true)
        {
            int wordWidth = 0;
            // A chunk runs up to and including the next space, so words are never split. A word
            // wider than the screen overflows its line.
            for(; end < buf.length; end++)
            {
                char ch = buf[end];
                if(ch == ' ')
                {
                    wordWidth += font.charWidth(ch);
                    end++; // include the space in the current chunk
                    break;
                }
                wordWidth += font.charWidth(ch);
            }
            // Width is checked against the screen's right edge, not against x. A chunk that does
            // not fit starts a new line back at x.
            if(xc + wordWidth <= screenWidth)
            {
                // fits on current line
            }
            else
            {
                y += fontHeight;
                xc = x;
            }
            g.drawChars(buf, start, end - start, xc, y, anchor);
            start = end;
            xc += wordWidth;
            if(end >= buf.length)
            {
                break;
            }
        }
        // The return value is the y just below the last line drawn. An empty string still counts
        // as one line.
        return y + fontHeight;
    }

    public final int drawAligned(Graphics g, String text, int left, int top, int anchor)
    {
        int xpos = 0;
        int start = 0;
        int end = 0;
        int xc = left;
        int screenWidth = getWidth();
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        char[] buf = new char[text.length()];
        text.getChars(0, text.length(), buf, 0);

        xpos = left; // default alignment

        // With HCENTER, each line is measured from 0 and drawn centred at half the screen width.
        if((anchor & Graphics.HCENTER) > 0)
        {
            xpos = left = 0;
        }

        xc = xpos;

        while(true)
        {
            int wordWidth = 0;
            int lastEnd = end;

            while(end < buf.length)
            {
                char ch = buf[end];
                if(ch == ' ')
                {
                    wordWidth += font.charWidth(ch);
                    end++;
                    break;
                }
                wordWidth += font.charWidth(ch);
                end++;
            }

            // Chunks build up in one line until one overflows or the text ends. The end check
            // forces the final line to be drawn.
            if(xc + wordWidth <= screenWidth && end != buf.length)
            {
                xc += wordWidth;
            }
            else
            {
                if(xc + wordWidth > screenWidth && lastEnd > start)
                {
                    // The chunk that overflowed is given back, so it is measured again at the
                    // start of the next line. A chunk that starts its line overflows it instead.
                    end = lastEnd;
                }

                if((anchor & Graphics.HCENTER) > 0)
                {
                    g.drawChars(buf, start, end - start, getWidth() >> 1, top, anchor);
                }
                else
                {
                    g.drawChars(buf, start, end - start, xpos, top, anchor);
                }

                top += fontHeight;
                xc = xpos;
                start = end;
            }

            if(end >= buf.length)
            {
                break;
            }
        }

        // The return value is the top edge just below the last line drawn.
        return top;
    }

    // Draws the screen that belongs to the current state
    public final void drawScreen(Graphics g) {

        // Every state starts from this clip and a black strip from y 215. States that draw across
        // the whole canvas reset the clip themselves first.
        g.setClip(0, 0, 176, 225);
        g.setColor(0);
        g.fillRect(0, 215, 176, 225);
        // screenState selects the screen. Each matched state returns, and the board below is drawn
        // only when no state matches.
        if (screenState == 2) {
            drawLevelBanner(g);
            return;
        }
        if (screenState == 29) {
            drawIntro(g);
            return;
        }
        if (screenState == 1) {

            drawResultScreen(g);
            return;
        }
        if (screenState == 30) {
            drawBoardWipe(g);
            return;
        }
        if (screenState == 34) {
            drawSpiralWipe(g);
            return;
        }
        if (screenState == 14) {
            drawScoreScreen(g);
            return;
        }
        if (screenState == 35) {
            drawBossDefeat(g);
            return;
        }
        if (screenState == 37) {
            // This state needs the whole canvas, so it lifts the 176 × 225 clip set at the top.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.drawString(Resources.texts[8], this.getWidth() >> 1, this.getHeight() >> 1, 17);
            g.setColor(16777181);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            drawWrapped(g, Resources.texts[85], 0, this.getHeight() - g.getFont().getHeight() - 2 - g.getFont().getHeight(), 20);

            return;
        }
        if (screenState == 33) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            if (animStep == 3) {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16776977);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                int hh = g.getFont().getHeight();
                g.drawString(Resources.texts[52], this.getWidth() >> 1, hh * 3, 17);
                g.setColor(16777181);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                hh = g.getFont().getHeight();
                g.drawString(Resources.texts[85], this.getWidth() >> 1, this.getHeight() - hh - 2, 17);
                // Bit 0x10 takes precedence over 0x4. Each shows one cell of pickupsImage at column
                // 4, row 5, using strip row 8 or 6.
                if ((collectedMask & 0x10) > 0) {
                    int sx = originX + (cellWidth << 2);
                    int sy = originY + (cellHeight * 5);
                    g.setClip(sx, sy, cellWidth, cellHeight);
                    g.drawImage(this.game.gameScreen.pickupsImage, sx, sy - (cellHeight << 3), 0);
                } else if ((collectedMask & 0x4) > 0) {
                    int sx = originX + (cellWidth << 2);
                    int sy = originY + (cellHeight * 5);
                    g.setClip(sx, sy, cellWidth, cellHeight);
                    g.drawImage(this.game.gameScreen.pickupsImage, sx, sy - (cellHeight * 6), 0);
                }
            } else {
                // The clip equals carImage's size, placed at the centre and 10 px up.
                g.setClip(this.getWidth() >> 1, (this.getHeight() >> 1) - 10, this.carImage.getWidth(), this.carImage.getHeight());
                g.drawImage(carImage, this.getWidth() >> 1, (this.getHeight() >> 1) - 10, 20);
                drawSprite(g, playerIndex, actorDrawVariant[playerIndex]);
                drawHud(g, 2, false);
            }
            return;
        }
        if (screenState == 4) {
            this.game.introMenu.paintTutorialPage(g, menuSelection);
            return;
        }
        if (screenState == 5) {
            // The cursor sits half of this value above the row top, e.g. a 360 px sheet gives 20
            // and a 10 px lift.
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int rowY = this.game.introMenu.drawTitle(g, Resources.texts[29]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            rowY = rowY + (g.getFont().getHeight() << 1);
            // menuRowY here holds the top y of each menu row, and the cursor reads
            // menuRowY[menuSelection]. This screen writes only entry 0, so menuSelection must be 0
            // or the cursor lands on a value left by another screen.
            menuRowY[0] = rowY;
            if (this.game.sound.soundEnabled) {
                rowY = this.game.introMenu.drawMenuItem(g, Resources.texts[21], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 0, menuSelection == 0);
            } else {
                rowY = this.game.introMenu.drawMenuItem(g, Resources.texts[22], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 0, menuSelection == 0);

            }
            this.game.introMenu.paintRightLabel(g);
            setHighlightColor(g, menuSelection);
            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);
            // The clip is one cursor frame. The sheet is raised by row × frameHeight[4], where the
            // row comes from frameRows[4][1] at animStep >> 2, so the frame advances every 4
            // steps.
            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (screenState == 3) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            int rowY = this.game.introMenu.drawTitle(g, Resources.texts[40]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            drawHud(g, rowY + 2, true);
            rowY += 4 + getHudHeight(g, true);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            menuRowY[0] = rowY;
            // Each drawMenuItem returns the next row's y, which is stored as that row's top. Rows
            // must be drawn in order for the indices to match menuSelection.
            rowY = menuRowY[1] = this.game.introMenu.drawMenuItem(g, Resources.texts[41], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 0);
            rowY = menuRowY[2] = this.game.introMenu.drawMenuItem(g, Resources.texts[31], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 1);
            // When bossVisible the item is drawn greyed and unhighlighted. It still stores
            // menuRowY[3] so the following rows keep their indices.
            if (!bossVisible) {
                rowY = menuRowY[3] = this.game.introMenu.drawMenuItem(g, Resources.texts[34], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 2);
            } else {
                g.setColor(10526880);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                rowY = menuRowY[3] = drawWrapped(g, Resources.texts[34], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20);

            }
            rowY = menuRowY[4] = this.game.introMenu.drawMenuItem(g, Resources.texts[42], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 3);
            rowY = menuRowY[5] = this.game.introMenu.drawMenuItem(g, Resources.texts[32], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 4);
            rowY = menuRowY[6] = this.game.introMenu.drawMenuItem(g, Resources.texts[35], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 5);
            // The last row's return value is not needed, since no row follows it.
            this.game.introMenu.drawMenuItem(g, Resources.texts[36], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 6);

            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);
            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (screenState == 6) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int rowY = this.game.introMenu.drawTitle(g, Resources.texts[48]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            rowY = rowY + (g.getFont().getHeight() << 1);
            menuRowY[0] = rowY;
            rowY = menuRowY[1] = this.game.introMenu.drawMenuItem(g, Resources.texts[43], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 0);
            rowY = menuRowY[2] = this.game.introMenu.drawMenuItem(g, Resources.texts[42], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 1);
            this.game.introMenu.drawMenuItem(g, Resources.texts[35], originX + (cellWidth << 1) + (cellWidth >> 1), rowY, 20, menuSelection == 2);

            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);
            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (15 == screenState || 39 == screenState) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int rowY = this.game.introMenu.drawTitle(g, Resources.texts[34]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            rowY = rowY + (g.getFont().getHeight() << 1);
            menuRowY[0] = rowY;
            rowY = menuRowY[1] = this.game.introMenu.drawSlot(g, (byte) 0, originX + (cellWidth << 1), rowY, 0, menuSelection == 0);
            rowY = menuRowY[2] = this.game.introMenu.drawSlot(g, (byte) 1, originX + (cellWidth << 1), rowY, 0, menuSelection == 1);
            this.game.introMenu.drawSlot(g, (byte) 2, originX + (cellWidth << 1), rowY, 0, menuSelection == 2);
            this.game.introMenu.paintRightLabel(g);
            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);
            setHighlightColor(g, menuSelection);

            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;

        }
        if (25 == screenState || 26 == screenState) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int rowY = this.game.introMenu.drawTitle(g, Resources.texts[42]);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            rowY = rowY + (g.getFont().getHeight() << 1);
            menuRowY[0] = rowY;
            rowY = menuRowY[1] = this.game.introMenu.drawSlot(g, (byte) 0, originX + (cellWidth << 1), rowY, 0, menuSelection == 0);
            rowY = menuRowY[2] = this.game.introMenu.drawSlot(g, (byte) 1, originX + (cellWidth << 1), rowY, 0, menuSelection == 1);
            this.game.introMenu.drawSlot(g, (byte) 2, originX + (cellWidth << 1), rowY, 0, menuSelection == 2);
            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);

            this.game.introMenu.paintRightLabel(g);
            setHighlightColor(g, menuSelection);

            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;

        }
        if (16 == screenState || screenState == 38 || screenState == 40 || 24 == screenState || 27 == screenState || screenState == 13) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int rowY;
            if (screenState == 38) {
                rowY = this.game.introMenu.drawTitle(g, Resources.texts[11]);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                rowY = rowY + (g.getFont().getHeight() << 1);
            } else if (16 == screenState || screenState == 40) {
                String ms = format(Resources.texts[44], new Object[]{new Byte(saveSlotNumber)});
                rowY = this.game.introMenu.drawTitle(g, ms);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                rowY = rowY + (g.getFont().getHeight() << 1);

            } else if (24 == screenState || 27 == screenState) {
                rowY = this.game.introMenu.drawTitle(g, Resources.texts[45]);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                rowY = rowY + (g.getFont().getHeight() << 1);
            } else {
                rowY = this.game.introMenu.drawTitle(g, Resources.texts[38]);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                rowY = rowY + (g.getFont().getHeight() << 1);
            }
            menuRowY[0] = rowY;
            rowY = menuRowY[1] = this.game.introMenu.drawMenuItem(g, Resources.texts[50], originX + (cellWidth * 3) + (cellWidth >> 1), rowY, 0, menuSelection == 0);
            // Only rows 0 and 1 get a position, so menuSelection must stay below 2 in these states.
            rowY = this.game.introMenu.drawMenuItem(g, Resources.texts[49], originX + (cellWidth * 3) + (cellWidth >> 1), rowY, 0, menuSelection == 1);
            this.game.introMenu.paintBottomLabel(g, Resources.texts[19]);
            this.game.introMenu.paintRightLabel(g);
            g.setClip(originX + cellWidth, menuRowY[menuSelection] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, menuRowY[menuSelection] - frameRows[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);

            return;
        }
        if (screenState == 11 || screenState == 41) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.game.introMenu.drawTitle(g, Resources.texts[26]);
            this.game.introMenu.paintBottomLabel(g, Resources.texts[GameData.softKeyTextIndex]);
            return;
        }
        // Ve ban do
        drawGrid(g);

        for (int i = 0; i < 24; i++) {


            // Only entries with flag 0, standing on a mode 1 cell with a delay of at most 5 are
            // drawn. They are drawn 7 px above the cell, with effectSteps choosing the strip
            // row.
            if (effectKinds[i] == 0) {
                if (cellModes[effectCols[i]][effectRows[i]] == 1 && effectTimers[i] <= 5) {
                    g.setClip(effectCols[i] * cellWidth + originX, effectRows[i] * cellHeight + originY - 7, effectFrameWidth, effectFrameHeight);
                    g.drawImage(effectImages[effectKinds[i]], effectCols[i] * cellWidth + originX,
                            effectRows[i] * cellHeight - effectSteps[i] * effectFrameHeight + originY - 7, 0);
                }

            }
        }
        // A life of -1 marks an unused bullet slot; the 16 slots are drawn from last to first.
        for (int i = 15; i >= 0; i--) {
            if (itemKinds[i] != -1) {
                if (darkRoomMode == ROOM_DARK) {
                    // In darkRoomMode 1 the bullet's cell is flagged so that the next frame repaints
                    // it.
                    dirtyCells[itemCols[i]][itemRows[i]] = 1;
                }
                // While bossEnraged, a bullet at strip row 9 is moved to row 10 before drawing,
                // which also changes its stored life.
                if (itemKinds[i] == 9 && bossEnraged) {
                    itemKinds[i] += 1;
                }
                g.setClip(itemCols[i] * cellWidth + originX, itemRows[i] * cellHeight + originY, cellWidth, cellHeight);
                g.drawImage(this.pickupsImage, itemCols[i] * cellWidth + originX,
                        itemRows[i] * cellHeight + originY - itemKinds[i] * cellHeight, 0);
            }
        }

        drawRift(g);

        // Entries are drawn in buffer order after sorting, so later ones paint over earlier ones.
        // Entries of type drawKindFree are skipped.
        sortSlotsByY();
        for (int i = 0; i < drawListSize; i++) {
            if (drawListKinds[i] != drawKindFree) {
                if (drawListKinds[i] == drawKindBeam) {
                    drawBeamSegment(g, drawListIds[i]);
                } else if (drawListKinds[i] == drawKindActor) {
                    drawSprite(g, drawListIds[i], actorDrawVariant[drawListIds[i]]);
                } else if (drawListKinds[i] == drawKindBlock) {
                    drawBlock(g, (int) drawListIds[i]);
                }
            }
        }
        if (darkRoomMode == ROOM_DARK) {
            // This runs after the actors so that only cells marked during this frame are cleared.
            clearDirtyCells(g);
        }
        paintDropIndicator(g);
        paintBlocks(g);
        // The frame is repainted on every frame while the player is in row 0 or 1, and otherwise
        // only after boardChanged is set.
        if (boardChanged || actorRow[playerIndex] == 0 || actorRow[playerIndex] == 1) {
            paintStatusBar(g);
            boardChanged = false;
        }

        if (messageBoxOpen) {
            // Forcing an odd value makes the player visible under the game-over dialog. The return
            // of drawWrappedText is kept in nextPageOffset.
            actorDrawVariant[playerIndex] = 1;
            drawSprite(g, playerIndex, actorDrawVariant[playerIndex]);
            drawDialogBox(g);
            nextPageOffset = drawWrappedText(g, pageOffset);
        }
    }

    private final void drawSprite(Graphics g, int i, int drawVariant) {
        // Actors with slot -3 are not drawn, and slots 10 to 13 are drawn by drawBoss instead.
        if (actorKind[i] != -3) {
            if (actorKind[i] >= (byte) 10 && actorKind[i] <= (byte) 13) {
                drawBoss(g, i);
            } else {
                // actorPixelX and actorPixelY hold the sub-cell offset with 8 fraction bits, so >>
                // 8 gives whole pixels. For example 0x0380 gives 3 px, and with col 2, cellWidth
                // 16 and originX 8 the base x is 43 plus spriteOffsetX.
                int x = actorCol[i] * cellWidth + (actorPixelX[i] >> 8) + originX + spriteOffsetX[actorKind[i]];
                int y = actorRow[i] * cellHeight + (actorPixelY[i] >> 8) + originY + spriteOffsetY[actorKind[i]];
                g.setClip(x, y, frameWidth[actorKind[i]], frameHeight[actorKind[i]]);
                // Operator precedence makes this (stunned and not slot 0) or the bonus actor. In
                // that case the beam animation replaces the normal frame. It cycles through 3
                // frames chosen by actorFrameTick % 3, each two cells tall, and marks the actor's cell
                // and the one above it dirty (row 0 has none above).
                if (actorStunTimer[i] > 0 && actorKind[i] != 0 || caughtIndex == i) {
                    if (actorRow[i] != 0) {
                        dirtyCells[actorCol[i]][actorRow[i] - 1] = 1;
                    }
                    dirtyCells[actorCol[i]][actorRow[i]] = 1;

                    g.setClip(actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY + spriteOffsetY[actorKind[i]], cellWidth, cellHeight << 1);
                    g.drawImage(this.beamImages[2], actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY
                            - (actorFrameTick[i] % 3) * (cellHeight << 1) + spriteOffsetY[actorKind[i]], 20);


                } else {

                    if (frameMirrored[actorKind[i]][actorState[i]][actorFrame[i]] == 0) {
                        // Only odd values of drawVariant are drawn, so clearing bit 0 of
                        // actorDrawVariant hides the sprite for that frame.
                        if ((drawVariant & 0x01) > 0) {
                            if (actorKind[i] == 0 || actorKind[i] == 14) {
                                // Slots 0 and 14 shift left by one frame width here when
                                // bossEnraged or slot 14. The flagged branch below shifts under
                                // the opposite condition, so the two must be changed together.
                                g.drawImage(this.animFrames[0], x - (!bossEnraged && actorKind[i] != 14 ? 0 : frameWidth[actorKind[i]]), y - frameRows[actorKind[i]][actorState[i]][actorFrame[i]] * frameHeight[actorKind[i]], 20);
                            } else {
                                if (darkRoomMode == ROOM_DARK) {
                                    // The dirty area starts hitOffset cells left of and above the
                                    // actor. It gains one extra column or row while the actor sits
                                    // between cells, e.g. redrawWidth 2 at a 5 px offset marks 3
                                    // columns.
                                    markDirtyRect(actorCol[i] - redrawOffsetX[actorKind[i]], actorRow[i] - redrawOffsetY[actorKind[i]], redrawWidth[actorKind[i]] + (actorPixelX[i] >> 8 == 0 ? 0 : 1),
                                            redrawHeight[actorKind[i]] + (actorPixelY[i] >> 8 == 0 ? 0 : 1));
                                }

                                g.drawImage(this.animFrames[1], x, y - frameRows[actorKind[i]][actorState[i]][actorFrame[i]] * frameHeight[actorKind[i]], 20);
                            }
                        }
                    } else {
                        if ((drawVariant & 0x01) > 0) {
                            if (actorKind[i] == 0 || actorKind[i] == 14) {
                                drawSpriteImage(g, i, x - (!bossEnraged && actorKind[i] != 14 ? frameWidth[actorKind[i]] : 0), y, this.animFrames[0]);

                            } else {
                                if (darkRoomMode == ROOM_DARK) {
                                    markDirtyRect(actorCol[i] - redrawOffsetX[actorKind[i]], actorRow[i] - redrawOffsetY[actorKind[i]], redrawWidth[actorKind[i]] + (actorPixelX[i] >> 8 == 0 ? 0 : 1),
                                            redrawHeight[actorKind[i]] + (actorPixelY[i] >> 8 == 0 ? 0 : 1));

                                }
                                drawSpriteImage(g, i, x, y, this.animFrames[1]);
                            }
                        }
                    }
                }
            }
        }
    }

    private final void drawSpriteImage(Graphics g, int i, int x, int y, Image img) {
        GameClock.createRegionRenderer(g).drawRegionRotated(img, x, y - frameRows[actorKind[i]][actorState[i]][actorFrame[i]]
                * frameHeight[actorKind[i]], 20, 8192);
    }

    private final void drawGrid(Graphics g) {
        int numCol = 0;
        // The grid is 9 columns by 11 rows; dirtyCells and cellModes are indexed [column][row].
        for (int ry = originY, rx, i = 0; i < SCREEN_Y; ry += cellHeight, ++i) {
            rx = originX;
            for (numCol = 0; numCol < SCREEN_X; rx += cellWidth, ++numCol) {
                // Only dirty cells with a non-zero mode are repainted. Mode 1 cells are cleaned
                // here; other modes keep their flag for clearDirtyCells, which resets it only when
                // darkRoomMode is 1.
                if (dirtyCells[numCol][i] == 1 && cellModes[numCol][i] != 0) {
                    if (cellModes[numCol][i] == 1) {
                        dirtyCells[numCol][i] = 0;
                    }
                    g.setClip(rx, ry, cellWidth, cellHeight);
                    // Under level flag 0x20, tile 11 uses doorImage, row 0 while closed and row 1
                    // when open. Without that flag an open door uses row 13 of the cell strip
                    // instead.
                    if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0 && tileMap[numCol][i] == 11 && !doorOpen) {
                        g.drawImage(doorImage, rx, ry - 0 * cellHeight, 0);
                    } else if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0 && tileMap[numCol][i] == 11 && doorOpen) {
                        g.drawImage(doorImage, rx, ry - 1 * cellHeight, 0);
                    } else if (tileMap[numCol][i] == 11 && doorOpen) {
                        g.drawImage(cellImages[tilesetIndex], rx, ry - 13 * cellHeight, 0);
                    } else {
                        // The tile value picks the row of the vertical strip, e.g. tile 4 with
                        // cellHeight 16 draws the image 64 px higher so only that row shows
                        // through the clip.
                        g.drawImage(cellImages[tilesetIndex], rx, ry - tileMap[numCol][i] * cellHeight, 0);
                    }

                }
            }
        }

    }

    private final void clearDirtyCells(Graphics g) {

        int numCol = 0;
        g.setColor(0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int ry = originY, rx, i = 0; i < SCREEN_Y; ry += cellHeight, ++i) {
            rx = originX;
            for (numCol = 0; numCol < SCREEN_X; rx += cellWidth, ++numCol) {
                // Cells that are not fully covered get the uncovered part cleared
                if (dirtyCells[numCol][i] == 1 && cellModes[numCol][i] != 1) {
                    switch (cellModes[numCol][i]) {
                        case 0:
                            g.fillRect(rx, ry, cellWidth, cellHeight);
                            break;
                        case 2:
                            // The player's pixel offset decides the split, whatever actor covers
                            // the cell. With offset 5 and cellWidth 16, mode 2 clears the left 5
                            // px and mode 3 the right 11 px starting at rx + 5.
                            g.fillRect(rx, ry, actorPixelX[playerIndex] >> 8, cellHeight);
                            break;
                        case 3:
                            g.fillRect(rx + (actorPixelX[playerIndex] >> 8), ry, cellWidth - (actorPixelX[playerIndex] >> 8), cellHeight);
                            break;
                        case 4:
                            g.fillRect(rx, ry, cellWidth, actorPixelY[playerIndex] >> 8);
                            break;
                        case 5:
                            g.fillRect(rx, ry + (actorPixelY[playerIndex] >> 8), cellWidth, cellHeight - (actorPixelY[playerIndex] >> 8));
                            break;
                        default:
                            break;
                    }
                    // The flag is reset for every mode except 1, including modes the switch
                    // ignores.
                    dirtyCells[numCol][i] = 0;
                }
            }
        }

    }

    /**
     * In a lit room the whole marking map is set to 1; in a dark room it is cleared. The whole
     * field is flagged for redraw in both cases.
     */
    private final void resetMarkMap() {
        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        for (int i = 0; i < SCREEN_X; i++)
            for (int j = 0; j < SCREEN_Y; j++) {
                if (darkRoomMode == ROOM_LIT)
                    cellModes[i][j] = 1;
                else
                    cellModes[i][j] = 0;
            }
    }

    /**
     * A lit room marks the whole field. A dark room clears the map and marks 3x3 around each
     * beam cell and the block around the player.
     */
    public final void markSelectionArea() {
        int i, j;
        if (darkRoomMode == ROOM_LIT) {
            for (i = 0; i < SCREEN_X; i++)
                for (j = 0; j < SCREEN_Y; j++)
                    cellModes[i][j] = 1;
            return;
        }
        for (i = 0; i < SCREEN_X; i++)
            for (j = 0; j < SCREEN_Y; j++)
                cellModes[i][j] = 0;

        if (darkRoomMode == ROOM_DARK) {
            if (beamFiring) {
                for (byte s = 0; s < beamLength; s++) {
                    markBlockedRect(beamCellCols[s] - 1, beamCellRows[s] - 1, 3, 3, false, false);
                    markDirtyRect(beamCellCols[s] - 1, beamCellRows[s] - 1, 3, 3);
                }
            }
            // The marked block around the player is 6x5 with left and right edges when
            // actorPixelX > 0, 5x6 with top and bottom edges when actorPixelY > 0, and 5x5
            // otherwise. Cells off the field are clipped by markBlockedRect.
            if (actorPixelX[playerIndex] > 0) {
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 2, 6, 1, true, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 1, 6, 1, true, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 0, 6, 1, true, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 1, 6, 1, true, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 2, 6, 1, true, false);
            } else if (actorPixelY[playerIndex] > 0) {
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 2, 1, 6, false, true);
                markBlockedRect(actorCol[playerIndex] - 1, actorRow[playerIndex] - 2, 1, 6, false, true);
                markBlockedRect(actorCol[playerIndex] - 0, actorRow[playerIndex] - 2, 1, 6, false, true);
                markBlockedRect(actorCol[playerIndex] + 1, actorRow[playerIndex] - 2, 1, 6, false, true);
                markBlockedRect(actorCol[playerIndex] + 2, actorRow[playerIndex] - 2, 1, 6, false, true);
            } else {
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 2, 5, 1, false, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 1, 5, 1, false, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 0, 5, 1, false, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 1, 5, 1, false, false);
                markBlockedRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 2, 5, 1, false, false);
                // The extra redraw strips depend on lastFacing 0 to 3. Setting it to -1 afterwards
                // means they are drawn once until lastFacing is set again.
                switch (lastFacing) {
                case 0:
                    markDirtyRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 2, 5, 1);
                    markDirtyRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 2, 5, 2);
                    break;
                case 1:
                    markDirtyRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 3, 5, 2);
                    markDirtyRect(actorCol[playerIndex] - 2, actorRow[playerIndex] + 2, 5, 1);
                    break;
                case 2:
                    markDirtyRect(actorCol[playerIndex] + 2, actorRow[playerIndex] - 2, 1, 5);
                    markDirtyRect(actorCol[playerIndex] - 3, actorRow[playerIndex] - 2, 2, 5);
                    break;
                case 3:
                    markDirtyRect(actorCol[playerIndex] + 2, actorRow[playerIndex] - 2, 2, 5);
                    markDirtyRect(actorCol[playerIndex] - 2, actorRow[playerIndex] - 2, 1, 5);
                    break;
                default:
                    break;
                }
                lastFacing = -1;
            }
        }
    }

    /**
     * Flags a rectangle for redraw, clipped to the field. The right and bottom overflow is cut by
     * shrinking w and h. Negative starts begin at 0 while the end stays at x + w. For example, x =
     * -1 and w = 3 flags columns 0 and 1, and x = 7 and w = 3 flags columns 7 and 8.
     */
    private final void markDirtyRect(int x, int y, int w, int h) {
        if (y + h > SCREEN_Y) h = SCREEN_Y - y;
        if (x + w > SCREEN_X) w = SCREEN_X - x;
        for (int j = y > 0 ? y : 0; j < y + h; j++)
            for (int i = x > 0 ? x : 0; i < x + w; i++) {
                dirtyCells[i][j] = 1;
            }
    }

    /**
     * Writes the marking map for a rectangle and clips it to the 9x11 field. The edge tests
     * compare against the unclipped x, y, w and h, so an edge that lies off the field gets no edge
     * mark. For example, x = -1 and w = 6 covers columns 0 to 4: no column is marked 2, and column
     * 4 is marked 3. With unsafeY the row marks 4 and 5 overwrite the column marks 2 and 3 at the
     * corners. Cells are flagged for redraw only when an edge is requested.
     */
    private final void markBlockedRect(int x, int y, int w, int h, boolean unsafeX, boolean unsafeY) {
        int i, j;
        // clipped size for the loops; the edge checks use the unclipped size
        int clippedH = h;
        int clippedW = w;
        if (y + h > SCREEN_Y) clippedH = SCREEN_Y - y;
        if (x + w > SCREEN_X) clippedW = SCREEN_X - x;
        for (j = y > 0 ? y : 0; j < y + clippedH; j++)
            for (i = x > 0 ? x : 0; i < x + clippedW; i++) {
                cellModes[i][j] = 1;
                if (unsafeX && i == x)
                    cellModes[i][j] = 2;
                else if (unsafeX && i == x + w - 1)
                    cellModes[i][j] = 3;
                if (unsafeY && j == y)
                    cellModes[i][j] = 4;
                else if (unsafeY && j == y + h - 1)
                    cellModes[i][j] = 5;
                if (unsafeY || unsafeX)
                    dirtyCells[i][j] = 1;
            }
    }

    private final void trySpawnAt(int x, int y) {
        // Only cell types 64 and 65 react: they become type 5. About 10% of rolls fill the first
        // free of slots 8 and 9; with both taken nothing spawns and no bullet is added either.
        // About another 15% add a bullet of type 13.
        if (tileMap[x][y] == 64 || tileMap[x][y] == 65) {
            clearFlagBit(worldIndex, levelIndex, x, y);
            tileMap[x][y] = 5;
            dirtyCells[x][y] = 1;
            needsRedraw = true;

            int roll = random.nextInt();
            if (roll < 0) roll *= -1;
            if (roll % 100 < 10) {
                // spawn into the first free one of the slots 8 and 9
                for (byte index = 8; index < 10; index++)
                    if (actorKind[index] == -1) {
                        actorCol[index] = actorTargetCol[index] = (byte) x;
                        actorRow[index] = actorTargetRow[index] = (byte) y;
                        actorKind[index] = 4;
                        resetEntity(index);
                        return;
                    }
                return;
            }
            if (roll % 100 < 25)
                addItem(x, y, 13);
        }
    }

    private final boolean isPassable(byte x, byte y) {
        byte s = tileMap[x][y];
        for (byte i = 0; i < blockCount; i++)
            if ((x == blockFromCols[i] && y == blockFromRows[i]) || (x == blockToCols[i] && y == blockToRows[i]))
                return false;
        // Only cell types 0 to 21 inside the border count as passable: columns 1 to 7 and rows 1
        // to 9. Box cells are checked first and never count. x and y must be within the arrays
        // because the cell type is read before any range test.
        if (s >= 0 && s <= 21 && x >= 1 && x <= 7 && y >= 1 && y <= 9)
            return true;
        return false;
    }

    /**
     * Returns false whenever the cell holds a box, whether its current or target cell. A box at
     * rest is also given a new target when bossEnraged is false and the cell beyond it is passable.
     */
    private final boolean canMoveTo(byte x, byte y) {
        for (byte i = 0; i < blockCount; i++)
            if ((x == blockFromCols[i] && y == blockFromRows[i]) || (x == blockToCols[i] && y == blockToRows[i])) {
                // a resting box is pushed one cell further away from the player
                if (blockFromCols[i] == blockToCols[i] && blockFromRows[i] == blockToRows[i]) {
                    if (bossEnraged)
                        return false;
                    // The target cell is one step further along the line from the player to the
                    // box. For example, a player at (3,4) and a box at (4,4) give (5,4). The move
                    // is only started here; updateBlocks animates it, and the player stays put
                    // this call.
                    int newX = x + (x - actorCol[playerIndex]);
                    int newY = y + (y - actorRow[playerIndex]);
                    if (isPassable((byte) newX, (byte) newY)) {
                        blockToCols[i] = (byte) newX;
                        blockToRows[i] = (byte) newY;
                    }
                }
                return false;
            }
        return true;
    }

    private final void updateBlocks() {
        for (byte i = 0; i < blockCount; i++) {
            // A box moves on one axis at a time, and x is handled first. A box whose current and
            // target cells differ by x advances 2 pixels per call toward the target.
            if (blockFromCols[i] != blockToCols[i]) {
                if (blockFromCols[i] > blockToCols[i])
                    blockOffsetX[i] -= 2;
                else
                    blockOffsetX[i] += 2;

                // mark the cells the box covers and the ones above them as dirty
                dirtyCells[blockFromCols[i]][blockFromRows[i]] = 1;
                dirtyCells[blockToCols[i]][blockToRows[i]] = 1;
                dirtyCells[blockFromCols[i]][blockFromRows[i] - 1] = 1;
                dirtyCells[blockToCols[i]][blockToRows[i] - 1] = 1;
                needsRedraw = true;
                // Comparing squares treats negative and positive offsets alike, so the slide ends
                // when the offset reaches a full cell. With cellWidth = 16 that takes 8 calls of 2
                // pixels.
                if (blockOffsetX[i] * blockOffsetX[i] >= cellWidth * cellWidth) {
                    blockOffsetX[i] = 0;
                    blockFromCols[i] = blockToCols[i];
                    if (tileMap[blockFromCols[i]][blockFromRows[i]] == 11) {
                        if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0) {
                            // boxes have to be placed in a fixed order
                            if (((levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 12 || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 11) && goalOrderStep == 0)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 109 && goalOrderStep == 1)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 110 && goalOrderStep == 2)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 111 && goalOrderStep == 3)) {

                                goalOrderStep++;
                                tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                                clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                                clearActiveFlag(levelIndex);
                            } else {
                                markCellSolid(levelIndex);
                                goalOrderStep = 0;
                                screenState = 22;
                                cooldown = 80;
                            }
                        } else {
                            tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                            clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                            clearActiveFlag(levelIndex);
                        }

                        tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                        clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                        clearActiveFlag(levelIndex);
                    }
                    applyPushes(levelIndex);
                }
            } else if (blockFromRows[i] != blockToRows[i]) {
                if (blockFromRows[i] > blockToRows[i])
                    blockOffsetY[i] -= 2;
                else
                    blockOffsetY[i] += 2;

                // mark the cells the box covers and the ones above them as dirty
                dirtyCells[blockFromCols[i]][blockFromRows[i]] = 1;
                dirtyCells[blockToCols[i]][blockToRows[i]] = 1;
                dirtyCells[blockFromCols[i]][blockFromRows[i] - 1] = 1;
                dirtyCells[blockToCols[i]][blockToRows[i] - 1] = 1;
                needsRedraw = true;
                if (blockOffsetY[i] * blockOffsetY[i] >= cellHeight * cellHeight) {
                    blockOffsetY[i] = 0;
                    blockFromRows[i] = blockToRows[i];
                    if (tileMap[blockFromCols[i]][blockFromRows[i]] == 11) {
                        if ((GameData.levelFlags[worldIndex][levelIndex] & 0x20) > 0) {
                            if (((levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 12 || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 11) && goalOrderStep == 0)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 109 && goalOrderStep == 1)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 110 && goalOrderStep == 2)
                                    || (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][blockFromCols[i]][blockFromRows[i]] == 111 && goalOrderStep == 3)
                            ) {
                                goalOrderStep++;
                                tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                                clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                                clearActiveFlag(levelIndex);
                            } else {
                                markCellSolid(levelIndex);
                                goalOrderStep = 0;
                                screenState = 22;
                                cooldown = 80;
                            }
                        } else {
                            tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                            clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                            clearActiveFlag(levelIndex);
                        }
                        tileMap[blockFromCols[i]][blockFromRows[i]] = 12;
                        clearFlagBit(worldIndex, levelIndex, blockFromCols[i], blockFromRows[i]);
                        clearActiveFlag(levelIndex);
                    }
                    applyPushes(levelIndex);
                }
            }
        }
    }

    private final void drawBlock(Graphics g, int index) {
        // The pixel position is the cell position plus the sliding offset. The image is drawn one
        // cell higher, with the clip set to its bounds.
        int x = blockFromCols[index] * cellWidth + originX + blockOffsetX[index];
        int y = blockFromRows[index] * cellHeight + originY + blockOffsetY[index];
        // In mode 1 the box cells are flagged every frame, so the box is redrawn on each pass.
        if (darkRoomMode == ROOM_DARK) {
            dirtyCells[blockFromCols[index]][blockFromRows[index]] = 1;
            dirtyCells[blockToCols[index]][blockToRows[index]] = 1;
            dirtyCells[blockFromCols[index]][blockFromRows[index] - 1] = 1;
            dirtyCells[blockToCols[index]][blockToRows[index] - 1] = 1;
        }
        g.setClip(x, y - cellHeight, pushableImage.getWidth(), pushableImage.getHeight());
        g.drawImage(pushableImage, x, y - cellHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the first live entity covering the cell, or -1. Direction 3 also covers the cell to
     * its right (when x < 8), and direction 0 the cell below (when y < 10). Directions 1 and 2
     * also cover their origin cell. With check set, only entities whose actorBlinkTimer is 0 match.
     */
    private final byte findSpriteAt(byte x, byte y, boolean check) {
        for (byte index = 0; index < slotCount + extraSlots; index++) {
            if (actorKind[index] != -1 && actorKind[index] != -2
                    && ((actorState[index] == 3 && (actorCol[index] == x && actorRow[index] == y || (actorCol[index] < 8 && actorRow[index] == y && actorCol[index] + 1 == x)))
                    || (actorState[index] == 0 && (actorCol[index] == x && actorRow[index] == y || (actorRow[index] < 10 && actorRow[index] + 1 == y && actorCol[index] == x)))
                    || ((actorState[index] == 2 || actorState[index] == 1) && (actorCol[index] == x && actorRow[index] == y || actorTargetCol[index] == x && actorTargetRow[index] == y)))
                    && (check && actorBlinkTimer[index] == 0 || !check)) {

                // An entity in state -3 matches only if one of the three slots holds it at the
                // same position with effectTimers <= 5. Otherwise it is skipped and the search
                // goes on. A match frees the slot and takes a state from waveGhostKinds picked by the
                // room variety, so variety 0 reads waveGhostKinds[3].
                if (actorKind[index] == -3) {
                    // find the slot whose position matches this entity
                    byte slot;
                    for (slot = 0; slot < 3
                            && (spawnEffectSlots[slot] == -1 || actorCol[index] != effectCols[spawnEffectSlots[slot]] || actorRow[index] != effectRows[spawnEffectSlots[slot]] || effectTimers[spawnEffectSlots[slot]] > 5); slot++) {}
                    if (slot == 3) continue;
                    effectKinds[spawnEffectSlots[slot]] = -1;
                    spawnActorSlots[slot] = -1;
                    spawnEffectSlots[slot] = -1;
                    byte variety = (byte) ((roomFlags[getLevelOffset(worldIndex, levelIndex)] & 0x3000) >> 12);
                    actorKind[index] = (byte) (1 + waveGhostKinds[3 - variety]);
                    resetEntity(index);
                }

                return index;
            }
        }
        return -1;
    }

    private final void endBeam() {
        for (byte i = 0; i < beamLength; i++) {
            markDirtyRect(beamCellCols[i] - 1, beamCellRows[i] - 1, 3, 3);
        }

        beamLength = 0;
        beamFiring = false;
        beamRetracting = false;
        caughtIndex = -1;

        actorFlags[playerIndex] = 2;
        actorFrame[playerIndex] = 0;
        actorFrameTick[playerIndex] = 0;

        dirtyCells[actorCol[playerIndex]][actorRow[playerIndex]] = 1;
        if (actorRow[playerIndex] > 0)
            dirtyCells[actorCol[playerIndex]][actorRow[playerIndex] - 1] = 1;

        // back from the selecting direction to the matching idle direction
        switch (actorState[playerIndex]) {
        case 4: actorState[playerIndex] = 0; break;
        case 5: actorState[playerIndex] = 1; break;
        case 6: actorState[playerIndex] = 2; break;
        case 7: actorState[playerIndex] = 3; break;
        default: break;
        }
    }

    /**
     * Runs one step of the beam per call. While nothing is caught, the beam grows one cell per
     * call from the player's origin, to at most 4 cells. It stops growing at the field edge, at a
     * non-floor cell or at an entity, then shrinks one cell per call and ends the selection at 0.
     */
    private final void updateBeam() {
        if (!beamFiring) return;
        needsRedraw = true;
        int selectorX = 0, selectorY = 0;

        // caughtIndex is found only after a cell holding an entity is reached
        if (caughtIndex == -1) {
            if (beamLength >= 4 && !beamRetracting) {
                beamRetracting = true;
                return;
            }

            if (beamLength <= 0 && beamRetracting) {
                endBeam();
                return;
            }

            if (beamRetracting) {
                beamLength--;
                return;
            }

            beamLength++;

            if (actorState[playerIndex] == 7)
                selectorX = -1;
            else if (actorState[playerIndex] == 6)
                selectorX = 1;
            else if (actorState[playerIndex] == 4)
                selectorY = -1;
            else
                selectorY = 1;

            byte newX = (byte) (actorTargetCol[playerIndex] + selectorX * beamLength);
            byte newY = (byte) (actorTargetRow[playerIndex] + selectorY * beamLength);

            if (newX < 0 || newX > SCREEN_X - 1 || newY < 0 || newY > SCREEN_Y - 1) {
                beamRetracting = true;
                beamLength--;
                return;
            }

            if (!isFloorTile(newX, newY)) {
                trySpawnAt(newX, newY);
                beamLength--;
                beamRetracting = true;
                return;
            }

            if ((caughtIndex = findSpriteAt(newX, newY, true)) != -1) {
                beamRetracting = true;
                // these entity types are not pulled in: hitBoss takes the hit
                if (actorKind[caughtIndex] >= 10 && actorKind[caughtIndex] <= 12) {
                    beamLength--;
                    hitBoss(caughtIndex);
                    caughtIndex = -1;
                    return;
                }
                actorFlags[caughtIndex] |= 0x40;
                actorStunTimer[caughtIndex] = 20;
                actorHealth[caughtIndex] = 0;

                // A non-zero high byte of actorPixelX or actorPixelY widens the redraw area by one
                // cell. The entity moves to the beam tip with actorPixelX = 256, so its next redraw
                // includes the extra column.
                markDirtyRect(actorCol[caughtIndex] - redrawOffsetX[actorKind[caughtIndex]], actorRow[caughtIndex] - redrawOffsetY[actorKind[caughtIndex]],
                        redrawWidth[actorKind[caughtIndex]] + (actorPixelX[caughtIndex] >> 8 == 0 ? 0 : 1),
                        redrawHeight[actorKind[caughtIndex]] + (actorPixelY[caughtIndex] >> 8 == 0 ? 0 : 1));
                actorCol[caughtIndex] = actorTargetCol[caughtIndex] = newX;
                actorRow[caughtIndex] = actorTargetRow[caughtIndex] = newY;
                actorPixelX[caughtIndex] = actorPrevPixelX[caughtIndex] = 256;
                actorPixelY[caughtIndex] = actorPrevPixelY[caughtIndex] = 0;
            }

            if (bossActive) {
                for (int i = 0; i < 16; i++) {
                    // The scan stops at the first type-9 bullet that is not on the beam tip. Each
                    // matching one becomes a vine in slot slotCount, facing and moving away from
                    // the player's side.
                    if (itemKinds[i] == 9) {
                        if (newX != itemCols[i] || newY != itemRows[i])
                            break;
                        itemKinds[i] = -1;
                        actorKind[slotCount] = VINE;
                        actorCol[slotCount] = actorTargetCol[slotCount] = itemCols[i];
                        actorRow[slotCount] = actorTargetRow[slotCount] = itemRows[i];
                        actorDrawVariant[slotCount] = 1;
                        actorState[slotCount] = actorCol[playerIndex] > newX ? (byte) 3 : (byte) 2;
                        actorFrameTick[slotCount] = actorFrame[slotCount] = 0;
                        actorPixelX[slotCount] = 0;
                        actorPixelY[slotCount] = 0;
                        actorFlags[slotCount] = 0;
                        actorBlinkTimer[slotCount] = 20;
                        actorStunTimer[slotCount] = 0;
                        startMove(slotCount, actorCol[playerIndex] > newX ? 2 : 5);
                        needsRedraw = true;
                    }
                }
            }
            beamCellCols[beamLength - 1] = newX;
            beamCellRows[beamLength - 1] = newY;
            beamCellFrames[beamLength - 1] = 0;
            dirtyCells[newX][newY] = 1;
        } else {
            needsRedraw = true;
            actorFlags[caughtIndex] |= 0x40;
            actorStunTimer[caughtIndex] = 20;
            if (beamRetracting) {
                // A caught entity is pulled one cell back only on every fourth call.
                // pullDelay values 0 to 2 return early.
                if (pullDelay++ < 3) return;
                pullDelay = 0;
                // At the last cell the entity is removed. For example, a catch at beamLength 3
                // takes two pulls, and the third pulled step removes it.
                if (beamLength == 1) {
                    // the grabbed entity has reached the player and is removed
                    if (actorKind[caughtIndex] != SELECTOR)
                        killCount++;
                    switch (actorKind[caughtIndex]) {
                    case MONSTER_ONE:
                        caughtGhostKind = 0;
                        if (ghostsLeft[0] > 0)
                            ghostsLeft[0]--;
                        break;
                    case MONSTER_TWO:
                        caughtGhostKind = 1;
                        if (ghostsLeft[1] > 0)
                            ghostsLeft[1]--;
                        break;
                    case MONSTER_TWO_BIS:
                        caughtGhostKind = 2;
                        if (ghostsLeft[2] > 0)
                            ghostsLeft[2]--;
                        break;
                    case MONSTER_THREE:
                        caughtGhostKind = 3;
                        if (ghostsLeft[3] > 0)
                            ghostsLeft[3]--;
                        break;
                    default:
                        break;
                    }
                    tickDivider = 0;
                    // Only slots 0 to 2 count toward pendingSpawns.
                    if (caughtIndex <= 2 && actorKind[caughtIndex] != SELECTOR) {
                        pendingSpawns--;
                        short data = roomFlags[getLevelOffset(worldIndex, levelIndex)];
                        byte variety = (byte) ((data & 0x3000) >> 12);
                        byte directionBonus = (byte) ((data & 0xc000) >> 14);
                        short newData;
                        if (pendingSpawns == 0) {
                            byte nextVariety = (byte) (variety - 1);
                            if (nextVariety != 0 && waveSizes[3 - nextVariety] == 0)
                                nextVariety = 0;
                            // Bits 12-13 of roomFlags hold the variety and bits 14-15 the
                            // direction bonus. On the last carrot the variety drops by one, or to
                            // 0 if the stock for the lower variety is empty, and the bonus is
                            // reset to 3.
                            // For example, variety 3 becomes 2 when waveSizes[1] is non-zero.
                            newData = (short) ((short) ((short) (data & 0xcfff) | nextVariety << 12) | 0xc000);
                            if (nextVariety == 0) {
                                waveTimerSlot = -1;
                                setCellKinds(levelIndex);
                            }
                        } else {
                            // A direction bonus of 0 wraps to 3: (byte) -1 << 14 sets bits 14 and
                            // 15, and the cast to short keeps only those two.
                            newData = (short) ((short) (data & 0x3fff) | (byte) (directionBonus - 1) << 14);
                        }
                        roomFlags[getLevelOffset(worldIndex, levelIndex)] = newData;
                    }
                    markDirtyRect(actorCol[caughtIndex] - redrawOffsetX[actorKind[caughtIndex]], actorRow[caughtIndex] - redrawOffsetY[actorKind[caughtIndex]],
                            redrawWidth[actorKind[caughtIndex]] + (actorPixelX[caughtIndex] >> 8 == 0 ? 0 : 1),
                            redrawHeight[actorKind[caughtIndex]] + (actorPixelY[caughtIndex] >> 8 == 0 ? 0 : 1));
                    // The last selector, unless bossKind is 3, reloads level data, stores the
                    // gate cells for the current stage and starts an event of 30.
                    if (actorKind[caughtIndex] == SELECTOR && --actorsAlive <= 0 && bossKind != 3) {
                        loadLevelData(1);
                        if (bossKind == 0) {
                            clearFlagBit((byte) 1, GameData.specialRoom, 1, 5);
                            clearFlagBit((byte) 1, GameData.specialRoom, 1, 6);
                        } else if (bossKind == 1) {
                            clearFlagBit((byte) 1, GameData.specialRoom, 4, 2);
                            clearFlagBit((byte) 1, GameData.specialRoom, 4, 3);
                        } else if (bossKind == 2) {
                            clearFlagBit((byte) 1, GameData.specialRoom, 7, 5);
                            clearFlagBit((byte) 1, GameData.specialRoom, 7, 6);
                        }
                        collectedMask |= 0x10;
                        // The rest of this play frame adds one to animStep, so the wipe of state
                        // 30 starts at step 0, the board's first cell.
                        animStep = -1;
                        screenState = 30;
                        bossKills++;
                    }
                    actorKind[caughtIndex] = -1;
                    actorCol[caughtIndex] = actorTargetCol[caughtIndex] = -1;
                    actorRow[caughtIndex] = actorTargetRow[caughtIndex] = -1;
                    actorPixelX[caughtIndex] = actorPrevPixelX[caughtIndex] = 256;
                    actorPixelY[caughtIndex] = actorPrevPixelY[caughtIndex] = 0;
                    endBeam();
                } else {
                    beamLength--;
                    markDirtyRect(actorCol[caughtIndex] - redrawOffsetX[actorKind[caughtIndex]], actorRow[caughtIndex] - redrawOffsetY[actorKind[caughtIndex]],
                            redrawWidth[actorKind[caughtIndex]] + (actorPixelX[caughtIndex] >> 8 == 0 ? 0 : 1),
                            redrawHeight[actorKind[caughtIndex]] + (actorPixelY[caughtIndex] >> 8 == 0 ? 0 : 1));
                    actorCol[caughtIndex] = actorTargetCol[caughtIndex] = beamCellCols[beamLength - 1];
                    actorRow[caughtIndex] = actorTargetRow[caughtIndex] = beamCellRows[beamLength - 1];
                }
            }
        }
    }

    /**
     * Draws one beam sprite for cell b. Each beam image is a strip of three frames stacked
     * vertically, and the clip shows just one of them.
     */
    private final void drawBeamSegment(Graphics graphics, byte cellIndex) {
        if (!beamFiring) return;

        // Starts one cell up and left, so a 3x3 block around the cell is redrawn.
        markDirtyRect(this.beamCellCols[cellIndex] - 1, this.beamCellRows[cellIndex] - 1, 3, 3);

        if (this.darkRoomMode == ROOM_DARK) {
            if (this.actorRow[this.playerIndex] == this.beamCellRows[cellIndex]) {
                if (this.beamCellRows[cellIndex] > 0) this.cellModes[this.beamCellCols[cellIndex]][this.beamCellRows[cellIndex] - 1] = 1;
                if (this.beamCellRows[cellIndex] < 10) this.cellModes[this.beamCellCols[cellIndex]][this.beamCellRows[cellIndex] + 1] = 1;
                this.cellModes[this.beamCellCols[cellIndex]][this.beamCellRows[cellIndex]] = 1;
            } else {
                if (this.beamCellCols[cellIndex] > 0) this.cellModes[this.beamCellCols[cellIndex] - 1][this.beamCellRows[cellIndex]] = 1;
                if (this.beamCellCols[cellIndex] < 8) this.cellModes[this.beamCellCols[cellIndex] + 1][this.beamCellRows[cellIndex]] = 1;
                this.cellModes[this.beamCellCols[cellIndex]][this.beamCellRows[cellIndex]] = 1;
            }
        }

        // The last cell is not drawn while a bonus actor is set.
        if (cellIndex != beamLength - 1 || caughtIndex == -1) {
            if (actorRow[playerIndex] == beamCellRows[cellIndex]) {
                final int width = beamImages[0].getWidth();
                // For example, a 48-pixel strip gives 16-pixel frames, and beamCellFrames 2 shifts the
                // image up 32 pixels.
                final int height = beamImages[0].getHeight() / 3;

                // Subtraction binds before >>, so this centres the frame. For example, cellWidth
                // 20 and width 12 gives 4.
                graphics.setClip(beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1), beamCellRows[cellIndex] * cellHeight + originY + (cellHeight - height >> 1) - 6, width, height);
                graphics.drawImage(
                        beamImages[0],
                        beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1),
                        beamCellRows[cellIndex] * cellHeight + originY - beamCellFrames[cellIndex] % 3 * height + (cellHeight - height >> 1) - 6,
                        20);
            } else if (actorRow[playerIndex] > beamCellRows[cellIndex]) {
                final int width = beamImages[1].getWidth();
                final int height = beamImages[1].getHeight() / 3;

                if (beamCellRows[cellIndex] == 0) boardChanged = true;

                graphics.setClip(beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1), beamCellRows[cellIndex] * cellHeight + originY + (cellHeight - height >> 1) - 3, width, height);
                graphics.drawImage(
                        beamImages[1],
                        beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1),
                        beamCellRows[cellIndex] * cellHeight + originY - beamCellFrames[cellIndex] % 3 * height + (cellHeight - height >> 1) - 3,
                        20);
            } else {
                final int width = beamImages[1].getWidth();
                final int height = beamImages[1].getHeight() / 3;

                graphics.setClip(beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1) - 2, beamCellRows[cellIndex] * cellHeight + originY + (cellHeight - height >> 1) - 4, width, height);
                graphics.drawImage(
                        beamImages[1],
                        beamCellCols[cellIndex] * cellWidth + originX + (cellWidth - width >> 1) - 2,
                        beamCellRows[cellIndex] * cellHeight + originY - beamCellFrames[cellIndex] % 3 * height + (cellHeight - height >> 1) - 4,
                        20);
            }
        }

        // The frame advances 0, 1, 2, 0 even when nothing was drawn.
        if (++beamCellFrames[cellIndex] > 2) beamCellFrames[cellIndex] = 0;
    }

    /**
     * Builds the painter's draw list: every beam cell, every listed actor and every block gets one
     * entry tagged drawKindBeam, drawKindActor or drawKindBlock, then the list is sorted by Y so
     * lower rows are drawn later.
     * Entries are filled from the top of the buffer down, and drawKindFree marks a free entry.
     * drawListSize must cover beamLength plus listed actors plus blockCount; any item beyond that
     * finds no free entry and is left out without notice.
     */
    private final void sortSlotsByY() {
        // drawListKinds[j] = drawKindBeam/Actor/Block
        // drawListIds[j]  = entity index (or block index)
        // drawListY[j] = row * cellHeight [+ pixelY >> 8 for actors, + blockOffsetY for blocks]

        for (int i = drawListSize - 1; i >= 0; i--) {
            drawListIds[i] = 0;
            drawListY[i] = 0;
            drawListKinds[i] = drawKindFree;
        }

        for (int i = beamLength - 1; i >= 0; i--) {
            for (int j = drawListSize - 1; j >= 0; j--) {
                if (drawListKinds[j] == drawKindFree) {
                    drawListKinds[j] = drawKindBeam;
                    drawListIds[j] = (byte) i;
                    drawListY[j] = (short) (beamCellRows[i] * cellHeight);
                    break;
                }
            }
        }

        for (int i = actorCount - 1; i >= 0; i--) {
            if (actorKind[i] != -1 && actorKind[i] != -2) {
                for (int j = drawListSize - 1; j >= 0; j--) {
                    if (drawListKinds[j] == drawKindFree) {
                        drawListKinds[j] = drawKindActor;
                        drawListIds[j] = (byte) i;
                        // actorPixelY holds 8.8 fixed point, so >> 8 gives whole pixels. For
                        // example, 0x0380 adds 3.
                        drawListY[j] = (short) (actorRow[i] * cellHeight + (actorPixelY[i] >> 8));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < blockCount; i++) {
            for (int j = drawListSize - 1; j >= 0; j--) {
                if (drawListKinds[j] == drawKindFree) {
                    drawListKinds[j] = drawKindBlock;
                    drawListIds[j] = (byte) i;
                    drawListY[j] = (short) (blockFromRows[i] * cellHeight + blockOffsetY[i]);
                    break;
                }
            }
        }

        // Entries typed -1 or -2 keep their place. For each i, the largest drawListY among 0..i
        // ends up at i, so the rest end in ascending Y order. This is quadratic in drawListSize.
        for (int i = drawListSize - 1; i >= 0; i--) {
            if (drawListKinds[i] == -1 || drawListKinds[i] == -2) continue;
            for (int j = i; j >= 0; j--) {
                if (drawListKinds[j] == -1 || drawListKinds[j] == -2) continue;
                if (drawListY[i] < drawListY[j]) {
                    final short tempY = drawListY[i];
                    drawListY[i] = drawListY[j];
                    drawListY[j] = tempY;
                    final short tempT = drawListKinds[i];
                    drawListKinds[i] = drawListKinds[j];
                    drawListKinds[j] = (byte) tempT;
                    final short tempId = drawListIds[i];
                    drawListIds[i] = drawListIds[j];
                    drawListIds[j] = (byte) tempId;
                }
            }
        }
    }

    /**
     * Takes the highest free slot of 16 (life -1). When all 16 are busy the bullet is dropped.
     */
    private final void addItem(final int col, final int row, final int life) {
        for (int m = 15; m >= 0; m--) {
            if (itemKinds[m] == -1) {
                itemKinds[m] = (byte) life;
                itemCols[m] = (byte) col;
                itemRows[m] = (byte) row;
                break;
            }
        }
    }

    private final void updateEffects() {
        for (int m = 0; m < 24; m++) {
            if (effectKinds[m] != -1) {
                // Flag 0 is a spawn animation. Each step lasts 6 calls (delay 5 counted below
                // zero). The cell and the one above are redrawn, and at step 5 the entry is freed.
                if (effectKinds[m] == 0) {
                    if (--effectTimers[m] < 0) {
                        effectTimers[m] = 5;
                        ++effectSteps[m];
                        dirtyCells[effectCols[m]][effectRows[m]] = 1;
                        if (effectRows[m] > 0)
                            dirtyCells[effectCols[m]][effectRows[m] - 1] = 1;
                        if (effectSteps[m] == 5) {
                            effectKinds[m] = -1;
                            if (!bossEnraged) {
                                for (byte b = 0; b < 3; b++) {
                                    final byte actor;
                                    if ((actor = spawnActorSlots[b]) != -1) {
                                        // Bits 12-13 of the level flags give 0..3, which picks
                                        // waveGhostKinds[3..0]. For example, 0x2000 gives 2, so
                                        // waveGhostKinds[1] is used.
                                        final byte variety = (byte) ((roomFlags[getLevelOffset(worldIndex, levelIndex)] & 0x3000) >> 12);
                                        actorKind[actor] = (byte) (1 + waveGhostKinds[3 - variety]);
                                        resetEntity(actor);
                                        actorTargetCol[actor] = actorCol[actor] = effectCols[spawnEffectSlots[b]];
                                        actorTargetRow[actor] = actorRow[actor] = effectRows[spawnEffectSlots[b]];
                                        spawnActorSlots[b] = -1;
                                        spawnEffectSlots[b] = -1;
                                        // Only the first pending spawn slot becomes an actor per
                                        // finished entry.
                                        break;
                                    }
                                }
                            }
                        }
                        needsRedraw = true;
                    }
                } else if (effectKinds[m] == 1) {
                    // Map tile 16 catches the player at once, but only when the player stands
                    // exactly on the cell (both pixel offsets 0), is not already in state 8, the
                    // boss is not enraged, and the live tile is still 16. Unlike the tile-14 path,
                    // this path does not store lastFacing.
                    if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][effectCols[m]][effectRows[m]] == 16) {
                        if (actorCol[playerIndex] != effectCols[m] || actorRow[playerIndex] != effectRows[m] || bossEnraged || actorState[playerIndex] == 8 || actorPixelX[playerIndex] != 0 || actorPixelY[playerIndex] != 0 || tileMap[effectCols[m]][effectRows[m]] != 16)
                            continue;
                        actorHealth[playerIndex] = 0;
                        actorBlinkTimer[playerIndex] = 0;
                        actorDrawVariant[playerIndex] = 1;
                        resumeAtCheckpoint = true;
                        boardChanged = true;
                        actorState[playerIndex] = 8;
                        actorFlags[playerIndex] = 1;
                        actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                        needsRedraw = true;
                    } else if (--effectTimers[m] < 0) {
                        if (effectSteps[m] == 0) {
                            tileMap[effectCols[m]][effectRows[m]] = 15;
                            effectTimers[m] = 5;
                        } else if (effectSteps[m] == 1) {
                            tileMap[effectCols[m]][effectRows[m]] = 17;
                            effectTimers[m] = 40;
                        } else if (effectSteps[m] == 2) {
                            tileMap[effectCols[m]][effectRows[m]] = 15;
                            effectTimers[m] = 5;
                        } else if (effectSteps[m] == 3) {
                            tileMap[effectCols[m]][effectRows[m]] = 14;
                            effectTimers[m] = 5;
                        }
                        if (++effectSteps[m] > 5) effectSteps[m] = 0;
                        dirtyCells[effectCols[m]][effectRows[m]] = 1;
                        needsRedraw = true;
                    }
                    // On tile 14, each touch without an active blink takes one from actorHealth
                    // and grants 80 blink ticks. When the counter runs out, the player is caught
                    // and the previous state is kept in lastFacing.
                    if (tileMap[effectCols[m]][effectRows[m]] != 14 || actorCol[playerIndex] != effectCols[m] || actorRow[playerIndex] != effectRows[m] || actorBlinkTimer[playerIndex] != 0 || bossEnraged)
                        continue;
                    if (--actorHealth[playerIndex] > 0) {
                        boardChanged = true;
                        actorBlinkTimer[playerIndex] = 80;
                        needsRedraw = true;
                        continue;
                    }
                    actorHealth[playerIndex] = 0;
                    resumeAtCheckpoint = true;
                    boardChanged = true;
                    lastFacing = actorState[playerIndex];
                    actorState[playerIndex] = 8;
                    actorFlags[playerIndex] = 1;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * Returns the first index whose value equals value, or -1 if none matches or len is 0. The int
     * argument -1 matches byte -1.
     */
    private final int indexOfByte(final byte[] values, final int len, final int value) {
        int i = -1;

        for (int j = 0; j < len; j++) {
            if (values[j] == value) {
                i = j;
                break;
            }
        }

        return i;
    }

    /**
     * Column 1..7 and row 1..9, retried until the map value lies in 0..10. The loop only ends if
     * such a cell exists.
     */
    private final void pickRandomCell(final int slot) {
        int col, row;

        do {
            int i = random.nextInt();
            if (i < 0) i *= -1;
            int j = random.nextInt();
            if (j < 0) j *= -1;
            col = i % 7 + 1;
            row = j % 9 + 1;
        } while (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][col][row] < 0
                || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][col][row] > 10);

        effectCols[slot] = (byte) col;
        effectRows[slot] = (byte) row;
    }

    /**
     * Wave scheduler. Entries with flag 102 are wave timers whose step (effectSteps) selects
     * waveSizes[0..2].
     */
    private final void updateSpawnerSchedule() {
        if (bossEnraged) {
            if (waveTimerSlot != -1) {
                final short flags = roomFlags[getLevelOffset(worldIndex, levelIndex)];
                // Masking after the short is sign-extended keeps both fields at 0..3. For example,
                // 0x6000 gives bonusRank = 2 and bonusTaken = 1, so step 1 and waveSizes[1] -= 2.
                final byte bonusRank = (byte) ((flags & 0x3000) >> 12);
                final byte bonusTaken = (byte) ((flags & 0xc000) >> 14);

                if (bonusRank != 0) {
                    effectTimers[waveTimerSlot] = 60;
                    effectSteps[waveTimerSlot] = (byte) (3 - bonusRank);
                    waveSizes[effectSteps[waveTimerSlot]] -= (byte) (3 - bonusTaken);
                }

                pendingSpawns = 0;
                waveTimerSlot = -1;
            }
        } else {
            for (int i = 0; i < 24; i++) {
                if (effectKinds[i] != 102) continue;

                // The countdown pauses while any spawned bonus is still pending.
                if (effectTimers[i] > 0 && pendingSpawns == 0) effectTimers[i]--;

                if (effectTimers[i] == 30 && pendingSpawns == 0) {
                    // spawnActorSlots holds three entries, so waveSizes values must not exceed 3.
                    spawnActorSlots[2] = spawnActorSlots[1] = spawnActorSlots[0] = -1;

                    for (int j = 0; j < waveSizes[effectSteps[i]]; j++) {
                        // -3 reserves the actor slot, so the next search returns a different free
                        // slot.
                        spawnActorSlots[j] = (byte) indexOfByte(actorKind, slotCount, -1);

                        if (spawnActorSlots[j] == -1) continue;
                        final int free;
                        if ((free = indexOfByte(effectKinds, 24, -1)) != -1) {
                            effectKinds[free] = 0;
                            // Spawns are staggered: j = 0, 1, 2 gives delays 5, 25, 45.
                            effectTimers[free] = (byte) (5 + 20 * j);
                            effectSteps[free] = 0;
                            pickRandomCell(free);
                            spawnEffectSlots[j] = (byte) free;
                            actorKind[spawnActorSlots[j]] = -3;
                            actorCol[spawnActorSlots[j]] = effectCols[free];
                            actorRow[spawnActorSlots[j]] = effectRows[free];
                            pendingSpawns++;
                        }
                    }
                } else if (effectTimers[i] == 0 && pendingSpawns == 0) {
                    // At most three waves run (steps 0, 1, 2). An empty next wave ends the timer.
                    if (effectSteps[i] < 2 && waveSizes[effectSteps[i] + 1] != 0) {
                        effectTimers[i] = 35;
                        effectSteps[i]++;
                    } else {
                        effectKinds[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Only in boss mode. Two frames are stacked, and the clip shows one half, alternating each
     * call.
     */
    private final void drawRift(final Graphics graphics) {
        if (bossKind == 3) {
            markDirtyRect(3, 0, 3, 3);
            graphics.setClip(originX + cellWidth * 4 - (cellWidth >> 1), originY + 2, blinkImage.getWidth(), blinkImage.getHeight() >> 1);
            graphics.drawImage(blinkImage, originX + cellWidth * 4 - (cellWidth >> 1), originY + 2 - (menuSelection * blinkImage.getHeight() >> 1), 20);
            menuSelection = (byte) (menuSelection == 0 ? 1 : 0);
        }
    }

    /**
     * Screen position is grid cell plus 8.8 pixel offset plus a per-slot adjustment.
     */
    private final void drawBoss(final Graphics graphics, final int i) {
        final int x = actorCol[i] * cellWidth + (actorPixelX[i] >> 8) + originX + spriteOffsetX[actorKind[i]];
        final int y = actorRow[i] * cellHeight + (actorPixelY[i] >> 8) + originY + spriteOffsetY[actorKind[i]];

        // Stunned or bonus actors use beamImages[2], two cells tall, with frames chosen by
        // actorFrameTick % 3. The cell above is marked because the sprite reaches into it.
        if (actorStunTimer[i] > 0 || caughtIndex == i) {
            if (actorRow[i] != 0) dirtyCells[actorCol[i]][actorRow[i] - 1] = 1;
            dirtyCells[actorCol[i]][actorRow[i]] = 1;
            graphics.setClip(actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY - (cellHeight >> 1), cellWidth, cellHeight * 2);
            graphics.drawImage(beamImages[2], actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY - actorFrameTick[i] % 3 * (cellHeight * 2) - (cellHeight >> 1), 20);
        } else {
            // Odd blink ticks skip drawing, which makes the actor flicker.
            if (actorBlinkTimer[i] % 2 == 0) {
                int dyImg = 0;
                graphics.setClip(x, y, frameWidth[actorKind[i]], frameHeight[actorKind[i]]);
                if (bossKind == 3) dyImg = 1;
                // The frame table holds two entries per slot starting at slot 10. For example,
                // slot 13 facing 1 uses index 7. This path relies on actorKind >= 10.
                graphics.drawImage(bossImages[dyImg], x - frameOffsetX[(actorKind[i] - 10) * 2 + actorFrame[i]], y - frameOffsetY[(actorKind[i] - 10) * 2 + actorFrame[i]], 20);
            }
        }
    }

    /**
     * In boss mode (bossKind 3) a hit sends the actor to state 7 and costs actor 0's health
     * whatever actorIndex is. At zero the boss restarts at column 4, row 1 and the whole 9x11 board is
     * redrawn.
     */
    private final void hitBoss(final byte actorIndex) {
        if (bossKind == 3) {
            actorState[actorIndex] = 0;
            aiState[actorIndex] = 7;
            actorFlags[actorIndex] = 2;
            if (--actorHealth[0] <= 0) {
                screenState = 35;
                bossKills++;
                animStep = 0;
                actorCol[0] = actorTargetCol[0] = 4;
                actorRow[0] = actorTargetRow[0] = 1;
                actorPixelX[0] = actorPixelY[0] = 0;
                actorFrame[0] = actorFrameTick[0] = 0;
                actorKind[0] = 10;
                actorBlinkTimer[0] = 0;
                actorState[0] = 1;
                aiStepCount[0] = 0;
                aiFlag[0] = 0;
                aiState[0] = 4;
                actorStunTimer[0] = 0;
                actorFlags[0] = 2;
                actorStunTimer[0] = 0;
                actorFlags[0] &= ~0x40;
                caughtIndex = -1;
                actorState[playerIndex] = 0;
                actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                actorFlags[playerIndex] = 2;
                markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                needsRedraw = true;
                return;
            }
        } else if (actorKind[actorIndex] != 13) {
            needsRedraw = true;
            // One extra row above and below the hit box is redrawn.
            markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]] - 1, redrawWidth[actorKind[actorIndex]], redrawHeight[actorKind[actorIndex]] + 2);
            final byte homeCol = actorTargetCol[actorIndex];
            final byte homeRow = actorTargetRow[actorIndex];
            // Unless bossKind is 1, the actor splits. It moves one column right, and a copy with
            // the new slot kind goes one column left into the first free of slots 0..7. If none is
            // free, no copy is made.
            if (bossKind != 1) {
                actorCol[actorIndex] = (byte) (homeCol + 1);
                actorTargetCol[actorIndex] = (byte) (homeCol + 1);
                actorRow[actorIndex] = homeRow;
                actorTargetRow[actorIndex] = homeRow;
            }
            actorFrame[actorIndex] = actorFrameTick[actorIndex] = 0;
            actorPixelX[actorIndex] = actorPixelY[actorIndex] = 0;
            // The actor advances to the next slot kind.
            actorKind[actorIndex]++;
            actorState[actorIndex] = 0;
            aiState[actorIndex] = 7;
            actorFlags[actorIndex] = 2;
            actorStunTimer[actorIndex] = aiFlag[actorIndex] = aiStepCount[actorIndex] = 0;
            if (bossKind != 1) {
                for (byte i = 0; i < 8; i++) {
                    if (actorKind[i] == -1) {
                        actorsAlive++;
                        actorCol[i] = (byte) (homeCol - 1);
                        actorTargetCol[i] = (byte) (homeCol - 1);
                        actorRow[i] = homeRow;
                        actorTargetRow[i] = homeRow;
                        actorFrame[i] = actorFrameTick[i] = 0;
                        actorPixelX[i] = actorPixelY[i] = 0;
                        actorKind[i] = actorKind[actorIndex];
                        actorState[i] = 0;
                        aiState[i] = 7;
                        actorFlags[i] = 2;
                        aiStepCount[i] = aiFlag[i] = 0;
                        actorStunTimer[i] = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fills fixed slots 8 and 9 only when free (-1): slot 8 at column 0, row 8 in state 2, and
     * slot 9 at column 8, row 9 in state 3.
     */
    private final void initSpecialActors() {
        short short1;
        short short2;

        final short KINIMAS_POSX = 0;
        final short KINIMAS_POSY = 8;
        short1 = KINIMAS_POSX;
        short2 = KINIMAS_POSY;
        final short KINIMAS_TYPE_1 = 8;
        byte array[] = actorKind;
        if (array[KINIMAS_TYPE_1] == -1) {
            actorCol[KINIMAS_TYPE_1] = actorTargetCol[KINIMAS_TYPE_1] = (byte) short1;
            actorRow[KINIMAS_TYPE_1] = actorTargetRow[KINIMAS_TYPE_1] = (byte) short2;
            actorPixelX[KINIMAS_TYPE_1] = actorPixelY[KINIMAS_TYPE_1] = 0;
            actorFrame[KINIMAS_TYPE_1] = actorFrameTick[KINIMAS_TYPE_1] = 0;
            actorStunTimer[KINIMAS_TYPE_1] = 0;
            array = actorFlags;
            array[KINIMAS_TYPE_1] = (byte) (array[KINIMAS_TYPE_1] & ~0x40);
            actorFlags[KINIMAS_TYPE_1] = 2;
            actorKind[KINIMAS_TYPE_1] = 4;
            actorBlinkTimer[KINIMAS_TYPE_1] = 0;
            actorState[KINIMAS_TYPE_1] = 2;
            actorDrawVariant[KINIMAS_TYPE_1] = 1;
            actorHealth[KINIMAS_TYPE_1] = 6;
        }

        final short KINIMAS2_POSX = 8;
        final short KINIMAS2_POSY = 9;
        final short KINIMAS2_TYPE = 9;
        short1 = KINIMAS2_POSX;
        short2 = KINIMAS2_POSY;
        if (actorKind[KINIMAS2_TYPE] == -1) {
            actorCol[KINIMAS2_TYPE] = actorTargetCol[KINIMAS2_TYPE] = (byte) short1;
            actorRow[KINIMAS2_TYPE] = actorTargetRow[KINIMAS2_TYPE] = (byte) short2;
            actorPixelX[KINIMAS2_TYPE] = actorPixelY[KINIMAS2_TYPE] = 0;
            actorFrame[KINIMAS2_TYPE] = actorFrameTick[KINIMAS2_TYPE] = 0;
            actorStunTimer[KINIMAS2_TYPE] = 0;
            array = actorFlags;
            array[KINIMAS2_TYPE] = (byte) (array[KINIMAS2_TYPE] & ~0x40);
            actorFlags[KINIMAS2_TYPE] = 2;
            actorKind[KINIMAS2_TYPE] = 4;
            actorBlinkTimer[KINIMAS2_TYPE] = 0;
            actorState[KINIMAS2_TYPE] = 3;
            actorDrawVariant[KINIMAS2_TYPE] = 1;
            actorHealth[KINIMAS2_TYPE] = 6;
        }
    }

    /**
     * State 3 actors step with direction 2 and are removed below column 0; all others step with
     * direction 5 and are removed past column 9.
     */
    private final void stepActorForward(final byte actorIndex) {
        if (actorFlags[actorIndex] == 2 && actorStunTimer[actorIndex] == 0) {
            if (actorState[actorIndex] == 3) {
                if (actorCol[actorIndex] < 0) actorKind[actorIndex] = -1;
                else startMove(actorIndex, 2);
            } else {
                if (actorCol[actorIndex] > 9) actorKind[actorIndex] = -1;
                else startMove(actorIndex, 5);
            }
        }
    }

    private final void updateActorAi(final byte actorIndex) {
        if (actorBlinkTimer[actorIndex] > 0) actorBlinkTimer[actorIndex]--;

        if (actorFlags[actorIndex] == 2) {
            switch (aiState[actorIndex]) {
                case -1:
                    // While the boss has company it keeps idling in state 4 instead of walking.
                    if (bossKind == 3 && actorsAlive > 1 && actorIndex == 0) {
                        aiState[actorIndex] = 4;
                        return;
                    }
                    // nextInt() % 2 is -1 for odd negatives, so only even values choose state 0.
                    aiState[actorIndex] = random.nextInt() % 2 == 0 ? (byte) 0 : (byte) 1;
                    randomValue = random.nextInt();
                    if (randomValue < 0) randomValue *= -1;
                    // This gives 2..9 steps.
                    randomValue %= 8;
                    randomValue += 2;
                    aiStepCount[actorIndex] = (byte) randomValue;
                    actorBlinkTimer[actorIndex] = 0;
                    return;

                case 0:
                    if (aiStepCount[actorIndex] == 0) {
                        aiState[actorIndex] = 5;
                        return;
                    }
                    if (actorCol[actorIndex] > 1) {
                        startMove(actorIndex, 2);
                        aiStepCount[actorIndex]--;
                        return;
                    }
                    aiState[actorIndex] = 1;
                    return;

                case 1:
                    if (aiStepCount[actorIndex] == 0) {
                        aiState[actorIndex] = 5;
                        return;
                    }
                    if (actorCol[actorIndex] < 7) {
                        startMove(actorIndex, 5);
                        aiStepCount[actorIndex]--;
                        return;
                    }
                    aiState[actorIndex] = 0;
                    return;

                case 2:
                    break;

                // State 6 descends blinking and ends in 7; state 3 descends plainly and ends in 2.
                case 6:
                    actorBlinkTimer[actorIndex] = 126;
                    // falls through

                case 3:
                    if (actorRow[actorIndex] < 9) {
                        startMove(actorIndex, 6);
                        return;
                    }
                    aiState[actorIndex] = aiState[actorIndex] == 6 ? (byte) 7 : (byte) 2;
                    return;

                case 4:
                    needsRedraw = true;
                    // Facing toggles every animTicksPerFrame + 2 calls. For example, 3 ticks gives
                    // a toggle every 5 calls.
                    if (actorFrameTick[actorIndex] > animTicksPerFrame[actorKind[actorIndex]][actorState[actorIndex]]) {
                        actorFrame[actorIndex] = actorFrame[actorIndex] == 0 ? (short) 1 : (short) 0;
                        actorFrameTick[actorIndex] = 0;
                    } else {
                        actorFrameTick[actorIndex]++;
                    }
                    markDirtyRect(actorCol[actorIndex] - redrawOffsetX[actorKind[actorIndex]], actorRow[actorIndex] - redrawOffsetY[actorKind[actorIndex]], redrawWidth[actorKind[actorIndex]], redrawHeight[actorKind[actorIndex]]);
                    // The post-increment compares the old value, so state 4 lasts 27 calls from 0.
                    if (aiStepCount[actorIndex]++ > 25) {
                        aiState[actorIndex] = -1;
                        aiStepCount[actorIndex] = 0;
                    }
                    return;

                case 5:
                    if (bossKind == 3 && actorIndex == 0) {
                        aiState[actorIndex] = 3;
                        return;
                    }

                    // another actor already moving vertically in this column: walk sideways instead
                    for (int other = 0; other < 8; other++) {
                        if (other != actorIndex && actorKind[other] != -1 && actorCol[other] == actorCol[actorIndex]
                                && (aiState[other] == 3 || aiState[other] == 2 || aiState[other] == 6 || aiState[other] == 7)) {
                            aiStepCount[actorIndex] = 1;
                            aiState[actorIndex] = random.nextInt() % 2 == 0 ? (byte) 0 : (byte) 1;
                            return;
                        }
                    }

                    // aiFlag alternates successive descents between the blinking and the plain
                    // kind.
                    if (aiFlag[actorIndex] == 0) {
                        aiState[actorIndex] = 6;
                        aiFlag[actorIndex] = 1;
                        return;
                    }
                    aiState[actorIndex] = 3;
                    aiFlag[actorIndex] = 0;
                    return;

                case 7:
                    actorBlinkTimer[actorIndex] = 126;
                    break;

                default:
                    return;
            }

            // states 2 and 7: move up until reaching spawnRow
            if (actorRow[actorIndex] > spawnRow) {
                startMove(actorIndex, 1);
            } else {
                if (bossKind == 3 && actorIndex == 0 && aiState[actorIndex] == 7) {
                    actorBlinkTimer[actorIndex] = 0;

                    // No return inside the loop, so every free slot 1..7 gets a slot-13 actor at
                    // the boss position.
                    for (byte b = 1; b < 8; b++) {
                        if (actorKind[b] == -1) {
                            actorsAlive++;
                            actorBlinkTimer[b] = 0;
                            actorTargetCol[b] = actorCol[b] = actorCol[actorIndex];
                            actorTargetRow[b] = actorRow[b] = actorRow[actorIndex];
                            actorPixelX[b] = actorPixelY[b] = 0;
                            actorFrame[b] = actorFrameTick[b] = 0;
                            actorKind[b] = 13;
                            actorState[b] = 0;
                            aiState[b] = 2;
                            actorFlags[b] = 2;
                            aiStepCount[b] = 0;
                            aiFlag[b] = 0;
                            actorStunTimer[b] = 0;
                        }
                    }
                }

                aiState[actorIndex] = -1;
            }
        }
    }

	/**
	 * Ghost actors walk one column per move toward the player's column and are freed once they
	 * leave the board.
	 */
	private final void tickGhost(byte idx) {
		// A zero blink timer is refilled to 20, so a ghost never stops blinking.
		if (this.actorBlinkTimer[idx] == 0) {
			this.actorBlinkTimer[idx] = 20;
		}
		// Columns -1 and 9 are still kept, one cell past each edge of the 9-column board, so the
		// actor can walk fully off before its slot is set to -1.
		if (this.actorCol[idx] < -1 || this.actorCol[idx] > 9) {
			this.actorKind[idx] = -1;
		} else if (this.actorPixelX[idx] >> 8 == 0) {
			this.startMove(idx, this.actorCol[this.playerIndex] > this.actorCol[idx] ? 2 : 5);
		}
		this.needsRedraw = true;
	}

	/**
	 * Puts an actor back at rest (flags 2) with no pending steps, no offset, one life and the
	 * counter at 6.
	 */
	private final void resetEntity(byte idx) {
		this.aiStepCount[idx] = 0;
		this.actorFrameTick[idx] = (this.actorFrame[idx] = (short)0);
		this.actorState[idx] = 1;
		this.actorFlags[idx] = 2;
		this.actorPixelY[idx] = (this.actorPixelX[idx] = (short)0);
		this.actorBlinkTimer[idx] = 0;
		this.actorDrawVariant[idx] = 1;
		this.actorStunTimer[idx] = 0;
		this.actorFlags[idx] = (byte)(this.actorFlags[idx] & -65);
		this.actorHealth[idx] = (byte)6;
	}

	// Picks a random open direction, weighted evenly over the open ones, and a random run length.
	private final void pickDirection(byte idx, byte tries) {
		byte offset = 0;
		if (this.directionOpen[0]) {
			this.choiceThresholds[0] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[1]) {
			this.choiceThresholds[1] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[2]) {
			this.choiceThresholds[2] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[3]) {
			this.choiceThresholds[3] = offset;
		}
		this.randomValue = this.random.nextInt();
		if (this.randomValue < 0) {
			this.randomValue *= -1;
		}
		this.randomValue %= 100;
		// Directions are tested from the highest threshold down, so each roll lands in exactly one
		// band.
		if (this.directionOpen[3] && this.randomValue > this.choiceThresholds[3]) {
			this.actorState[idx] = 3;
		} else if (this.directionOpen[2] && this.randomValue > this.choiceThresholds[2]) {
			this.actorState[idx] = 2;
		} else if (this.directionOpen[1] && this.randomValue > this.choiceThresholds[1]) {
			this.actorState[idx] = 1;
		} else {
			this.actorState[idx] = 0;
		}
		this.randomValue = this.random.nextInt();
		if (this.randomValue < 0) {
			this.randomValue *= -1;
		}
		this.randomValue %= 7;
		this.randomValue += 2;
		this.aiStepCount[idx] = (byte)this.randomValue;
	}

	/**
	 * Only acts while flags is 2 (actor at rest between cells). Direction codes: state 0 up, 1
	 * down, 2 right, 3 left. The matching startMove codes are 1, 6, 5 and 2.
	 */
	private final void moveEntity(byte idx) {
		if (this.actorFlags[idx] == 2) {
			// Keeps the current direction until the step budget is used up. A blocked cell zeroes
			// the budget, so a new direction is chosen on the next rest.
			if (this.aiStepCount[idx] > 0) {
				switch (this.actorState[idx]) {
				case 0: {
					if (this.actorRow[idx] > 0 && this.isPassable(this.actorCol[idx], this.actorRow[idx] - 1)) {
						this.startMove(idx, 1);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 1: {
					// Row 10 is the last of 11 rows and column 8 the last of 9, so these guards
					// keep the neighbour on the board.
					if (this.actorRow[idx] < 10 && this.isPassable(this.actorCol[idx], this.actorRow[idx] + 1)) {
						this.startMove(idx, 6);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 2: {
					if (this.actorCol[idx] < 8 && this.isPassable(this.actorCol[idx] + 1, this.actorRow[idx])) {
						this.startMove(idx, 5);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 3: {
					if (this.actorCol[idx] > 0 && this.isPassable(this.actorCol[idx] - 1, this.actorRow[idx])) {
						this.startMove(idx, 2);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				}
				// Decrement runs even after a blocked move; the budget then becomes -1 and the
				// next rest still takes the re-plan branch because it is not above 0.
				this.aiStepCount[idx] = (byte)(this.aiStepCount[idx] - 1);
			}
			else {
				// directionOpen is rebuilt here on every re-plan, and pickDirection reads it
				// afterwards, so this must run first.
				byte tries = 0;
				if (this.actorRow[idx] > 0 && this.isPassable(this.actorCol[idx], this.actorRow[idx] - 1)) {
					this.directionOpen[0] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[0] = false;
				}
				if (this.actorRow[idx] < 10 && this.isPassable(this.actorCol[idx], this.actorRow[idx] + 1)) {
					this.directionOpen[1] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[1] = false;
				}
				if (this.actorCol[idx] > 0 && this.isPassable(this.actorCol[idx] - 1, this.actorRow[idx])) {
					this.directionOpen[3] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[3] = false;
				}
				if (this.actorCol[idx] < 8 && this.isPassable(this.actorCol[idx] + 1, this.actorRow[idx])) {
					this.directionOpen[2] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[2] = false;
				}
				this.randomValue = this.random.nextInt();
				if (this.randomValue < 0) {
					this.randomValue *= -1;
				}
				this.randomValue %= 100;
				// Chase the player with a per-type probability, otherwise wander.
				if (Resources.chaseChance[this.actorKind[idx] - 1] > this.randomValue) {
					byte dx = (byte)(this.actorCol[this.playerIndex] - this.actorCol[idx]);
					byte dy = (byte)(this.actorRow[this.playerIndex] - this.actorRow[idx]);
					byte absDy = dy;
					byte absDx = dx;
					if (absDx < 0) {
						absDx = (byte)(absDx * -1);
					}
					if (absDy < 0) {
						absDy = (byte)(absDy * -1);
					}
					// Chases along the axis with the larger distance. Ties go to the vertical
					// axis.
					if (absDx > absDy) {
						this.actorState[idx] = dx > 0 ? (byte)2 : (byte)3;
						// If the chase direction is walled off, the move falls back to a random
						// open direction.
						if (!this.directionOpen[this.actorState[idx]]) {
							this.pickDirection(idx, tries);
							return;
						}
						this.randomValue = this.random.nextInt();
						if (this.randomValue < 0) {
							this.randomValue *= -1;
						}
						// Zero distance would make the modulo divide by zero.
						if (absDx == 0) {
							absDx = 1;
						}
						this.randomValue %= absDx;
					} else {
						this.actorState[idx] = dy > 0 ? (byte)1 : (byte)0;
						if (!this.directionOpen[this.actorState[idx]]) {
							this.pickDirection(idx, tries);
							return;
						}
						this.randomValue = this.random.nextInt();
						if (this.randomValue < 0) {
							this.randomValue *= -1;
						}
						if (absDy == 0) {
							absDy = 1;
						}
						this.randomValue %= absDy;
					}
					// The run length is 1 up to the distance on that axis. Example: player 5
					// columns away gives 1 to 5 steps.
					this.aiStepCount[idx] = (byte)(this.randomValue + 1);
				} else {
					this.pickDirection(idx, tries);
				}
			}
		}
	}

	/**
	 * Board is 9 columns by 11 rows, indexed [col][row]. Outside it nothing can stand.
	 */
	private final boolean canStandAt(int col, int row) {
		if (col < 0 || col >= SCREEN_X || row < 0 || row >= SCREEN_Y) {
			return false;
		}
		// While the boss is enraged, some base-map tiles block standing and tiles 34 to 47 become
		// standable, while tiles 20 and 21 stop being standable.
		if (this.bossEnraged && (this.levelMaps[GameData.mapIndex[this.worldIndex][this.levelIndex]][col][row] == 85 || this.levelMaps[GameData.mapIndex[this.worldIndex][this.levelIndex]][col][row] == 119 || this.levelMaps[GameData.mapIndex[this.worldIndex][this.levelIndex]][col][row] == 120)) {
			return false;
		}
		if (this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] == 20 && !this.bossEnraged || this.tileMap[col][row] == 21 && !this.bossEnraged) {
			return true;
		}
		if (this.bossEnraged && this.tileMap[col][row] >= 34 && this.tileMap[col][row] <= 47) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike canStandAt, tiles 64 and 65 count as walkable, and the enraged state is ignored.
	 */
	private final boolean isPassable(int col, int row) {
		if (col >= 0 && col < SCREEN_X && row >= 0 && row < SCREEN_Y && (this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] == 64 || this.tileMap[col][row] == 65 || this.tileMap[col][row] >= 39 && this.tileMap[col][row] <= 47)) {
			return true;
		}
		return false;
	}

	private final boolean isFloorTile(int col, int row) {
		if (col >= 0 && col < SCREEN_X && row >= 0 && row < SCREEN_Y && ((this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] >= 39 && this.tileMap[col][row] <= 47))) {
			return true;
		}
		return false;
	}

	/**
	 * The thread object is only a token; run() is driven by Display.callSerially and stops once
	 * gameThread is null.
	 */
	public final void startThread() {
		this.gameThread = new Thread(this);
		ThreadStarter.startDelayed(this.gameThread);
		this.needsRedraw = true;
		this.game.resetState();
		// Sets the frame reference point so the first frame waits a full interval.
		this.lastFrameTime = GameClock.elapsedMillis();
	}

	/**
	 * screenState is the screen state. States 0 and 23 are stored in resumeState before switching to 3.
	 */
	public final void stopGame() {
		if (this.screenState == 2 || this.screenState == 29) {
			this.game.stopMusic();
		}
		if (this.screenState == 0 || this.screenState == 23) {
			this.resumeState = this.screenState;
			this.screenState = 3;
		}
		this.gameThread = null;
		this.heldKey = 0;
	}

	/**
	 * Each pass reschedules itself with callSerially, so one pass runs per event-loop turn.
	 * Clearing gameThread ends the loop at the next pass.
	 */
	public final void run() {
		try {
			Thread.sleep(5L);
		}
		catch (Exception exception) {
		}
		if (this.gameThread == null) {
			return;
		}
		this.now = GameClock.elapsedMillis();
		// A paint that skips a gap sets the clock back; the frame interval then counts from now.
		if (this.now < this.lastFrameTime) {
			this.lastFrameTime = this.now;
		}
		// Advance one frame once the frame interval has passed, dispatching on the current state.
		if (this.now - this.lastFrameTime > frameInterval) {
			if (this.fadeLevel > 0) {
				this.fadeLevel = (byte)(this.fadeLevel - 1);
			}
			if (this.screenState == 3 || this.screenState == 6 || this.screenState == 5 || this.screenState == 15 || this.screenState == 25 || this.screenState == 13 || this.screenState == 24 || this.screenState == 16 || this.screenState == 26 || this.screenState == 38 || this.screenState == 40 || this.screenState == 39) {
				// animStep cycles 0 to 7 here, so these overlay regions are redrawn every fourth
				// frame.
				if (this.animStep == 0 || this.animStep == 4) {
					if (this.screenState == 3) {
						this.markDirtyRect(1, 2, 2, 8);
					} else if (this.screenState == 5) {
						this.markDirtyRect(1, 2, 2, 2);
					} else if (this.screenState == 15 || this.screenState == 25) {
						this.markDirtyRect(0, 2, 2, 7);
					} else if (this.screenState == 6) {
						this.markDirtyRect(1, 2, 2, 5);
					} else {
						this.markDirtyRect(1, 5, 2, 3);
						this.markDirtyRect(4, 5, 2, 3);
					}
					this.boardChanged = true;
					this.needsRedraw = true;
				}
				if (this.animStep < 7) {
					this.animStep = (byte)(this.animStep + 1);
				} else {
					this.animStep = 0;
				}
			}
			if (this.screenState == 22) {
				this.advanceTileTimer();
			} else if (this.screenState == 23) {
				// no per-frame work in this state
			} else if (this.screenState == 31) {
				// State 31 walks the player right to column 8, then switches to state 32 and loads
				// level returnRoom if it differs from the current one.
				this.fadeLevel = 2;
				this.needsRedraw = true;
				this.actorDrawVariant[this.playerIndex] = 1;
				this.actorBlinkTimer[this.playerIndex] = 0;
				if (this.actorCol[this.playerIndex] < 8) {
					if (this.actorFlags[this.playerIndex] == 2) {
						this.startMove(this.playerIndex, 5);
					}
					this.updateActor((int)this.playerIndex);
					this.animateActor(this.playerIndex);
				} else {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.redrawOffsetX[this.actorKind[this.playerIndex]], this.actorRow[this.playerIndex] - this.redrawOffsetY[this.actorKind[this.playerIndex]], this.redrawWidth[this.actorKind[this.playerIndex]], this.redrawHeight[this.actorKind[this.playerIndex]]);
					this.actorTargetRow[this.playerIndex] = this.actorRow[this.playerIndex] = this.baseRow;
					this.screenState = 32;
					if (this.levelIndex != this.returnRoom) {
						this.tilesetIndex = this.returnTileset;
						this.checkpointLevel = this.levelIndex = this.returnRoom;
						// All actor slots and dialogue flags are cleared before the new level is
						// entered.
						for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
							this.actorKind[i] = -1;
						}
						for (byte i = 0; i < 24; i = (byte)(i + 1)) {
							this.effectKinds[i] = -1;
						}
						this.loadRoom(this.returnRoom);
					}
				}
			} else if (this.screenState == 35) {
				this.updateBossDefeat();
			} else if (this.screenState == 34) {
				// no per-frame work in this state
			} else if (this.screenState == 33) {
				// State 33 steps through animStep: walk right to column 7, drain the four
				// counters, walk back left to column 1. When bossKind is 3, it then switches to
				// state 14.
				this.needsRedraw = true;
				if (this.actorFlags[this.playerIndex] == 2) {
					switch (this.animStep) {
					case 0: {
						if (this.actorCol[this.playerIndex] < 7) {
							this.startMove(this.playerIndex, 5);
							break;
						}
						this.actorState[this.playerIndex] = 0;
						this.animStep = 1;
						break;
					}
					case 1: {
						if (this.ghostsLeft[0] + this.ghostsLeft[1] + this.ghostsLeft[2] + this.ghostsLeft[3] == 0) {
							this.animStep = 2;
							break;
						}
						// tickDivider acts as a frame divider here, so each counter drops by one
						// every fourth frame.
						this.tickDivider = (byte)(this.tickDivider + 1);
						if (this.tickDivider > 3) {
							this.tickDivider = 0;
							if (this.ghostsLeft[0] > 0) {
								this.ghostsLeft[0] = (byte)(this.ghostsLeft[0] - 1);
							}
							if (this.ghostsLeft[1] > 0) {
								this.ghostsLeft[1] = (byte)(this.ghostsLeft[1] - 1);
							}
							if (this.ghostsLeft[2] > 0) {
								this.ghostsLeft[2] = (byte)(this.ghostsLeft[2] - 1);
							}
							if (this.ghostsLeft[3] > 0) {
								this.ghostsLeft[3] = (byte)(this.ghostsLeft[3] - 1);
							}
						}
						break;
					}
					case 2: {
						if (this.actorCol[this.playerIndex] > 1) {
							this.startMove(this.playerIndex, 2);
							break;
						}
						if (this.bossKind == 3) {
							this.screenState = 14;
							this.score = 0;
							this.menuSelection = 0;
						}
						this.animStep = 3;
					}
					}
				}
				if (this.animStep < 3) {
					this.updateActor((int)this.playerIndex);
					this.animateActor(this.playerIndex);
				}
			} else if (this.screenState == 32) {
				// State 32 walks the player left to baseCol, then restores it at the base cell at
				// rest and returns to state 0.
				this.needsRedraw = true;
				this.fadeLevel = 2;
				this.actorDrawVariant[this.playerIndex] = 1;
				this.actorBlinkTimer[this.playerIndex] = 0;
				if (this.actorCol[this.playerIndex] > this.baseCol) {
					if (this.actorFlags[this.playerIndex] == 2) {
						this.startMove(this.playerIndex, 2);
					}
					this.updateActor((int)this.playerIndex);
					this.animateActor(this.playerIndex);
				} else {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.redrawOffsetX[this.actorKind[this.playerIndex]], this.actorRow[this.playerIndex] - this.redrawOffsetY[this.actorKind[this.playerIndex]], this.redrawWidth[this.actorKind[this.playerIndex]] + 1, this.redrawHeight[this.actorKind[this.playerIndex]]);
					this.actorFlags[this.playerIndex] = 2;
					this.actorState[this.playerIndex] = 1;
					this.actorFrame[this.playerIndex] = this.actorFrameTick[this.playerIndex] = (short)0;
					this.actorRow[this.playerIndex] = this.actorTargetRow[this.playerIndex] = this.baseRow;
					this.checkpointRow = this.actorRow[this.playerIndex] = this.baseRow;
					this.actorPixelX[this.playerIndex] = this.actorPixelY[this.playerIndex] = 0; this.actorCol[this.playerIndex] = this.actorTargetCol[this.playerIndex] = this.baseCol;
					this.checkpointCol = this.actorCol[this.playerIndex] = this.baseCol;
					this.heldKey = 0;
					this.bossEnraged = false;
					// Only the first bullet whose life is 9 or 10 is used up and its flag bit
					// cleared; the loop stops after it.
					for (byte i = 0; i < 16; i = (byte)(i + 1)) {
						if (this.itemKinds[i] != 9 && this.itemKinds[i] != 10) continue;
						this.itemKinds[i] = -1;
						this.dirtyCells[this.itemCols[i]][this.itemRows[i]] = 1;
						this.clearFlagBit(this.worldIndex, this.returnRoom, this.itemCols[i], this.itemRows[i]);
						break;
					}
					this.actorBlinkTimer[this.playerIndex] = 6;
					this.screenState = 0;
				}
			} else if (this.screenState == 19) {
				this.boardChanged = true;
				this.needsRedraw = true;
				if (this.actorFlags[this.playerIndex] == 2) {
					this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
					this.applyHeldKey();
					this.screenState = 0;
					this.checkpointLevel = this.levelIndex;
					this.collectItems(this.playerIndex);
					this.triggerTileEvent();
					if (this.edgeWarped) {
						this.edgeWarped = false;
						// roll is 0 to 99, so a message appears on about one transition in four
						// (76 to 99). kind picks one of four texts.
						short roll = (short)((short)this.random.nextInt() % 100);
						if (roll < 0) {
							roll = (short)(roll * -1);
						}
						if (roll > 75) {
							short kind = (short)((short)this.random.nextInt() % 4);
							if (kind < 0) {
								kind = (short)(kind * -1);
							}
							switch (kind) {
							case 0: {
								this.message = Resources.texts[90];
								break;
							}
							case 1: {
								this.message = Resources.texts[91];
								break;
							}
							case 2: {
								this.message = Resources.texts[92];
								break;
							}
							case 3: {
								this.message = Resources.texts[93];
							}
							}
							this.messageType = 1;
							this.startText(0);
						}
					}
				} else {
					if (this.actorBlinkTimer[this.playerIndex] > 0) {
						this.markDirtyRect(this.actorCol[this.playerIndex] - this.redrawOffsetX[this.actorKind[this.playerIndex]], this.actorRow[this.playerIndex] - this.redrawOffsetY[this.actorKind[this.playerIndex]], this.redrawWidth[this.actorKind[this.playerIndex]], this.redrawHeight[this.actorKind[this.playerIndex]]);
						// Odd and even timer values alternate the player's draw variant between 1
						// and 2, giving the blink.
						if (this.actorBlinkTimer[this.playerIndex] % 2 == 0) {
							this.actorDrawVariant[this.playerIndex] = 2;
						} else {
							this.actorDrawVariant[this.playerIndex] = 1;
						}
						this.boardChanged = true;
						this.needsRedraw = true;
						this.actorBlinkTimer[this.playerIndex] = (byte)(this.actorBlinkTimer[this.playerIndex] - 1);
					}
					this.updateActor((int)this.playerIndex);
					this.animateActor(this.playerIndex);
					this.updateDrop();
				}
			} else if (this.screenState == 0 && !this.messageBoxOpen) {
				// elapsedTime adds the real time since the last frame, not the nominal interval.
				this.elapsedTime = (int)((long)this.elapsedTime + (this.now - this.lastFrameTime));
				if (this.actorBlinkTimer[this.playerIndex] > 0) {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.redrawOffsetX[this.actorKind[this.playerIndex]], this.actorRow[this.playerIndex] - this.redrawOffsetY[this.actorKind[this.playerIndex]], this.redrawWidth[this.actorKind[this.playerIndex]], this.redrawHeight[this.actorKind[this.playerIndex]]);
					if (this.actorBlinkTimer[this.playerIndex] % 2 == 0) {
						this.actorDrawVariant[this.playerIndex] = 2;
					} else {
						this.actorDrawVariant[this.playerIndex] = 1;
					}
					this.boardChanged = true;
					this.needsRedraw = true;
					this.actorBlinkTimer[this.playerIndex] = (byte)(this.actorBlinkTimer[this.playerIndex] - 1);
				}
				// Update order matters: blocks and selection move before the player, and the
				// player before other actors, so actors react to this frame's player position.
				this.applyHeldKey();
				this.updateBlocks();
				this.updateBeam();
				this.updateActor((int)this.playerIndex);
				this.animateActor(this.playerIndex);
				this.updateEffects();
				if (this.actorRow[this.playerIndex] == 0) {
					this.boardChanged = true;
				}
				this.updateSpawnerSchedule();
				this.animStep = (byte)(this.animStep + 1);
				if (this.animStep > 3) {
					this.blinkPhase = !this.blinkPhase;
					this.animStep = 0;
				}
				this.needsRedraw = true;
				if (this.actorsAlive != 0) {
					if (this.walkerSpawnTimer < Resources.spawnDelays[this.bossKind]) {
						this.walkerSpawnTimer = (short)(this.walkerSpawnTimer + 1);
					} else {
						this.initSpecialActors();
						this.walkerSpawnTimer = 0;
					}
				}
				for (byte i = 0; i < this.slotCount + this.extraSlots; i = (byte)(i + 1)) {
					// Slots -1, -2 and -3 are empty or inactive. Types 10 to 13 and 4 only move
					// while actorsAlive is non-zero.
					if (this.actorKind[i] == -1 || this.actorKind[i] == -2 || this.actorKind[i] == -3) continue;
					if (this.actorsAlive != 0 && this.actorKind[i] >= 10 && this.actorKind[i] <= 13) {
						this.updateActorAi(i);
					} else if (this.actorsAlive != 0 && this.actorKind[i] == 4) {
						this.stepActorForward(i);
					} else if (this.actorKind[i] == 14) {
						this.tickGhost(i);
					} else {
						this.moveEntity(i);
					}
					// The per-type update may have freed the slot, for example a ghost leaving the
					// board.
					if (this.actorKind[i] == -1 || this.actorKind[i] == -2) continue;
					this.updateActor((int)i);
					this.animateActor(i);
					if (this.actorRow[i] != 0) continue;
					this.boardChanged = true;
				}
				this.boardChanged = true;
				this.updateDrop();
			} else if (this.screenState == 2) {
				this.updateLevelBanner();
			} else if (this.screenState == 29) {
				this.updateIntroSlide();
			} else if (this.screenState == 1) {
				this.updateIdle();
			} else if (this.screenState == 30) {
				this.updateTitle();
			} else if (this.screenState == 14) {
				this.needsRedraw = true;
				// menuSelection cycles 0 to 11 while score counts up by one per frame to killCount.
				if (this.menuSelection <= 10) {
					this.menuSelection = (byte)(this.menuSelection + 1);
				} else {
					this.menuSelection = 0;
				}
				if (this.score != this.killCount) {
					this.score = (short)(this.score + 1);
				}
			} else if (this.screenState == 15 || this.screenState == 25 || this.screenState == 26 || this.screenState == 13) {
			}
			this.lastFrameTime = this.now;
		}
		if (this.needsRedraw) {
			this.needsRedraw = false;
			this.markSelectionArea();
			this.repaint();
			this.serviceRepaints();
		}
		this.display.callSerially(this);
	}

	/**
	 * Counts score down one per frame. With 60 set by the intro this is about two seconds at 33
	 * ms.
	 */
	public final void updateLevelBanner() {
		if (this.score > 0) {
			this.score = (short)(this.score - 1);
		} else {
			this.game.stopMusic();
			this.screenState = 0;
			this.triggerTileEvent();
			this.boardChanged = true;
			this.markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
			this.needsRedraw = true;
		}
	}

	public final void updateTitle() {
	}

	public final void updateIdle() {
	}

	public final void drawIntro(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setClip(this.introX, this.introY, this.carImage.getWidth(), this.carImage.getHeight());
		// Anchor 20 is TOP|LEFT.
		g.drawImage(this.carImage, this.introX, this.introY, 20);
		// The player is drawn only once the board has reached its resting position and the pause
		// has run out.
		if (this.introX == (this.getWidth() >> 1) - 11 && this.menuSelection == 0) {
			this.drawSprite(g, this.playerIndex, this.actorDrawVariant[this.playerIndex]);
		}
	}

	// Slides the board image in from the right, easing as it nears the centre, then walks the player in.
	public final void updateIntroSlide() {
		int target = (this.getWidth() >> 1) - 11;
		if (this.introX > target + this.cellWidth * 2) {
			this.introX = (short)(this.introX - 4);
		} else if (this.introX > target + this.cellWidth * 1) {
			this.introX = (short)(this.introX - 3);
		} else if (this.introX > target + (this.cellWidth >> 1)) {
			this.introX = (short)(this.introX - 2);
		} else if (this.introX > target) {
			this.introX = (short)(this.introX - 1);
			if (this.introX == target) {
				// Rounds half the width up to whole cells. Example: width 176, cellWidth 16 gives
				// 88/16 = 5 rem 8, so column 6.
				this.actorCol[this.playerIndex] = (byte)((this.getWidth() >> 1) / this.cellWidth + (((this.getWidth() >> 1) % this.cellWidth == 0) ? 0 : 1));
				this.actorRow[this.playerIndex] = new Integer((this.getHeight() >> 1) / this.cellHeight).byteValue();
				this.actorFlags[this.playerIndex] = 2;
				this.actorState[this.playerIndex] = 3;
				// menuSelection is reused as a 20-frame pause before the player starts walking.
				this.menuSelection = 20;
			}
		} else if (this.menuSelection > 0) {
			this.menuSelection = (byte)(this.menuSelection - 1);
		} else if (this.actorCol[this.playerIndex] < 0 || this.menuSelection != 0) {
			this.actorTargetCol[this.playerIndex] = this.actorCol[this.playerIndex] = this.baseCol;
			this.actorTargetRow[this.playerIndex] = this.actorRow[this.playerIndex] = this.baseRow;
			this.actorPixelY[this.playerIndex] = this.actorPixelX[this.playerIndex] = 0;
			this.actorFlags[this.playerIndex] = 2;
			this.actorState[this.playerIndex] = 0;
			this.menuSelection = 0;
			// score is reused as the 60-frame countdown for state 2.
			this.score = 60;
			this.screenState = 2;
		} else {
			this.updateActor((int)this.playerIndex);
			this.animateActor(this.playerIndex);
			if (this.actorFlags[this.playerIndex] == 2) {
				this.startMove(this.playerIndex, 2);
			}
		}
		this.needsRedraw = true;
	}

	/**
	 * Must use the same title font as drawHud, or the reported height will not match what is
	 * drawn.
	 */
	public final int getHudHeight(Graphics g, boolean includeTitle) {
		int height = 0;
		if (includeTitle) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			height += g.getFont().getHeight();
		}
		return height + this.ghostCounterImage.getHeight();
	}

	public final void drawHud(Graphics g, int y, boolean includeTitle) {
		// ghostCounterImage is a strip of four equal icons.
		int digitWidth = this.ghostCounterImage.getWidth() >> 2;
		int digitHeight = this.ghostCounterImage.getHeight();
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		if (includeTitle) {
			g.setColor(0xFFFF11);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// Anchor 17 is TOP|HCENTER.
			g.drawString(Resources.texts[54], this.getWidth() >> 1, y, 17);
			y += g.getFont().getHeight();
		}
		g.setColor(0xFFFF11);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Offsets the text so its bottom lines up with the bottom of the icons.
		int textOffsetY = digitHeight - g.getFont().getHeight();
		int gap = g.getFont().charWidth('0') * 2 + 2;
		// Example: a 64 px strip gives 16 px icons; with '0' 6 px wide the gap is 14, so the row
		// is 4*16 + 4*14 = 120 px wide and is centred.
		int totalWidth = digitWidth * 4 + gap * 4;
		int x = this.getWidth() - totalWidth >> 1;
		if (this.ghostsLeft[0] != 0) {
			// Each count is drawn just right of its icon. Zero counts hide both the number and the
			// icon.
			g.drawString(String.valueOf(this.ghostsLeft[0]), x + 1 + digitWidth, y + textOffsetY, 20);
		}
		if (this.ghostsLeft[1] != 0) {
			g.drawString(String.valueOf(this.ghostsLeft[1]), x + 1 + digitWidth * 2 + gap, y + textOffsetY, 20);
		}
		if (this.ghostsLeft[2] != 0) {
			g.drawString(String.valueOf(this.ghostsLeft[2]), x + 1 + digitWidth * 3 + gap * 2, y + textOffsetY, 20);
		}
		if (this.ghostsLeft[3] != 0) {
			g.drawString(String.valueOf(this.ghostsLeft[3]), x + 1 + digitWidth * 4 + gap * 3, y + textOffsetY, 20);
		}
		// Each icon is one quarter of the strip image, selected by shifting the image under the clip.
		for (int i = 0; i < 4; ++i) {
			if (this.ghostsLeft[i] != 0) {
				g.setClip(x, y, digitWidth, digitHeight);
				g.drawImage(this.ghostCounterImage, x - digitWidth * i, y, 20);
			}
			// x advances even for hidden icons, so each slot keeps its position.
			x += gap + digitWidth;
		}
	}

    public final void drawLevelBanner(Graphics g) {
        g.setColor(2046820352);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(16777181);
        g.drawString(Resources.texts[86 + worldIndex], getWidth() >> 1, 2, 17);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int fontH = g.getFont().getHeight();
        // pickupsImage is a vertical strip of 15 equal frames, and one frame is clipped out of it.
        int bannerPartH = pickupsImage.getHeight() / 15;
        int bannerPartW = pickupsImage.getWidth();
        // This centres the frame together with room for four digits. Subtraction binds before the
        // shift, so this is (width - total) / 2.
        int bx = getWidth() - (bannerPartW + g.getFont().charWidth('0') * 4) >> 1;
        int by = getHeight() - bannerPartH >> 1;
        g.setClip(bx, by, bannerPartW, bannerPartH);
        // Shifting the image up three frame heights puts its fourth frame inside the clip.
        g.drawImage(pickupsImage, bx, by - 3 * bannerPartH, 20);
        g.setClip(0, 0, getWidth(), getHeight());
        Object[] params = new Object[1];
        params[0] = new Integer(reserveLives);
        // The reserveLives count is drawn one cell width right of the frame's left edge, with its bottom
        // aligned to the frame.
        drawFormatted(g, Resources.texts[146], params, bx + cellWidth, by + (bannerPartH - fontH), 20);
        params = null;
        int hudBottomMargin;
        hudBottomMargin = 2;
        int hudY = getHeight() - getHudHeight(g, true) - hudBottomMargin;
        drawHud(g, hudY, true);
    }

    private final void drawBoardWipe(Graphics g) {
        g.setColor(22, 89, 0);
        int cellX = this.originX + this.cellWidth * (this.animStep % SCREEN_X);
        int cellY = this.originY + this.cellHeight * (byte)(this.animStep / SCREEN_X);
        g.fillRect(cellX, cellY, this.cellWidth, this.cellHeight);
        // Steps 0 to 98 each fill one cell of the 9 by 11 board, row by row; the last hands over
        // to state 1 and restarts the count.
        if (this.animStep >= 98) {
            this.screenState = 1;
            this.animStep = 0;
        } else {
            this.animStep = (byte)(this.animStep + 1);
        }
        this.needsRedraw = true;
    }

    /**
     * This is one step of a timed sequence. Through step 20 the slot of actor 0 is left alone;
     * steps 21-40 use 11, 41-50 use 12 and 51-55 use 13. Steps 56-65 hide it with -1, and after 65
     * state 30 is entered and the count restarts.
     */
    private final void updateBossDefeat() {
        this.animStep =(byte)( this.animStep + 1);
        if (this.animStep > 65) {
            this.screenState = 30;
            this.animStep = 0;
        } else if (this.animStep > 55) {
            this.actorKind[0] = -1;
        } else if (this.animStep > 50) {
            this.actorKind[0] =(byte) 13;
        } else if (this.animStep > 40) {
            this.actorKind[0] =(byte) 12;
        } else if (this.animStep > 20) {
            this.actorKind[0] =(byte) 11;
        }

       updateActor(this.playerIndex);
       animateActor(this.playerIndex);
        // The slot indexes animTicksPerFrame, so actor 0 is animated only while it has one.
        if (this.actorKind[0] != -1) {
            updateActor(0);
            // Facing flips once the delay passes the frame length of the current slot and state. A
            // length of 3 flips on every fifth tick.
            if (this.actorFrameTick[0] > (int)this.animTicksPerFrame[this.actorKind[0]][this.actorState[0]]) {
                this.actorFrame[0] = this.actorFrame[0] == 0 ? (short)1 : 0;
                this.actorFrameTick[0] = 0;
            } else {
                this.actorFrameTick[0] =(short) (this.actorFrameTick[0] + 1);
            }
        }

        this.needsRedraw = true;
    }

    private final void drawBossDefeat(Graphics g) {
        drawGrid(g);
        if (this.actorKind[0] != -1) {
            drawRift(g);
            drawBoss(g, 0);
        }
        drawSprite(g,(int) this.playerIndex, this.actorDrawVariant[(int)this.playerIndex]);
    }

    private final void drawSpiralWipe(Graphics g) {
        g.setColor(0);
        // On the first frame after a completed level, the whole grid and the top 14-pixel strip
        // are cleared once before the spiral starts.
        if (this.levelComplete) {
            markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
            markBlockedRect(0, 0, SCREEN_X, SCREEN_Y, false, false);
            this.levelComplete = false;
            g.fillRect(0, 0, getWidth(), 14);
            drawGrid(g);
        }
        g.fillRect(this.originX + this.cellWidth * this.animX, this.originY + this.cellHeight * this.animY, this.cellWidth, this.cellHeight);
        // The spiral reached its centre cell: reset the stage
        if (this.animX == 4 && this.animY == 6) {
            this.animY = 0;
            this.animX = 0;
            this.animYBase = 0;
            this.animXBase = 0;
            this.animPhase = 1;
            this.levelIndex = nextLevelIndex;
            // heldKey is held at -1 while the stage loads and its events run, then restored at
            // the end.
            int mode = this.heldKey;
            this.heldKey = KEY_UP;
            // startCol and startRow carry the start cell, column 4 row 10, into the player's
            // position, the home cell and the saved start cell.
            this.startCol = 4;
            this.startRow = 10;
            this.actorState[(int)this.playerIndex] = 0;
            this.actorTargetCol[(int)this.playerIndex] = this.actorCol[(int)this.playerIndex] = this.startCol;
            this.actorTargetRow[(int)this.playerIndex] = this.actorRow[(int)this.playerIndex] = this.startRow;
            this.actorPixelX[(int)this.playerIndex] = this.actorPixelY[(int)this.playerIndex] = 0;

            this.needsRedraw = true;
            this.boardChanged = true;
            this.resumeAtCheckpoint = false;
            markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);

            this.screenState = 0;
            this.checkpointLevel = this.levelIndex;
            this.checkpointCol = this.startCol;
            this.checkpointRow = this.startRow;

            for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
                this.actorKind[i] =(byte) -1;
            }

            for (byte i = 0; i < 24; i =(byte) (i + 1)) {
                this.effectKinds[i] = -1;
            }

            loadRoom(this.levelIndex);
            triggerTileEvent();
            applyHeldKey();

            this.heldKey = mode;
        } else if(this.animPhase == 1){
            this.animX =(byte) (this.animX + 1);
            if (this.animX > 8 - this.animXBase) {
                this.animX =(byte) (8 - this.animXBase);
                this.animPhase = 2;
            }
        }else if(this.animPhase == 2){
            this.animY =(byte) (this.animY + 1);
            if (this.animY > 10 - this.animYBase) {
                this.animY =(byte) (10 - this.animYBase);
                this.animYBase =(byte) (this.animYBase + 1);
                this.animPhase = 3;
            }
        }else if(this.animPhase == 3){
            this.animX =(byte) (this.animX - 1);
            if (this.animX < this.animXBase) {
                this.animX = this.animXBase;
                this.animXBase =(byte) (this.animXBase + 1);
                this.animPhase = 0;
            }
        }else if(this.animPhase == 0){
            this.animY =(byte) (this.animY - 1);
            if (this.animY < this.animYBase) {
                this.animY = this.animYBase;
                this.animPhase = 1;
            }
        }
        this.needsRedraw = true;
        return;

    }

    private final void drawResultScreen(Graphics g) {
        Object[] params = new Object[1];
        params[0] = new String();
        g.setColor(2046820352);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777181);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int step = g.getFont().getHeight();
        // bossKind 0 to 3 picks the line; any other value formats texts[12] with an empty
        // string.
        switch(this.bossKind) {
            case 0:
                params[0] = Resources.texts[14];
                break;
            case 1:
                params[0] = Resources.texts[13];
                break;
            case 2:
                params[0] = Resources.texts[15];
                break;
            case 3:
                params[0] = Resources.texts[16];
        }
        drawAligned(g, format(Resources.texts[12], params), getWidth() >> 1, step, 17);
        g.drawString(Resources.texts[85], getWidth() >> 1, getHeight() - step, 17);
        params = null;
    }

    private final void drawScoreScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16776977);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The title and the rank blink: they show only while menuSelection is above 4.
        if (this.menuSelection > 4) {
            g.drawString(Resources.texts[9], getWidth() >> 1, 2, 17);
        }

        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int step = g.getFont().getHeight();
        g.drawString(Resources.texts[10], getWidth() >> 1, (getHeight() >> 1) - step * 2, 17);
        // The rank and the prompt appear only once score has reached killCount.
        if (this.score == this.killCount) {
            byte rank;
            // rank is the first index whose threshold killCount reaches, or 9 when none does, so
            // texts 135 to 144 are used.
            for(rank = 0; rank < 9 && this.killCount < Resources.scoreThresholds[rank]; ++rank) {
            }

            if (this.menuSelection > 4) {
                drawAligned(g, Resources.texts[135 + rank], getWidth() >> 1, getHeight() >> 1, 17);
            }

            g.drawString(Resources.texts[85], getWidth() >> 1, getHeight() - step, 17);
        }

        g.drawString(String.valueOf(this.score), getWidth() >> 1, (getHeight() >> 1) + step * 2, 17);
    }

    private final void drawDialogBox(Graphics g) {
        short left = 0;
        short spaceWidth = 6;
        int line0Height = spaceWidth;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The box fits three text lines plus 12 pixels of padding; a font height of 10 gives a
        // 42-pixel box.
        int bgHeight = g.getFont().getHeight() * 3 + spaceWidth + line0Height;
        int y = getHeight() - bgHeight;
        short dashW = 5;
        short dashH = 5;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(107, 107, 107);
        g.fillRect(left, y, getWidth(), bgHeight);
        g.setColor(82, 82, 82);
        // The inner fill is inset 5 pixels for a dark border, then one more pixel for the light
        // panel.
        g.fillRect(left + dashW, y + dashW, getWidth() - (dashW << 1), bgHeight - (dashH << 1));
        g.setColor(166, 166, 166);
        g.fillRect(left + 1 + dashW, y + 1 + dashW, getWidth() - 2 - (dashW << 1), bgHeight - 2 - (dashH << 1));
        // A messageType of 0 shows the portrait, 6 pixels from the left and centred vertically.
        // drawWrappedText uses the same test to move the text past it.
        if (this.messageType == 0) {
            line0Height = this.egonPortrait.getHeight();
            int blitX = spaceWidth;
            int blitY = y + (bgHeight - line0Height >> 1);
            spaceWidth = (short)this.egonPortrait.getWidth();
            g.setClip(blitX, blitY, spaceWidth, line0Height);
            g.drawImage(this.egonPortrait, blitX, blitY, 20);
        }

    }

    // Draws up to three word-wrapped lines of the message from the given offset;
    // returns the offset of the next page, or -1 when the text is finished
    private final int drawWrappedText(Graphics g, int offset) {
        int left = 12;
        int textHints = 20;
        if (this.messageType == 0) {
            // The margin is the portrait width plus 6 pixels on each side, matching drawDialogBox.
            left = this.egonPortrait.getWidth() + 6 + 6;
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int charWidth = g.getFont().charWidth('0');
        int lineHeight = g.getFont().getHeight();
        int textY = getHeight() - (lineHeight * 3 + 6);
        // The width of '0' sets the characters per line. A width of 176, a margin of 12 and
        // 6-pixel digits give 26.
        int maxChars = (getWidth() - left - 6) / charWidth;
        String remaining = this.message.substring(offset);
        int remLen = remaining.length();
        int lineCount;
        if (remLen >= maxChars) {
            int cutIdx = 0;
            // The loop jumps from space to space and stops at the first one beyond the limit, or
            // when none is left. The cut falls one past the last space found within the limit.
            while (cutIdx < maxChars) {
                cutIdx++;
                int prevIdx = cutIdx;
                cutIdx = remaining.indexOf(32, cutIdx);
                if (cutIdx > maxChars - 1 || cutIdx == -1) {
                    cutIdx = prevIdx;
                    break;
                }
            }

            if (remLen - cutIdx < maxChars) {
                lineCount = 2;
            } else {
                lineCount = 3;
            }
        } else {
            lineCount = 1;
        }

        // Only the first page moves: a single line is drawn one line lower, while two and three
        // lines keep the default position.
        if (offset == 0) {
            if (lineCount == 1) {
                textY = getHeight() - (lineHeight * 2 + 6);
            } else if (lineCount == 2) {
                textY = getHeight() - (lineHeight * 3 + 6);
            } else {
                textY = getHeight() - (lineHeight * 3 + 6);
            }
        }

        if (remLen < maxChars) {
            if (remaining.startsWith(" ")) {
                remaining = remaining.substring(1, remLen);
            }

            g.drawString(remaining, left, textY, textHints);
            return -1;
        }

        int firstCut = 0;
        while (firstCut < maxChars) {
            firstCut++;
            int prevIdx = firstCut;
            firstCut = remaining.indexOf(32, firstCut);
            if (firstCut > maxChars || firstCut == -1) {
                firstCut = prevIdx;
                break;
            }
        }

        String chunk = remaining.substring(0, firstCut);
        if (chunk.startsWith(" ")) {
            chunk = chunk.substring(1, firstCut);
        }

        g.drawString(chunk, left, textY, textHints);
        // nextOffset counts from the start of message, so the returned value can be passed
        // straight back as the next offset.
        int nextOffset = offset + firstCut;
        String rest = remaining.substring(firstCut);
        int restLen = rest.length();
        if (restLen < maxChars) {
            if (rest.startsWith(" ")) {
                rest = rest.substring(1, restLen);
            }

            g.drawString(rest, left, textY + lineHeight, textHints);
            return -1;
        }

        int secondCut = 0;
        while (secondCut < maxChars) {
            secondCut++;
            int prevIdx = secondCut;
            secondCut = rest.indexOf(32, secondCut);
            if (secondCut > maxChars || secondCut == -1) {
                secondCut = prevIdx;
                break;
            }
        }

        String chunk2 = rest.substring(0, secondCut);
        if (chunk2.startsWith(" ")) {
            chunk2 = chunk2.substring(1, secondCut);
        }

        g.drawString(chunk2, left, textY + lineHeight, textHints);
        nextOffset += secondCut;
        String rest2 = rest.substring(secondCut);
        int rest2Len = rest2.length();
        if (rest2Len < maxChars) {
            if (rest2.startsWith(" ")) {
                rest2 = rest2.substring(1, rest2Len);
            }

            g.drawString(rest2, left, textY + lineHeight * 2, textHints);
            return -1;
        }

        int thirdCut = 0;
        while (thirdCut < maxChars) {
            thirdCut++;
            int prevIdx = thirdCut;
            thirdCut = rest2.indexOf(32, thirdCut);
            if (thirdCut > maxChars || thirdCut == -1) {
                thirdCut = prevIdx;
                break;
            }
        }

        String chunk3 = rest2.substring(0, thirdCut);
        if (chunk3.startsWith(" ")) {
            chunk3 = chunk3.substring(1, thirdCut);
        }

        g.drawString(chunk3, left, textY + lineHeight * 2, textHints);
        return nextOffset + thirdCut;
    }


    private final void startText(int speed) {
        this.pageOffset = 0;
        if (this.message == "") {
            // -1 is the same finished marker that drawWrappedText returns, so no page is drawn.
            this.pageOffset = -1;
        }

        this.messageBoxOpen = true;
    }
    private final void endText() {
        this.messageBoxOpen = false;
        this.needsRedraw = true;

        // The whole 9 by 11 grid is repainted so the area under the box is restored.
        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
    }

    private final boolean triggerTileEvent() {
        // A dialogue starts only for a level with a dialogue index, a passing isDialoguePending
        // and a boss that is not enraged.
        if (Resources.dialogueIndex[this.worldIndex][this.levelIndex] != -1 && isDialoguePending(this.levelIndex) &&
                !this.bossEnraged) {
            clearFlagBit(this.worldIndex, this.levelIndex, -1, -1);
            this.screenState = 23;
            this.message = GameData.texts[Resources.dialogueIndex[this.worldIndex][this.levelIndex]];
            this.messageType = GameData.messageTypes[this.worldIndex][Resources.dialogueIndex[this.worldIndex][this.levelIndex]];
            startText(0);
            // With an empty message, the board update and the goal check below still run, as if no
            // dialogue existed.
            if (this.message != "") {
                return true;
            }
        }

        updateEffects();
        return checkGoalsFilled();
    }



    /**
     * Byte 0 holds flagByte plus one, so loadState can treat 0 as no saved game. Layout: 1 world;
     * 2-3 checkpointLevel; 4-5 start cell; 6-7 collectedMask; 8 reserveLives; 9 difficulty; 10 coins; 11 the
     * player's health; 12-15 elapsedTime; 16 enraged flag; 17-20 ghostsLeft; 21 bossKills; 22
     * levelStep; 23-24 returnRoom; 25-26 base cell; 27-28 killCount; from 29 on, roomFlags.
     */
    public final void saveState(byte[] data) {
        data[0] =(byte) (game.flagByte + 1);
        data[1] = this.worldIndex;
        this.game.writeShort(this.checkpointLevel, data, 2);
        data[4] = this.checkpointCol;
        data[5] = this.checkpointRow;
        this.game.writeShort(this.collectedMask, data, 6);
        data[8] = this.reserveLives;
        data[9] = this.difficulty;
        data[10] = this.coinCount;
        data[11] = this.actorHealth[this.playerIndex];
        this.game.writeInt(this.elapsedTime, data, 12);
        data[16] =(byte) (this.bossEnraged ? 1 : 0);
        data[17] = this.ghostsLeft[0];
        data[18] = this.ghostsLeft[1];
        data[19] = this.ghostsLeft[2];
        data[20] = this.ghostsLeft[3];
        data[21] = this.bossKills;
        data[22] = this.levelStep;
        this.game.writeShort(this.returnRoom, data, 23);
        data[25] = this.baseCol;
        data[26] = this.baseRow;
        this.game.writeShort(this.killCount, data, 27);

        // Each entry takes two bytes, over the sum of the four slotCounts. The array must hold at
        // least 29 plus twice that sum; a sum of 40 needs 109 bytes.
        for(int i = 0; i < Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]; ++i) {
            this.game.writeShort(this.roomFlags[i], data, 29 + (i << 1));
        }

    }
    public final void loadState(byte[] data) {
        if (data[0] != 0) {
            this.worldIndex = data[1];
            this.checkpointLevel = this.game.readShort(data, 2);
            this.checkpointCol = data[4];
            this.checkpointRow = data[5];
            this.elapsedTime = this.game.readInt(data, 12);

            for(int i = 0; i < Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]; ++i) {
                this.roomFlags[i] = this.game.readShort(data, 29 + (i << 1));
            }

            // This maps the stored flagByte plus one back: 1 restores flagByte 0 and 3 restores 2.
            // A 2 leaves flagByte as it is.
            if (data[0] == 1) {
                game.flagByte = 0;
            } else if (data[0] == 3) {
                game.flagByte = 2;
            }

            this.resumeAtCheckpoint = true;
            // The fields below are read after restartLevel, so they hold the saved values even if
            // restartLevel sets them.
            this.restartLevel(this.playerIndex, this.worldIndex,1,0);
            this.collectedMask = this.game.readShort(data, 6);
            this.reserveLives = data[8];
            this.difficulty = data[9];
            this.coinCount = data[10];
            this.actorHealth[this.playerIndex] = data[11];
            this.bossEnraged = data[16] == 1;
            this.killCount = this.game.readShort(data, 27);
            this.ghostsLeft[0] = data[17];
            this.ghostsLeft[1] = data[18];
            this.ghostsLeft[2] = data[19];
            this.ghostsLeft[3] = data[20];
            this.bossKills = data[21];
            this.levelStep = data[22];
            this.returnRoom = this.game.readShort(data, 23);
            this.baseCol = data[25];
            this.baseRow = data[26];

            // shownGhostsLeft keeps the counts as loaded, before the refill below may replace them.
            for(byte i = 0; i < 4; i =(byte) (i + 1)) {
                this.shownGhostsLeft[i] = this.ghostsLeft[i];
            }

            // All four colour counts at zero means the current level step is used up. Outside
            // world 0, the next step is then loaded from the levelSlots tables.
            if (this.ghostsLeft[0] + this.ghostsLeft[1] + this.ghostsLeft[2] + this.ghostsLeft[3] == 0) {
                if (this.worldIndex == 0) {
                    return;
                }

                for(byte i = 0; i < 4; i =(byte) (i + 1)) {
                    this.ghostsLeft[(int)i] = Resources.ghostsToCatch[(int)this.bossKills][(int)this.levelStep][i];
                }

                this.nextLevelIndex = this.levelIndex = Resources.levelStartIndex[(int)this.bossKills][(int)this.levelStep];
                // Level data is reloaded only when the next step lies in another world.
                if (this.worldIndex != Resources.levelWorldIndex[(int)this.bossKills][(int)this.levelStep]) {
                    this.worldIndex = Resources.levelWorldIndex[(int)this.bossKills][(int)this.levelStep];
                    this.loadLevelData(this.worldIndex);
                }

                this.levelStep =(byte) (this.levelStep + 1);
                // Past the last step of this bossKills row, the step wraps to 0 and state 34 is
                // entered instead of starting a step.
                if (this.levelStep >= Resources.levelStepCounts[(int)this.bossKills]) {
                    this.levelComplete = true;
                    this.levelStep =(byte) 0;
                    this.screenState = 34;
                    this.needsRedraw = true;
                } else {
                    this.screenState = 33;
                    // The player's old home cell is kept in startCol and startRow before the home is
                    // overwritten below, so these two lines must come first.
                    this.startCol = this.actorTargetCol[(int)this.playerIndex];
                    this.startRow = this.actorTargetRow[(int)this.playerIndex];
                    this.actorTargetCol[(int)this.playerIndex] = this.actorCol[(int)this.playerIndex] =(byte) 0;
                    this.actorTargetRow[(int)this.playerIndex] = this.actorRow[(int)this.playerIndex] =(byte) 6;
                    this.actorPixelX[(int)this.playerIndex] = this.actorPixelY[(int)this.playerIndex] =(short) 0;
                    this.actorFlags[(int)this.playerIndex] =(byte) 2;
                    this.actorDrawVariant[(int)this.playerIndex] =(byte) 1;
                    this.actorBlinkTimer[(int)this.playerIndex] =(byte) 0;
                    this.endBeam();
                    collectedMask =(short)(collectedMask| 4);
                    this.animStep =(byte)(0);
                }
            }

        }
    }
    private final void checkGameOver() {
        // Negative reserveLives is clamped to 0 and starts state 6 with a full redraw.
        if (reserveLives < 0) {
            reserveLives = 0;
            markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
            needsRedraw = true;
            boardChanged = true;
            screenState = 6;
            menuSelection =(byte)( 0);
        }
    }


    public final int getGameAction(int keyCode) {
        // Only codes -1 to -11 are mapped here. -10 also yields FIRE, because normalizeKey turns
        // -5 into -10; other codes in that range pass through unchanged.
        return keyCode <= -1 && keyCode >= -11 ? (keyCode == GameCanvas.KEY_UP ? UP : (keyCode == KEY_DOWN ? DOWN : (keyCode == KEY_LEFT ? LEFT : (keyCode == KEY_RIGHT ? RIGHT : (keyCode == KEY_FIRE ? FIRE : (keyCode == -10 ? FIRE : keyCode)))))) : super.getGameAction(keyCode);
    }

    public final void paint(Graphics g) {
        // Advance the game clock; gaps of more than a second between frames are added to the offset
        long now = GameClock.elapsedMillis();
        // A lastFrameMillis of 0 means there was no earlier frame, so no gap is counted.
        if (GameClock.lastFrameMillis != 0L) {
            long dt = now - GameClock.lastFrameMillis;
            if (dt > 1000L) {
                GameClock.epochOffset += dt;
            }
        }
        GameClock.lastFrameMillis = now;

        drawScreen(g);
    }

    public final void showNotify() {
        main.pauseListener = this;
        // Calls within MIN_INTERVAL_MS of lastStartAt are ignored, including the thread start.
        if (System.currentTimeMillis() - main.lastStartAt < main.MIN_INTERVAL_MS) {
            return ;
        }

        main.lastShownAt = System.currentTimeMillis();

        if ((System.currentTimeMillis() - main.lastSwitchAt >= main.MIN_INTERVAL_MS) &&  main.autoPauseEnabled) {
            // Forces this screen's own hideNotify to pause the game
            this.forcePause = true;
            hideNotify();
            this.forcePause = false;
        }
        startThread();
    }

    public final void hideNotify() {
        // This applies the same debounce, against lastPauseAt.
        if (System.currentTimeMillis() - main.lastPauseAt < main.MIN_INTERVAL_MS) {
            return ;
        }

        main.lastHiddenAt = System.currentTimeMillis();

        // The game stops when this screen was the previous one and a switch just happened, when
        // auto-pause is off, or when showNotify has set the paused flag.
        boolean shouldPause = (main.previousDisplayable == this
                && (System.currentTimeMillis() - main.lastSwitchAt < main.MIN_INTERVAL_MS))
                || !main.autoPauseEnabled || (main.autoPauseEnabled && forcePause);

        if (shouldPause) {
            stopGame();
        }
    }

    public final void onResume() {
        // This goes through showNotify so the same debounce applies.
        showNotify();
    }

    public final void onPause() {
        // As showNotify does, forcePause makes hideNotify stop the game.
        this.forcePause = true;
        hideNotify();
        this.forcePause = false;
    }

    public final void keyPressed(int keyCode) {
        handleKey(normalizeKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        handleKeyRelease(normalizeKey(keyCode));
    }

    public final int normalizeKey(int keyCode) {
        switch (keyCode) {
            // -5 is remapped to -10, which getGameAction reads as FIRE; the fall into default does
            // nothing.
            case KEY_FIRE:
                keyCode = -10;

            default :
        }
        return keyCode;
    }

    /**
     * Runs last in loadRoom, after the scan has placed the enemy spawns. A non-player slot that
     * the scan left free (-1) waits at rest on the player's cell, as startLevel leaves its free
     * slots; a slot holding a spawned enemy keeps what the scan gave it.
     */
    private final void initRoomActors(short room) {
        for (byte slot = 0; slot < this.slotCount + this.extraSlots; ++slot) {
            if (this.actorKind[slot] == -1) {
                this.actorTargetCol[slot] = (this.actorCol[slot] = this.actorCol[this.playerIndex]);
                this.actorTargetRow[slot] = (this.actorRow[slot] = this.actorRow[this.playerIndex]);
                this.actorFrame[slot] = (this.actorFrameTick[slot] = 0);
                this.actorState[slot] = 0;
                this.actorFlags[slot] = 2;
                this.actorPixelX[slot] = (this.actorPrevPixelX[slot] = 256);
                this.actorPixelY[slot] = (this.actorPrevPixelY[slot] = 0);
                this.actorBlinkTimer[slot] = 0;
            }
        }
    }

    /**
     * Starts a new game; main.startNewGame calls it before the game is shown, and the menu passes
     * 0, 0, so the game starts in world 0. A text box left over from a game that was quit is
     * cleared, and so is a beam, through endBeam. startLevel then starts the world fresh: its
     * start level and cell, the counters, reserveLives, keys, score, killCount, elapsedTime and
     * roomFlags. It also sets state 29, where the car slides in, then comes the level banner
     * (state 2) and then play (state 0). The parameters are startLevel's: ignored is not read, and
     * mode is kept in restartMode for the restarts after a lost life.
     */
    public final void setup(int ignored, int world, int mode, int ignoredExtra) {
        messageBoxOpen = false;
        endBeam();
        startLevel(ignored, world, mode, ignoredExtra);
    }

    /**
     * Handles every key press on the game screen. The code is first translated as the menu
     * canvas does it, so fire (-10) and key 5 arrive as -5, and keys 2, 4, 6 and 8 arrive as the
     * arrows. -6 and -7 are the left and right soft keys. In yes/no screens row 0 is no and row 1
     * is yes, as on the menu canvas's exit screen. screenState picks what a key does:
     * - 0 and 23 are play and the dialogue;
     * - 3 is the in-game menu, with its screens 4, 5 and 13, the save slots 15, 16 and 11, and
     *   the load slots 25 and 24;
     * - 6 is the game over menu, with its load slots 26 and 27;
     * - 38 is the save question after the training, with 39, 40 and 41;
     * - 37, 33, 1 and 14 wait for any key.
     * The banners, the intro and the other timed states ignore keys.
     */
    public final void handleKey(int key) {
        key = game.translateKey(key, this);
        needsRedraw = true;
        if (screenState == 0 || screenState == 23) {
            if (key == KEY_LEFT_SOFT || key == KEY_RIGHT_SOFT) {
                // A soft key opens the in-game menu and keeps the state in resumeState, as stopGame
                // does.
                resumeState = screenState;
                screenState = 3;
                menuSelection = 0;
                heldKey = 0;
                markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                boardChanged = true;
            } else if (messageBoxOpen) {
                // While a text box is shown, any other key turns to the next page, and after the
                // last page it closes the box. The end of a dialogue runs what triggerTileEvent
                // skipped when it started one, and that goes back to play (0) or to the goal
                // cells' show (22).
                if (nextPageOffset == -1) {
                    endText();
                    if (screenState == 23) {
                        updateEffects();
                        checkGoalsFilled();
                    }
                } else {
                    pageOffset = nextPageOffset;
                }
            } else if (screenState == 0) {
                if (key == KEY_UP || key == KEY_DOWN || key == KEY_LEFT || key == KEY_RIGHT) {
                    // applyHeldKey reads the held direction on every frame until keyReleased
                    // clears it. Calling it here as well makes a short tap take its step.
                    heldKey = key;
                    applyHeldKey();
                } else if (key == KEY_FIRE && !beamFiring && actorState[playerIndex] < 4
                        && actorPixelX[playerIndex] >> 8 == 0 && actorPixelY[playerIndex] >> 8 == 0) {
                    // Fire starts the beam from the player's cell, in the firing state (4 to 7) of
                    // the way the player faces. updateBeam grows it one cell a frame, and
                    // endBeam turns the state back.
                    beamFiring = true;
                    actorState[playerIndex] = (byte) (actorState[playerIndex] + 4);
                    actorFlags[playerIndex] = 2;
                    actorFrame[playerIndex] = actorFrameTick[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - redrawOffsetX[actorKind[playerIndex]], actorRow[playerIndex] - redrawOffsetY[actorKind[playerIndex]], redrawWidth[actorKind[playerIndex]],
                                  redrawHeight[actorKind[playerIndex]]);
                    if (game.sound.soundEnabled) { game.playShot(0); }
                }
            }
        } else if (screenState == 3) {
            handleMenuKey(key);
        } else if (screenState == 4) {
            // Tutorial pages 0 to 4, turned as on the menu canvas. Going past either end returns
            // to the menu.
            if (key == KEY_RIGHT_SOFT || key == KEY_LEFT) {
                if (menuSelection > 0) { menuSelection--; }
                else                 { screenState = 3; }
            } else if (key == KEY_LEFT_SOFT || key == KEY_RIGHT) {
                if (menuSelection < 4) { menuSelection++; }
                else                 { screenState = 3;
                                       menuSelection = 0; }
            }
        } else if (screenState == 5) {
            // Sound on/off works as on the options screen. Going back saves the setting.
            if (key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT) {
                if (game.sound.soundEnabled) {
                    game.stopMusic();
                    game.sound.soundEnabled = false;
                } else {
                    game.sound.soundEnabled = true;
                    game.setMusicTrack(0);
                    game.startMusic(true, -1);
                }
            } else if (key == KEY_RIGHT_SOFT) {
                game.saveSettings((byte) (game.sound.soundEnabled ? 1 : 0), game.controlScheme);
                screenState = 3;
                menuSelection = 0;
            }
        } else if (screenState == 6) {
            // The game over menu has three rows: try again, load game and main menu.
            if (key == KEY_UP) {
                if (menuSelection > 0) { menuSelection--; }
                else                 { menuSelection = 2; }
            } else if (key == KEY_DOWN) {
                if (menuSelection < 2) { menuSelection++; }
                else                 { menuSelection = 0; }
            } else if (key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT) {
                if (menuSelection == 0) {
                    // Play goes on with the reserve lives left. The player's death runs to its end, and
                    // updateActor restarts the level and shows state 37.
                    screenState = 0;
                    lastFrameTime = GameClock.elapsedMillis();
                    markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
                    boardChanged = true;
                } else if (menuSelection == 1) {
                    screenState = 26;
                    game.introMenu.loadSlots();
                    menuSelection = 0;
                } else {
                    if (game.sound.soundEnabled) { game.setMusicTrack(0); }
                    game.showMainMenu();
                }
            }
        } else if (screenState == 15 || screenState == 39) {
            // Save slots: 15 comes from the menu and 39 from the question after the training.
            // saveSlotNumber keeps the slot, counted from 1 as the slot rows show it, for the
            // confirm's title.
            if (key == KEY_UP) {
                if (menuSelection > 0) { menuSelection--; }
            } else if (key == KEY_DOWN) {
                if (menuSelection < 2) { menuSelection++; }
            } else if (key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT) {
                saveSlotNumber = (byte) (menuSelection + 1);
                // 15 goes to 16, and 39 to 40.
                screenState++;
                menuSelection = 0;
            } else if (key == KEY_RIGHT_SOFT) {
                if (screenState == 15) { screenState = 3; }
                else                  { screenState = 38; }
                menuSelection = 0;
            }
        } else if (screenState == 25 || screenState == 26) {
            // Load slots: 25 comes from the menu and 26 from the game over menu. Empty slots are
            // skipped and cannot be picked, as on the menu canvas's load screen.
            if (key == KEY_UP) {
                if (menuSelection > 0) {
                    menuSelection--;
                    if (game.introMenu.slotUsed[menuSelection] == 0) { handleKey(KEY_UP); }
                }
            } else if (key == KEY_DOWN) {
                if (menuSelection < 2) {
                    menuSelection++;
                    if (game.introMenu.slotUsed[menuSelection] == 0) {
                        if (menuSelection == 2) { handleKey(KEY_UP); }
                        else                  { handleKey(KEY_DOWN); }
                    }
                }
            } else if (key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT) {
                if (game.introMenu.slotUsed[menuSelection] != 0) {
                    saveSlotNumber = (byte) (menuSelection + 1);
                    if (screenState == 25) { screenState = 24; }
                    else                  { screenState = 27; }
                    menuSelection = 0;
                }
            } else if (key == KEY_RIGHT_SOFT) {
                if (screenState == 25) { screenState = 3; }
                else                  { screenState = 6; }
                menuSelection = 0;
            }
        } else if (screenState == 13 || screenState == 38 || screenState == 16 || screenState == 40 || screenState == 24 || screenState == 27) {
            if (key == KEY_UP || key == KEY_DOWN) {
                menuSelection = (byte) (menuSelection == 0 ? 1 : 0);
            } else if ((key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT) && menuSelection == 1) {
                if (screenState == 13) {
                    game.stopMusic();
                    game.notifyDestroyed();
                } else if (screenState == 38) {
                    screenState = 39;
                    game.introMenu.loadSlots();
                } else if (screenState == 16 || screenState == 40) {
                    game.saveRecord(saveSlotNumber - 1);
                    if (screenState == 16) { screenState = 11; }
                    else                  { screenState = 41; }
                } else {
                    // loadState restarts the saved level through restartLevel (state 2).
                    game.readRecord(saveSlotNumber - 1);
                }
                menuSelection = 0;
            } else if (key == KEY_NUM5 || key == KEY_FIRE || key == KEY_LEFT_SOFT || key == KEY_RIGHT_SOFT) {
                // No, or the right soft key, goes back to the screen before. After the training
                // that screen is the next world's banner (state 2), whose countdown is already
                // set.
                if (screenState == 13)      { screenState = 3; }
                else if (screenState == 38) { screenState = 2; }
                else if (screenState == 16) { screenState = 15; }
                else if (screenState == 40) { screenState = 39; }
                else if (screenState == 24) { screenState = 25; }
                else                       { screenState = 26; }
                menuSelection = 0;
            }
        } else if (screenState == 11 || screenState == 41) {
            // "Saved": any key goes back to the menu. After the training it goes on to the next
            // world's banner.
            if (screenState == 11) { screenState = 3; }
            else                  { screenState = 2; }
            menuSelection = 0;
        } else if (screenState == 37) {
            // A life was lost. restartLevel has already set the banner's countdown.
            screenState = 2;
        } else if (screenState == 33) {
            // Once the step's end screen shows its prompt (animStep 3), the spiral of state 34
            // clears the board and enters the next step's level, which is already in nextLevelIndex.
            // The screen has drained the counts, so the next step's counts are set here, as the
            // exit of world 0 sets them.
            if (animStep == 3) {
                for (byte i = 0; i < 4; ++i) {
                    ghostsLeft[i] = shownGhostsLeft[i] = Resources.ghostsToCatch[bossKills][levelStep][i];
                }
                levelComplete = true;
                screenState = 34;
            }
        } else if (screenState == 1 && bossKind != 3) {
            // After the big ghosts of kinds 0 to 2 the catch has loaded world 1 and opened gates
            // of its special room. Play goes on from world 1's start, through the level banner,
            // with the counts of the next bossKills row's first step. A save or a last-life
            // restart resumes there too, as after startLevel.
            for (byte i = 0; i < 4; ++i) {
                ghostsLeft[i] = shownGhostsLeft[i] = Resources.ghostsToCatch[bossKills][levelStep][i];
            }
            restartLevel(playerIndex, 1, restartMode, 0);
            checkpointLevel = levelIndex;
            checkpointCol = startCol;
            checkpointRow = startRow;
        } else if (screenState == 1) {
            // After the last big ghost (kind 3) the result is followed by the score screen, which
            // counts score up to killCount.
            screenState = 14;
            score = 0;
            menuSelection = 0;
        } else if (screenState == 14) {
            // Once the count has finished and the prompt shows, a key goes back to the main menu.
            if (score == killCount) {
                if (game.sound.soundEnabled) { game.setMusicTrack(0); }
                game.showMainMenu();
            }
        }
    }

    /**
     * Handles every key release on the game screen. Releasing the held direction stops the
     * player's walk, as stopGame does (heldKey 0). Other releases do nothing.
     */
    public final void handleKeyRelease(int key) {
        key = game.translateKey(key, this);
        if (key == heldKey) {
            heldKey = 0;
        }
    }
}
