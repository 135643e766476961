package unnamed;

import javax.microedition.lcdui.Canvas;

import ZalraTix.main;

/**
 * Game board screen: menu input, actor movement on the 9x11 grid,
 * tile timers and per-level cell flag bits.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener {

    public byte cellWidth;
    public byte cellHeight;
    public byte[] hitOffsetY;
    public byte[] hitOffsetX;
    public byte[] hitWidth;
    public byte[] hitHeight;
    public byte[] extraBytes;
    public main game;
    public boolean needsRedraw;
    public boolean boardChanged;
    public byte[][] tileMap;
    public short[] cellFlags2;
    public short levelIndex;
    public byte worldIndex;
    public byte[][][] levelMaps;
    public byte[][] cellFlags;
    public short[] actorFacingX;
    public short[] actorDelay;
    public byte[] actorSlot;
    public byte[] actorCol;
    public byte[] actorRow;
    public byte[] actorState;
    public byte[] actorHomeCol;
    public byte[] actorHomeRow;
    public byte[] actorFlags;
    public byte[] actorStunTimer;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public byte difficulty2;
    public byte pushCount;
    public byte cooldown;
    public byte playerIndex;
    public boolean active;
    public byte blockCount;
    public byte[] blockFromCols;
    public byte[] blockFromRows;
    public byte extraState;
    public long startTime;
    public byte blinkPhase2;
    public byte foundRow;
    public byte foundCol;
    public byte deathTimer;
    public byte counter;
    public int actorMode;
    public boolean doorOpen;
    public byte exitCount;
    public byte[] exitRows;
    public byte[] exitCols;
    public boolean bossEnraged;
    public boolean bossVisible;

    /**
     * The menu cursor runs 0..6 and wraps both ways. Keys -6, -5 and 53 confirm the highlighted
     * entry.
     */
    private final void handleMenuKey(int eventKey) {
        markDirtyRect(0, 0, 9, 11);
        boardChanged = true;
        // device key codes
        if (eventKey == -1) {
            if (blinkPhase2 > 0) { blinkPhase2--; }
            else                 { blinkPhase2 = 6; }
        } else if (eventKey == -2) {
            if (blinkPhase2 < 6) { blinkPhase2++; }
            else               { blinkPhase2 = 0; }
        } else if (eventKey == -6 || eventKey == -5 || eventKey == 53) {
            switch (blinkPhase2) {
                case 0: 
                    // Entry 0 restores deathTimer from counter and restarts the clock.
                    deathTimer = counter;
                    startTime = GameClock.elapsedMillis();
                    markDirtyRect(0, 0, 9, 11);
                    boardChanged = true;
                    needsRedraw = true;
                    break; 
                case 1: 
                    deathTimer = 4;
                    blinkPhase2 = 0;
                    needsRedraw = true;
                    break;
                case 2: 
                    // Entry 2 does nothing while bossVisible is set.
                    if (!bossVisible) { 
                        deathTimer = 15;
                        game.loadingScreen.reset();
                        markDirtyRect(0, 0, 9, 11);
                        boardChanged = true;
                        blinkPhase2 = 0;
                    } 
                    break; 
                case 3: 
                    deathTimer = 25;
                    game.loadingScreen.reset();
                    markDirtyRect(0, 0, 9, 11);
                    boardChanged = true;
                    blinkPhase2 = 0;
                    break;
                case 4: 
                    deathTimer = 5;
                    markDirtyRect(0, 0, 9, 11);
                    boardChanged = true;
                    blinkPhase2 = 0;
                    break;
                case 5:
                    // Entry 5 leaves the cursor where it is.
                    if (game.sound.enabled) { game.setMusicTrack(0); }
                    game.startLoadingScreen();
                    break;
                case 6: 
                    deathTimer = 13;
                    markDirtyRect(0, 0, 9, 11);
                    boardChanged = true;
                    blinkPhase2 = 0;
                    break;
            }
        } 
    }
    /**
     * Callers check bounds and tryInteract first. actorFlags 0 marks a step in progress, and the
     * states are 0 up, 1 down, 2 right, 3 left.
     */
    private final void startMove(byte playerIdx, int eventKey) {
        switch (eventKey) {
            case Canvas.UP:
                actorHomeRow[playerIdx] = (byte)(actorRow[playerIdx] - 1);
                // Up and left change the row or column at once and start the offset near the far
                // edge; cellHeight 16 gives 14 << 8 = 3584. Down and right keep the cell and start
                // at 2 << 8 = 512.
                actorPixelY[playerIdx] = (short)((cellHeight - 2) << 8);
                actorRow[playerIdx]--;
                actorFlags[playerIdx] = 0;
                actorState[playerIdx] = 0;
            break;
            case Canvas.LEFT:
                actorHomeCol[playerIdx] = (byte)(actorCol[playerIdx] - 1);
                actorPixelX[playerIdx] = (short)((cellWidth - 2) << 8);
                actorCol[playerIdx]--;
                actorFlags[playerIdx] = 0;
                actorState[playerIdx] = 3;
            break;
            case Canvas.RIGHT:
                actorHomeCol[playerIdx] = (byte)(actorCol[playerIdx] + 1);
                actorPixelX[playerIdx] = (short)(2 << 8);
                actorFlags[playerIdx] = 0;
                actorState[playerIdx] = 2;
            break;
            case Canvas.DOWN:
                actorHomeRow[playerIdx] = (byte)(actorRow[playerIdx] + 1);
                actorPixelY[playerIdx] = (short)(2 << 8);
                actorFlags[playerIdx] = 0;
                actorState[playerIdx] = 1;
            break;
            }
    }
    /**
     * Each call handles at most one direction from actorMode: -4 right, -3 left, -2 down, -1 up.
     */
    public final void updateActor() {
        // Offsets are 8.8 fixed point. While the whole-pixel part of either offset is nonzero a
        // step is still animating, so input waits. State 8 also ignores input.
        if (actorPixelX[playerIndex] >> 8 != 0 || actorPixelY[playerIndex] >> 8 != 0 || actorState[playerIndex] == 8) {return;}
        if (actorStunTimer[playerIndex] != 0) { actorStunTimer[playerIndex]--;
                                                     return; }
        // device key codes for the four directions
        switch (actorMode) {
            case -4:
                needsRedraw = true;
                // Any direction first ends an active selection.
                if (active) {endSelection();}
                // A press in a new direction only turns. The old facing goes to difficulty2 and
                // the stun timer swallows the next three calls.
                if (actorState[playerIndex] != 2) { actorStunTimer[playerIndex] = 3;
                                                         difficulty2 = actorState[playerIndex];
                                                         actorState[playerIndex] = 2;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                                                         break; }
                // The home column stays within 0..8 and the home row within 0..10, because
                // tryInteract is only reached for neighbours inside those bounds.
                if (actorHomeCol[playerIndex] < 8                                      && tryInteract(playerIndex, actorHomeCol[playerIndex] + 1, actorHomeRow[playerIndex], Canvas.RIGHT)) {
                    startMove(playerIndex, Canvas.RIGHT);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                }
                break;
            case -3:
                needsRedraw = true;
                if (active) {endSelection();}
                if (actorState[playerIndex] != 3) { actorStunTimer[playerIndex] = 3;
                                                         difficulty2 = actorState[playerIndex];
                                                         actorState[playerIndex] = 3;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                                                         break; }
                if (actorHomeCol[playerIndex] > 0                                      && tryInteract(playerIndex, actorHomeCol[playerIndex] - 1, actorHomeRow[playerIndex], Canvas.LEFT)) {
                    startMove(playerIndex, Canvas.LEFT);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                }
                break;
            case -2:
                needsRedraw = true;
                if (active) {endSelection();}
                if (actorState[playerIndex] != 1) { actorStunTimer[playerIndex] = 3;
                                                         difficulty2 = actorState[playerIndex];
                                                         actorState[playerIndex] = 1;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                                                         break; }
                if (actorHomeRow[playerIndex] < 10                                     && tryInteract(playerIndex, actorHomeCol[playerIndex], actorHomeRow[playerIndex] + 1, Canvas.DOWN)) {
                    startMove(playerIndex, Canvas.DOWN);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                }
                break;
            case -1:
                needsRedraw = true;
                if (active) {endSelection();}
                if (actorState[playerIndex] != 0) { actorStunTimer[playerIndex] = 3;
                                                         difficulty2 = actorState[playerIndex];
                                                         actorState[playerIndex] = 0;
                                                         actorFlags[playerIndex] = 2;
                                                         actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                                                         break; }
                if (actorHomeRow[playerIndex] > 0                                      && tryInteract(playerIndex, actorHomeCol[playerIndex], actorHomeRow[playerIndex] - 1, Canvas.UP)) {
                    startMove(playerIndex, Canvas.UP);
                    applyPushes(levelIndex);
                } else {
                    markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]], hitWidth[actorSlot[playerIndex]],
                                  hitHeight[actorSlot[playerIndex]]);
                    actorFlags[playerIndex] = 2;
                    actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                }
                break;
        }
        // actorFacingX 4 records that the stopped redraw was already requested, so it happens once
        // per stop.
        if (actorFlags[playerIndex] == 2 && actorFacingX[playerIndex] != 4 && !active) {
            markDirtyRect(actorCol[playerIndex] - hitOffsetX[actorSlot[playerIndex]], actorRow[playerIndex] - hitOffsetY[actorSlot[playerIndex]],
                          hitWidth[actorSlot[playerIndex]], hitHeight[actorSlot[playerIndex]]);
            needsRedraw = true;
            actorFacingX[playerIndex] = 4;
        }
    }
    private final boolean checkGoalsFilled() {
        // Only levels with flag 0x20 check their goals. The result is true whenever the flag is
        // set, whether or not the goals are filled.
        if ((LevelTable.levelFlags[worldIndex][levelIndex] & 0x20) > 0) {
            byte actorCount = 0;
            byte totalRequired = 0;
            for (byte _y = 8; _y >= 0; _y--) {
                for (byte _x = 10; _x >= 0; _x--) {
                    if (levelMaps[LevelTable.levelMapIndex[worldIndex][levelIndex]][_y][_x] == 12
                     || levelMaps[LevelTable.levelMapIndex[worldIndex][levelIndex]][_y][_x] == 11
                     || levelMaps[LevelTable.levelMapIndex[worldIndex][levelIndex]][_y][_x] == 109
                     || levelMaps[LevelTable.levelMapIndex[worldIndex][levelIndex]][_y][_x] == 110
                     || levelMaps[LevelTable.levelMapIndex[worldIndex][levelIndex]][_y][_x] == 111) {
                        totalRequired++;
                        if (tileMap[_y][_x] == 12) {actorCount++;}
                    }
                }
            }
            // Any goal cell not showing 12 resets every goal cell to 11, zeroes pushCount and sets
            // deathTimer 22 with a fresh cooldown of 80.
            if (actorCount < totalRequired) {
                markCellSolid(levelIndex);
                pushCount = 0;
                deathTimer = 22;
                cooldown = 80;
            } else {cooldown = 80; deathTimer = 0;}
            return true;
        } else {cooldown = 80; deathTimer = 0; return false;}
    }
    private final boolean findTileCell(int search, int search1) {
        // Scanning from the bottom-right corner backwards keeps the last match in row-major order.
        // The lookup uses the level's original map, not tileMap.
        for (byte _y = 8; _y >= 0; _y--) {
            for (byte _x = 10; _x >= 0; _x--) {
                if (levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x] == search1) {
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
                     cellFlags[foundRow][foundCol] = 1;
                     cooldown = 80;
                     deathTimer = 0;
                     break;
            case  7: tileMap[foundRow][foundCol] = 12;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 14: if (findTileCell(levelIndex, 111)) {
                         tileMap[foundRow][foundCol] = 11;
                         cellFlags[foundRow][foundCol] = 1;
                     }
                     else {
                         // A failed search ends the cycle early, exactly as reaching 0 does.
                         cooldown = 80;
                         deathTimer = 0;
                     }
                     break;
            case 15: tileMap[foundRow][foundCol] = 11;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 22: tileMap[foundRow][foundCol] = 12;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 29: if (findTileCell(levelIndex, 110)) {
                         tileMap[foundRow][foundCol] = 11;
                         cellFlags[foundRow][foundCol] = 1;
                     }
                     else {
                        cooldown = 80;
                        deathTimer = 0;
                     }
                     break;
            case 30: tileMap[foundRow][foundCol] = 11;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 37: tileMap[foundRow][foundCol] = 12;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 44: if (findTileCell(levelIndex, 109)) {
                         tileMap[foundRow][foundCol] = 11;
                         cellFlags[foundRow][foundCol] = 1;
                     }
                     else {
                         cooldown = 80;
                         deathTimer = 0;
                     }
                     break;
            case 45: tileMap[foundRow][foundCol] = 11;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 53: tileMap[foundRow][foundCol] = 12;
                     cellFlags[foundRow][foundCol] = 1;
                     break;
            case 60: if (findTileCell(levelIndex, 12)) {
                         tileMap[foundRow][foundCol] = 11;
                         cellFlags[foundRow][foundCol] = 1;
                     }
                     else if (findTileCell(levelIndex, 11)) {
                              tileMap[foundRow][foundCol] = 11;
                              cellFlags[foundRow][foundCol] = 1;
                    }
                     else     {
                              cooldown = 80;
                              deathTimer = 0;
                    }
                     break;
        }
    }
    /**
     * Reads bit 0 of the current world's slot flags for the given level.
     */
    private final boolean isPassable(short search) {
        if ((cellFlags2[levelSlotIndex(worldIndex, search)] & 1) > 0) {return true;}
        else                                                            {return false;}
    }
    /**
     * Clears one slot bit, for the given world and level, of the cell at row search2, column
     * search3. Without a position it clears the start bit.
     */
    private final void clearFlagBit(byte search, short search1, int search2, int search3) {
        // Nothing changes while deathTimer is 33.
        if (deathTimer == 33) {return;}
        int bit = LevelTable.goalIndex[search][search1] != - 1 ? 0 : -1;
        if (search2 != -1 || search3 != -1){
            // levelMaps holds one world at a time, so another world is loaded for the count and
            // the current world is reloaded afterwards.
            if (search != worldIndex) {loadLevelData(search);}
            // The scan runs backwards, so the counted cells are those reached up to and including
            // row search2, column search3. bit ends as that cell's number, matching setMarkBit.
            for (int _y = 8; _y >= 0; _y--) {
                for (int _x = 10; _x >= 0; _x--) {
                    byte _id = levelMaps[LevelTable.levelMapIndex[search][search1]][_y][_x];
                    // only cells at or after (search2, search3) in scan order are counted
                    if ((_y <= search2 && !(_y == search2 && _x >= search3)));
                    else                                                      {
                    if ((_id >= 23 && _id <= 32
                      || _id >= 11 && _id <= 12
                      || _id >= 109 && _id <= 111
                      || _id == 64 || _id == 65
                      || _id == 112 || _id == 113 || _id == 114
                      || _id >= 77 && _id <= 83
                      || (search1 == LevelTable.playerCellType && _id >= 34 && _id <= 38))) {
                             bit++; }}
                }
            }
        }
        // With no position given, bit keeps its start value: 0 clears bit 0, and -1 shifts by 31
        // in Java. That bit lies outside the 16-bit short, so the slot is unchanged.
        cellFlags2[levelSlotIndex(search, search1)] &= (~(1 << bit));
        if (search != worldIndex) {loadLevelData(worldIndex);}
    }
    /**
     * Copies tiles 16 and 34..38 from the original map into tileMap and sets 0x800.
     */
    private final void activateCell(short search) {
        int bit = LevelTable.goalIndex[worldIndex][search] != -1 ? 0 : -1;
        int ins = 0;
        short mask = cellFlags2[levelSlotIndex(worldIndex, search)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {bit++;}
                switch (_type) {
                    case 16:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 16;
                        break;
                    case 34:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 34;
                        break;
                    case 35:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 35;
                        break;
                    case 36:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 36;
                        break;
                    case 37:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 37;
                        break;
                    case 38:
                        cellFlags[_y][_x] = 1;
                        tileMap[_y][_x] = 38;
                        break;
                }
            }
        }
        needsRedraw = true;
        // Bit 0x800 marks the opened state. clearActiveFlag removes it once all goal bits are
        // clear.
        cellFlags2[levelSlotIndex(worldIndex, search)] = (short)(mask | 0x800);
    }
    private final void setMarkBit(short search, int search1, int search2) {
        // Slot bits follow counted tile types in scan order, row 8 down to 0 and column 10 down to
        // 0. With a goal index the first counted cell gets bit 1, otherwise bit 0, so bit 0 stays
        // free for isPassable. For example, counted cells at (8,10) and (8,3) take bits 1 and 2.
        // Every method that walks these bits must keep this exact scan and type list.
        int bit = LevelTable.goalIndex[worldIndex][search] != -1 ? 0 : -1;
        int ins = 0;
        short mask = cellFlags2[levelSlotIndex(worldIndex, search)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {bit++;}
                // The slot is written only when the scan reaches the given cell. Otherwise it
                // keeps its old value.
                if (search1 == _y && search2 == _x    ) {
                    mask |= (short)(1 << bit);
                    cellFlags[_y][_x] = 1;
                    tileMap[_y][_x] = 11;
                    needsRedraw = true;
                    cellFlags2[levelSlotIndex(worldIndex, search)] = mask;
                    return;
                }
            }
        }
    }
    /**
     * Runs only while doorOpen. It marks filled exits and may open the level's cell.
     */
    private final void applyPushes(short search) {
        int cmp = 0;
        int boxPresent = 0;
        byte cellsReady = 0;
        if (!doorOpen)             {return;}
        for (byte _i = 0; _i < exitCount; _i++) {
            int isColidedWithOtherBox = 0;
            if (tileMap[exitRows[_i]][exitCols[_i]] == 12) {
                cellsReady++;
                // An exit is skipped when it equals the player's home pair or a block's starting
                // pair, with the row arrays compared against the column arrays as written. With no
                // blocks, every filled exit not under the player is marked.
                if (actorHomeCol[playerIndex] != exitRows[_i] || actorHomeRow[playerIndex] != exitCols[_i]) {
                    for (byte _o = 0; _o < blockCount; _o++) {
                        if (exitRows[_i] ==blockFromCols[_o] && exitCols[_i] == blockFromRows[_o]) {
                            isColidedWithOtherBox = 0;
                            break; }
                        else                                                                              {isColidedWithOtherBox = 1;}
                    }
                    if (blockCount == 0)                              {isColidedWithOtherBox = 1;}
                }
                if (isColidedWithOtherBox == 1) {
                    if ((LevelTable.levelFlags[worldIndex][levelIndex] & 0x20) > 0)
                        if (--pushCount < 0) {pushCount = 0;}
                    boxPresent = 1;
                    needsRedraw = true;
                    setMarkBit(search, exitRows[_i], exitCols[_i]);
                }
            }
        }
        // The cell opens only if this call marked at least one exit and every exit shows tile 12.
        if (boxPresent == 1 && cellsReady == exitCount) {activateCell(search);}
    }
    /**
     * Reverts the opened tiles once every goal bit is clear, then drops 0x800.
     */
    private final void clearActiveFlag(short search) {
        int bit = LevelTable.goalIndex[worldIndex][search] != -1 ? 0 : -1;
        int actorTotal = 0;
        int actorExtra = 0;
        int dbg = 0;
         short mask = cellFlags2[levelSlotIndex(worldIndex, search)];
        for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                byte _type = levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x];
                if (_type >= 23 && _type <= 32
                 || _type >= 11 && _type <= 12
                 || _type >= 109 && _type <= 111
                 || _type == 64 || _type == 65
                 || _type == 112 || _type == 113 || _type == 114
                 || _type >= 77 && _type <= 83) {
                    bit++;
                    if (_type >= 11 && _type <= 12
                     || _type >= 109 && _type <= 111){
                        actorTotal++;
                        if ((mask & (1 << bit)) == 0)   {actorExtra++;}
                    }
                }
            }
        }
        // True when no goal cell has its bit set. This also holds for a level with no goal cells,
        // since 0 equals 0.
        if (actorTotal == actorExtra) {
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
                            case 37: cellFlags[_y][_x - 1] = 1;
                                           if (levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x - 1] == 36)
                                                tileMap[_y][_x - 1] = 57;
                                           else if (levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x - 1] == 38)
                                                tileMap[_y][_x - 1] = 75;
                                           tileMap[_y][_x] = 0; break;
                       }
                        cellFlags[_y][_x] = 1;
                    }
                    needsRedraw = true;
                    cellFlags2[levelSlotIndex(worldIndex, search)] &= (~0x800);
                }
            }
            // With bossEnraged, opening the tiles also sets deathTimer 31.
            if (bossEnraged) {deathTimer = 31;}
        }
    }
    /**
     * Resets every goal cell (11, 12, 109..111) to tile 11 and sets its bit, keeping the slot's
     * other bits.
     */
    private final void markCellSolid(short search) {
        int bit = LevelTable.goalIndex[worldIndex][search] != -1 ? 0 : -1;
        int bop = 0;
        short dbg = cellFlags2[levelSlotIndex(worldIndex, search)];
         for (int _y = 8; _y >= 0; _y--) {
            for (int _x = 10; _x >= 0; _x--) {
                  byte _type = levelMaps[LevelTable.levelMapIndex[worldIndex][search]][_y][_x];
                  if (_type >= 23 && _type <= 32
                    || _type >= 11 && _type <= 12
                    || _type >= 109 && _type <= 111
                    || _type == 64 || _type == 65
                    || _type == 112 || _type == 113 || _type == 114
                    || _type >= 77 && _type <= 83) {
                      bit++;
                      if ((_type >= 109 && _type <= 111)
                       || _type == 12 || ( _type == 11)){
                          dbg |= (1 << bit);
                          tileMap[_y][_x] = 11;
                          cellFlags[_y][_x] = 1;
                   }}
            }
        }
        cellFlags2[levelSlotIndex(worldIndex, search)] = dbg;
    }
}
