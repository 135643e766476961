package unnamed;

import ZalraTix.main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable, PauseListener {

    public short originX, originY;
    public byte cellWidth, cellHeight;

    public main game;
    public boolean needsRedraw;
    public boolean boardChanged;
    public short[] cellFlags2;
    public short levelIndex;
    public short cursorY;
    public byte worldIndex;
    public boolean loaded;
    public short lastEvent;
    public byte animOffsetX, animOffsetY;
    public short[] actorFacingX;
    public short[] actorDelay;
    public byte[] actorSlot;
    public byte[] actorCol, actorRow;
    public byte[] actorState;
    public byte[] actorHomeCol, actorHomeRow;
    public byte[] actorFlags;
    public byte[] actorBlinkTimer;
    public short[] actorPixelX, actorPixelY;
    public byte[] actorCounter;
    public byte playerState, col;
    public int[] actorLives;
    public byte[][] animTicksPerFrame;
    public short collectedMask;
    public byte ammo;
    public byte difficulty;
    public byte slotCount;
    public byte playerIndex;
    public static Image bannerImage;
    public int elapsedTime;
    public byte blinkPhase2;
    public byte deathTimer;
    public byte animStep;
    public short score;
    public int actorMode;
    public byte[] dialogueFlags;
    public Image portrait;
    public boolean levelComplete;
    public boolean textShowing;
    public String message;
    public int textOffset;
    public byte cameraShake;
    public byte coinCount;
    public boolean bossEnraged;
    public short bossX;
    public byte baseCol, baseRow;
    public byte bossHealth;
    public byte animX;
    public byte animXBase;
    public byte animYBase;
    public byte animY;

    public byte animPhase;
    public short killCount;
    public byte[] colorBytes;
    public byte levelStep;
    public byte bossKills;
    public byte[] backupCounts;
    public boolean paused = false;

    public final void drawLevelBanner(Graphics g) {
        g.setColor(2046820352);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(0, 1, 16));
        g.setColor(16777181);
        g.drawString(Resources.texts[86 + worldIndex], getWidth() >> 1, 2, 17);
        g.setFont(Font.getFont(0, 1, 0));
        int fontH = g.getFont().getHeight();
        // bannerImage is a vertical strip of 15 equal frames, and one frame is clipped out of it.
        int bannerPartH = bannerImage.getHeight() / 15;
        int bannerPartW = bannerImage.getWidth();
        // This centres the frame together with room for four digits. Subtraction binds before the
        // shift, so this is (width - total) / 2.
        int bx = getWidth() - (bannerPartW + g.getFont().charWidth('0') * 4) >> 1;
        int by = getHeight() - bannerPartH >> 1;
        g.setClip(bx, by, bannerPartW, bannerPartH);
        // Shifting the image up three frame heights puts its fourth frame inside the clip.
        g.drawImage(bannerImage, bx, by - 3 * bannerPartH, 20);
        g.setClip(0, 0, getWidth(), getHeight());
        Object[] params = new Object[1];
        params[0] = new Integer(ammo);
        // The ammo count is drawn one cell width right of the frame's left edge, with its bottom
        // aligned to the frame.
        drawFormatted(g, Resources.texts[146], params, bx + cellWidth, by + (bannerPartH - fontH), 20);
        params = null;
        int hudBottomMargin;
        hudBottomMargin = 2;
        int hudY = getHeight() - getHudHeight(g, true) - hudBottomMargin;
        drawHud(g, hudY, true);
    }

    private final void drawCursor(Graphics g) {
        g.setColor(22, 89, 0);
        int cellX = this.originX + this.cellWidth * (this.animStep % 9);
        int cellY = this.originY + this.cellHeight * (byte)(this.animStep / 11);
        g.fillRect(cellX, cellY, this.cellWidth, this.cellHeight);
        // Steps 0 to 99 each fill one cell; the hundredth call hands over to state 1 and restarts
        // the count.
        if (this.animStep >= 99) {
            this.deathTimer = 1;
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
    private final void tickEnemy() {
        this.animStep =(byte)( this.animStep + 1);
        if (this.animStep > 65) {
            this.deathTimer = 30;
            this.animStep = 0;
        } else if (this.animStep > 55) {
            this.actorSlot[0] = -1;
        } else if (this.animStep > 50) {
            this.actorSlot[0] =(byte) 13;
        } else if (this.animStep > 40) {
            this.actorSlot[0] =(byte) 12;
        } else if (this.animStep > 20) {
            this.actorSlot[0] =(byte) 11;
        }

       updateActor(this.playerIndex);
       updateSlot(this.playerIndex);
        // The slot indexes animTicksPerFrame, so actor 0 is animated only while it has one.
        if (this.actorSlot[0] != -1) {
            updateActor(0);
            // Facing flips once the delay passes the frame length of the current slot and state. A
            // length of 3 flips on every fifth tick.
            if (this.actorDelay[0] > (int)this.animTicksPerFrame[this.actorSlot[0]][this.actorState[0]]) {
                this.actorFacingX[0] = this.actorFacingX[0] == 0 ? (short)1 : 0;
                this.actorDelay[0] = 0;
            } else {
                this.actorDelay[0] =(short) (this.actorDelay[0] + 1);
            }
        }

        this.needsRedraw = true;
    }

    private final void drawEnemies(Graphics g) {
        drawGrid(g);
        if (this.actorSlot[0] != -1) {
            drawBlinkLight(g);
            paintActor(g, 0);
        }
        drawSprite(g,(int) this.playerIndex, this.actorLives[(int)this.playerIndex]);
    }

    private final void updatePlayerAnimation(Graphics g) {
        g.setColor(0);
        // On the first frame after a completed level, the whole grid and the top 14-pixel strip
        // are cleared once before the spiral starts.
        if (this.levelComplete) {
            markDirtyRect(0, 0, 9, 11);
            markBlockedRect(0, 0, 9, 11, false, false);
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
            this.levelIndex = cursorY;
            // actorMode is held at -1 while the stage loads and its events run, then restored at
            // the end.
            int mode = this.actorMode;
            this.actorMode = -1;
            // playerState and col carry the start cell, column 4 row 10, into the player's
            // position, the home cell and the saved start cell.
            this.playerState = 4;
            this.col = 10;
            this.actorState[(int)this.playerIndex] = 0;
            this.actorHomeCol[(int)this.playerIndex] = this.actorCol[(int)this.playerIndex] = this.playerState;
            this.actorHomeRow[(int)this.playerIndex] = this.actorRow[(int)this.playerIndex] = (byte)this.col;
            this.actorPixelX[(int)this.playerIndex] = this.actorPixelY[(int)this.playerIndex] = 0;

            this.needsRedraw = true;
            this.boardChanged = true;
            this.loaded = false;
            markDirtyRect(0, 0, 9, 11);

            this.deathTimer = 0;
            this.lastEvent = this.levelIndex;
            this.animOffsetX =(byte) (this.playerState);
            this.animOffsetY =(byte) (this.col);

            for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
                this.actorSlot[i] =(byte) -1;
            }

            for (byte i = 0; i < 24; i =(byte) (i + 1)) {
                this.dialogueFlags[i] = -1;
            }

            loadStage(this.levelIndex);
            triggerTileEvent();
            refreshState();

            this.actorMode = mode;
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
        g.setFont(Font.getFont(0, 0, 0));
        int step = g.getFont().getHeight();
        // bossHealth 0 to 3 picks the line; any other value formats texts[12] with an empty
        // string.
        switch(this.bossHealth) {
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
        g.setFont(Font.getFont(0, 1, 16));
        // The title and the rank blink: they show only while blinkPhase2 is above 4.
        if (this.blinkPhase2 > 4) {
            g.drawString(Resources.texts[9], getWidth() >> 1, 2, 17);
        }

        g.setColor(16777215);
        g.setFont(Font.getFont(0, 0, 0));
        int step = g.getFont().getHeight();
        g.drawString(Resources.texts[10], getWidth() >> 1, (getHeight() >> 1) - step * 2, 17);
        // The rank and the prompt appear only once score has reached killCount.
        if (this.score == this.killCount) {
            byte rank;
            // rank is the first index whose threshold killCount reaches, or 9 when none does, so
            // texts 135 to 144 are used.
            for(rank = 0; rank < 9 && this.killCount < Resources.scoreThresholds[rank]; ++rank) {
            }

            if (this.blinkPhase2 > 4) {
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
        g.setFont(Font.getFont(0, 0, 8));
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
        // A cameraShake of 0 shows the portrait, 6 pixels from the left and centred vertically.
        // drawWrappedText uses the same test to move the text past it.
        if (this.cameraShake == 0) {
            line0Height = this.portrait.getHeight();
            int blitX = spaceWidth;
            int blitY = y + (bgHeight - line0Height >> 1);
            spaceWidth = (short)this.portrait.getWidth();
            g.setClip(blitX, blitY, spaceWidth, line0Height);
            g.drawImage(this.portrait, blitX, blitY, 20);
        }

    }

    // Draws up to three word-wrapped lines of the message from the given offset;
    // returns the offset of the next page, or -1 when the text is finished
    private final int drawWrappedText(Graphics g, int offset) {
        int left = 12;
        int textHints = 20;
        if (this.cameraShake == 0) {
            // The margin is the portrait width plus 6 pixels on each side, matching drawDialogBox.
            left = this.portrait.getWidth() + 6 + 6;
        }

        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(Font.getFont(0, 0, 8));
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
        this.textOffset = 0;
        if (this.message == "") {
            // -1 is the same finished marker that drawWrappedText returns, so no page is drawn.
            this.textOffset = -1;
        }

        this.textShowing = true;
    }
    private final void endText() {
        this.textShowing = false;
        this.needsRedraw = true;

        // The whole 9 by 11 grid is repainted so the area under the box is restored.
        markDirtyRect(0, 0, 9, 11);
    }

    private final boolean triggerTileEvent() {
        // A dialogue starts only for a level with a dialogue index, a passing setCellKindsCheck
        // and a boss that is not enraged.
        if (Resources.dialogueIndex[this.worldIndex][this.levelIndex] != -1 && setCellKindsCheck(this.levelIndex) &&
                !this.bossEnraged) {
            startLevel(this.worldIndex, this.levelIndex, -1, -1);
            this.deathTimer = 23;
            this.message = Resources.dialogueTexts[Resources.dialogueIndex[this.worldIndex][this.levelIndex]];
            this.cameraShake = Resources.dialogueShake[this.worldIndex][Resources.dialogueIndex[this.worldIndex][this.levelIndex]];
            startText(0);
            // With an empty message, the board update and the goal check below still run, as if no
            // dialogue existed.
            if (this.message != "") {
                return true;
            }
        }

        updateBoard();
        return checkGoalsFilled();
    }



    /**
     * Byte 0 holds flagByte plus one, so loadState can treat 0 as no saved game. Layout: 1 world;
     * 2-3 lastEvent; 4-5 start cell; 6-7 collectedMask; 8 ammo; 9 difficulty; 10 coins; 11 the
     * player's counter; 12-15 elapsedTime; 16 enraged flag; 17-20 colorBytes; 21 bossKills; 22
     * levelStep; 23-24 bossX; 25-26 base cell; 27-28 killCount; from 29 on, cellFlags2.
     */
    public final void saveState(byte[] data) {
        data[0] =(byte) (game.flagByte + 1);
        data[1] =(byte) (this.worldIndex);
        this.game.writeShort(this.lastEvent, data, 2);
        data[4] = (byte)(this.animOffsetX);
        data[5] =(byte) (this.animOffsetY);
        this.game.writeShort(this.collectedMask, data, 6);
        data[8] = (byte)this.ammo;
        data[9] = (byte)this.difficulty;
        data[10] = (byte)this.coinCount;
        data[11] = (byte) this.actorCounter[this.playerIndex];
        this.game.writeInt(this.elapsedTime, data, 12);
        data[16] =(byte) (this.bossEnraged ? 1 : 0);
        data[17] = (byte)this.colorBytes[0];
        data[18] = (byte)this.colorBytes[1];
        data[19] = (byte)this.colorBytes[2];
        data[20] = (byte)this.colorBytes[3];
        data[21] = (byte)this.bossKills;
        data[22] = (byte)this.levelStep;
        this.game.writeShort(this.bossX, data, 23);
        data[25] = (byte)this.baseCol;
        data[26] = (byte)this.baseRow;
        this.game.writeShort(this.killCount, data, 27);

        // Each entry takes two bytes, over the sum of the four slotCounts. The array must hold at
        // least 29 plus twice that sum; a sum of 40 needs 109 bytes.
        for(int i = 0; i < Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]; ++i) {
            this.game.writeShort(this.cellFlags2[i], data, 29 + (i << 1));
        }

    }
    public final void loadState(byte[] data) {
        if (data[0] != 0) {
            this.worldIndex = (byte)data[1];
            this.lastEvent = this.game.readShort(data, 2);
            this.animOffsetX =(byte) data[4];
            this.animOffsetY = (byte)data[5];
            this.elapsedTime = this.game.readInt(data, 12);

            for(int i = 0; i < Resources.slotCounts[0] + Resources.slotCounts[1] + Resources.slotCounts[2] + Resources.slotCounts[3]; ++i) {
                this.cellFlags2[i] =(short) this.game.readShort(data,(int) (29 + (i << 1)));
            }

            // This maps the stored flagByte plus one back: 1 restores flagByte 0 and 3 restores 2.
            // A 2 leaves flagByte as it is.
            if (data[0] == 1) {
                game.flagByte = 0;
            } else if (data[0] == 3) {
                game.flagByte = 2;
            }

            this.loaded = true;
            // The fields below are read after restartLevel, so they hold the saved values even if
            // restartLevel sets them.
            this.restartLevel(this.playerIndex, (int)this.worldIndex,1,0);
            this.collectedMask =(short) this.game.readShort(data, 6);
            this.ammo =(byte) data[8];
            this.difficulty =(byte) data[9];
            this.coinCount =(byte) data[10];
            this.actorCounter[this.playerIndex] = (byte)data[11];
            this.bossEnraged = data[16] == 1;
            this.killCount = (short)this.game.readShort(data, 27);
            this.colorBytes[0] = (byte)data[17];
            this.colorBytes[1] = (byte)data[18];
            this.colorBytes[2] = (byte)data[19];
            this.colorBytes[3] = (byte)data[20];
            this.bossKills =(byte)data[21];
            this.levelStep = (byte)data[22];
            this.bossX =(short)this.game.readShort(data, 23);
            this.baseCol = data[25];
            this.baseRow = data[26];

            // backupCounts keeps the counts as loaded, before the refill below may replace them.
            for(byte i = 0; i < 4; i =(byte) (i + 1)) {
                this.backupCounts[i] = this.colorBytes[(int)i];
            }

            // All four colour counts at zero means the current level step is used up. Outside
            // world 0, the next step is then loaded from the levelSlots tables.
            if (this.colorBytes[0] + this.colorBytes[1] + this.colorBytes[2] + this.colorBytes[3] == 0) {
                if (this.worldIndex == 0) {
                    return;
                }

                for(byte i = 0; i < 4; i =(byte) (i + 1)) {
                    this.colorBytes[(int)i] = Resources.levelSlots[(int)this.bossKills][(int)this.levelStep][i];
                }

                this.cursorY = this.levelIndex = Resources.levelStartIndex[(int)this.bossKills][(int)this.levelStep];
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
                    this.deathTimer = 34;
                    this.needsRedraw = true;
                } else {
                    this.deathTimer = 33;
                    // The player's old home cell is kept in playerState and col before the home is
                    // overwritten below, so these two lines must come first.
                    this.playerState = (byte)this.actorHomeCol[(int)this.playerIndex];
                    this.col = (byte)this.actorHomeRow[(int)this.playerIndex];
                    this.actorHomeCol[(int)this.playerIndex] = this.actorCol[(int)this.playerIndex] =(byte) 0;
                    this.actorHomeRow[(int)this.playerIndex] = this.actorRow[(int)this.playerIndex] =(byte) 6;
                    this.actorPixelX[(int)this.playerIndex] = this.actorPixelY[(int)this.playerIndex] =(short) 0;
                    this.actorFlags[(int)this.playerIndex] =(byte) 2;
                    this.actorLives[(int)this.playerIndex] =(byte) 1;
                    this.actorBlinkTimer[(int)this.playerIndex] =(byte) 0;
                    this.endSelection();
                    collectedMask =(short)(collectedMask| 4);
                    this.animStep =(byte)(0);
                }
            }

        }
    }
    private final void checkGameOver() {
        // Negative ammo is clamped to 0 and starts state 6 with a full redraw.
        if (ammo < 0) {
            ammo = 0;
            markDirtyRect(0, 0, 9, 11);
            needsRedraw = true;
            boardChanged = true;
            deathTimer = 6;
            blinkPhase2 =(byte)( 0);
        }
    }


    public final int getGameAction(int keyCode) {
        // Only codes -1 to -11 are mapped here. -10 also yields FIRE, because normalizeKey turns
        // -5 into -10; other codes in that range pass through unchanged.
        return keyCode <= -1 && keyCode >= -11 ? (keyCode == BaseCanvas.KEY_UP ? UP : (keyCode == KEY_DOWN ? DOWN : (keyCode == KEY_LEFT ? LEFT : (keyCode == KEY_RIGHT ? RIGHT : (keyCode == KEY_FIRE ? FIRE : (keyCode == -10 ? FIRE : keyCode)))))) : super.getGameAction(keyCode);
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
            this.paused = true;
            hideNotify();
            this.paused = false;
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
                || !main.autoPauseEnabled || (main.autoPauseEnabled && paused);

        if (shouldPause) {
            stopGame();
        }
    }

    public final void onResume() {
        // This goes through showNotify so the same debounce applies.
        showNotify();
    }

    public final void onPause() {
        hideNotify();
    }

    public final void keyPressed(int keyCode) {
        handleKey(normalizeKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey2(normalizeKey(keyCode));
    }

    public final int normalizeKey(int keyCode) {
        switch (keyCode) {
            // -5 is remapped to -10, which getGameAction reads as FIRE; the fall into default does
            // nothing.
            case -5:
                keyCode = -10;

            default :
        }
        return keyCode;
    }
}
