package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, PauseListener {
    // Dimensions of the playfield in cells
    private final static byte SCREEN_X = 9, SCREEN_Y = 11;
    private static final byte GAME_MODE_PLAY = 0, GAME_MODE_MARK_CEILING_LEVEL = 1;
    private static final byte MONSTER_ONE = 1, MONSTER_TWO = 2, MONSTER_TWO_BIS = 3, MONSTER_THREE = 9, SELECTOR = 13, VINE = 14;

    public short screenX; // start drawing map at this X position
    public short screenY; // start drawing map at this Y position
    public byte cellW; // width of a cell in pixels
    public byte cellH; // height of a cell in pixels
    // Hit box offsets and dimensions for each entity type
    public byte[] sprOffY;
    public byte[] sprOffX;
    public byte[] sprW;
    public byte[] sprH;
    public byte[] sprInfo;
    public boolean redraw;
    public Random random;
    public byte[][] defaultSprites; // cell type of every cell of the current level
    public short[] roomData;
    public short currentLevel;
    public byte currentMap;
    public byte[][][] maps;
    public byte[][] flags; // 1 marks a cell that has to be redrawn
    public byte[][] sprites; // marking map used while selecting
    public byte gameState;
    public short[] diffX;
    public short[] diffY;
    public byte[] entityState;
    public byte[] entityX;
    public byte[] entityY;
    public byte[] entityDirection;
    public byte[] entityOriX;
    public byte[] entityOriY;
    public byte[] entityMode;
    public byte[] frameCount;
    public byte[] flashCount;
    public short[] bigX;
    public short[] bigY;
    public short[] oriBigX;
    public short[] oriBigY;
    public byte[] entityTimer;
    public int[] entityLives;
    public byte difficulty;
    public byte bossCounter;
    public byte deathCounter;
    public short takenBonuses;
    public byte entityCount;
    public byte extraEntityCount;
    public byte indexPlayer;
    public boolean beamActive;
    public boolean heroState;
    public byte delayHeroMoment;
    public byte[] stoneX;
    public byte[] stoneY;
    public byte[] stoneFrameCount;
    public byte carrotIndex;
    public byte stoneCount;
    public byte bossCount;
    // Pushable boxes: current cell (1), target cell (2) and pixel offset while moving
    public byte[] bossX1;
    public byte[] bossY1;
    public byte[] bossX2;
    public byte[] bossY2;
    public byte[] bossDiffX;
    public byte[] bossDiffY;
    public static Image pushableImage;
    public byte pushState;
    public byte[] bulletX;
    public byte[] bulletY;
    public byte[] bulletDir;
    public byte eventTimer;
    public byte eventStep;
    public byte[] heroX;
    public byte[] heroY;
    public byte[] heroMap;
    public byte[] heroSlots;
    public byte[] heroCols;
    public short[] heroTimes;
    public byte[] keyCount;
    public byte carrotCount;
    public byte[] varietyStock;
    public byte bonusIndex;
    public boolean vinesActive;
    public boolean bossState;
    public byte bossStage;
    public byte selectorsLeft;
    public short killCount;
    public byte carrotMultiplier;
    public byte currentBox;
    public byte[] bossStock;
    public byte bossCounterToKill;

    /**
     * In play mode the whole marking map is set to 1; in other modes it is cleared. The whole
     * field is flagged for redraw in both cases.
     */
    private final void resetMarkMap() {
        markDirtyRect(0, 0, SCREEN_X, SCREEN_Y);
        for (int i = 0; i < SCREEN_X; i++)
            for (int j = 0; j < SCREEN_Y; j++) {
                if (gameState == GAME_MODE_PLAY)
                    sprites[i][j] = 1;
                else
                    sprites[i][j] = 0;
            }
    }

    /**
     * Play mode marks the whole field. Other modes clear the map and, in mode 1, mark 3x3 around
     * each beam cell and the block around the player.
     */
    public final void markSelectionArea() {
        int i, j;
        if (gameState == GAME_MODE_PLAY) {
            for (i = 0; i < SCREEN_X; i++)
                for (j = 0; j < SCREEN_Y; j++)
                    sprites[i][j] = 1;
            return;
        }
        for (i = 0; i < SCREEN_X; i++)
            for (j = 0; j < SCREEN_Y; j++)
                sprites[i][j] = 0;

        if (gameState == GAME_MODE_MARK_CEILING_LEVEL) {
            if (heroState) {
                for (byte s = 0; s < stoneCount; s++) {
                    markBlockedRect(stoneX[s] - 1, stoneY[s] - 1, 3, 3, false, false);
                    markDirtyRect(stoneX[s] - 1, stoneY[s] - 1, 3, 3);
                }
            }
            // The marked block around the player is 6x5 with left and right edges when bigX > 0,
            // 5x6 with top and bottom edges when bigY > 0, and 5x5 otherwise. Cells off the field
            // are clipped by markBlockedRect.
            if (bigX[indexPlayer] > 0) {
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 2, 6, 1, true, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 1, 6, 1, true, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 0, 6, 1, true, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 1, 6, 1, true, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 2, 6, 1, true, false);
            } else if (bigY[indexPlayer] > 0) {
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 2, 1, 6, false, true);
                markBlockedRect(entityX[indexPlayer] - 1, entityY[indexPlayer] - 2, 1, 6, false, true);
                markBlockedRect(entityX[indexPlayer] - 0, entityY[indexPlayer] - 2, 1, 6, false, true);
                markBlockedRect(entityX[indexPlayer] + 1, entityY[indexPlayer] - 2, 1, 6, false, true);
                markBlockedRect(entityX[indexPlayer] + 2, entityY[indexPlayer] - 2, 1, 6, false, true);
            } else {
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 2, 5, 1, false, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 1, 5, 1, false, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 0, 5, 1, false, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 1, 5, 1, false, false);
                markBlockedRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 2, 5, 1, false, false);
                // The extra redraw strips depend on difficulty 0 to 3. Setting it to -1 afterwards
                // means they are drawn once until difficulty is set again.
                switch (difficulty) {
                case 0:
                    markDirtyRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 2, 5, 1);
                    markDirtyRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 2, 5, 2);
                    break;
                case 1:
                    markDirtyRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 3, 5, 2);
                    markDirtyRect(entityX[indexPlayer] - 2, entityY[indexPlayer] + 2, 5, 1);
                    break;
                case 2:
                    markDirtyRect(entityX[indexPlayer] + 2, entityY[indexPlayer] - 2, 1, 5);
                    markDirtyRect(entityX[indexPlayer] - 3, entityY[indexPlayer] - 2, 2, 5);
                    break;
                case 3:
                    markDirtyRect(entityX[indexPlayer] + 2, entityY[indexPlayer] - 2, 2, 5);
                    markDirtyRect(entityX[indexPlayer] - 2, entityY[indexPlayer] - 2, 1, 5);
                    break;
                default:
                    break;
                }
                difficulty = -1;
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
                flags[i][j] = 1;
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
                sprites[i][j] = 1;
                if (unsafeX && i == x)
                    sprites[i][j] = 2;
                else if (unsafeX && i == x + w - 1)
                    sprites[i][j] = 3;
                if (unsafeY && j == y)
                    sprites[i][j] = 4;
                else if (unsafeY && j == y + h - 1)
                    sprites[i][j] = 5;
                if (unsafeY || unsafeX)
                    flags[i][j] = 1;
            }
    }

    private final void trySpawnAt(int x, int y) {
        // Only cell types 64 and 65 react: they become type 5. About 10% of rolls fill the first
        // free of slots 8 and 9; with both taken nothing spawns and no bullet is added either.
        // About another 15% add a bullet of type 13.
        if (defaultSprites[x][y] == 64 || defaultSprites[x][y] == 65) {
            storeCell(currentMap, currentLevel, x, y);
            defaultSprites[x][y] = 5;
            flags[x][y] = 1;
            redraw = true;

            int roll = random.nextInt();
            if (roll < 0) roll *= -1;
            if (roll % 100 < 10) {
                // spawn into the first free one of the slots 8 and 9
                for (byte index = 8; index < 10; index++)
                    if (entityState[index] == -1) {
                        entityX[index] = entityOriX[index] = (byte) x;
                        entityY[index] = entityOriY[index] = (byte) y;
                        entityState[index] = 4;
                        refreshState(index);
                        return;
                    }
                return;
            }
            if (roll % 100 < 25)
                addBullet(x, y, 13);
        }
    }

    private final boolean isPassable(byte x, byte y) {
        byte s = defaultSprites[x][y];
        for (byte i = 0; i < bossCount; i++)
            if ((x == bossX1[i] && y == bossY1[i]) || (x == bossX2[i] && y == bossY2[i]))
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
     * rest is also given a new target when bossState is false and the cell beyond it is passable.
     */
    private final boolean canMoveTo(byte x, byte y) {
        for (byte i = 0; i < bossCount; i++)
            if ((x == bossX1[i] && y == bossY1[i]) || (x == bossX2[i] && y == bossY2[i])) {
                // a resting box is pushed one cell further away from the player
                if (bossX1[i] == bossX2[i] && bossY1[i] == bossY2[i]) {
                    if (bossState)
                        return false;
                    // The target cell is one step further along the line from the player to the
                    // box. For example, a player at (3,4) and a box at (4,4) give (5,4). The move
                    // is only started here; nextStoneTile animates it, and the player stays put
                    // this call.
                    int newX = x + (x - entityX[indexPlayer]);
                    int newY = y + (y - entityY[indexPlayer]);
                    if (isPassable((byte) newX, (byte) newY)) {
                        bossX2[i] = (byte) newX;
                        bossY2[i] = (byte) newY;
                    }
                }
                return false;
            }
        return true;
    }

    private final void nextStoneTile() {
        for (byte i = 0; i < bossCount; i++) {
            // A box moves on one axis at a time, and x is handled first. A box whose current and
            // target cells differ by x advances 2 pixels per call toward the target.
            if (bossX1[i] != bossX2[i]) {
                if (bossX1[i] > bossX2[i])
                    bossDiffX[i] -= 2;
                else
                    bossDiffX[i] += 2;

                // mark the cells the box covers and the ones above them as dirty
                flags[bossX1[i]][bossY1[i]] = 1;
                flags[bossX2[i]][bossY2[i]] = 1;
                flags[bossX1[i]][bossY1[i] - 1] = 1;
                flags[bossX2[i]][bossY2[i] - 1] = 1;
                redraw = true;
                // Comparing squares treats negative and positive offsets alike, so the slide ends
                // when the offset reaches a full cell. With cellW = 16 that takes 8 calls of 2
                // pixels.
                if (bossDiffX[i] * bossDiffX[i] >= cellW * cellW) {
                    bossDiffX[i] = 0;
                    bossX1[i] = bossX2[i];
                    if (defaultSprites[bossX1[i]][bossY1[i]] == 11) {
                        if ((LevelData.roomFlags[currentMap][currentLevel] & 0x20) > 0) {
                            // boxes have to be placed in a fixed order
                            if (((maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 12 || maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 11) && bossCounter == 0)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 109 && bossCounter == 1)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 110 && bossCounter == 2)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 111 && bossCounter == 3)) {

                                bossCounter++;
                                defaultSprites[bossX1[i]][bossY1[i]] = 12;
                                storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                                updateRoom(currentLevel);
                            } else {
                                resetRoom(currentLevel);
                                bossCounter = 0;
                                eventTimer = 22;
                                deathCounter = 80;
                            }
                        } else {
                            defaultSprites[bossX1[i]][bossY1[i]] = 12;
                            storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                            updateRoom(currentLevel);
                        }

                        defaultSprites[bossX1[i]][bossY1[i]] = 12;
                        storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                        updateRoom(currentLevel);
                    }
                    refreshState(currentLevel);
                }
            } else if (bossY1[i] != bossY2[i]) {
                if (bossY1[i] > bossY2[i])
                    bossDiffY[i] -= 2;
                else
                    bossDiffY[i] += 2;

                // mark the cells the box covers and the ones above them as dirty
                flags[bossX1[i]][bossY1[i]] = 1;
                flags[bossX2[i]][bossY2[i]] = 1;
                flags[bossX1[i]][bossY1[i] - 1] = 1;
                flags[bossX2[i]][bossY2[i] - 1] = 1;
                redraw = true;
                if (bossDiffY[i] * bossDiffY[i] >= cellH * cellH) {
                    bossDiffY[i] = 0;
                    bossY1[i] = bossY2[i];
                    if (defaultSprites[bossX1[i]][bossY1[i]] == 11) {
                        if ((LevelData.roomFlags[currentMap][currentLevel] & 0x20) > 0) {
                            if (((maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 12 || maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 11) && bossCounter == 0)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 109 && bossCounter == 1)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 110 && bossCounter == 2)
                                    || (maps[LevelData.roomLayout[currentMap][currentLevel]][bossX1[i]][bossY1[i]] == 111 && bossCounter == 3)
                            ) {
                                bossCounter++;
                                defaultSprites[bossX1[i]][bossY1[i]] = 12;
                                storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                                updateRoom(currentLevel);
                            } else {
                                resetRoom(currentLevel);
                                bossCounter = 0;
                                eventTimer = 22;
                                deathCounter = 80;
                            }
                        } else {
                            defaultSprites[bossX1[i]][bossY1[i]] = 12;
                            storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                            updateRoom(currentLevel);
                        }
                        defaultSprites[bossX1[i]][bossY1[i]] = 12;
                        storeCell(currentMap, currentLevel, bossX1[i], bossY1[i]);
                        updateRoom(currentLevel);
                    }
                    refreshState(currentLevel);
                }
            }
        }
    }

    private final void drawStone(Graphics g, int index) {
        // The pixel position is the cell position plus the sliding offset. The image is drawn one
        // cell higher, with the clip set to its bounds.
        int x = bossX1[index] * cellW + screenX + bossDiffX[index];
        int y = bossY1[index] * cellH + screenY + bossDiffY[index];
        // In mode 1 the box cells are flagged every frame, so the box is redrawn on each pass.
        if (gameState == GAME_MODE_MARK_CEILING_LEVEL) {
            flags[bossX1[index]][bossY1[index]] = 1;
            flags[bossX2[index]][bossY2[index]] = 1;
            flags[bossX1[index]][bossY1[index] - 1] = 1;
            flags[bossX2[index]][bossY2[index] - 1] = 1;
        }
        g.setClip(x, y - cellH, pushableImage.getWidth(), pushableImage.getHeight());
        g.drawImage(pushableImage, x, y - cellH, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the first live entity covering the cell, or -1. Direction 3 also covers the cell to
     * its right (when x < 8), and direction 0 the cell below (when y < 10). Directions 1 and 2
     * also cover their origin cell. With check set, only entities whose frameCount is 0 match.
     */
    private final byte findSpriteAt(byte x, byte y, boolean check) {
        for (byte index = 0; index < entityCount + extraEntityCount; index++) {
            if (entityState[index] != -1 && entityState[index] != -2
                    && ((entityDirection[index] == 3 && (entityX[index] == x && entityY[index] == y || (entityX[index] < 8 && entityY[index] == y && entityX[index] + 1 == x)))
                    || (entityDirection[index] == 0 && (entityX[index] == x && entityY[index] == y || (entityY[index] < 10 && entityY[index] + 1 == y && entityX[index] == x)))
                    || ((entityDirection[index] == 2 || entityDirection[index] == 1) && (entityX[index] == x && entityY[index] == y || entityOriX[index] == x && entityOriY[index] == y)))
                    && (check && frameCount[index] == 0 || !check)) {

                // An entity in state -3 matches only if one of the three slots holds it at the
                // same position with heroTimes <= 5. Otherwise it is skipped and the search goes
                // on. A match frees the slot and takes a state from keyCount picked by the room
                // variety, so variety 0 reads keyCount[3].
                if (entityState[index] == -3) {
                    // find the slot whose position matches this entity
                    byte slot;
                    for (slot = 0; slot < 3
                            && (heroCols[slot] == -1 || entityX[index] != heroX[heroCols[slot]] || entityY[index] != heroY[heroCols[slot]] || heroTimes[heroCols[slot]] > 5); slot++) {}
                    if (slot == 3) continue;
                    heroMap[heroCols[slot]] = -1;
                    heroSlots[slot] = -1;
                    heroCols[slot] = -1;
                    byte variety = (byte) ((roomData[mapIndex(currentMap, currentLevel)] & 0x3000) >> 12);
                    entityState[index] = (byte) (1 + keyCount[3 - variety]);
                    refreshState(index);
                }

                return index;
            }
        }
        return -1;
    }

    private final void endSelection() {
        for (byte i = 0; i < stoneCount; i++) {
            markDirtyRect(stoneX[i] - 1, stoneY[i] - 1, 3, 3);
        }

        stoneCount = 0;
        heroState = false;
        beamActive = false;
        carrotIndex = -1;

        entityMode[indexPlayer] = 2;
        diffX[indexPlayer] = 0;
        diffY[indexPlayer] = 0;

        flags[entityX[indexPlayer]][entityY[indexPlayer]] = 1;
        if (entityY[indexPlayer] > 0)
            flags[entityX[indexPlayer]][entityY[indexPlayer] - 1] = 1;

        // back from the selecting direction to the matching idle direction
        switch (entityDirection[indexPlayer]) {
        case 4: entityDirection[indexPlayer] = 0; break;
        case 5: entityDirection[indexPlayer] = 1; break;
        case 6: entityDirection[indexPlayer] = 2; break;
        case 7: entityDirection[indexPlayer] = 3; break;
        default: break;
        }
    }

    /**
     * Runs one step of the beam per call. While nothing is caught, the beam grows one cell per
     * call from the player's origin, to at most 4 cells. It stops growing at the field edge, at a
     * non-floor cell or at an entity, then shrinks one cell per call and ends the selection at 0.
     */
    private final void updateSelection() {
        if (!heroState) return;
        redraw = true;
        int selectorX = 0, selectorY = 0;

        // carrotIndex is found only after a cell holding an entity is reached
        if (carrotIndex == -1) {
            if (stoneCount >= 4 && !beamActive) {
                beamActive = true;
                return;
            }

            if (stoneCount <= 0 && beamActive) {
                endSelection();
                return;
            }

            if (beamActive) {
                stoneCount--;
                return;
            }

            stoneCount++;

            if (entityDirection[indexPlayer] == 7)
                selectorX = -1;
            else if (entityDirection[indexPlayer] == 6)
                selectorX = 1;
            else if (entityDirection[indexPlayer] == 4)
                selectorY = -1;
            else
                selectorY = 1;

            byte newX = (byte) (entityOriX[indexPlayer] + selectorX * stoneCount);
            byte newY = (byte) (entityOriY[indexPlayer] + selectorY * stoneCount);

            if (newX < 0 || newX > SCREEN_X - 1 || newY < 0 || newY > SCREEN_Y - 1) {
                beamActive = true;
                stoneCount--;
                return;
            }

            if (!isFloorTile(newX, newY)) {
                trySpawnAt(newX, newY);
                stoneCount--;
                beamActive = true;
                return;
            }

            if ((carrotIndex = findSpriteAt(newX, newY, true)) != -1) {
                beamActive = true;
                // these entity types are immune to the beam
                if (entityState[carrotIndex] >= 10 && entityState[carrotIndex] <= 12) {
                    stoneCount--;
                    updateActor(carrotIndex);
                    carrotIndex = -1;
                    return;
                }
                entityMode[carrotIndex] |= 0x40;
                flashCount[carrotIndex] = 20;
                entityTimer[carrotIndex] = 0;

                // A non-zero high byte of bigX or bigY widens the redraw area by one cell. The
                // entity moves to the beam tip with bigX = 256, so its next redraw includes the
                // extra column.
                markDirtyRect(entityX[carrotIndex] - sprOffX[entityState[carrotIndex]], entityY[carrotIndex] - sprOffY[entityState[carrotIndex]],
                        sprW[entityState[carrotIndex]] + (bigX[carrotIndex] >> 8 == 0 ? 0 : 1),
                        sprH[entityState[carrotIndex]] + (bigY[carrotIndex] >> 8 == 0 ? 0 : 1));
                entityX[carrotIndex] = entityOriX[carrotIndex] = newX;
                entityY[carrotIndex] = entityOriY[carrotIndex] = newY;
                bigX[carrotIndex] = oriBigX[carrotIndex] = 256;
                bigY[carrotIndex] = oriBigY[carrotIndex] = 0;
            }

            if (vinesActive) {
                for (int i = 0; i < 16; i++) {
                    // The scan stops at the first type-9 bullet that is not on the beam tip. Each
                    // matching one becomes a vine in slot entityCount, facing and moving away from
                    // the player's side.
                    if (bulletDir[i] == 9) {
                        if (newX != bulletX[i] || newY != bulletY[i])
                            break;
                        bulletDir[i] = -1;
                        entityState[entityCount] = VINE;
                        entityX[entityCount] = entityOriX[entityCount] = bulletX[i];
                        entityY[entityCount] = entityOriY[entityCount] = bulletY[i];
                        entityLives[entityCount] = 1;
                        entityDirection[entityCount] = entityX[indexPlayer] > newX ? (byte) 3 : (byte) 2;
                        diffY[entityCount] = diffX[entityCount] = 0;
                        bigX[entityCount] = 0;
                        bigY[entityCount] = 0;
                        entityMode[entityCount] = 0;
                        frameCount[entityCount] = 20;
                        flashCount[entityCount] = 0;
                        startMove(entityCount, entityX[indexPlayer] > newX ? 2 : 5);
                        redraw = true;
                    }
                }
            }
            stoneX[stoneCount - 1] = newX;
            stoneY[stoneCount - 1] = newY;
            stoneFrameCount[stoneCount - 1] = 0;
            flags[newX][newY] = 1;
        } else {
            redraw = true;
            entityMode[carrotIndex] |= 0x40;
            flashCount[carrotIndex] = 20;
            if (beamActive) {
                // A caught entity is pulled one cell back only on every fourth call.
                // delayHeroMoment values 0 to 2 return early.
                if (delayHeroMoment++ < 3) return;
                delayHeroMoment = 0;
                // At the last cell the entity is removed. For example, a catch at stoneCount 3
                // takes two pulls, and the third pulled step removes it.
                if (stoneCount == 1) {
                    // the grabbed entity has reached the player and is removed
                    if (entityState[carrotIndex] != SELECTOR)
                        killCount++;
                    switch (entityState[carrotIndex]) {
                    case MONSTER_ONE:
                        currentBox = 0;
                        if (bossStock[0] > 0)
                            bossStock[0]--;
                        break;
                    case MONSTER_TWO:
                        currentBox = 1;
                        if (bossStock[1] > 0)
                            bossStock[1]--;
                        break;
                    case MONSTER_TWO_BIS:
                        currentBox = 2;
                        if (bossStock[2] > 0)
                            bossStock[2]--;
                        break;
                    case MONSTER_THREE:
                        currentBox = 3;
                        if (bossStock[3] > 0)
                            bossStock[3]--;
                        break;
                    default:
                        break;
                    }
                    carrotMultiplier = 0;
                    // Only slots 0 to 2 count toward carrotCount.
                    if (carrotIndex <= 2 && entityState[carrotIndex] != SELECTOR) {
                        carrotCount--;
                        short data = roomData[mapIndex(currentMap, currentLevel)];
                        byte variety = (byte) ((data & 0x3000) >> 12);
                        byte directionBonus = (byte) ((data & 0xc000) >> 14);
                        short newData;
                        if (carrotCount == 0) {
                            byte nextVariety = (byte) (variety - 1);
                            if (nextVariety != 0 && varietyStock[3 - nextVariety] == 0)
                                nextVariety = 0;
                            // Bits 12-13 of roomData hold the variety and bits 14-15 the direction
                            // bonus. On the last carrot the variety drops by one, or to 0 if the
                            // stock for the lower variety is empty, and the bonus is reset to 3.
                            // For example, variety 3 becomes 2 when varietyStock[1] is non-zero.
                            newData = (short) ((short) ((short) (data & 0xcfff) | nextVariety << 12) | 0xc000);
                            if (nextVariety == 0) {
                                bonusIndex = -1;
                                setCellKinds(currentLevel);
                            }
                        } else {
                            // A direction bonus of 0 wraps to 3: (byte) -1 << 14 sets bits 14 and
                            // 15, and the cast to short keeps only those two.
                            newData = (short) ((short) (data & 0x3fff) | (byte) (directionBonus - 1) << 14);
                        }
                        roomData[mapIndex(currentMap, currentLevel)] = newData;
                    }
                    markDirtyRect(entityX[carrotIndex] - sprOffX[entityState[carrotIndex]], entityY[carrotIndex] - sprOffY[entityState[carrotIndex]],
                            sprW[entityState[carrotIndex]] + (bigX[carrotIndex] >> 8 == 0 ? 0 : 1),
                            sprH[entityState[carrotIndex]] + (bigY[carrotIndex] >> 8 == 0 ? 0 : 1));
                    // The last selector, unless bossStage is 3, reloads level data, stores the
                    // gate cells for the current stage and starts an event of 30.
                    if (entityState[carrotIndex] == SELECTOR && --selectorsLeft <= 0 && bossStage != 3) {
                        loadLevelData(1);
                        if (bossStage == 0) {
                            storeCell((byte) 1, (short) LevelData.gateLevel, 1, 5);
                            storeCell((byte) 1, (short) LevelData.gateLevel, 1, 6);
                        } else if (bossStage == 1) {
                            storeCell((byte) 1, (short) LevelData.gateLevel, 4, 2);
                            storeCell((byte) 1, (short) LevelData.gateLevel, 4, 3);
                        } else if (bossStage == 2) {
                            storeCell((byte) 1, (short) LevelData.gateLevel, 7, 5);
                            storeCell((byte) 1, (short) LevelData.gateLevel, 7, 6);
                        }
                        takenBonuses |= 0x10;
                        eventStep = 0;
                        eventTimer = 30;
                        bossCounterToKill++;
                    }
                    entityState[carrotIndex] = -1;
                    entityX[carrotIndex] = entityOriX[carrotIndex] = -1;
                    entityY[carrotIndex] = entityOriY[carrotIndex] = -1;
                    bigX[carrotIndex] = oriBigX[carrotIndex] = 256;
                    bigY[carrotIndex] = oriBigY[carrotIndex] = 0;
                    endSelection();
                } else {
                    stoneCount--;
                    markDirtyRect(entityX[carrotIndex] - sprOffX[entityState[carrotIndex]], entityY[carrotIndex] - sprOffY[entityState[carrotIndex]],
                            sprW[entityState[carrotIndex]] + (bigX[carrotIndex] >> 8 == 0 ? 0 : 1),
                            sprH[entityState[carrotIndex]] + (bigY[carrotIndex] >> 8 == 0 ? 0 : 1));
                    entityX[carrotIndex] = entityOriX[carrotIndex] = stoneX[stoneCount - 1];
                    entityY[carrotIndex] = entityOriY[carrotIndex] = stoneY[stoneCount - 1];
                }
            }
        }
    }

}
