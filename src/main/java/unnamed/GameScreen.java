package unnamed;

import ZalraTix.main;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen's state as public fields. Every field not given a value here starts at its Java
 * default (0, false or null), so each array must be allocated before it is first used.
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
    public int fontSize;
    public int leftBarY;
    public int marginLeft;
    public int marginTop;
    public int gapX;
    public int gapY;
    public int lane1X;
    public int lane1Y;
    public int lane2X;
    public int lane2Y;
    public int hintX;
    public int hintY;
    public int infoX;
    public int infoY;
    public int extraA;
    public int extraB;
    public byte[] frameOffsetX;
    public byte[] frameOffsetY;
    public byte[] frameWidth;
    public byte[] frameHeight;
    public byte[] hitOffsetY;
    public byte[] hitOffsetX;
    public byte[] hitWidth;
    public byte[] hitHeight;
    public byte[] cellSize;
    public byte[] moveTableEight;

    /**
     * Static and not final, so a change made through any instance applies to every instance.
     */
    public static short playerSpeed = 768;
    public main game;
    public Display display;
    public boolean needsRedraw;
    public boolean boardChanged;
    public Image digitImage2;
    public Image sliderImage;
    public Image digitImage;
    public Thread gameThread;
    public Random random;
    public byte[][] tileMap;
    public short[] cellFlags2;
    public short[][] routeTable;
    public short levelIndex;
    public short cursorY;
    public byte worldIndex;
    public byte[][][] levelMaps;
    public boolean loaded;
    public short lastEvent;
    public byte animOffsetX;
    public byte animOffsetY;
    public byte[][] cellFlags;
    public byte[][] cellModes;
    public byte gameMode2;
    public static Image[] animFrames;
    public short[] actorFacingX;
    public short[] actorDelay;
    public byte[] actorSlot;
    public byte[] actorCol;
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
    public byte playerState;
    public byte col;
    public byte gameMode;
    public int[] actorLives;
    public byte difficulty2;
    public byte pushCount;
    public byte cooldown;
    public byte[][][] frameCounts;
    public byte[][][] frameTable;
    public byte[][] animFrameCounts;
    public byte[][] animTicksPerFrame;
    public short collectedMask;
    public byte ammo;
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
    public boolean beamActive;
    public boolean active;
    public byte delayCounter;
    public byte[] cellCol;
    public byte[] cellRow;
    public byte[] animFrame;
    public byte bonusIndex;
    public byte cellCount;
    public byte blockCount;
    public byte[] blockFromCols;
    public byte[] blockFromRows;
    public byte[] blockToCols;
    public byte[] blockToRows;
    public byte[] blockOffsetX;
    public byte[] blockOffsetY;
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
    public int elapsedTime;
    public long now;
    public long startTime;
    public byte blinkPhase2;
    public byte playerLevel;
    public byte lastAction;
    public byte foundRow;
    public byte foundCol;
    public byte deathTimer;
    public byte counter;
    public byte hitFlash;
    public byte animStep;
    public byte fadeLevel;
    /**
     * A short score can hold at most 32767. Adding past that wraps to a negative value without any
     * exception.
     */
    public short score;
    public int actorMode;
    public boolean hasDoor;
    public boolean doorOpen;
    public byte exitCount;
    public byte[] exitRows;
    public byte[] exitCols;
    /**
     * This array is static, so one copy is shared by every GameScreen and outlives any single
     * screen. Its one slot is null until an image is stored in it.
     */
    public static Image[] sprites = new Image[1];
    public byte[] bonusTypes;
    public byte[] dialogueQueue;
    public byte[] dialogueSpeakers;
    public byte[] dialogueLines;
    public byte[] dialogueFlags;
    public byte[] pieceLimits;
    public short[] dialogueDelays;
    public byte[] bonusCounts2;
    public byte bonusCount;
    public byte[] keyCounts;
    public byte bonusSlot;
    public int cellDrawWidth;
    public int cellDrawHeight;
    /**
     * This array is also static and shared. Both slots start as null, and any index other than 0
     * or 1 throws ArrayIndexOutOfBoundsException.
     */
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
    public String message;
    public int hold;
    public int holdReset;
    public byte cameraShake;
    public boolean cutsceneActive;
    public byte coinCount;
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
    public byte levelStep;
    public byte bossKills;
    public byte[] backupCounts;
    public int[] highScores;
    public boolean blinkPhase;
    public byte[] choiceThresholds;
    public boolean[] directionOpen;
    public int randomValue;
    public boolean done = false;
}
