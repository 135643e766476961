package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, PauseListener {
    public byte[] dataBuffer;
    public byte[] workBuffer;
    public boolean boardChanged;
    public Random random;
    public byte[][] tileMap;
    public short[] cellFlags2;
    public short[][] routeTable;
    public short levelIndex;
    public short nextLevel;
    public byte worldIndex;
    public byte[][][] levelMaps;
    public byte entryRow;
    public byte entryCol;
    public byte[][] cellModes;
    public byte fogMode;
    public short[] actorFacingX;
    public short[] actorDelay;
    public byte[] actorSlot;
    public byte[] actorRow;
    public byte[] actorCol;
    public byte[] actorFacing;
    public byte[] actorHomeRow;
    public byte[] actorHomeCol;
    public byte[] actorSpeeds;
    public byte[] actorFrame;
    public byte[] actorCounter;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public byte[] actorHealth;
    public short keyMask;
    public byte actorCount;
    public byte playerIndex;
    public boolean previewOnly;
    public byte[] tempBuffer;
    public byte roomTimer;
    public byte blockCount;
    public byte[] blockFromRows;
    public byte[] blockFromCols;
    public byte[] blockToRows;
    public byte[] blockToCols;
    public byte[] blockOffsetY;
    public byte[] blockOffsetX;
    public byte[] animSlots;
    public byte transitionTimer;
    public byte entryDirection;
    public boolean hasDoor;
    public boolean lockedDoor;
    public byte doorCount;
    public byte[] doorRows;
    public byte[] doorCols;
    public static Image[] sprites = new Image[1];
    public byte[] effectRow;
    public byte[] effectCol;
    public byte[] effectFrame;
    public byte[] effectType;
    public byte[] eventValues;
    public byte[] eventStates;
    public short[] effectTimer;
    public byte[] gifts;
    public byte giftIndex;
    public byte[] bonusTypes;
    public byte chestEffect;
    public byte roomType;
    public String message;
    public byte messageState;
    public boolean hasSpecialItem;
    public boolean keyLock;
    public byte enemyKind;
    public boolean hasEnemies;
    public byte enemyCount;
    public short enemyTimer;
    public byte enemyStartCol;
    public byte[] actorFlags;
    public byte[] actorBlinkTimer;
    public byte[] actorAnimDelay;

    // Builds the tile map of the given room from its layout and the room's saved flag bits.
    private final void loadRoom(short room) {
        // Flag bits are handed out by pre-increment, so the first flagged tile reads bit 1 when
        // the room has an item base and bit 0 when it does not.
        int bitIndex = GameData.roomItemBase[worldIndex][room] != -1 ? 0 : -1;
        int counter = 0;
        byte chestIndex = 0;
        byte giftSlot = 0;
        int chestSpawned = 0;
        roomType = GameData.roomTypes[worldIndex][room];
        enemyTimer = 0;
        enemyCount = 0;
        chestEffect = -1;
        this.hasDoor = false;
        lockedDoor = false;
        hasEnemies = false;
        hasSpecialItem = false;
        doorCount = 0;
        this.blockCount = 0;
        bonusTypes[0] = bonusTypes[1] = bonusTypes[2] = 0;
        giftIndex = 0;
        gifts[0] = gifts[1] = gifts[2] = -1;
        roomTimer = 0;
        enemyKind = -1;
        eventStates[0] = eventStates[1] = eventStates[2];
        eventValues[0] = eventValues[1] = eventValues[2];
        // Room flags are kept per room. The low bits are numbered per flagged tile, 0x800 keeps
        // tile 16 and tiles 34 to 38 as placed, bits 12-13 hold the bonus rank and bits 14-15 the
        // bonus taken count.
        short flags = cellFlags2[getLevelOffset(worldIndex, room)];
        resetCellRect(0, 0, 9, 11);
        if (!previewOnly) {
            // A preview leaves animation, actor and effect slots as they are. Every state change
            // below is guarded the same way, so a preview mostly rebuilds tileMap.
            for (int slot = 15; slot >= 0; slot--) {
                animSlots[slot] = -1;
            }
            // The last actor slot, index actorCount - 1, is not cleared here.
            for (int slot = 0; slot < actorCount - 1; slot++) {
                actorSlot[slot] = -1;
            }
            for (int slot = 0; slot < 24; slot++) {
                effectType[slot] = -1;
            }
        }
        // Attribute bit 0x40 turns on fog only for full loads; a preview always takes the else
        // branch.
        if ((GameData.roomAttributes[worldIndex][room] & 0x40) > 0 && !previewOnly) {
            fogMode = 1;
            resetCellRect(0, 0, 9, 11);
            for (int row = 0; row < 9; row++) {
                for (int col = 0; col < 11; col++) {
                    cellModes[row][col] = 0;
                }
            }
        } else {
            fogMode = 0;
            markBlockedRect(0, 0, 9, 11, false, false);
        }
        // The scan runs from the bottom-right cell back to the top-left, and each flagged tile
        // takes the next room flag bit in that order. Reversing either loop would pair saved bits
        // with different cells. Door, gift and chest numbering follow the same order.
        for (int row = 8; row >= 0; row--) {
            for (int col = 10; col >= 0; col--) {
                byte tile = levelMaps[GameData.roomLayouts[worldIndex][room]][row][col];
                if (tile == 16) {
                    if ((flags & 0x800) > 0) {
                        tileMap[row][col] = tile;
                        if (!previewOnly) {
                            // The highest free effect slot is taken. With none free the tile is
                            // still kept, only without an effect.
                            for (int slot = 23; slot >= 0; slot--) {
                                if (effectType[slot] == -1) {
                                    effectType[slot] = 1;
                                    effectRow[slot] = (byte) row;
                                    effectCol[slot] = (byte) col;
                                    effectFrame[slot] = 0;
                                    effectTimer[slot] = 0;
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
                                lockedDoor = true;
                            }
                            // doorCount stops at 4, so a fifth door tile overwrites the last
                            // stored position rather than running past the arrays.
                            if (doorCount < 4) {
                                doorCount++;
                            }
                            doorRows[doorCount - 1] = (byte) row;
                            doorCols[doorCount - 1] = (byte) col;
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
                            this.gifts[slot] = (byte) (tile - 86);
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
                            cellFlags2[getLevelOffset(worldIndex, room)] = flags;
                            chestSpawned = 1;
                            byte slot = 0;
                            // With all 24 effect slots busy no chest effect is made and
                            // chestEffect stays -1, but the three bonus types are still set to 1.
                            while (slot < 24) {
                                if (effectType[slot] != -1) {
                                    slot++;
                                    continue;
                                }
                                chestEffect = slot;
                                effectType[slot] = 102;
                                effectFrame[slot] = 0;
                                effectTimer[slot] = 60;
                                break;
                            }
                            this.bonusTypes[0] = 1;
                            this.bonusTypes[1] = 1;
                            this.bonusTypes[2] = 1;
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
                                            blockToRows[this.blockCount] = blockFromRows[this.blockCount] = (byte) row;
                                            blockToCols[this.blockCount] = blockFromCols[this.blockCount] = (byte) col;
                                            blockOffsetY[this.blockCount] = blockOffsetX[this.blockCount] = 0;
                                            this.blockCount++;
                                        }
                                        tileMap[row][col] = 0;
                                    } else if (tile >= 115 && tile <= 118) {
                                        // Enemy spawn point; kind 1 spawns three enemies
                                        if (!previewOnly) {
                                            enemyTimer = 0;
                                            hasEnemies = true;
                                            // Kind is the tile minus 115, so 0 to 3.
                                            enemyKind = (byte) (tile - 115);
                                            int spawnCount = 1;
                                            if (enemyKind == 1) {
                                                spawnCount = 3;
                                            }
                                            // Enemies always start at actor index 0. A second
                                            // spawn tile therefore overwrites the first group
                                            // while enemyCount keeps adding, and enemyStartCol
                                            // ends at the last spawn column scanned.
                                            for (byte actor = 0; actor < spawnCount; actor++) {
                                                enemyCount++;
                                                actorHomeRow[actor] = actorRow[actor] = (byte) row;
                                                actorHomeCol[actor] = actorCol[actor] = enemyStartCol = (byte) col;
                                                actorPixelX[actor] = 0;
                                                actorPixelY[actor] = 0;
                                                actorFacingX[actor] = 0;
                                                actorDelay[actor] = 0;
                                                actorSlot[actor] = 10;
                                                actorFrame[actor] = 0;
                                                actorFacing[actor] = 1;
                                                actorFlags[actor] = 0;
                                                actorBlinkTimer[actor] = 0;
                                                actorAnimDelay[actor] = 4;
                                                actorCounter[actor] = 0;
                                                actorSpeeds[actor] = 2;
                                                actorHealth[actor] = 3;
                                            }
                                            // Actor slots after the spawned ones, up to index 7,
                                            // are cleared; this needs the actor arrays to hold at
                                            // least 8 entries.
                                            for (byte actor = (byte) spawnCount; actor < 8; actor++) {
                                                actorSlot[actor] = -1;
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
                                                    placeItem(row, col, 4);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 78:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 5);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 79:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 6);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 80:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 7);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 81:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 8);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 82:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    hasSpecialItem = true;
                                                    placeItem(row, col, 9);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 83:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 3);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 112:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 1);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 113:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 2);
                                                }
                                                tileMap[row][col] = 0;
                                                break;
                                            case 114:
                                                if ((flags & 1 << bitIndex) > 0) {
                                                    placeItem(row, col, 0);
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
                                    if (effectType[slot] == -1) {
                                        effectType[slot] = 1;
                                        effectRow[slot] = (byte) row;
                                        effectCol[slot] = (byte) col;
                                        effectFrame[slot] = (byte) (tile == 14 ? 0 : 2);
                                        effectTimer[slot] = (short) (tile == 14 ? 5 : 20);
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
                        // With rank 0 chestIndex does not advance and bonusTypes keep the zeros
                        // set at the top.
                        if (bonusRank != 0) {
                            // The chest effect is created only at the first chest tile. chestIndex
                            // stops at 2, so a fourth chest tile overwrites the last bonusTypes
                            // entry.
                            if (chestIndex == 0) {
                                chestSpawned = 1;
                                for (byte slot = 0; slot < 24; slot++) {
                                    if (effectType[slot] == -1) {
                                        chestEffect = slot;
                                        effectType[slot] = 102;
                                        // Frame is 3 - rank, so rank 3 gives frame 0, the same
                                        // frame the random chest uses.
                                        effectFrame[slot] = (byte) (3 - bonusRank);
                                        effectTimer[slot] = 60;
                                        break;
                                    }
                                }
                            }
                            switch (tile) {
                                case 95:
                                    this.bonusTypes[chestIndex] = 1;
                                    break;
                                case 96:
                                    this.bonusTypes[chestIndex] = 2;
                                    break;
                                case 97:
                                    this.bonusTypes[chestIndex] = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Only the chest at index 3 - bonusRank is reduced, by 3 - bonusTaken.
                            // For example, rank 2 with taken 1 reduces chest 1 by 2, so a type 3
                            // there becomes 1.
                            if (chestIndex == 3 - bonusRank) {
                                this.bonusTypes[chestIndex] -= 3 - bonusTaken;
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
            setupBonusEvent(room);
        }
        if (!previewOnly) {
            initRoomActors(room);
        }
    }

    // Moves to the neighbouring room in the given direction; returns -1 if there is none.
    private final byte changeRoom(int direction) {
        int counter = 0;
        // Directions 0 to 3 read routeTable columns 0 to 3 and set entry codes 6, 1, 2 and 5.
        // enterRoom turns these into the right, left, top and bottom edges.
        switch (direction) {
            case 0:
                entryDirection = 6;
                nextLevel = routeTable[levelIndex][0];
                break;
            case 1:
                entryDirection = 1;
                nextLevel = routeTable[levelIndex][1];
                break;
            case 2:
                entryDirection = 2;
                nextLevel = routeTable[levelIndex][2];
                break;
            case 3:
                entryDirection = 5;
                nextLevel = routeTable[levelIndex][3];
                break;
            // Any other direction keeps nextLevel and entryDirection from the previous call.
            default:
                break;
        }
        // -1 in routeTable means no neighbour; levelIndex, the timer and the effects stay
        // unchanged.
        if (nextLevel == -1) {
            return -1;
        }
        transitionTimer = 19;
        levelIndex = nextLevel;
        for (int slot = 23; slot >= 0; slot--) {
            effectType[slot] = -1;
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
                    actorCol[this.playerIndex] = actorHomeCol[this.playerIndex] = 0;
                    entryRow = this.actorRow[this.playerIndex];
                    entryCol = 0;
                    break;
                }
            case 2:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorRow[this.playerIndex] = actorHomeRow[this.playerIndex] = 0;
                    entryRow = 0;
                    entryCol = this.actorCol[this.playerIndex];
                    break;
                }
            case 5:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorRow[this.playerIndex] = actorHomeRow[this.playerIndex] = 8;
                    entryRow = 8;
                    entryCol = this.actorCol[this.playerIndex];
                    break;
                }
            case 6:
                {
                    actorPixelX[this.playerIndex] = actorPixelY[this.playerIndex] = 0;
                    actorCol[this.playerIndex] = actorHomeCol[this.playerIndex] = 10;
                    entryRow = this.actorRow[this.playerIndex];
                    entryCol = 10;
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
    private final boolean tryInteract(int actorIndex, int row, int col, int step) {
        // Any actor can collect on a cell it can stand on. Gates and messages below apply to the
        // player only.
        if (canStandAt(row, col) && tryCollect((byte) row, (byte) col)) {
            return true;
        }
        // Key bits: 23/28 need 0x1, 24/29 0x2, 26/31 0x4, 25/30 0x8 and 27/32 0x10, so 25 and 26
        // are not in bit order. While keyLock is set a held key does not open the gate, and the
        // player gets the message below instead.
        if (actorIndex == playerIndex && !keyLock && ((tileMap[row][col] == 23 || tileMap[row][col] == 28) && (keyMask & 1) > 0
                || (tileMap[row][col] == 24 || tileMap[row][col] == 29) && (keyMask & 2) > 0
                || (tileMap[row][col] == 26 || tileMap[row][col] == 31) && (keyMask & 4) > 0
                || (tileMap[row][col] == 25 || tileMap[row][col] == 30) && (keyMask & 8) > 0
                || (tileMap[row][col] == 27 || tileMap[row][col] == 32) && (keyMask & 0x10) > 0)) {
            // The key is used up. Gates 23-27 open to 20 and 28-32 to 21, the same tiles loadRoom
            // gives gates whose bit is clear.
            switch (tileMap[row][col]) {
                case 23:
                    keyMask &= ~1;
                    tileMap[row][col] = 20;
                    break;
                case 24:
                    keyMask &= ~2;
                    tileMap[row][col] = 20;
                    break;
                case 25:
                    keyMask &= ~8;
                    tileMap[row][col] = 20;
                    break;
                case 26:
                    keyMask &= ~4;
                    tileMap[row][col] = 20;
                    break;
                case 27:
                    keyMask &= ~0x10;
                    tileMap[row][col] = 20;
                    break;
                case 28:
                    keyMask &= ~1;
                    tileMap[row][col] = 21;
                    break;
                case 29:
                    keyMask &= ~2;
                    tileMap[row][col] = 21;
                    break;
                case 30:
                    keyMask &= ~8;
                    tileMap[row][col] = 21;
                    break;
                case 31:
                    keyMask &= ~4;
                    tileMap[row][col] = 21;
                    break;
                case 32:
                    keyMask &= ~0x10;
                    tileMap[row][col] = 21;
                    break;
                default:
                    break;
            }
            // The board is marked changed and the gate is passed to saveOpenedGate before the step
            // is reported as handled.
            boardChanged = true;
            saveOpenedGate(worldIndex, levelIndex, (byte) row, (byte) col);
            return true;
        }
        if (actorIndex == playerIndex && (tileMap[row][col] == 28 || tileMap[row][col] == 29 || tileMap[row][col] == 31 || tileMap[row][col] == 30
                || tileMap[row][col] == 32 || tileMap[row][col] == 23 || tileMap[row][col] == 24 || tileMap[row][col] == 26 || tileMap[row][col] == 25
                || tileMap[row][col] == 27)) {
            messageState = 0;
            Object[] os = {new String()};
            // The key name goes into texts[0]: texts[3] for 23/28, texts[2] for 24/29, texts[1]
            // for 25/30, texts[4] for 26/31 and texts[5] for 27/32.
            switch (tileMap[row][col]) {
                case 23:
                case 28:
                    os[0] = GameData.texts[3];
                    break;
                case 24:
                case 29:
                    os[0] = GameData.texts[2];
                    break;
                case 25:
                case 30:
                    os[0] = GameData.texts[1];
                    break;
                case 26:
                case 31:
                    os[0] = GameData.texts[4];
                    break;
                case 27:
                case 32:
                    os[0] = GameData.texts[5];
                    break;
                default:
                    break;
            }
            message = formatText(GameData.texts[0], os);
            Object unusedRef = null;
            showMessage(0);
            return false;
        }
        if (actorIndex == playerIndex && tileMap[row][col] == 22) {
            message = GameData.texts[7];
            messageState = 0;
            showMessage(0);
            return false;
        }
        // Tiles 34 to 38 show texts[6] only in rooms that have a door.
        if (actorIndex == playerIndex && hasDoor && tileMap[row][col] >= 34 && tileMap[row][col] <= 38) {
            message = GameData.texts[6];
            messageState = 0;
            showMessage(0);
            return false;
        }
        return false;
    }
}
