package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;

/**
 * Game canvas for a board of 9 rows by 11 columns. It reads layout values from /config.txt and
 * per-world maps, routes and texts from resources, and sets up the player and actor arrays when a
 * level starts or restarts.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener
{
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
    public boolean needsRedraw;
    public boolean boardChanged;
    public byte[][] tileMap;
    public short[] cellFlags2;
    /**
     * Four entries per route, -1 where the file byte was 255.
     */
    public short[][] routeTable;
    public short levelIndex;
    public short cursorY;
    public byte worldIndex;
    /**
     * Indexed [map][row 0-8][column 0-10], and each value is the file byte minus 32.
     */
    public byte[][][] levelMaps;
    /**
     * When set, restartLevel resumes from the saved level and cell. Both level routines clear it.
     */
    public boolean loaded;
    public short lastEvent;
    public byte animOffsetX;
    public byte animOffsetY;
    public byte[][] cellFlags;
    public byte[][] cellModes;
    public byte gameMode2;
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
    public short[] actorPixelX;
    public short[] actorPixelY;
    public short[] entityTimer;
    public short[] pieceCount;
    public byte[] actorCounter;
    public byte playerState;
    public byte col;
    public byte gameMode;
    public int[] actorLives;
    public short collectedMask;
    public byte ammo;
    public byte slotCount;
    public byte extraSlots;
    public byte playerIndex;
    public byte bufferSize;
    public byte entryFill;
    public byte[] entryTypes;
    public byte[] entryIds;
    public short[] fillIndex;
    public byte[] bulletX;
    public byte[] bulletY;
    public byte[] bulletLife;
    public int elapsedTime;
    public long startTime;
    public byte blinkPhase2;
    public byte lastAction;
    public byte deathTimer;
    public short score;
    public int actorMode;
    public byte[] dialogueFlags;
    public byte caseCode;
    public short introX;
    public byte coinCount;
    public boolean bossEnraged;
    public byte baseCol;
    public byte baseRow;
    public boolean bossVisible;
    public short killCount;
    public byte[] colorBytes;
    public byte levelStep;
    public byte bossKills;
    public byte[] backupCounts;
    
    public final void startLevel(final int ignored, final int worldIndex, final int mode, final int ignoredExtra) {
        this.worldIndex = (byte)worldIndex;
        this.levelIndex = GameData.startLevels[this.worldIndex];
        this.loadLevelData(worldIndex);
        this.cursorY = this.levelIndex;
        this.coinCount = 0;
        this.bossKills = 0;
        this.levelStep = 0;
        this.killCount = 0;
        this.bossEnraged = false;
        // World 0 starts from the fixed counts 0, 2, 0, 0. Other worlds copy row 0, step 0 of
        // stageValues, since bossKills and levelStep were just zeroed. backupCounts gets the same
        // values.
        if (worldIndex != 0) {
            for (byte b = 0; b < 4; ++b) {
                this.backupCounts[b] = (this.colorBytes[b] = GameData.stageValues[this.bossKills][this.levelStep][b]);
            }
        }
        else {
            this.backupCounts[0] = (this.colorBytes[0] = 0);
            this.backupCounts[1] = (this.colorBytes[1] = 2);
            this.backupCounts[2] = (this.colorBytes[2] = 0);
            this.backupCounts[3] = (this.colorBytes[3] = 0);
        }
        // tile 84 marks the start cell
        for (byte row = 0; row < 9; ++row) {
            for (byte column = 0; column < 11; ++column) {
                if (this.levelMaps[GameData.mapIndices[this.worldIndex][this.levelIndex]][row][column] == 84) {
                    this.playerState = row;
                    this.col = column;
                    // break leaves only the column loop, so the search goes on through later rows,
                    // and the last row holding tile 84 wins. If no cell holds 84, playerState and
                    // col keep their previous values.
                    break;
                }
            }
        }
        this.loaded = false;
        // These save the level and start cell that restartLevel resumes from when loaded is set.
        this.lastEvent = this.levelIndex;
        this.animOffsetX = this.playerState;
        this.animOffsetY = this.col;
        // Bit 0x40 of the level flags selects mode 1, which clears every cellModes entry.
        // Otherwise the whole 9 by 11 board goes through markBlockedRect.
        if ((GameData.levelFlags[this.worldIndex][this.levelIndex] & 0x40) > 0) {
            this.gameMode2 = 1;
            this.markDirtyRect(0, 0, 9, 11);
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 11; ++j) {
                    this.cellModes[i][j] = 0;
                }
            }
        }
        else {
            this.gameMode2 = 0;
            this.markBlockedRect(0, 0, 9, 11, false, false);
        }
        this.caseCode = GameData.caseCodes[this.worldIndex][this.levelIndex];
        this.needsRedraw = true;
        this.lastAction = (byte)mode;
        // cellFlags2 is indexed across all four worlds, as getLevelOffset computes, so the whole
        // range is reset, not just this world's part.
        for (int k = 0; k < GameData.mapCounts[0] + GameData.mapCounts[1] + GameData.mapCounts[2] + GameData.mapCounts[3]; ++k) {
            this.cellFlags2[k] = -1;
        }
        for (int i = 0; i < 24; ++i) {
            this.dialogueFlags[i] = -1;
        }
        // All 16 bullet entries are zeroed, with bulletLife set to -1.
        for (int index = 15; index >= 0; --index) {
            this.bulletY[index] = (this.bulletX[index] = 0);
            this.bulletLife[index] = -1;
        }
        // The player fields below are written after loadStage returns, so they hold these values
        // whatever loadStage left there.
        this.loadStage(this.levelIndex);
        this.ammo = 5;
        // The search put the row in playerState and the column in col, so actorCol and
        // actorHomeCol hold the row index and actorRow the column. tileMap is read as
        // [actorCol][actorRow] on that basis.
        this.actorHomeCol[this.playerIndex] = (this.actorCol[this.playerIndex] = this.playerState);
        this.actorHomeRow[this.playerIndex] = (this.actorRow[this.playerIndex] = this.col);
        this.actorFacingX[this.playerIndex] = 0;
        this.actorDelay[this.playerIndex] = 0;
        this.actorState[this.playerIndex] = 1;
        this.actorFlags[this.playerIndex] = 2;
        this.actorPixelX[this.playerIndex] = (this.actorPixelY[this.playerIndex] = 0);
        this.entityTimer[this.playerIndex] = (this.pieceCount[this.playerIndex] = 1);
        this.actorBlinkTimer[this.playerIndex] = 0;
        this.gameMode = 0;
        this.actorSlot[this.playerIndex] = 0;
        this.actorLives[this.playerIndex] = 1;
        this.actorCounter[this.playerIndex] = 6;
        this.collectedMask = 0;
        // Non-player slots start at the player's cell with state 0 and slot -1, and with
        // actorPixelX and entityTimer at 256 rather than the player's 0 and 1.
        for (byte slot = 0; slot < this.slotCount + this.extraSlots; ++slot) {
            this.actorHomeCol[slot] = (this.actorCol[slot] = this.playerState);
            this.actorHomeRow[slot] = (this.actorRow[slot] = this.col);
            this.actorFacingX[slot] = (this.actorDelay[slot] = 0);
            this.actorState[slot] = 0;
            this.actorFlags[slot] = 2;
            this.actorPixelX[slot] = (this.entityTimer[slot] = 256);
            this.actorPixelY[slot] = (this.pieceCount[slot] = 0);
            this.actorBlinkTimer[slot] = 0;
            this.actorSlot[slot] = -1;
        }
        // Counts down from bufferSize - 1, so a bufferSize of 0 runs no iteration.
        for (byte slot = (byte)(this.bufferSize - 1); slot >= 0; --slot) {
            this.fillIndex[slot] = (this.entryIds[slot] = 0);
            this.entryTypes[slot] = this.entryFill;
        }
        this.markDirtyRect(0, 0, 9, 11);
        this.elapsedTime = 0;
        this.deathTimer = 29;
        this.blinkPhase2 = 0;
        this.score = 0;
        this.killCount = 0;
        // Nine cell widths: cellWidth 16 gives 144.
        this.introX = (short)(9 * this.cellWidth);
        this.baseCol = this.actorCol[this.playerIndex];
        this.baseRow = this.actorRow[this.playerIndex];
        this.startTime = GameClock.elapsedMillis();
        this.boardChanged = true;
    }
    
    /**
     * Restart keeps ammo, coinCount, colorBytes, cellFlags2, killCount, collectedMask and
     * elapsedTime from the current run, and sets score 60 and deathTimer 2 instead of 0 and 29.
     * With loaded set, play resumes at the level and cell saved in lastEvent, animOffsetX and
     * animOffsetY. Otherwise it starts at the world's start level and its tile 84.
     */
    public final void restartLevel(final int ignored, final int worldIndex, final int mode, final int ignoredExtra) {
        // loadLevelData takes the world as a parameter, so it may run before worldIndex is
        // updated.
        this.loadLevelData(worldIndex);
        this.worldIndex = (byte)worldIndex;
        if (this.loaded) {
            this.levelIndex = this.lastEvent;
            this.cursorY = this.lastEvent;
            this.playerState = this.animOffsetX;
            this.col = this.animOffsetY;
        }
        else {
            this.levelIndex = GameData.startLevels[this.worldIndex];
            this.cursorY = this.levelIndex;
            // tile 84 marks the start cell
            for (byte row = 0; row < 9; ++row) {
                for (byte column = 0; column < 11; ++column) {
                    if (this.levelMaps[GameData.mapIndices[this.worldIndex][this.levelIndex]][row][column] == 84) {
                        this.playerState = row;
                        this.col = column;
                        break;
                    }
                }
            }
        }
        if ((GameData.levelFlags[this.worldIndex][this.levelIndex] & 0x40) > 0) {
            this.gameMode2 = 1;
            this.markDirtyRect(0, 0, 9, 11);
            for (int i = 0; i < 9; ++i) {
                for (int j = 0; j < 11; ++j) {
                    this.cellModes[i][j] = 0;
                }
            }
        }
        else {
            this.gameMode2 = 0;
            this.markBlockedRect(0, 0, 9, 11, false, false);
        }
        this.caseCode = GameData.caseCodes[this.worldIndex][this.levelIndex];
        this.needsRedraw = true;
        this.lastAction = (byte)mode;
        for (int k = 0; k < 24; ++k) {
            this.dialogueFlags[k] = -1;
        }
        for (int i = 15; i >= 0; --i) {
            this.bulletY[i] = (this.bulletX[i] = 0);
            this.bulletLife[i] = -1;
        }
        this.loadStage(this.levelIndex);
        this.actorHomeCol[this.playerIndex] = (this.actorCol[this.playerIndex] = this.playerState);
        this.actorHomeRow[this.playerIndex] = (this.actorRow[this.playerIndex] = this.col);
        this.actorFacingX[this.playerIndex] = 0;
        this.actorDelay[this.playerIndex] = 0;
        this.actorState[this.playerIndex] = 1;
        this.actorFlags[this.playerIndex] = 2;
        this.actorPixelX[this.playerIndex] = (this.actorPixelY[this.playerIndex] = 0);
        this.entityTimer[this.playerIndex] = (this.pieceCount[this.playerIndex] = 1);
        this.actorBlinkTimer[this.playerIndex] = 0;
        this.gameMode = 0;
        this.actorCounter[this.playerIndex] = 6;
        this.actorSlot[this.playerIndex] = 0;
        this.actorLives[this.playerIndex] = 1;
        // While bossVisible is set the other actors keep their positions and state. Otherwise they
        // are reset as in startLevel, but with state 1.
        if (!this.bossVisible) {
            for (byte slot = 0; slot < this.slotCount + this.extraSlots; ++slot) {
                this.actorHomeCol[slot] = (this.actorCol[slot] = this.playerState);
                this.actorHomeRow[slot] = (this.actorRow[slot] = this.col);
                this.actorFacingX[slot] = (this.actorDelay[slot] = 0);
                this.actorState[slot] = 1;
                this.actorFlags[slot] = 2;
                this.actorPixelX[slot] = (this.entityTimer[slot] = 256);
                this.actorPixelY[slot] = (this.pieceCount[slot] = 0);
                this.actorBlinkTimer[slot] = 0;
                this.actorSlot[slot] = -1;
            }
        }
        for (int slot = this.bufferSize - 1; slot >= 0; --slot) {
            this.fillIndex[slot] = (this.entryIds[slot] = 0);
            this.entryTypes[slot] = this.entryFill;
        }
        this.markDirtyRect(0, 0, 9, 11);
        this.score = 60;
        this.deathTimer = 2;
        this.startTime = GameClock.elapsedMillis();
        this.boardChanged = true;
        // Edge entry on resume. The row checks come before the column checks, so a corner cell
        // takes the row 0 or row 8 branch. actorMode holds a negative code only for the
        // updateActor call and is restored afterwards.
        if (this.loaded) {
            final int savedMode = this.actorMode;
            this.loaded = false;
            if (this.playerState == 0) {
                this.actorMode = -4;
                this.actorState[this.playerIndex] = 2;
            }
            else if (this.playerState == 8) {
                this.actorMode = -3;
                this.actorState[this.playerIndex] = 3;
            }
            else if (this.col == 0) {
                this.actorMode = -2;
                this.actorState[this.playerIndex] = 1;
                // On the column 0 edge, a tile code above 21 or below 0 at the entry cell moves
                // the player and its home one column inward, once, without checking the new cell.
                if (this.tileMap[this.actorCol[this.playerIndex]][this.actorRow[this.playerIndex]] > 21 || this.tileMap[this.actorCol[this.playerIndex]][this.actorRow[this.playerIndex]] < 0) {
                    this.actorHomeRow[this.playerIndex] = ++this.actorRow[this.playerIndex];
                }
            }
            else if (this.col == 10) {
                this.actorMode = -1;
                this.actorState[this.playerIndex] = 0;
            }
            else {
                // A resume cell on no border only forces a redraw and resets state, flags, delay
                // and facing.
                this.needsRedraw = true;
                this.actorState[this.playerIndex] = 1;
                this.actorFlags[this.playerIndex] = 2;
                this.actorDelay[this.playerIndex] = 0;
                this.actorFacingX[this.playerIndex] = 0;
            }
            this.updateActor();
            this.actorMode = savedMode;
        }
    }
    
    /**
     * Keys are positional: the nth '=' line of the config sets key n. Keys 0 to 19 set scalar
     * layout values. Keys 20 to 27 write entries 0 and 14 of the eight per-frame tables, and 28 to
     * 35 fill entries 1 to 9 with one value. Keys 36 to 67 set entries 10 to 13 in blocks of
     * eight, in the order frameWidth, frameHeight, hitOffsetY, hitOffsetX, hitWidth, hitHeight,
     * cellSize, moveTableEight. Keys 68 to 83 set frameOffsetX/Y pairs 0 to 7, and any other key
     * only reruns the clamp below. A value that does not parse or does not fit the field's type
     * throws NumberFormatException, which loadConfig does not catch.
     */
    public final void applyConfigValue(final byte b, final String s) {
        if (b == 0) {
            this.originX = Short.parseShort(s);
        }
        else if (b == 1) {
            this.originY = Short.parseShort(s);
        }
        else if (b == 2) {
            this.cellWidth = Byte.parseByte(s);
        }
        else if (b == 3) {
            this.cellHeight = Byte.parseByte(s);
        }
        else if (b == 4) {
            this.fontSize = Integer.parseInt(s);
        }
        else if (b == 5) {
            this.leftBarY = Integer.parseInt(s);
        }
        else if (b == 6) {
            this.marginLeft = Integer.parseInt(s);
        }
        else if (b == 7) {
            this.marginTop = Integer.parseInt(s);
        }
        else if (b == 8) {
            this.gapX = Integer.parseInt(s);
        }
        else if (b == 9) {
            this.gapY = Integer.parseInt(s);
        }
        else if (b == 10) {
            this.lane1X = Integer.parseInt(s);
        }
        else if (b == 11) {
            this.lane1Y = Integer.parseInt(s);
        }
        else if (b == 12) {
            this.lane2X = Integer.parseInt(s);
        }
        else if (b == 13) {
            this.lane2Y = Integer.parseInt(s);
        }
        else if (b == 14) {
            this.hintX = Integer.parseInt(s);
        }
        else if (b == 15) {
            this.hintY = Integer.parseInt(s);
        }
        else if (b == 16) {
            this.infoX = Integer.parseInt(s);
        }
        else if (b == 17) {
            this.infoY = Integer.parseInt(s);
        }
        else if (b == 18) {
            this.extraA = Integer.parseInt(s);
        }
        else if (b == 19) {
            this.extraB = Integer.parseInt(s);
        }
        else if (b == 20) {
            this.frameWidth[0] = (this.frameWidth[14] = Byte.parseByte(s));
        }
        else if (b == 21) {
            this.frameHeight[0] = (this.frameHeight[14] = Byte.parseByte(s));
        }
        else if (b == 22) {
            this.hitOffsetY[0] = (this.hitOffsetY[14] = Byte.parseByte(s));
        }
        else if (b == 23) {
            this.hitOffsetX[0] = (this.hitOffsetX[14] = Byte.parseByte(s));
        }
        else if (b == 24) {
            this.hitWidth[0] = (this.hitWidth[14] = Byte.parseByte(s));
        }
        else if (b == 25) {
            this.hitHeight[0] = (this.hitHeight[14] = Byte.parseByte(s));
        }
        else if (b == 26) {
            this.cellSize[0] = (this.cellSize[14] = Byte.parseByte(s));
        }
        else if (b == 27) {
            this.moveTableEight[0] = (this.moveTableEight[14] = Byte.parseByte(s));
        }
        else if (b == 28) {
            for (int i = 1; i <= 9; ++i) {
                this.frameWidth[i] = Byte.parseByte(s);
            }
        }
        else if (b == 29) {
            for (int i = 1; i <= 9; ++i) {
                this.frameHeight[i] = Byte.parseByte(s);
            }
        }
        else if (b == 30) {
            for (int i = 1; i <= 9; ++i) {
                this.hitOffsetY[i] = Byte.parseByte(s);
            }
        }
        else if (b == 31) {
            for (int i = 1; i <= 9; ++i) {
                this.hitOffsetX[i] = Byte.parseByte(s);
            }
        }
        else if (b == 32) {
            for (int i = 1; i <= 9; ++i) {
                this.hitWidth[i] = Byte.parseByte(s);
            }
        }
        else if (b == 33) {
            for (int i = 1; i <= 9; ++i) {
                this.hitHeight[i] = Byte.parseByte(s);
            }
        }
        else if (b == 34) {
            for (int i = 1; i <= 9; ++i) {
                this.cellSize[i] = Byte.parseByte(s);
            }
        }
        else if (b == 35) {
            for (int i = 1; i <= 9; ++i) {
                this.moveTableEight[i] = Byte.parseByte(s);
            }
        }
        else if (b == 36) {
            this.frameWidth[10] = Byte.parseByte(s);
        }
        else if (b == 37) {
            this.frameHeight[10] = Byte.parseByte(s);
        }
        else if (b == 38) {
            this.hitOffsetY[10] = Byte.parseByte(s);
        }
        else if (b == 39) {
            this.hitOffsetX[10] = Byte.parseByte(s);
        }
        else if (b == 40) {
            this.hitWidth[10] = Byte.parseByte(s);
        }
        else if (b == 41) {
            this.hitHeight[10] = Byte.parseByte(s);
        }
        else if (b == 42) {
            this.cellSize[10] = Byte.parseByte(s);
        }
        else if (b == 43) {
            this.moveTableEight[10] = Byte.parseByte(s);
        }
        else if (b == 44) {
            this.frameWidth[11] = Byte.parseByte(s);
        }
        else if (b == 45) {
            this.frameHeight[11] = Byte.parseByte(s);
        }
        else if (b == 46) {
            this.hitOffsetY[11] = Byte.parseByte(s);
        }
        else if (b == 47) {
            this.hitOffsetX[11] = Byte.parseByte(s);
        }
        else if (b == 48) {
            this.hitWidth[11] = Byte.parseByte(s);
        }
        else if (b == 49) {
            this.hitHeight[11] = Byte.parseByte(s);
        }
        else if (b == 50) {
            this.cellSize[11] = Byte.parseByte(s);
        }
        else if (b == 51) {
            this.moveTableEight[11] = Byte.parseByte(s);
        }
        else if (b == 52) {
            this.frameWidth[12] = Byte.parseByte(s);
        }
        else if (b == 53) {
            this.frameHeight[12] = Byte.parseByte(s);
        }
        else if (b == 54) {
            this.hitOffsetY[12] = Byte.parseByte(s);
        }
        else if (b == 55) {
            this.hitOffsetX[12] = Byte.parseByte(s);
        }
        else if (b == 56) {
            this.hitWidth[12] = Byte.parseByte(s);
        }
        else if (b == 57) {
            this.hitHeight[12] = Byte.parseByte(s);
        }
        else if (b == 58) {
            this.cellSize[12] = Byte.parseByte(s);
        }
        else if (b == 59) {
            this.moveTableEight[12] = Byte.parseByte(s);
        }
        else if (b == 60) {
            this.frameWidth[13] = Byte.parseByte(s);
        }
        else if (b == 61) {
            this.frameHeight[13] = Byte.parseByte(s);
        }
        else if (b == 62) {
            this.hitOffsetY[13] = Byte.parseByte(s);
        }
        else if (b == 63) {
            this.hitOffsetX[13] = Byte.parseByte(s);
        }
        else if (b == 64) {
            this.hitWidth[13] = Byte.parseByte(s);
        }
        else if (b == 65) {
            this.hitHeight[13] = Byte.parseByte(s);
        }
        else if (b == 66) {
            this.cellSize[13] = Byte.parseByte(s);
        }
        else if (b == 67) {
            this.moveTableEight[13] = Byte.parseByte(s);
        }
        else if (b == 68) {
            this.frameOffsetX[0] = Byte.parseByte(s);
        }
        else if (b == 69) {
            this.frameOffsetY[0] = Byte.parseByte(s);
        }
        else if (b == 70) {
            this.frameOffsetX[1] = Byte.parseByte(s);
        }
        else if (b == 71) {
            this.frameOffsetY[1] = Byte.parseByte(s);
        }
        else if (b == 72) {
            this.frameOffsetX[2] = Byte.parseByte(s);
        }
        else if (b == 73) {
            this.frameOffsetY[2] = Byte.parseByte(s);
        }
        else if (b == 74) {
            this.frameOffsetX[3] = Byte.parseByte(s);
        }
        else if (b == 75) {
            this.frameOffsetY[3] = Byte.parseByte(s);
        }
        else if (b == 76) {
            this.frameOffsetX[4] = Byte.parseByte(s);
        }
        else if (b == 77) {
            this.frameOffsetY[4] = Byte.parseByte(s);
        }
        else if (b == 78) {
            this.frameOffsetX[5] = Byte.parseByte(s);
        }
        else if (b == 79) {
            this.frameOffsetY[5] = Byte.parseByte(s);
        }
        else if (b == 80) {
            this.frameOffsetX[6] = Byte.parseByte(s);
        }
        else if (b == 81) {
            this.frameOffsetY[6] = Byte.parseByte(s);
        }
        else if (b == 82) {
            this.frameOffsetX[7] = Byte.parseByte(s);
        }
        else if (b == 83) {
            this.frameOffsetY[7] = Byte.parseByte(s);
        }
        // Runs after every key, so originY is only ever raised, to the small bold system font
        // height plus the larger of leftBarY and marginTop. With height 12, leftBarY 4 and
        // marginTop 6 the floor is 18. A later key that lowers either margin does not lower
        // originY back.
        if (this.originY < Font.getFont(0, 1, 8).getHeight() + ((this.leftBarY > this.marginTop) ? this.leftBarY : this.marginTop)) {
            this.originY = new Integer(Font.getFont(0, 1, 8).getHeight() + ((this.leftBarY > this.marginTop) ? this.leftBarY : this.marginTop)).shortValue();
        }
        // Recomputed on every call, so a value read for key 0 never survives. It centers nine
        // cells: width 176 and cellWidth 16 give (176 - 144) >> 1 = 16. A board wider than the
        // screen gives a negative origin.
        this.originX = (short)(this.getWidth() - this.cellWidth * 9 >> 1);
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
                final String trim = string.substring(valueStart, lineEnd).trim();
                beginIndex = lineEnd + 1;
                this.applyConfigValue(key, trim);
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
        this.levelMaps = new byte[GameData.mapCounts[world]][9][11];
        try {
            // A missing resource gives a null stream and a NullPointerException, which the
            // IOException handler does not catch. An IOException itself is swallowed and leaves
            // the tables partly filled.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(GameData.mapFiles[world]);
            for (int i = 0; i < GameData.mapCounts[world]; ++i) {
                for (int j = 0; j < 9; ++j) {
                    for (int k = 0; k < 11; ++k) {
                        // One file byte per cell, offset by 32, 99 bytes per map, row by row: byte
                        // 116 becomes 84, the start tile. End of stream yields -1 - 32 = -33 with
                        // no error, and the byte cast wraps codes above 127 to negative values.
                        final int value = resourceAsStream.read() - 32;
                        this.levelMaps[i][j][k] = (byte)value;
                    }
                }
            }
            resourceAsStream.close();
            final InputStream inputStream = null;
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
            final InputStream inputStream2 = null;
            System.gc();
            // GameData.texts is static, so this replaces the text table for every reader of
            // GameData.
            GameData.texts = null;
            GameData.texts = new String[GameData.textCounts[world]];
            final InputStream resourceAsStream3 = this.getClass().getResourceAsStream(GameData.textFiles[world]);
            final StringBuffer sb = new StringBuffer();
            String s = new String();
            int start = 0;
            int ch;
            while ((ch = resourceAsStream3.read()) != -1) {
                sb.append((char)ch);
            }
            s = sb.toString();
            // texts are separated by '+'
            for (int t = 0; t < GameData.textCounts[world]; ++t) {
                final int end = s.indexOf("+", start);
                GameData.texts[t] = s.substring(start, end).trim();
                start = end + 1;
            }
            resourceAsStream3.close();
            final InputStream inputStream3 = null;
        }
        catch (IOException ex) {}
        System.gc();
    }
    
    /**
     * Same scan as setCellKinds, but writes the paired tile code: 2 and -125 become 0, 55 becomes
     * 54, 56 becomes 57, 68 becomes 66 and 69 becomes 67. Other cells keep both their tileMap and
     * cellFlags values.
     */
    private final void setCellKindsMirrored(final int level) {
        this.needsRedraw = true;
        for (int i = 8; i >= 0; --i) {
            for (int j = 10; j >= 0; --j) {
                switch (this.levelMaps[GameData.mapIndices[this.worldIndex][level]][i][j]) {
                    case -125:
                    case 2: {
                        this.tileMap[i][j] = 0;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 55: {
                        this.tileMap[i][j] = 54;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 56: {
                        this.tileMap[i][j] = 57;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 68: {
                        this.tileMap[i][j] = 66;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 69: {
                        this.tileMap[i][j] = 67;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Marks each cell holding 2, -125, 55, 56, 68 or 69 with cellFlags 1 and copies the code into
     * tileMap, folding -125 into 2. Other cells are left unchanged.
     */
    private final void setCellKinds(final int level) {
        this.needsRedraw = true;
        for (int i = 8; i >= 0; --i) {
            for (int j = 10; j >= 0; --j) {
                switch (this.levelMaps[GameData.mapIndices[this.worldIndex][level]][i][j]) {
                    case -125:
                    case 2: {
                        this.tileMap[i][j] = 2;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 55: {
                        this.tileMap[i][j] = 55;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 56: {
                        this.tileMap[i][j] = 56;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 68: {
                        this.tileMap[i][j] = 68;
                        this.cellFlags[i][j] = 1;
                        break;
                    }
                    case 69: {
                        this.tileMap[i][j] = 69;
                        this.cellFlags[i][j] = 1;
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
        short offset = GameData.mapIndices[world][level];
        for (byte w = 0; w < world; ++w) {
            offset += GameData.mapCounts[w];
        }
        return offset;
    }
}
