package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws and updates the game world.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener
{
    public short originX;
    public short originY;
    public byte cellWidth;
    public byte cellHeight;
    public int marginLeft;
    public int leftBarY;
    public int ammoIconX;
    public int ammoIconY;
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
    public boolean needsRedraw;
    public Image digitImage2;
    public Image sliderImage;
    public Image digitImage;
    public short[] cellFlags2;
    public short levelIndex;
    public short cursorY;
    public byte worldIndex;
    public short[] actorFacingX;
    public short[] actorDelay;
    public byte[] actorSlot;
    public byte[] actorRow;
    public byte[] actorCol;
    public byte[] actorState;
    public byte[] actorHomeRow;
    public byte[] actorHomeCol;
    public byte[] actorFlags;
    public byte[] actorBlinkTimer;
    public byte[] actorStunTimer;
    public short[] actorPixelX;
    public short[] actorPixelY;
    public byte[] actorCounter;
    public byte counter;
    public byte playerState;
    public int[] actorLives;
    public byte[][] animFrameCounts;
    public byte[][] animTicksPerFrame;
    public short collectedMask;
    public byte ammo;
    public byte playerIndex;
    public byte currentBox;
    public static Image bannerImage;
    public byte blinkPhase2;
    public byte deathTimer;
    public byte col;
    public byte animStep;
    public byte[] bonusTypes;
    public byte[] keyCounts;
    public byte coinCount;
    public byte combo;
    public byte multiplier;
    public byte activeIndex;
    public byte[] colorBytes;
    public byte levelStep;
    public byte bossKills;
    public byte[] backupCounts;
    public boolean blinkPhase;
    public boolean paused = false;

    private final void paintFrame(Graphics g)
    {
        // digitImage2 is a vertical strip of 10 equal frames; each icon below clips to one frame
        // cell and shifts the image up by sh * k to show frame k.
        int w = digitImage2.getWidth();
        int sh = digitImage2.getHeight() / 10;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x52, 0x52, 0x52);
        g.fillRect(0, 0, getWidth(), originY);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(String.valueOf(coinCount), marginLeft + w + 4, leftBarY, Graphics.LEFT | Graphics.TOP);
        g.drawString(String.valueOf(ammo), ammoIconX + w + 4, ammoIconY, Graphics.LEFT | Graphics.TOP);
        g.setClip(marginLeft, leftBarY, w, sh);
        g.drawImage(digitImage2, marginLeft, leftBarY - sh, Graphics.LEFT | Graphics.TOP);
        g.setClip(ammoIconX, ammoIconY, w, sh);
        g.drawImage(digitImage2, ammoIconX, ammoIconY - (sh * 2), Graphics.LEFT | Graphics.TOP);
        // The clip covers one half of the slider image and the draw is shifted up by that half, so
        // the lower half shows as the empty track.
        g.setClip(gapX, gapY, sliderImage.getWidth(), sliderImage.getHeight() >> 1);
        g.drawImage(sliderImage, gapX, gapY - (sliderImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
        // When the blink timer modulo 6 is above 3, the bar shows one extra sixth, so the next
        // step flashes. A negative timer gives a remainder of 3 or less and takes the first
        // branch.
        if(actorBlinkTimer[playerIndex] % 6 <= 3)
        {
            // The upper half is the filled bar, clipped to actorCounter sixths of the width. For
            // example, a width of 60 and a counter of 4 give 60 - 10 * 2 = 40 pixels.
            g.setClip(
                    gapX,
                    gapY,
                    sliderImage.getWidth() - (sliderImage.getWidth() / 6) * (6 - actorCounter[playerIndex]),
                    sliderImage.getHeight() >> 1);
            g.drawImage(sliderImage, gapX, gapY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            g.setClip(
                    gapX,
                    gapY,
                    sliderImage.getWidth() - (sliderImage.getWidth() / 6) * (6 - actorCounter[playerIndex] - 1),
                    sliderImage.getHeight() >> 1);
            g.drawImage(sliderImage, gapX, gapY, Graphics.LEFT | Graphics.TOP);
        }
        // Each of bits 0 to 4 of collectedMask shows one icon, using frames 3 to 7 of the strip at
        // its own position.
        if((collectedMask & 1) > 0)
        {
            g.setClip(lane1X, lane1Y, w, sh);
            g.drawImage(
                    digitImage2,
                    lane1X,
                    lane1Y - (sh * 3),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 2) > 0)
        {
            g.setClip(lane2X, lane2Y, w, sh);
            g.drawImage(
                    digitImage2,
                    lane2X,
                    lane2Y - (sh * 4),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 4) > 0)
        {
            g.setClip(hintX, hintY, w, sh);
            g.drawImage(
                    digitImage2,
                    hintX,
                    hintY - (sh * 5),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 8) > 0)
        {
            g.setClip(infoX, infoY, w, sh);
            g.drawImage(
                    digitImage2,
                    infoX,
                    infoY - (sh * 6),
                    Graphics.LEFT | Graphics.TOP);
        }
        if((collectedMask & 16) > 0)
        {
            g.setClip(extraA, extraB, w, sh);
            g.drawImage(
                    digitImage2,
                    extraA,
                    extraB - (sh * 7),
                    Graphics.LEFT | Graphics.TOP);
        }
        // The whole screen is filled only while deathTimer is 1 or 2.
        if(deathTimer == 2 || deathTimer == 1)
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
        blocks = (byte) ((cellFlags2[getLevelOffset(worldIndex, levelIndex)] & 12288) >> 12);
        if(blocks > 0)
        {
            if(keyCounts[3 - blocks] != 0)
            {
                for(byte i = (byte) (3 - blocks); i < 3; i++)
                {
                    if(bonusTypes[i] == 0 || bonusTypes[i] == 1 || bonusTypes[i] == 2 || bonusTypes[i] == 8)
                    {
                        short clipX = (short) (originX + cellWidth * 7);
                        short clipY = (short) (originY + cellHeight * 9);
                        g.setClip(clipX + (cellWidth >> 1), clipY, cellWidth, cellHeight * 2);
                        g.drawImage(
                                bannerImage, clipX + (cellWidth >> 1), clipY - (cellHeight * 11), Graphics.LEFT | Graphics.TOP);
                        // The second banner frame is laid over the top cell only while blinkPhase
                        // is false, which makes it flash.
                        if(!blinkPhase)
                        {
                            g.setClip(clipX + (cellWidth >> 1), clipY, cellWidth, cellHeight);
                            g.drawImage(
                                    bannerImage, clipX + (cellWidth >> 1), clipY - (cellHeight * 14), Graphics.LEFT | Graphics.TOP);
                        }
                        markDirtyRect(7, 9, 2, 2);
                    }
                }
            }
        }
    }

    private final void paintDropIndicator(Graphics g)
    {
        // An activeIndex of -1 means no drop is shown. updateDrop returns early on the same value.
        if(activeIndex == -1)
        {
            return;
        }
        int x = originX + cellWidth * 4;
        markDirtyRect(4, 9, 3, 2);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int fontHeight = g.getFont().getHeight();
        Object[] params = {new Byte(backupCounts[(int) activeIndex])};
        // Resources.texts[146] takes %0 as the remaining backup count. The text is moved down by
        // cellHeight - fontHeight so it sits at the bottom of the cell.
        drawFormatted(
                g,
                Resources.texts[146],
                params,
                x + cellWidth,
                getHeight() - combo + (cellHeight - fontHeight),
                Graphics.LEFT | Graphics.TOP);
        params = null;
        // combo is the visible height in pixels, so the icon slides up from the bottom edge as
        // combo grows. digitImage is a horizontal strip with one frame of cellWidth per index.
        g.setClip(x, getHeight() - combo, cellWidth, combo);
        g.drawImage(digitImage, x - (cellWidth * activeIndex), getHeight() - combo, Graphics.LEFT | Graphics.TOP);
    }

    private final void updateDrop()
    {
        if(activeIndex == -1)
        {
            return;
        }
        needsRedraw = true;
        // The slide-out starts only when multiplier is 0, so a 30-tick cycle that has started
        // always finishes before the indicator hides.
        if(backupCounts[(int) activeIndex] <= colorBytes[(int) activeIndex] && multiplier == 0)
        {
            if(combo > 0 && multiplier == 0)
            {
                if(--combo <= 0)
                {
                    // In world 0 the indicator stays selected once it has slid out, and the
                    // level-advance code below never runs.
                    if(worldIndex == 0)
                    {
                        return;
                    }
                    activeIndex = -1;
                    combo = multiplier = 0;
                    // The next level step is loaded only when all four colorBytes have reached
                    // zero.
                    if((colorBytes[0] + colorBytes[1] + colorBytes[2] + colorBytes[3]) == 0)
                    {
                        for(byte i = 0; i < 4; i++)
                        {
                            colorBytes[i] = Resources.levelColors[bossKills][levelStep][i];
                        }
                        levelIndex = Resources.levelCells[bossKills][levelStep];
                        cursorY = levelIndex;
                        if(worldIndex != Resources.levelWorlds[bossKills][levelStep])
                        {
                            worldIndex = Resources.levelWorlds[bossKills][levelStep];
                            loadLevelData(worldIndex);
                        }
                        ++levelStep;
                        // After the last step for this bossKills value, the step wraps to 0 and
                        // deathTimer is set to 34. Otherwise deathTimer is 33 and the player is
                        // reset.
                        if(levelStep >= Resources.levelCounts[bossKills])
                        {
                            levelStep = 0;
                            deathTimer = 34;
                            needsRedraw = true;
                        }
                        else
                        {
                            deathTimer = 33;
                            // The old home row and column are saved before the lines below
                            // overwrite them with 0 and 6.
                            counter = actorHomeRow[playerIndex];
                            playerState = actorHomeCol[playerIndex];
                            actorRow[playerIndex] = actorHomeRow[playerIndex] = 0;
                            actorCol[playerIndex] = actorHomeCol[playerIndex] = (byte) 6;
                            actorPixelY[playerIndex] = actorPixelX[playerIndex] = (short) 0;
                            actorFlags[playerIndex] = (byte) 2;
                            actorLives[playerIndex] = 1;
                            endSelection();
                            // Bit 2 makes paintFrame show frame 5 at the hint position.
                            collectedMask |= 4;
                            animStep = 0;
                        }
                    }
                }
            }
        }
        else
        {
            // The indicator first slides in one pixel per call until combo equals cellWidth.
            if(combo < cellWidth)
            {
                combo++;
            }
            else if(combo == cellWidth)
            {
                // Once fully shown, multiplier counts ticks. The count is taken off at tick 10 and
                // the cycle restarts at 30, so it drops by one every 30 calls.
                if(++multiplier == 10)
                {
                    backupCounts[(int) activeIndex]--;
                }
                else if(multiplier >= 30)
                {
                    multiplier = 0;
                }
            }
        }
    }

    private final void updateSlot(int slot)
    {
        // A flags value of exactly 2 marks an animation that has finished, and it is no longer
        // updated.
        if(actorFlags[slot] == 2)
        {
            return;
        }
        // Bit 64 means stunned. Animation is frozen, and other actors jitter actorDelay through 0
        // to 2 until the stun timer reaches zero.
        if((actorFlags[slot] & 64) > 0)
        {
            if(slot != playerIndex)
            {
                needsRedraw = true;
                if(++actorDelay[slot] > 2)
                {
                    actorDelay[slot] = 0;
                }
            }
            if(--actorStunTimer[slot] == 0)
            {
                // -65 clears only bit 64 and keeps the other flag bits.
                actorFlags[slot] &= -65;
            }
            return;
        }
        actorDelay[slot]++;
        // A frame lasts animTicksPerFrame + 1 calls. For example, 2 ticks change the frame every
        // third call.
        if(actorDelay[slot] > animTicksPerFrame[(int) actorSlot[slot]][(int) actorState[slot]])
        {
            actorDelay[slot] = 0;
            actorFacingX[slot]++;
            if(actorFacingX[slot] >= animFrameCounts[(int) actorSlot[slot]][(int) actorState[slot]])
            {
                // Only flags of exactly 0 loop back to frame 0. Any other value holds the last
                // frame and sets flags to 2, so the animation plays once.
                if(actorFlags[slot] == 0)
                {
                    actorFacingX[slot] = 0;
                }
                else
                {
                    actorFacingX[slot]--;
                    actorFlags[slot] = 2;
                }
            }
            needsRedraw = true;
        }
    }

    private final void setHighlightColor(Graphics g, int index)
    {
        // The entry equal to blinkPhase2 is drawn red and every other entry yellow.
        if(blinkPhase2 == index)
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

    public final int drawWrapped(Graphics g, String format, int x, int y, int anchor)
    {
        char[] buf;
        int start = 0;
        int end = 0;
        int xc = x;
        int screenWidth = getWidth();
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        buf = new char[format.length()];
        format.getChars(0, format.length(), buf, 0);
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
                if(xc + wordWidth > screenWidth)
                {
                    // The chunk that overflowed is given back, so it is measured again at the
                    // start of the next line.
                    end = lastEnd;
                }

                if((anchor & Graphics.HCENTER) > 0)
                {
                    g.drawChars(buf, start, end - start, getWidth() >> 1, top, anchor);
                }
                else
                {
                    g.drawChars(buf, start, end - start, xc, top, anchor);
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
}
