package unnamed;

import ZalraTix.main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable, PauseListener {
    public short originX;
    public short originY;
    public byte cellWidth;
    public byte cellHeight;
    public byte[] frameWidth;
    public byte[] frameHeight;
    public byte[] hitOffsetY;
    public byte[] hitOffsetX;
    public byte[] hitWidth;
    public byte[] hitHeight;
    public byte[] spriteOffsetX;
    public byte[] moveTableEight;
    public main game;
    public boolean boardChanged;
    public byte[][] tileMap;
    public short levelIndex;
    public byte worldIndex;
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
    public byte[] actorStunTimer;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public int[] actorLives;
    public byte[][][] frameCounts;
    public byte[][][] frameTable;
    public short collectedMask;
    public byte playerIndex;
    public Image[] beamImages;
    public byte menuMode;
    public byte bonusIndex;
    public byte bufferSize;
    public byte currentBox;
    public byte slotKindA;
    public byte slotKindB;
    public byte slotKindC;
    public byte[] entryTypes;
    public byte[] entryIds;
    public static Image bannerImage;
    public byte[] bulletX;
    public byte[] bulletY;
    public byte[] bulletLife;
    public byte blinkPhase2;
    public byte playerLevel;
    public byte deathTimer;
    public byte screenStep;
    public byte animStep;
    public boolean doorOpen;
    public static Image[] sprites = new Image[1];
    public byte[] dialogueQueue;
    public byte[] dialogueSpeakers;
    public byte[] dialogueLines;
    public byte[] dialogueFlags;
    public short[] dialogueDelays;
    public int cellDrawWidth;
    public int cellDrawHeight;
    public static Image[] cellImages = new Image[2];
    public static Image doorImage;
    public byte caseCode;
    public Image boardImage;
    public boolean gameOver;
    public int holdReset;
    public int hold;
    public boolean bossEnraged;
    public boolean bossVisible;
    public int[] highScores;

    // Draws the screen that belongs to the current state
    public final void drawScreen(Graphics g) {

        // Every state starts from this clip and a black strip from y 215. States that draw across
        // the whole canvas reset the clip themselves first.
        g.setClip(0, 0, 176, 225);
        g.setColor(0);
        g.fillRect(0, 215, 176, 225);
        // deathTimer selects the screen. Each matched state returns, and the board below is drawn
        // only when no state matches.
        if (deathTimer == 2) {
            drawLevelBanner(g);
            return;
        }
        if (deathTimer == 29) {
            drawIntro(g);
            return;
        }
        if (deathTimer == 1) {

            drawResultScreen(g);
            return;
        }
        if (deathTimer == 30) {
            drawCursor(g);
            return;
        }
        if (deathTimer == 34) {
            updatePlayerAnimation(g);
            return;
        }
        if (deathTimer == 14) {
            drawScoreScreen(g);
            return;
        }
        if (deathTimer == 35) {
            drawEnemies(g);
            return;
        }
        if (deathTimer == 37) {
            // This state needs the whole canvas, so it lifts the 176 × 225 clip set at the top.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            g.setColor(16777215);
            g.setFont(Font.getFont(0, 0, 16));
            g.drawString(GameData.texts[8], this.getWidth() >> 1, this.getHeight() >> 1, 17);
            g.setColor(16777181);
            g.setFont(Font.getFont(0, 0, 0));
            drawWrapped(g, GameData.texts[85], 0, this.getHeight() - g.getFont().getHeight() - 2 - g.getFont().getHeight(), 20);

            return;
        }
        if (deathTimer == 33) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            if (animStep == 3) {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16776977);
                g.setFont(Font.getFont(0, 1, 8));
                int hh = g.getFont().getHeight();
                g.drawString(GameData.texts[52], this.getWidth() >> 1, hh * 3, 17);
                g.setColor(16777181);
                g.setFont(Font.getFont(0, 0, 0));
                hh = g.getFont().getHeight();
                g.drawString(GameData.texts[85], this.getWidth() >> 1, this.getHeight() - hh - 2, 17);
                // Bit 0x10 takes precedence over 0x4. Each shows one cell of bannerImage at column
                // 4, row 5, using strip row 8 or 6.
                if ((collectedMask & 0x10) > 0) {
                    int sx = originX + (cellWidth << 2);
                    int sy = originY + (cellHeight * 5);
                    g.setClip(sx, sy, cellWidth, cellHeight);
                    g.drawImage(this.game.gameScreen.bannerImage, sx, sy - (cellHeight << 3), 0);
                } else if ((collectedMask & 0x4) > 0) {
                    int sx = originX + (cellWidth << 2);
                    int sy = originY + (cellHeight * 5);
                    g.setClip(sx, sy, cellWidth, cellHeight);
                    g.drawImage(this.game.gameScreen.bannerImage, sx, sy - (cellHeight * 6), 0);
                }
            } else {
                // The clip equals boardImage's size, placed at the centre and 10 px up.
                g.setClip(this.getWidth() >> 1, (this.getHeight() >> 1) - 10, this.boardImage.getWidth(), this.boardImage.getHeight());
                g.drawImage(boardImage, this.getWidth() >> 1, (this.getHeight() >> 1) - 10, 20);
                drawSprite(g, playerIndex, actorLives[playerIndex]);
                drawHud(g, 2, false);
            }
            return;
        }
        if (deathTimer == 4) {
            this.game.loadingScreen.drawPage(g, blinkPhase2);
            return;
        }
        if (deathTimer == 5) {
            // The cursor sits half of this value above the row top, e.g. a 360 px sheet gives 20
            // and a 10 px lift.
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int gt = this.game.loadingScreen.drawTitle(g, GameData.texts[29]);
            g.setFont(Font.getFont(0, 0, 8));
            gt = gt + (g.getFont().getHeight() << 1);
            // highScores here holds the top y of each menu row, and the cursor reads
            // highScores[blinkPhase2]. This screen writes only entry 0, so blinkPhase2 must be 0
            // or the cursor lands on a value left by another screen.
            highScores[0] = gt;
            if (this.game.sound.enabled) {
                gt = this.game.loadingScreen.drawMenuItem(g, GameData.texts[21], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 0, blinkPhase2 == 0);
            } else {
                gt = this.game.loadingScreen.drawMenuItem(g, GameData.texts[22], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 0, blinkPhase2 == 0);

            }
            this.game.loadingScreen.drawBorder(g);
            setHighlightColor(g, blinkPhase2);
            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);
            // The clip is one cursor frame. The sheet is raised by row × frameHeight[4], where the
            // row comes from frameCounts[4][1] at animStep >> 2, so the frame advances every 4
            // steps.
            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (deathTimer == 3) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            int gt = this.game.loadingScreen.drawTitle(g, GameData.texts[40]);
            g.setFont(Font.getFont(0, 0, 8));
            drawHud(g, gt + 2, true);
            gt += 4 + getHudHeight(g, true);

            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setFont(Font.getFont(0, 1, 8));
            highScores[0] = gt;
            // Each drawMenuItem returns the next row's y, which is stored as that row's top. Rows
            // must be drawn in order for the indices to match blinkPhase2.
            gt = highScores[1] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[41], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 0);
            gt = highScores[2] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[31], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 1);
            // When bossVisible the item is drawn greyed and unhighlighted. It still stores
            // highScores[3] so the following rows keep their indices.
            if (!bossVisible) {
                gt = highScores[3] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[34], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 2);
            } else {
                g.setColor(10526880);
                g.setFont(Font.getFont(0, 1, 8));
                gt = highScores[3] = drawWrapped(g, GameData.texts[34], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20);

            }
            gt = highScores[4] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[42], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 3);
            gt = highScores[5] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[32], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 4);
            gt = highScores[6] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[35], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 5);
            // The last row's return value is not needed, since no row follows it.
            this.game.loadingScreen.drawMenuItem(g, GameData.texts[36], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 6);

            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);
            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (deathTimer == 6) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int gt = this.game.loadingScreen.drawTitle(g, GameData.texts[48]);
            g.setFont(Font.getFont(0, 0, 8));
            gt = gt + (g.getFont().getHeight() << 1);
            highScores[0] = gt;
            gt = highScores[1] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[43], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 0);
            gt = highScores[2] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[42], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 1);
            this.game.loadingScreen.drawMenuItem(g, GameData.texts[35], originX + (cellWidth << 1) + (cellWidth >> 1), gt, 20, blinkPhase2 == 2);

            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);
            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;
        }
        if (15 == deathTimer || 39 == deathTimer) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int gt = this.game.loadingScreen.drawTitle(g, GameData.texts[34]);
            g.setFont(Font.getFont(0, 0, 8));
            gt = gt + (g.getFont().getHeight() << 1);
            highScores[0] = gt;
            gt = highScores[1] = this.game.loadingScreen.drawOptionItem(g, (byte) 0, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 0);
            gt = highScores[2] = this.game.loadingScreen.drawOptionItem(g, (byte) 1, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 1);
            this.game.loadingScreen.drawOptionItem(g, (byte) 2, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 2);
            this.game.loadingScreen.drawBorder(g);
            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);
            setHighlightColor(g, blinkPhase2);

            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;

        }
        if (25 == deathTimer || 26 == deathTimer) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int gt = this.game.loadingScreen.drawTitle(g, GameData.texts[42]);
            g.setFont(Font.getFont(0, 0, 8));
            gt = gt + (g.getFont().getHeight() << 1);
            highScores[0] = gt;
            gt = highScores[1] = this.game.loadingScreen.drawOptionItem(g, (byte) 0, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 0);
            gt = highScores[2] = this.game.loadingScreen.drawOptionItem(g, (byte) 1, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 1);
            this.game.loadingScreen.drawOptionItem(g, (byte) 2, originX + (cellWidth << 1), gt, 0, blinkPhase2 == 2);
            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);

            this.game.loadingScreen.drawBorder(g);
            setHighlightColor(g, blinkPhase2);

            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);


            return;

        }
        if (16 == deathTimer || deathTimer == 38 || deathTimer == 40 || 24 == deathTimer || 27 == deathTimer || deathTimer == 13) {
            int itemDelta = animFrames[1].getHeight() / 18;
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            int gt;
            if (deathTimer == 38) {
                gt = this.game.loadingScreen.drawTitle(g, GameData.texts[11]);
                g.setFont(Font.getFont(0, 0, 8));
                gt = gt + (g.getFont().getHeight() << 1);
            } else if (16 == deathTimer || deathTimer == 40) {
                String ms = format(GameData.texts[44], new Object[]{new Byte(playerLevel)});
                gt = this.game.loadingScreen.drawTitle(g, ms);
                g.setFont(Font.getFont(0, 0, 8));
                gt = gt + (g.getFont().getHeight() << 1);

            } else if (24 == deathTimer || 27 == deathTimer) {
                gt = this.game.loadingScreen.drawTitle(g, GameData.texts[45]);
                g.setFont(Font.getFont(0, 0, 8));
                gt = gt + (g.getFont().getHeight() << 1);
            } else {
                gt = this.game.loadingScreen.drawTitle(g, GameData.texts[38]);
                g.setFont(Font.getFont(0, 0, 8));
                gt = gt + (g.getFont().getHeight() << 1);
            }
            highScores[0] = gt;
            gt = highScores[1] = this.game.loadingScreen.drawMenuItem(g, GameData.texts[50], originX + (cellWidth * 3) + (cellWidth >> 1), gt, 0, blinkPhase2 == 0);
            // Only rows 0 and 1 get a position, so blinkPhase2 must stay below 2 in these states.
            gt = this.game.loadingScreen.drawMenuItem(g, GameData.texts[49], originX + (cellWidth * 3) + (cellWidth >> 1), gt, 0, blinkPhase2 == 1);
            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[19]);
            this.game.loadingScreen.drawBorder(g);
            g.setClip(originX + cellWidth, highScores[blinkPhase2] - (itemDelta >> 1), frameWidth[4], frameHeight[4]);
            g.drawImage(this.animFrames[1], originX + cellWidth, highScores[blinkPhase2] - frameCounts[4][1][this.animStep >> 2] * frameHeight[4] - (itemDelta >> 1), 20);

            return;
        }
        if (deathTimer == 11 || deathTimer == 41) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.game.loadingScreen.drawTitle(g, GameData.texts[26]);
            this.game.loadingScreen.drawSoftKeyLabel(g, GameData.texts[GameData.softKeyTextIndex]);
            return;
        }
        // Ve ban do
        drawGrid(g);

        for (int i = 0; i < 24; i++) {


            // Only entries with flag 0, standing on a mode 1 cell with a delay of at most 5 are
            // drawn. They are drawn 7 px above the cell, with dialogueLines choosing the strip
            // row.
            if (dialogueFlags[i] == 0) {
                if (cellModes[dialogueQueue[i]][dialogueSpeakers[i]] == 1 && dialogueDelays[i] <= 5) {
                    g.setClip(dialogueQueue[i] * cellWidth + originX, dialogueSpeakers[i] * cellHeight + originY - 7, cellDrawWidth, cellDrawHeight);
                    g.drawImage(sprites[dialogueFlags[i]], dialogueQueue[i] * cellWidth + originX,
                            dialogueSpeakers[i] * cellHeight - dialogueLines[i] * cellDrawHeight + originY - 7, 0);
                }

            }
        }
        // A life of -1 marks an unused bullet slot; the 16 slots are drawn from last to first.
        for (int i = 15; i >= 0; i--) {
            if (bulletLife[i] != -1) {
                if (gameMode2 == 1) {
                    // In gameMode2 1 the bullet's cell is flagged so that the next frame repaints
                    // it.
                    cellFlags[bulletX[i]][bulletY[i]] = 1;
                }
                // While bossEnraged, a bullet at strip row 9 is moved to row 10 before drawing,
                // which also changes its stored life.
                if (bulletLife[i] == 9 && bossEnraged) {
                    bulletLife[i] += 1;
                }
                g.setClip(bulletX[i] * cellWidth + originX, bulletY[i] * cellHeight + originY, cellWidth, cellHeight);
                g.drawImage(this.bannerImage, bulletX[i] * cellWidth + originX,
                        bulletY[i] * cellHeight + originY - bulletLife[i] * cellHeight, 0);
            }
        }

        drawBlinkLight(g);

        // Entries are drawn in buffer order after sorting, so later ones paint over earlier ones.
        // Entries of type currentBox are skipped.
        sortSlotsByY();
        for (int i = 0; i < bufferSize; i++) {
            if (entryTypes[i] != currentBox) {
                if (entryTypes[i] == slotKindA) {
                    drawBlock(g, entryIds[i]);
                } else if (entryTypes[i] == slotKindB) {
                    drawSprite(g, entryIds[i], actorLives[entryIds[i]]);
                } else if (entryTypes[i] == slotKindC) {
                    drawEntry(g, (int) entryIds[i]);
                }
            }
        }
        if (gameMode2 == 1) {
            // This runs after the actors so that only cells marked during this frame are cleared.
            clearDirtyCells(g);
        }
        paintDropIndicator(g);
        paintBlocks(g);
        // The frame is repainted on every frame while the player is in row 0 or 1, and otherwise
        // only after boardChanged is set.
        if (boardChanged || actorRow[playerIndex] == 0 || actorRow[playerIndex] == 1) {
            paintFrame(g);
            boardChanged = false;
        }

        if (gameOver) {
            // Forcing an odd value makes the player visible under the game-over dialog. The return
            // of drawWrappedText is kept in hold.
            actorLives[playerIndex] = 1;
            drawSprite(g, playerIndex, actorLives[playerIndex]);
            drawDialogBox(g);
            hold = drawWrappedText(g, holdReset);
        }
    }

    private final void drawSprite(Graphics g, int i, int ids) {
        // Actors with slot -3 are not drawn, and slots 10 to 13 are drawn by paintActor instead.
        if (actorSlot[i] != -3) {
            if (actorSlot[i] >= (byte) 10 && actorSlot[i] <= (byte) 13) {
                paintActor(g, i);
            } else {
                // actorPixelX and actorPixelY hold the sub-cell offset with 8 fraction bits, so >>
                // 8 gives whole pixels. For example 0x0380 gives 3 px, and with col 2, cellWidth
                // 16 and originX 8 the base x is 43 plus spriteOffsetX.
                int x = actorCol[i] * cellWidth + (actorPixelX[i] >> 8) + originX + spriteOffsetX[actorSlot[i]];
                int y = actorRow[i] * cellHeight + (actorPixelY[i] >> 8) + originY + moveTableEight[actorSlot[i]];
                g.setClip(x, y, frameWidth[actorSlot[i]], frameHeight[actorSlot[i]]);
                // Operator precedence makes this (stunned and not slot 0) or the bonus actor. In
                // that case the beam animation replaces the normal frame. It cycles through 3
                // frames chosen by actorDelay % 3, each two cells tall, and marks the actor's cell
                // and the one above it dirty (row 0 has none above).
                if (actorStunTimer[i] > 0 && actorSlot[i] != 0 || bonusIndex == i) {
                    if (actorRow[i] != 0) {
                        cellFlags[actorCol[i]][actorRow[i] - 1] = 1;
                    }
                    cellFlags[actorCol[i]][actorRow[i]] = 1;

                    g.setClip(actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY + moveTableEight[actorSlot[i]], cellWidth, cellHeight << 1);
                    g.drawImage(this.beamImages[2], actorCol[i] * cellWidth + originX, actorRow[i] * cellHeight + originY
                            - (actorDelay[i] % 3) * (cellHeight << 1) + moveTableEight[actorSlot[i]], 20);


                } else {

                    if (frameTable[actorSlot[i]][actorState[i]][actorFacingX[i]] == 0) {
                        // Only odd values of ids are drawn, so clearing bit 0 of actorLives hides
                        // the sprite for that frame.
                        if ((ids & 0x01) > 0) {
                            if (actorSlot[i] == 0 || actorSlot[i] == 14) {
                                // Slots 0 and 14 shift left by one frame width here when
                                // bossEnraged or slot 14. The flagged branch below shifts under
                                // the opposite condition, so the two must be changed together.
                                g.drawImage(this.animFrames[0], x - (!bossEnraged && actorSlot[i] != 14 ? 0 : frameWidth[actorSlot[i]]), y - frameCounts[actorSlot[i]][actorState[i]][actorFacingX[i]] * frameHeight[actorSlot[i]], 20);
                            } else {
                                if (gameMode2 == 1) {
                                    // The dirty area starts hitOffset cells left of and above the
                                    // actor. It gains one extra column or row while the actor sits
                                    // between cells, e.g. hitWidth 2 at a 5 px offset marks 3
                                    // columns.
                                    markDirtyRect(actorCol[i] - hitOffsetX[actorSlot[i]], actorRow[i] - hitOffsetY[actorSlot[i]], hitWidth[actorSlot[i]] + (actorPixelX[i] >> 8 == 0 ? 0 : 1),
                                            hitHeight[actorSlot[i]] + (actorPixelY[i] >> 8 == 0 ? 0 : 1));
                                }

                                g.drawImage(this.animFrames[1], x, y - frameCounts[actorSlot[i]][actorState[i]][actorFacingX[i]] * frameHeight[actorSlot[i]], 20);
                            }
                        }
                    } else {
                        if ((ids & 0x01) > 0) {
                            if (actorSlot[i] == 0 || actorSlot[i] == 14) {
                                drawSpriteImage(g, i, x - (!bossEnraged && actorSlot[i] != 14 ? frameWidth[actorSlot[i]] : 0), y, this.animFrames[0]);

                            } else {
                                if (gameMode2 == 1) {
                                    markDirtyRect(actorCol[i] - hitOffsetX[actorSlot[i]], actorRow[i] - hitOffsetY[actorSlot[i]], hitWidth[actorSlot[i]] + (actorPixelX[i] >> 8 == 0 ? 0 : 1),
                                            hitHeight[actorSlot[i]] + (actorPixelY[i] >> 8 == 0 ? 0 : 1));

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
        GraphicsHelper.getDirectGraphics(g).drawImage(img, x, y - frameCounts[actorSlot[i]][actorState[i]][actorFacingX[i]]
                * frameHeight[actorSlot[i]], 20, 8192);
    }

    private final void drawGrid(Graphics g) {
        int numCol = 0;
        // The grid is 9 columns by 11 rows; cellFlags and cellModes are indexed [column][row].
        for (int ry = originY, rx, i = 0; i < 11; ry += cellHeight, ++i) {
            rx = originX;
            for (numCol = 0; numCol < 9; rx += cellWidth, ++numCol) {
                // Only dirty cells with a non-zero mode are repainted. Mode 1 cells are cleaned
                // here; other modes keep their flag for clearDirtyCells, which resets it only when
                // gameMode2 is 1.
                if (cellFlags[numCol][i] == 1 && cellModes[numCol][i] != 0) {
                    if (cellModes[numCol][i] == 1) {
                        cellFlags[numCol][i] = 0;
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
                        g.drawImage(cellImages[caseCode], rx, ry - 13 * cellHeight, 0);
                    } else {
                        // The tile value picks the row of the vertical strip, e.g. tile 4 with
                        // cellHeight 16 draws the image 64 px higher so only that row shows
                        // through the clip.
                        g.drawImage(cellImages[caseCode], rx, ry - tileMap[numCol][i] * cellHeight, 0);
                    }

                }
            }
        }

    }

    private final void clearDirtyCells(Graphics g) {

        int numCol = 0;
        g.setColor(0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int ry = originY, rx, i = 0; i < 11; ry += cellHeight, ++i) {
            rx = originX;
            for (numCol = 0; numCol < 9; rx += cellWidth, ++numCol) {
                // Cells that are not fully covered get the uncovered part cleared
                if (cellFlags[numCol][i] == 1 && cellModes[numCol][i] != 1) {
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
                    cellFlags[numCol][i] = 0;
                }
            }
        }

    }


}
