package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, PauseListener {
    public short originX;
    public short originY;
    public byte cellWidth;
    public byte cellHeight;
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
    public Random random;
    public byte[][] tileMap;
    public short[] cellFlags2;
    public short levelIndex;
    public byte worldIndex;
    public byte[][][] levelMaps;
    public boolean playerCaught;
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
    public byte[] actorStunTimer;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public byte[] actorCounter;
    public int[] actorLives;
    public byte savedPlayerState;
    public byte[][] animTicksPerFrame;
    public byte slotCount;
    public byte actorCount;
    public byte playerIndex;
    public Image[] beamImages;
    public boolean active;
    public byte[] cellCol;
    public byte[] cellRow;
    public byte[] animFrame;
    public byte bonusIndex;
    public byte cellCount;
    public byte blockCount;
    public byte[] blockFromRows;
    public byte[] blockOffsetY;
    public byte bufferSize;
    public byte currentBox;
    public byte slotKindA;
    public byte slotKindB;
    public byte slotKindC;
    public byte[] entryTypes;
    public byte[] entryIds;
    public short[] fillIndex;
    public byte[] bulletX;
    public byte[] bulletY;
    public byte[] bulletLife;
    public byte blinkPhase2;
    public byte deathTimer;
    public byte animStep;
    public byte[] dialogueQueue;
    public byte[] dialogueSpeakers;
    public byte[] dialogueLines;
    public byte[] dialogueFlags;
    public byte[] spawnSlots;
    public byte[] spawnIndices;
    public short[] dialogueDelays;
    public byte[] bonusTypes;
    public byte bonusCount;
    public byte[] keyCounts;
    public byte bonusSlot;
    public Image blinkImage;
    public boolean bossEnraged;
    public Image[] bossImages;
    public byte bossHealth;
    public byte actorsAlive;
    public byte enemyCol;
    public byte[] aiStepCount;
    public byte[] aiFlag;
    public byte[] aiState;
    public byte bossKills;
    public int randomValue;

    /**
     * Draws one beam sprite for cell b. Each beam image is a strip of three frames stacked
     * vertically, and the clip shows just one of them.
     */
    private final void paintActorFrame(Graphics graphics, byte b) {
        if (!active) return;

        // Starts one cell up and left, so a 3x3 block around the cell is redrawn.
        markDirtyRect(this.cellCol[b] - 1, this.cellRow[b] - 1, 3, 3);

        if (this.gameMode2 == 1) {
            if (this.actorRow[this.playerIndex] == this.cellRow[b]) {
                if (this.cellRow[b] > 0) this.cellModes[this.cellCol[b]][this.cellRow[b] - 1] = 1;
                if (this.cellRow[b] < 10) this.cellModes[this.cellCol[b]][this.cellRow[b] + 1] = 1;
                this.cellModes[this.cellCol[b]][this.cellRow[b]] = 1;
            } else {
                if (this.cellCol[b] > 0) this.cellModes[this.cellCol[b] - 1][this.cellRow[b]] = 1;
                if (this.cellRow[b] < 8) this.cellModes[this.cellCol[b] + 1][this.cellRow[b]] = 1;
                this.cellModes[this.cellCol[b]][this.cellRow[b]] = 1;
            }
        }

        // The last cell is not drawn while a bonus actor is set.
        if (b != cellCount - 1 || bonusIndex == -1) {
            if (actorRow[playerIndex] == cellRow[b]) {
                final int width = beamImages[0].getWidth();
                // For example, a 48-pixel strip gives 16-pixel frames, and animFrame 2 shifts the
                // image up 32 pixels.
                final int height = beamImages[0].getHeight() / 3;

                // Subtraction binds before >>, so this centres the frame. For example, cellWidth
                // 20 and width 12 gives 4.
                graphics.setClip(cellCol[b] * cellWidth + originX + (cellWidth - width >> 1), cellRow[b] * cellHeight + originY + (cellHeight - height >> 1) - 6, width, height);
                graphics.drawImage(
                        beamImages[0],
                        cellCol[b] * cellWidth + originX + (cellWidth - width >> 1),
                        cellRow[b] * cellHeight + originY - animFrame[b] % 3 * height + (cellHeight - height >> 1) - 6,
                        20);
            } else if (actorRow[playerIndex] > cellRow[b]) {
                final int width = beamImages[1].getWidth();
                final int height = beamImages[1].getHeight() / 3;

                if (cellRow[b] == 0) boardChanged = true;

                graphics.setClip(cellCol[b] * cellWidth + originX + (cellWidth - width >> 1), cellRow[b] * cellHeight + originY + (cellHeight - height >> 1) - 3, width, height);
                graphics.drawImage(
                        beamImages[1],
                        cellCol[b] * cellWidth + originX + (cellWidth - width >> 1),
                        cellRow[b] * cellHeight + originY - animFrame[b] % 3 * height + (cellHeight - height >> 1) - 3,
                        20);
            } else {
                final int width = beamImages[1].getWidth();
                final int height = beamImages[1].getHeight() / 3;

                graphics.setClip(cellCol[b] * cellWidth + originX + (cellWidth - width >> 1) - 2, cellRow[b] * cellHeight + originY + (cellHeight - height >> 1) - 4, width, height);
                graphics.drawImage(
                        beamImages[1],
                        cellCol[b] * cellWidth + originX + (cellWidth - width >> 1) - 2,
                        cellRow[b] * cellHeight + originY - animFrame[b] % 3 * height + (cellHeight - height >> 1) - 4,
                        20);
            }
        }

        // The frame advances 0, 1, 2, 0 even when nothing was drawn.
        if (++animFrame[b] > 2) animFrame[b] = 0;
    }

    /**
     * Builds the painter's draw list: every cell, every listed actor and every block gets one
     * entry tagged slotKindA, B or C, then the list is sorted by Y so lower rows are drawn later.
     * Entries are filled from the top of the buffer down, and currentBox marks a free entry.
     * bufferSize must cover cellCount plus listed actors plus blockCount; any item beyond that
     * finds no free entry and is left out without notice.
     */
    private final void sortSlotsByY() {
        // entryTypes[j] = slotKindA/B/C
        // entryIds[j]  = entity index (or block index)
        // fillIndex[j] = cellRow * cellHeight [+ pixelY >> 8 for actors, + blockOffsetY for blocks]

        for (int i = bufferSize - 1; i >= 0; i--) {
            entryIds[i] = 0;
            fillIndex[i] = 0;
            entryTypes[i] = currentBox;
        }

        for (int i = cellCount - 1; i >= 0; i--) {
            for (int j = bufferSize - 1; j >= 0; j--) {
                if (entryTypes[j] == currentBox) {
                    entryTypes[j] = slotKindA;
                    entryIds[j] = (byte) i;
                    fillIndex[j] = (short) (cellRow[i] * cellHeight);
                    break;
                }
            }
        }

        for (int i = actorCount - 1; i >= 0; i--) {
            if (actorSlot[i] != -1 && actorSlot[i] != -2) {
                for (int j = bufferSize - 1; j >= 0; j--) {
                    if (entryTypes[j] == currentBox) {
                        entryTypes[j] = slotKindB;
                        entryIds[j] = (byte) i;
                        // actorPixelY holds 8.8 fixed point, so >> 8 gives whole pixels. For
                        // example, 0x0380 adds 3.
                        fillIndex[j] = (short) (actorRow[i] * cellHeight + (actorPixelY[i] >> 8));
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < blockCount; i++) {
            for (int j = bufferSize - 1; j >= 0; j--) {
                if (entryTypes[j] == currentBox) {
                    entryTypes[j] = slotKindC;
                    entryIds[j] = (byte) i;
                    fillIndex[j] = (short) (blockFromRows[i] * cellHeight + blockOffsetY[i]);
                    break;
                }
            }
        }

        // Entries typed -1 or -2 keep their place. For each i, the largest fillIndex among 0..i
        // ends up at i, so the rest end in ascending Y order. This is quadratic in bufferSize.
        for (int i = bufferSize - 1; i >= 0; i--) {
            if (entryTypes[i] == -1 || entryTypes[i] == -2) continue;
            for (int j = i; j >= 0; j--) {
                if (entryTypes[j] == -1 || entryTypes[j] == -2) continue;
                if (fillIndex[i] < fillIndex[j]) {
                    final short tempY = fillIndex[i];
                    fillIndex[i] = fillIndex[j];
                    fillIndex[j] = tempY;
                    final short tempT = entryTypes[i];
                    entryTypes[i] = entryTypes[j];
                    entryTypes[j] = (byte) tempT;
                    final short tempId = entryIds[i];
                    entryIds[i] = entryIds[j];
                    entryIds[j] = (byte) tempId;
                }
            }
        }
    }

    /**
     * Takes the highest free slot of 16 (life -1). When all 16 are busy the bullet is dropped.
     */
    private final void addBullet(final int life, final int col, final int row) {
        for (int m = 15; m >= 0; m--) {
            if (bulletLife[m] == -1) {
                bulletLife[m] = (byte) life;
                bulletX[m] = (byte) col;
                bulletY[m] = (byte) row;
                break;
            }
        }
    }

    private final void updateDialogue() {
        for (int m = 0; m < 24; m++) {
            if (dialogueFlags[m] != -1) {
                // Flag 0 is a spawn animation. Each step lasts 6 calls (delay 5 counted below
                // zero). The cell and the one above are redrawn, and at step 5 the entry is freed.
                if (dialogueFlags[m] == 0) {
                    if (--dialogueDelays[m] < 0) {
                        dialogueDelays[m] = 5;
                        ++dialogueLines[m];
                        cellFlags[dialogueQueue[m]][dialogueSpeakers[m]] = 1;
                        if (dialogueSpeakers[m] > 0)
                            cellFlags[dialogueQueue[m]][dialogueSpeakers[m] - 1] = 1;
                        if (dialogueLines[m] == 5) {
                            dialogueFlags[m] = -1;
                            if (!bossEnraged) {
                                for (byte b = 0; b < 3; b++) {
                                    final byte byte1;
                                    if ((byte1 = spawnSlots[b]) != -1) {
                                        // Bits 12-13 of the level flags give 0..3, which picks
                                        // bonusTypes[3..0]. For example, 0x2000 gives 2, so
                                        // bonusTypes[1] is used.
                                        final byte byte2 = (byte) ((cellFlags2[getLevelOffset(worldIndex, levelIndex)] & 0x3000) >> 12);
                                        actorSlot[byte1] = (byte) (1 + bonusTypes[3 - byte2]);
                                        resetEntity((byte) byte1);
                                        final byte[] actorCol = this.actorCol;
                                        final byte[] actorHomeCol = this.actorHomeCol;
                                        actorHomeCol[byte1] = actorCol[byte1] = dialogueQueue[spawnIndices[b]];
                                        final byte[] actorRow = this.actorRow;
                                        final byte[] actorHomeRow = this.actorHomeRow;
                                        actorHomeRow[byte1] = actorRow[byte1] = dialogueSpeakers[spawnIndices[b]];
                                        spawnSlots[b] = -1;
                                        // Only the first pending spawn slot becomes an actor per
                                        // finished entry.
                                        break;
                                    }
                                }
                            }
                        }
                        needsRedraw = true;
                    }
                } else if (dialogueFlags[m] == 1) {
                    // Map tile 16 catches the player at once, but only when the player stands
                    // exactly on the cell (both pixel offsets 0), is not already in state 8, the
                    // boss is not enraged, and the live tile is still 16. Unlike the tile-14 path,
                    // this path does not store savedPlayerState.
                    if (levelMaps[LevelTable.mapIndex[worldIndex][levelIndex]][dialogueQueue[m]][dialogueSpeakers[m]] == 16) {
                        if (actorCol[playerIndex] != dialogueQueue[m] || actorRow[playerIndex] != dialogueSpeakers[m] || bossEnraged || actorState[playerIndex] == 8 || actorPixelX[playerIndex] != 0 || actorPixelY[playerIndex] != 0 || tileMap[dialogueQueue[m]][dialogueSpeakers[m]] != 16)
                            continue;
                        actorCounter[playerIndex] = 0;
                        actorBlinkTimer[playerIndex] = 0;
                        actorLives[playerIndex] = 1;
                        playerCaught = true;
                        boardChanged = true;
                        actorState[playerIndex] = 8;
                        actorFlags[playerIndex] = 1;
                        actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                        needsRedraw = true;
                    } else if (--dialogueDelays[m] < 0) {
                        if (dialogueLines[m] == 0) {
                            tileMap[dialogueQueue[m]][dialogueSpeakers[m]] = 15;
                            dialogueDelays[m] = 5;
                        } else if (dialogueLines[m] == 1) {
                            tileMap[dialogueQueue[m]][dialogueSpeakers[m]] = 17;
                            dialogueDelays[m] = 40;
                        } else if (dialogueLines[m] == 2) {
                            tileMap[dialogueQueue[m]][dialogueSpeakers[m]] = 15;
                            dialogueDelays[m] = 5;
                        } else if (dialogueLines[m] == 3) {
                            tileMap[dialogueQueue[m]][dialogueSpeakers[m]] = 14;
                            dialogueDelays[m] = 5;
                        }
                        if (++dialogueLines[m] > 5) dialogueLines[m] = 0;
                        cellFlags[dialogueQueue[m]][dialogueSpeakers[m]] = 1;
                        needsRedraw = true;
                    }
                    // On tile 14, each touch without an active blink takes one from actorCounter
                    // and grants 80 blink ticks. When the counter runs out, the player is caught
                    // and the previous state is kept in savedPlayerState.
                    if (tileMap[dialogueQueue[m]][dialogueSpeakers[m]] != 14 || actorCol[playerIndex] != dialogueQueue[m] || actorRow[playerIndex] != dialogueSpeakers[m] || actorBlinkTimer[playerIndex] != 0 || bossEnraged)
                        continue;
                    if (--actorCounter[playerIndex] > 0) {
                        boardChanged = true;
                        actorBlinkTimer[playerIndex] = 80;
                        needsRedraw = true;
                        continue;
                    }
                    actorCounter[playerIndex] = 0;
                    playerCaught = true;
                    boardChanged = true;
                    savedPlayerState = actorState[playerIndex];
                    actorState[playerIndex] = 8;
                    actorFlags[playerIndex] = 1;
                    actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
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
        } while (levelMaps[LevelTable.mapIndex[worldIndex][levelIndex]][col][row] < 0
                || levelMaps[LevelTable.mapIndex[worldIndex][levelIndex]][col][row] > 10);

        dialogueQueue[slot] = (byte) col;
        dialogueSpeakers[slot] = (byte) row;
    }

    /**
     * Wave scheduler. Entries with flag 102 are wave timers whose step (dialogueLines) selects
     * keyCounts[0..2].
     */
    private final void updateSpawnerSchedule() {
        if (bossEnraged) {
            if (bonusSlot != -1) {
                final short level = cellFlags2[getLevelOffset(worldIndex, levelIndex)];
                // Masking after the short is sign-extended keeps both fields at 0..3. For example,
                // 0x6000 gives b1 = 2 and b2 = 1, so step 1 and keyCounts[1] -= 2.
                final byte b1 = (byte) ((level & 0x3000) >> 12);
                final byte b2 = (byte) ((level & 0xc000) >> 14);

                if (b1 != 0) {
                    dialogueDelays[bonusSlot] = 60;
                    dialogueLines[bonusSlot] = (byte) (3 - b1);
                    final byte[] keyCounts = this.keyCounts;
                    final int j = dialogueLines[bonusSlot];
                    keyCounts[j] -= (byte) (3 - b2);
                }

                bonusCount = 0;
                bonusSlot = -1;
            }
        } else {
            for (int i = 0; i < 24; i++) {
                if (dialogueFlags[i] != 102) continue;

                // The countdown pauses while any spawned bonus is still pending.
                if (dialogueDelays[i] > 0 && bonusCount == 0) dialogueDelays[i]--;

                if (dialogueDelays[i] == 30 && bonusCount == 0) {
                    // spawnSlots holds three entries, so keyCounts values must not exceed 3.
                    spawnSlots[2] = spawnSlots[1] = spawnSlots[0] = -1;

                    for (int j = 0; j < keyCounts[dialogueLines[i]]; j++) {
                        // -3 reserves the actor slot, so the next search returns a different free
                        // slot.
                        spawnSlots[j] = (byte) indexOfByte(actorSlot, slotCount, -1);

                        if (spawnSlots[j] == -1) continue;
                        final int free;
                        if ((free = indexOfByte(dialogueFlags, 24, -1)) != -1) {
                            dialogueFlags[free] = 0;
                            // Spawns are staggered: j = 0, 1, 2 gives delays 5, 25, 45.
                            dialogueDelays[free] = (byte) (5 + 20 * j);
                            dialogueLines[free] = 0;
                            pickRandomCell(free);
                            spawnIndices[j] = (byte) free;
                            actorSlot[spawnSlots[j]] = -3;
                            actorCol[spawnSlots[j]] = dialogueQueue[free];
                            actorRow[spawnSlots[j]] = dialogueSpeakers[free];
                            bonusCount++;
                        }
                    }
                } else if (dialogueDelays[i] == 0 && bonusCount == 0) {
                    // At most three waves run (steps 0, 1, 2). An empty next wave ends the timer.
                    if (dialogueLines[i] < 2 && keyCounts[dialogueLines[i]] != 0) {
                        dialogueDelays[i] = 35;
                        dialogueLines[i]++;
                    } else {
                        dialogueFlags[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Only in boss mode. Two frames are stacked, and the clip shows one half, alternating each
     * call.
     */
    private final void drawBlinkLight(final Graphics graphics) {
        if (bossHealth == 3) {
            markDirtyRect(3, 0, 3, 3);
            graphics.setClip(originX + cellWidth * 4 - (cellWidth >> 1), originY + 2, blinkImage.getWidth(), blinkImage.getHeight() >> 1);
            graphics.drawImage(blinkImage, originX + cellWidth * 4 - (cellWidth >> 1), originY + 2 - (blinkPhase2 * blinkImage.getHeight() >> 1), 20);
            blinkPhase2 = (byte) (blinkPhase2 == 0 ? 1 : 0);
        }
    }

    /**
     * Screen position is grid cell plus 8.8 pixel offset plus a per-slot adjustment.
     */
    private final void paintActor(final Graphics graphics, final int i) {
        final int i5 = actorCol[i] * cellWidth + (actorPixelX[i] >> 8) + originX + cellSize[actorSlot[i]];
        final int j5 = actorRow[i] * cellHeight + (actorPixelY[i] >> 8) + originY + moveTableEight[actorSlot[i]];

        // Stunned or bonus actors use beamImages[2], two cells tall, with frames chosen by
        // actorDelay % 3. The cell above is marked because the sprite reaches into it.
        if (actorStunTimer[i] > 0 || bonusIndex == i) {
            if (actorRow[i] != 0) cellFlags[actorCol[i]][actorRow[i] - 1] = 1;
            cellFlags[actorCol[i]][actorRow[i]] = 1;
            graphics.setClip(actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY - (cellHeight >> 1), cellWidth, cellHeight * 2);
            graphics.drawImage(beamImages[2], actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY - actorDelay[i] % 3 * (cellHeight * 2) - (cellHeight >> 1), 20);
        } else {
            // Odd blink ticks skip drawing, which makes the actor flicker.
            if (actorBlinkTimer[i] % 2 == 0) {
                int dyImg = 0;
                graphics.setClip(i5, j5, frameWidth[actorSlot[i]], frameHeight[actorSlot[i]]);
                if (bossHealth == 3) dyImg = 1;
                // The frame table holds two entries per slot starting at slot 10. For example,
                // slot 13 facing 1 uses index 7. This path relies on actorSlot >= 10.
                graphics.drawImage(bossImages[dyImg], i5 - frameOffsetX[(actorSlot[i] - 10) * 2 + actorFacingX[i]], j5 - frameOffsetY[(actorSlot[i] - 10) * 2 + actorFacingX[i]], 20);
            }
        }
    }

    /**
     * In boss mode (bossHealth 3) a hit sends the actor to state 7 and costs actor 0's counter
     * whatever Z is. At zero the boss restarts at column 4, row 1 and the whole 9x11 board is
     * redrawn.
     */
    private final void resetActor(final byte Z) {
        if (bossHealth == 3) {
            actorState[Z] = 0;
            aiState[Z] = 7;
            actorFlags[Z] = 2;
            if (--actorCounter[0] <= 0) {
                deathTimer = 35;
                bossKills++;
                animStep = 0;
                actorCol[0] = actorHomeCol[0] = 4;
                actorRow[0] = actorHomeRow[0] = 1;
                actorPixelX[0] = actorPixelY[0] = 0;
                actorFacingX[0] = actorDelay[0] = 0;
                actorSlot[0] = 10;
                actorBlinkTimer[0] = 0;
                actorState[0] = 1;
                aiStepCount[0] = 0;
                aiFlag[0] = 0;
                aiState[0] = 4;
                actorStunTimer[0] = 0;
                actorFlags[0] = 2;
                actorStunTimer[0] = 0;
                actorFlags[0] &= ~0x40;
                bonusIndex = -1;
                actorState[playerIndex] = 0;
                actorFacingX[playerIndex] = actorDelay[playerIndex] = 0;
                actorFlags[playerIndex] = 2;
                markDirtyRect(0, 0, 9, 11);
                needsRedraw = true;
                return;
            }
        } else if (actorSlot[Z] != 13) {
            needsRedraw = true;
            // One extra row above and below the hit box is redrawn.
            markDirtyRect(actorCol[Z] - hitOffsetX[actorSlot[Z]], actorRow[Z] - hitOffsetY[actorSlot[Z]] - 1, hitWidth[actorSlot[Z]], hitHeight[actorSlot[Z]] + 2);
            final byte b = actorHomeCol[Z];
            final byte b1 = actorHomeRow[Z];
            // Unless bossHealth is 1, the actor splits. It moves one column right, and a copy with
            // the new slot kind goes one column left into the first free of slots 0..7. If none is
            // free, no copy is made.
            if (bossHealth != 1) {
                actorCol[Z] = (byte) (b + 1);
                actorHomeCol[Z] = (byte) (b + 1);
                actorRow[Z] = b1;
                actorHomeRow[Z] = b1;
            }
            actorFacingX[Z] = actorDelay[Z] = 0;
            actorPixelX[Z] = actorPixelY[Z] = 0;
            // The actor advances to the next slot kind.
            actorSlot[Z]++;
            actorState[Z] = 0;
            aiState[Z] = 7;
            actorFlags[Z] = 2;
            actorStunTimer[Z] = aiFlag[Z] = aiStepCount[Z] = 0;
            if (bossHealth != 1) {
                for (byte i = 0; i < 8; i++) {
                    if (actorSlot[i] == -1) {
                        actorsAlive++;
                        actorCol[i] = (byte) (b - 1);
                        actorHomeCol[i] = (byte) (b - 1);
                        actorRow[i] = b1;
                        actorHomeRow[i] = b1;
                        actorFacingX[i] = actorDelay[i] = 0;
                        actorPixelX[i] = actorPixelY[i] = 0;
                        actorSlot[i] = actorSlot[Z];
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
        byte array[] = actorSlot;
        if (array[KINIMAS_TYPE_1] == -1) {
            actorCol[KINIMAS_TYPE_1] = actorHomeCol[KINIMAS_TYPE_1] = (byte) short1;
            actorRow[KINIMAS_TYPE_1] = actorHomeRow[KINIMAS_TYPE_1] = (byte) short2;
            actorPixelX[KINIMAS_TYPE_1] = actorPixelY[KINIMAS_TYPE_1] = 0;
            actorFacingX[KINIMAS_TYPE_1] = actorDelay[KINIMAS_TYPE_1] = 0;
            actorStunTimer[KINIMAS_TYPE_1] = 0;
            array = actorFlags;
            array[KINIMAS_TYPE_1] = (byte) (array[KINIMAS_TYPE_1] & ~0x40);
            actorFlags[KINIMAS_TYPE_1] = 2;
            actorSlot[KINIMAS_TYPE_1] = 4;
            actorBlinkTimer[KINIMAS_TYPE_1] = 0;
            actorState[KINIMAS_TYPE_1] = 2;
            actorLives[KINIMAS_TYPE_1] = 1;
            actorCounter[KINIMAS_TYPE_1] = 6;
        }

        final short KINIMAS2_POSX = 8;
        final short KINIMAS2_POSY = 9;
        final short KINIMAS2_TYPE = 9;
        short1 = KINIMAS2_POSX;
        short2 = KINIMAS2_POSY;
        if (actorSlot[KINIMAS2_TYPE] == -1) {
            actorCol[KINIMAS2_TYPE] = actorHomeCol[KINIMAS2_TYPE] = (byte) short1;
            actorRow[KINIMAS2_TYPE] = actorHomeRow[KINIMAS2_TYPE] = (byte) short2;
            actorPixelX[KINIMAS2_TYPE] = actorPixelY[KINIMAS2_TYPE] = 0;
            actorFacingX[KINIMAS2_TYPE] = actorDelay[KINIMAS2_TYPE] = 0;
            actorStunTimer[KINIMAS2_TYPE] = 0;
            array = actorFlags;
            array[KINIMAS2_TYPE] = (byte) (array[KINIMAS2_TYPE] & ~0x40);
            actorFlags[KINIMAS2_TYPE] = 2;
            actorSlot[KINIMAS2_TYPE] = 4;
            actorBlinkTimer[KINIMAS2_TYPE] = 0;
            actorState[KINIMAS2_TYPE] = 3;
            actorLives[KINIMAS2_TYPE] = 1;
            actorCounter[KINIMAS2_TYPE] = 6;
        }
    }

    /**
     * State 3 actors step with direction 2 and are removed below column 0; all others step with
     * direction 5 and are removed past column 9.
     */
    private final void stepActorForward(final byte x) {
        if (actorFlags[x] == 2 && actorStunTimer[x] == 0) {
            if (actorState[x] == 3) {
                if (actorCol[x] < 0) actorSlot[x] = -1;
                else startMove(x, 2);
            } else {
                if (actorCol[x] > 9) actorSlot[x] = -1;
                else startMove(x, 5);
            }
        }
    }

    private final void updateActorAi(final byte x) {
        if (actorBlinkTimer[x] > 0) actorBlinkTimer[x]--;

        if (actorFlags[x] == 2) {
            switch (aiState[x]) {
                case -1:
                    // While the boss has company it keeps idling in state 4 instead of walking.
                    if (bossHealth == 3 && actorsAlive > 1 && x == 0) {
                        aiState[x] = 4;
                        return;
                    }
                    // nextInt() % 2 is -1 for odd negatives, so only even values choose state 0.
                    aiState[x] = random.nextInt() % 2 == 0 ? (byte) 0 : (byte) 1;
                    randomValue = random.nextInt();
                    if (randomValue < 0) randomValue *= -1;
                    // This gives 2..9 steps.
                    randomValue %= 8;
                    randomValue += 2;
                    aiStepCount[x] = (byte) randomValue;
                    actorBlinkTimer[x] = 0;
                    return;

                case 0:
                    if (aiStepCount[x] == 0) {
                        aiState[x] = 5;
                        return;
                    }
                    if (actorCol[x] > 1) {
                        startMove(x, 2);
                        aiStepCount[x]--;
                        return;
                    }
                    aiState[x] = 1;
                    return;

                case 1:
                    if (aiStepCount[x] == 0) {
                        aiState[x] = 5;
                        return;
                    }
                    if (actorCol[x] < 7) {
                        startMove(x, 5);
                        aiStepCount[x]--;
                        return;
                    }
                    aiState[x] = 0;
                    return;

                case 2:
                    break;

                // State 6 descends blinking and ends in 7; state 3 descends plainly and ends in 2.
                case 6:
                    actorBlinkTimer[x] = 126;
                    // falls through

                case 3:
                    if (actorRow[x] < 9) {
                        startMove(x, 6);
                        return;
                    }
                    aiState[x] = aiState[x] == 6 ? (byte) 7 : (byte) 2;
                    return;

                case 4:
                    needsRedraw = true;
                    // Facing toggles every animTicksPerFrame + 2 calls. For example, 3 ticks gives
                    // a toggle every 5 calls.
                    if (actorDelay[x] > animTicksPerFrame[actorSlot[x]][actorState[x]]) {
                        actorFacingX[x] = actorFacingX[x] == 0 ? (short) 1 : (short) 0;
                        actorDelay[x] = 0;
                    } else {
                        actorDelay[x]++;
                    }
                    markDirtyRect(actorCol[x] - hitOffsetX[actorSlot[x]], actorRow[x] - hitOffsetY[actorSlot[x]], hitWidth[actorSlot[x]], hitHeight[actorSlot[x]]);
                    // The post-increment compares the old value, so state 4 lasts 27 calls from 0.
                    if (aiStepCount[x]++ > 25) {
                        aiState[x] = -1;
                        aiStepCount[x] = 0;
                    }
                    return;

                case 5:
                    if (bossHealth == 3 && x == 0) {
                        aiState[x] = 3;
                        return;
                    }

                    // another actor already moving vertically in this column: walk sideways instead
                    for (int b1 = 0; b1 < 8; b1++) {
                        if (b1 != x && actorSlot[b1] != -1 && actorCol[b1] == actorCol[x]
                                && (aiState[b1] == 3 || aiState[b1] == 2 || aiState[b1] == 6 || aiState[b1] == 7)) {
                            aiStepCount[x] = 1;
                            aiState[x] = random.nextInt() % 2 == 0 ? (byte) 0 : (byte) 1;
                            return;
                        }
                    }

                    // aiFlag alternates successive descents between the blinking and the plain
                    // kind.
                    if (aiFlag[x] == 0) {
                        aiState[x] = 6;
                        aiFlag[x] = 1;
                        return;
                    }
                    aiState[x] = 3;
                    aiFlag[x] = 0;
                    return;

                case 7:
                    actorBlinkTimer[x] = 126;
                    break;

                default:
                    return;
            }

            // states 2 and 7: move up until reaching enemyCol
            if (actorRow[x] > enemyCol) {
                startMove(x, 1);
            } else {
                if (bossHealth == 3 && x == 0 && aiState[x] == 7) {
                    actorBlinkTimer[x] = 0;

                    // No return inside the loop, so every free slot 1..7 gets a slot-13 actor at
                    // the boss position.
                    for (byte b = 1; b < 8; b++) {
                        if (actorSlot[b] == -1) {
                            actorsAlive++;
                            actorBlinkTimer[b] = 0;
                            actorHomeCol[b] = actorCol[b] = actorCol[x];
                            actorHomeRow[b] = actorRow[b] = actorRow[x];
                            actorPixelX[b] = actorPixelY[b] = 0;
                            actorFacingX[b] = actorDelay[b] = 0;
                            actorSlot[b] = 13;
                            actorState[b] = 0;
                            aiState[b] = 2;
                            actorFlags[b] = 2;
                            aiStepCount[b] = 0;
                            aiFlag[b] = 0;
                            actorStunTimer[b] = 0;
                        }
                    }
                }

                aiState[x] = -1;
            }
        }
    }
}
