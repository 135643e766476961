package unnamed;

import ZalraTix.main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Its constructor loads the images, sizes the per-actor, per-item and per-level
 * arrays, and fills the animation tables before reading level data and configuration.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener {
   public byte cellWidth;
   public byte cellHeight;
   public byte[] frameOffsetX = new byte[8];
   public byte[] frameOffsetY = new byte[8];
   public byte[] frameWidth = new byte[15];
   public byte[] frameHeight = new byte[15];
   public byte[] hitOffsetY = new byte[15];
   public byte[] hitOffsetX = new byte[15];
   public byte[] hitWidth = new byte[15];
   public byte[] hitHeight = new byte[15];
   public byte[] cellSize = new byte[15];
   public byte[] moveTableEight = new byte[15];
   public main game;
   public Display display;
   public Image digitImage2;
   public Image sliderImage;
   public Image digitImage;
   public Random random;
   /**
    * Nine rows of eleven entries each, first index 0 to 8 and second 0 to 10. cellFlags and
    * cellModes use the same shape.
    */
   public byte[][] tileMap = new byte[][]{{2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
                                   {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2},
                                   {2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2}, {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}, {2, 5, 4, 5, 4, 0, 4, 5, 4, 5, 2}};
   public short[] cellFlags2;
   public short levelIndex;
   public short cursorY;
   public byte worldIndex;
   public boolean loaded;
   public short lastEvent;
   public byte animOffsetX;
   public byte animOffsetY;
   public byte[][] cellFlags;
   public byte[][] cellModes;
   public static Image[] animFrames;
   public short[] actorFacingX;
   public short[] actorDelay;
   public byte[] actorCol;
   public byte[] actorSlot;
   public byte[] actorRow;
   public byte[] actorState;
   public byte[] actorHomeCol;
   public byte[] actorHomeRow;
   public byte[] actorFlags;
   public byte[] actorBlinkTimer;
   public byte[] actorStunTimer;
   public short[] actorPixelX;
   public short[] actorPixelY;
   public short[] entityTimer;
   public short[] pieceCount;
   public byte[] actorCounter;
   public byte gameMode;
   public int[] actorLives;
   public byte difficulty2;
   public byte pushCount;
   public byte cooldown;
   public byte[][][] frameCounts;
   public byte[][][] frameTable;
   public byte[][] animFrameCounts;
   public byte[][] animTicksPerFrame;
   public byte slotCount;
   public byte extraSlots;
   public byte actorCount;
   public byte playerIndex;
   public boolean previewOnly;
   public byte beamFrameCount;
   public Image[] beamImages;
   public boolean beamActive;
   public boolean active;
   public byte delayCounter;
   public byte[] spawnCols;
   public byte[] spawnRows;
   public byte[] spawnKinds;
   public byte bonusIndex;
   public byte cellCount;
   public byte blockCount;
   public byte[] itemKinds;
   public byte[] itemCols;
   public byte[] itemRows;
   public byte[] itemStates;
   public byte[] itemTimers;
   public byte[] itemFrames;
   public static Image pushableImage;
   public byte bufferSize;
   public byte currentBox;
   public byte slotKindA;
   public byte slotKindB;
   public byte slotKindC;
   public byte[] entryTypes;
   public byte[] entryIds;
   public short[] fillIndex;
   public static Image bannerImage;
   public byte[] bulletX;
   public byte[] bulletY;
   public byte[] bulletLife;
   public byte hitFlash;
   public byte animStep;
   public byte fadeLevel;
   public boolean hasDoor;
   public boolean doorOpen;
   public byte exitCount;
   public byte[] exitRows;
   public byte[] exitCols;
   public static Image[] sprites = new Image[1];
   public byte[] dialogueQueue;
   public byte[] dialogueSpeakers;
   public byte[] dialogueLines;
   public byte[] dialogueFlags;
   public byte[] heroCols;
   public byte[] heroRows;
   public short[] dialogueDelays;
   public byte[] bonusTypes;
   public byte bonusCount;
   public byte[] keyCounts;
   public byte bonusSlot;
   public int cellDrawWidth;
   public int cellDrawHeight;
   public static Image[] cellImages = new Image[2];
   public static Image doorImage;
   public byte caseCode;
   public Image egonPortrait;
   public Image blinkImage;
   public boolean levelComplete;
   public Image boardImage;
   public short introX;
   public short introY;
   public boolean gameOver;
   public int hold;
   public int holdReset;
   public byte cameraShake;
   public boolean cutsceneActive;
   public byte introScale;
   public boolean bossActive;
   public boolean bossEnraged;
   public short bossX;
   public byte bossY;
   public byte baseCol;
   public byte baseRow;
   public Image[] bossImages;
   public byte bossHealth;
   public boolean bossVisible;
   public byte actorsAlive;
   public short bonusTimer;
   public byte enemyCol;
   public byte[] aiStepCount;
   public byte[] aiFlag;
   public byte[] aiState;
   public byte animX;
   public byte animXBase;
   public byte animYBase;
   public byte animY;
   public byte animPhase;
   public short killCount;
   public byte combo;
   public byte multiplier;
   public byte activeIndex;
   public byte[] colorBytes;
   public byte introTimer;
   public byte levelStep;
   public byte[] backupCounts;
   public int[] highScores;
   public boolean blinkPhase;
   public byte[] choiceThresholds;
   public boolean[] directionOpen;
   public int randomValue;

   public GameScreen(main game) {
      this.levelIndex = -1;
      this.cursorY = -1;
      this.worldIndex = 0;
      this.loaded = false;
      this.lastEvent = -1;
      this.animOffsetX = -1;
      this.animOffsetY = -1;
      this.gameMode = 0;
      this.difficulty2 = -1;
      this.pushCount = 0;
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
      this.beamActive = false;
      this.active = false;
      this.delayCounter = 0;
      this.spawnCols = new byte[4];
      this.spawnRows = new byte[4];
      this.spawnKinds = new byte[4];
      this.bonusIndex = -1;
      this.cellCount = 0;
      this.blockCount = 0;
      this.itemKinds = new byte[5];
      this.itemCols = new byte[5];
      this.itemRows = new byte[5];
      this.itemStates = new byte[5];
      this.itemTimers = new byte[5];
      this.itemFrames = new byte[5];
      // 11 actors plus 4 plus 5 gives 20. The 4 and 5 equal the lengths of the spawn and item
      // arrays above. This must come after actorCount is set and before the entry arrays are sized
      // from it.
      bufferSize = (byte)(actorCount + 4 + 5);
      this.currentBox = -1;
      this.slotKindA = 0;
      this.slotKindB = 1;
      this.slotKindC = 2;
      this.hitFlash = 0;
      this.animStep = 0;
      this.fadeLevel = 0;
      this.hasDoor = false;
      this.doorOpen = false;
      this.exitCount = 0;
      this.exitRows = new byte[4];
      this.exitCols = new byte[4];
      this.bonusTypes = new byte[3];
      this.bonusCount = 0;
      this.keyCounts = new byte[3];
      this.bonusSlot = -1;
      this.cellDrawWidth = 0;
      this.cellDrawHeight = 0;
      this.caseCode = -1;
      this.levelComplete = false;
      this.gameOver = false;
      this.hold = -1;
      this.holdReset = -1;
      this.cameraShake = 0;
      this.cutsceneActive = false;
      this.introScale = 0;
      this.bossActive = false;
      this.bossEnraged = false;
      this.bossX = -1;
      this.bossY = -1;
      this.baseCol = 0;
      this.baseRow = 0;
      this.bossHealth = 0;
      this.bossVisible = false;
      this.actorsAlive = 0;
      this.bonusTimer = 0;
      this.enemyCol = 0;
      this.animX = 0;
      this.animXBase = 0;
      this.animYBase = 0;
      this.animY = 0;
      this.animPhase = 1;
      this.killCount = 0;
      this.combo = 0;
      this.multiplier = 0;
      this.activeIndex = -1;
      this.introTimer = 0;
      this.levelStep = 0;
      this.backupCounts = new byte[]{0, 0, 0, 0};
      this.highScores = new int[7];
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
         if (this.digitImage2 == null) {
            this.digitImage2 = Image.createImage("/hud_icons.png");
         }

         if (this.sliderImage == null) {
            this.sliderImage = Image.createImage("/hud_slimed.png");
         }

         if (this.digitImage == null) {
            this.digitImage = Image.createImage("/Sprite_Ghost_counter.png");
         }

         SplashCanvas.loadProgress += 5;
         // cellImages, doorImage, pushableImage, bannerImage and sprites are static. Once loaded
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

         if (this.boardImage == null) {
            this.boardImage = Image.createImage("/Sprite_Ecto_1.png");
         }

         SplashCanvas.loadProgress += 5;
         if (this.blinkImage == null) {
            this.blinkImage = Image.createImage("/Sprite_Rift.png");
         }

         if (this.bannerImage == null) {
            this.bannerImage = Image.createImage("/sprite_pickups.png");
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
         if (sprites[0] == null) {
            sprites[0] = Image.createImage("/sprite_materialize_effect.png");
         }

         // sprites[0] is cut into five equal frames stacked vertically, so one frame is the full
         // width and a fifth of the height. A height of 100 gives 20, and integer division drops
         // any remainder. If any load before this fails, both values keep their starting 0.
         this.cellDrawWidth = sprites[0].getWidth();
         this.cellDrawHeight = sprites[0].getHeight() / 5;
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
      this.entryTypes = new byte[this.bufferSize];
      this.entryIds = new byte[this.bufferSize];
      this.fillIndex = new short[this.bufferSize];
      SplashCanvas.loadProgress += 5;

      this.dialogueQueue = new byte[24];
      this.dialogueSpeakers = new byte[24];
      this.dialogueLines = new byte[24];
      this.dialogueFlags = new byte[24];
      this.heroRows = new byte[3];
      this.heroCols = new byte[3];
      this.dialogueDelays = new short[24];
      SplashCanvas.loadProgress += 5;

      this.actorSlot = new byte[this.actorCount];
      this.actorRow = new byte[this.actorCount];
      this.actorFacingX = new short[this.actorCount];
      this.actorDelay = new short[this.actorCount];
      this.actorState = new byte[this.actorCount];
      this.actorPixelX = new short[this.actorCount];
      this.actorPixelY = new short[this.actorCount];
      this.actorCounter = new byte[this.actorCount];
      SplashCanvas.loadProgress += 5;
      this.entityTimer = new short[this.actorCount];
      this.pieceCount = new short[this.actorCount];
      this.actorBlinkTimer = new byte[this.actorCount];
      this.actorHomeCol = new byte[this.actorCount];
      this.actorHomeRow = new byte[this.actorCount];
      this.actorFlags = new byte[this.actorCount];
      this.actorCol = new byte[this.actorCount];
      this.actorStunTimer = new byte[this.actorCount];
      // These three arrays are one shorter than actorCount, covering indexes 0 to 9. They leave
      // out the player slot at index 10, so they must never be indexed with playerIndex.
      this.aiStepCount = new byte[this.actorCount - 1];
      this.aiFlag = new byte[this.actorCount - 1];
      this.aiState = new byte[this.actorCount - 1];
      SplashCanvas.loadProgress += 5;
      int[] tempX = new int[this.actorCount];
      int[] tempY = new int[this.actorCount];
      SplashCanvas.loadProgress += 5;
      // Indexed as [kind][animation][frame], with up to 15 kinds, 9 animations and 7 frames each.
      // animFrameCounts and animTicksPerFrame hold one value per kind and animation. Entries not
      // set below stay 0.
      this.frameCounts = new byte[15][9][7];
      this.frameTable = new byte[15][9][7];
      this.animFrameCounts = new byte[15][9];
      this.animTicksPerFrame = new byte[15][9];
      this.colorBytes = new byte[4];
      SplashCanvas.loadProgress += 5;
      this.actorLives = new int[this.actorCount];
      // One entry per member of the four groups in LevelData.groupSizes, summed.
      this.cellFlags2 = new short[LevelData.groupSizes[0] + LevelData.groupSizes[1] + LevelData.groupSizes[2] + LevelData.groupSizes[3]];
      // Same shape as tileMap: 9 by 11.
      this.cellFlags = new byte[9][11];
      this.cellModes = new byte[9][11];
      SplashCanvas.loadProgress += 5;
      this.bulletX = new byte[16];
      this.bulletY = new byte[16];
      this.bulletLife = new byte[16];

      frameCounts[0][0][0] = 1;
      frameTable[0][0][0] = 0;
      frameCounts[0][0][1] = 2;
      frameTable[0][0][1] = 0;
      frameCounts[0][0][2] = 1;
      frameTable[0][0][2] = 0;
      frameCounts[0][0][3] = 3;
      frameTable[0][0][3] = 0;
      frameCounts[0][0][4] = 0;
      frameTable[0][0][4] = 0;
      frameCounts[0][0][5] = 16;
      frameTable[0][0][5] = 0;
      animFrameCounts[0][0] = 4;
      animTicksPerFrame[0][0] = 1;
      frameCounts[0][1][0] = 5;
      frameTable[0][1][0] = 0;
      frameCounts[0][1][1] = 6;
      frameTable[0][1][1] = 0;
      frameCounts[0][1][2] = 5;
      frameTable[0][1][2] = 0;
      frameCounts[0][1][3] = 7;
      frameTable[0][1][3] = 0;
      frameCounts[0][1][4] = 4;
      frameTable[0][1][4] = 0;
      frameCounts[0][1][5] = 17;
      frameTable[0][1][5] = 0;
      animFrameCounts[0][1] = 4;
      animTicksPerFrame[0][1] = 1;
      // Animations 2 and 3 of this kind use the same frameCounts values and differ only in
      // frameTable: 5 here and 0 for animation 2. Kinds 1 to 4, 6 and 14 follow the same split.
      // For kinds 5, 7, 8 and 9 it is animation 2 that gets 5 instead.
      frameCounts[0][3][0] = 9;
      frameTable[0][3][0] = 5;
      frameCounts[0][3][1] = 10;
      frameTable[0][3][1] = 5;
      frameCounts[0][3][2] = 11;
      frameTable[0][3][2] = 5;
      frameCounts[0][3][3] = 12;
      frameTable[0][3][3] = 5;
      frameCounts[0][3][4] = 8;
      frameTable[0][3][4] = 5;
      frameCounts[0][3][5] = 18;
      frameTable[0][3][5] = 5;
      animFrameCounts[0][3] = 4;
      animTicksPerFrame[0][3] = 1;
      frameCounts[0][2][0] = 9;
      frameTable[0][2][0] = 0;
      frameCounts[0][2][1] = 10;
      frameTable[0][2][1] = 0;
      frameCounts[0][2][2] = 11;
      frameTable[0][2][2] = 0;
      frameCounts[0][2][3] = 12;
      frameTable[0][2][3] = 0;
      frameCounts[0][2][4] = 8;
      frameTable[0][2][4] = 0;
      frameCounts[0][2][5] = 18;
      frameTable[0][2][5] = 0;
      animFrameCounts[0][2] = 4;
      animTicksPerFrame[0][2] = 1;
      frameCounts[0][7][0] = 15;
      frameTable[0][7][0] = 5;
      frameCounts[0][7][5] = 18;
      frameTable[0][7][5] = 5;
      animFrameCounts[0][7] = 1;
      animTicksPerFrame[0][7] = 4;
      frameCounts[0][6][0] = 15;
      frameTable[0][6][0] = 0;
      frameCounts[0][6][5] = 18;
      frameTable[0][6][5] = 0;
      animFrameCounts[0][6] = 1;
      animTicksPerFrame[0][6] = 4;
      frameCounts[0][4][0] = 13;
      frameTable[0][4][0] = 0;
      frameCounts[0][4][5] = 16;
      frameTable[0][4][5] = 0;
      animFrameCounts[0][4] = 1;
      animTicksPerFrame[0][4] = 4;
      frameCounts[0][5][0] = 14;
      frameTable[0][5][0] = 0;
      frameCounts[0][5][5] = 17;
      frameTable[0][5][5] = 0;
      animFrameCounts[0][5] = 1;
      animTicksPerFrame[0][5] = 4;
      frameCounts[0][8][0] = 17;
      frameTable[0][8][0] = 0;
      frameCounts[0][8][1] = 18;
      frameTable[0][8][1] = 5;
      frameCounts[0][8][2] = 16;
      frameTable[0][8][2] = 0;
      frameCounts[0][8][3] = 18;
      frameTable[0][8][3] = 0;
      frameCounts[0][8][4] = 17;
      frameTable[0][8][4] = 0;
      frameCounts[0][8][5] = 18;
      frameTable[0][8][5] = 5;
      frameCounts[0][8][6] = 16;
      frameTable[0][8][6] = 0;
      // Seven frames, the most the third dimension of frameCounts and frameTable can hold. A
      // longer animation needs larger arrays.
      animFrameCounts[0][8] = 7;
      animTicksPerFrame[0][8] = 2;
      frameCounts[1][0][0] = 0;
      frameTable[1][0][0] = 0;
      frameCounts[1][0][1] = 1;
      frameTable[1][0][1] = 0;
      animFrameCounts[1][0] = 2;
      animTicksPerFrame[1][0] = 1;
      frameCounts[1][1][0] = 0;
      frameTable[1][1][0] = 0;
      frameCounts[1][1][1] = 1;
      frameTable[1][1][1] = 0;
      animFrameCounts[1][1] = 2;
      animTicksPerFrame[1][1] = 1;
      frameCounts[1][3][0] = 0;
      frameTable[1][3][0] = 5;
      frameCounts[1][3][1] = 1;
      frameTable[1][3][1] = 5;
      animFrameCounts[1][3] = 2;
      animTicksPerFrame[1][3] = 1;
      frameCounts[1][2][0] = 0;
      frameTable[1][2][0] = 0;
      frameCounts[1][2][1] = 1;
      frameTable[1][2][1] = 0;
      animFrameCounts[1][2] = 2;
      animTicksPerFrame[1][2] = 1;
      frameCounts[2][0][0] = 2;
      frameTable[2][0][0] = 0;
      frameCounts[2][0][1] = 3;
      frameTable[2][0][1] = 0;
      animFrameCounts[2][0] = 2;
      animTicksPerFrame[2][0] = 1;
      frameCounts[2][1][0] = 2;
      frameTable[2][1][0] = 0;
      frameCounts[2][1][1] = 3;
      frameTable[2][1][1] = 0;
      animFrameCounts[2][1] = 2;
      animTicksPerFrame[2][1] = 1;
      frameCounts[2][3][0] = 2;
      frameTable[2][3][0] = 5;
      frameCounts[2][3][1] = 3;
      frameTable[2][3][1] = 5;
      animFrameCounts[2][3] = 2;
      animTicksPerFrame[2][3] = 1;
      frameCounts[2][2][0] = 2;
      frameTable[2][2][0] = 0;
      frameCounts[2][2][1] = 3;
      frameTable[2][2][1] = 0;
      animFrameCounts[2][2] = 2;
      animTicksPerFrame[2][2] = 1;
      frameCounts[3][0][0] = 4;
      frameTable[3][0][0] = 0;
      frameCounts[3][0][1] = 5;
      frameTable[3][0][1] = 0;
      animFrameCounts[3][0] = 2;
      animTicksPerFrame[3][0] = 1;
      frameCounts[3][1][0] = 4;
      frameTable[3][1][0] = 0;
      frameCounts[3][1][1] = 5;
      frameTable[3][1][1] = 0;
      animFrameCounts[3][1] = 2;
      animTicksPerFrame[3][1] = 1;
      frameCounts[3][3][0] = 4;
      frameTable[3][3][0] = 5;
      frameCounts[3][3][1] = 5;
      frameTable[3][3][1] = 5;
      animFrameCounts[3][3] = 2;
      animTicksPerFrame[3][3] = 1;
      frameCounts[3][2][0] = 4;
      frameTable[3][2][0] = 0;
      frameCounts[3][2][1] = 5;
      frameTable[3][2][1] = 0;
      animFrameCounts[3][2] = 2;
      animTicksPerFrame[3][2] = 1;
      frameCounts[4][0][0] = 6;
      frameTable[4][0][0] = 0;
      frameCounts[4][0][1] = 7;
      frameTable[4][0][1] = 0;
      animFrameCounts[4][0] = 2;
      animTicksPerFrame[4][0] = 1;
      frameCounts[4][1][0] = 6;
      frameTable[4][1][0] = 0;
      frameCounts[4][1][1] = 7;
      frameTable[4][1][1] = 0;
      animFrameCounts[4][1] = 2;
      animTicksPerFrame[4][1] = 1;
      frameCounts[4][3][0] = 6;
      frameTable[4][3][0] = 5;
      frameCounts[4][3][1] = 7;
      frameTable[4][3][1] = 5;
      animFrameCounts[4][3] = 2;
      animTicksPerFrame[4][3] = 1;
      frameCounts[4][2][0] = 6;
      frameTable[4][2][0] = 0;
      frameCounts[4][2][1] = 7;
      frameTable[4][2][1] = 0;
      animFrameCounts[4][2] = 2;
      animTicksPerFrame[4][2] = 1;
      frameCounts[5][0][0] = 8;
      frameTable[5][0][0] = 0;
      frameCounts[5][0][1] = 9;
      frameTable[5][0][1] = 0;
      animFrameCounts[5][0] = 2;
      animTicksPerFrame[5][0] = 1;
      frameCounts[5][1][0] = 8;
      frameTable[5][1][0] = 0;
      frameCounts[5][1][1] = 9;
      frameTable[5][1][1] = 0;
      animFrameCounts[5][1] = 2;
      animTicksPerFrame[5][1] = 1;
      frameCounts[5][3][0] = 8;
      frameTable[5][3][0] = 0;
      frameCounts[5][3][1] = 9;
      frameTable[5][3][1] = 0;
      animFrameCounts[5][3] = 2;
      animTicksPerFrame[5][3] = 1;
      frameCounts[5][2][0] = 8;
      frameTable[5][2][0] = 5;
      frameCounts[5][2][1] = 9;
      frameTable[5][2][1] = 5;
      animFrameCounts[5][2] = 2;
      animTicksPerFrame[5][2] = 1;
      frameCounts[6][0][0] = 10;
      frameTable[6][0][0] = 0;
      frameCounts[6][0][1] = 11;
      frameTable[6][0][1] = 0;
      animFrameCounts[6][0] = 2;
      animTicksPerFrame[6][0] = 1;
      frameCounts[6][1][0] = 10;
      frameTable[6][1][0] = 0;
      frameCounts[6][1][1] = 11;
      frameTable[6][1][1] = 0;
      animFrameCounts[6][1] = 2;
      animTicksPerFrame[6][1] = 1;
      frameCounts[6][3][0] = 10;
      frameTable[6][3][0] = 5;
      frameCounts[6][3][1] = 11;
      frameTable[6][3][1] = 5;
      animFrameCounts[6][3] = 2;
      animTicksPerFrame[6][3] = 1;
      frameCounts[6][2][0] = 10;
      frameTable[6][2][0] = 0;
      frameCounts[6][2][1] = 11;
      frameTable[6][2][1] = 0;
      animFrameCounts[6][2] = 2;
      animTicksPerFrame[6][2] = 1;
      frameCounts[7][0][0] = 12;
      frameTable[7][0][0] = 0;
      frameCounts[7][0][1] = 13;
      frameTable[7][0][1] = 0;
      animFrameCounts[7][0] = 2;
      animTicksPerFrame[7][0] = 1;
      frameCounts[7][1][0] = 12;
      frameTable[7][1][0] = 0;
      frameCounts[7][1][1] = 13;
      frameTable[7][1][1] = 0;
      animFrameCounts[7][1] = 2;
      animTicksPerFrame[7][1] = 1;
      frameCounts[7][3][0] = 12;
      frameTable[7][3][0] = 0;
      frameCounts[7][3][1] = 13;
      frameTable[7][3][1] = 0;
      animFrameCounts[7][3] = 2;
      animTicksPerFrame[7][3] = 1;
      frameCounts[7][2][0] = 12;
      frameTable[7][2][0] = 5;
      frameCounts[7][2][1] = 13;
      frameTable[7][2][1] = 5;
      animFrameCounts[7][2] = 2;
      animTicksPerFrame[7][2] = 1;
      frameCounts[8][0][0] = 14;
      frameTable[8][0][0] = 0;
      frameCounts[8][0][1] = 15;
      frameTable[8][0][1] = 0;
      animFrameCounts[8][0] = 2;
      animTicksPerFrame[8][0] = 1;
      frameCounts[8][1][0] = 14;
      frameTable[8][1][0] = 0;
      frameCounts[8][1][1] = 15;
      frameTable[8][1][1] = 0;
      animFrameCounts[8][1] = 2;
      animTicksPerFrame[8][1] = 1;
      frameCounts[8][3][0] = 14;
      frameTable[8][3][0] = 0;
      frameCounts[8][3][1] = 15;
      frameTable[8][3][1] = 0;
      animFrameCounts[8][3] = 2;
      animTicksPerFrame[8][3] = 1;
      frameCounts[8][2][0] = 14;
      frameTable[8][2][0] = 5;
      frameCounts[8][2][1] = 15;
      frameTable[8][2][1] = 5;
      animFrameCounts[8][2] = 2;
      animTicksPerFrame[8][2] = 1;
      frameCounts[9][0][0] = 16;
      frameTable[9][0][0] = 0;
      frameCounts[9][0][1] = 17;
      frameTable[9][0][1] = 0;
      animFrameCounts[9][0] = 2;
      animTicksPerFrame[9][0] = 1;
      frameCounts[9][1][0] = 16;
      frameTable[9][1][0] = 0;
      frameCounts[9][1][1] = 17;
      frameTable[9][1][1] = 0;
      animFrameCounts[9][1] = 2;
      animTicksPerFrame[9][1] = 1;
      frameCounts[9][3][0] = 16;
      frameTable[9][3][0] = 0;
      frameCounts[9][3][1] = 17;
      frameTable[9][3][1] = 0;
      animFrameCounts[9][3] = 2;
      animTicksPerFrame[9][3] = 1;
      frameCounts[9][2][0] = 16;
      frameTable[9][2][0] = 5;
      frameCounts[9][2][1] = 17;
      frameTable[9][2][1] = 5;
      animFrameCounts[9][2] = 2;
      animTicksPerFrame[9][2] = 1;
      // Kinds 10 to 13 get counts and ticks but no frameCounts or frameTable entries, so every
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
      frameCounts[14][3][0] = 8;
      frameTable[14][3][0] = 5;
      frameCounts[14][3][1] = 9;
      frameTable[14][3][1] = 5;
      frameCounts[14][3][2] = 10;
      frameTable[14][3][2] = 5;
      frameCounts[14][3][3] = 11;
      frameTable[14][3][3] = 5;
      animFrameCounts[14][3] = 4;
      animTicksPerFrame[14][3] = 1;
      frameCounts[14][2][0] = 8;
      frameTable[14][2][0] = 0;
      frameCounts[14][2][1] = 9;
      frameTable[14][2][1] = 0;
      frameCounts[14][2][2] = 10;
      frameTable[14][2][2] = 0;
      frameCounts[14][2][3] = 11;
      frameTable[14][2][3] = 0;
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
}
