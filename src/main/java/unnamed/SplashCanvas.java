/*
 * Shows loading progress: paint clears to black, draws text entry 46 centred and a bar whose red
 * fill grows with loadProgress. A repaint loop reschedules run() through callSerially and repaints
 * only when loadProgress has changed. showNotify registers the canvas as pause listener and
 * restarts the loop, and paint also adds gaps of over a second to GameClock.epochOffset so
 * elapsedMillis leaves them out.
 */
package unnamed;

import ZalraTix.main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Loading-progress canvas. While shown it is the pause listener, and it repaints through
 * callSerially for as long as repaintThread is set.
 */
public class SplashCanvas extends GameCanvas implements Runnable, PauseListener {

  public Thread repaintThread;
  public Display display;
  public main midlet;
  /**
   * Starts at -1 so the first run() always repaints, since loadProgress starts at 0.
   */
  public static int shownProgress = -1;
  /**
   * A percentage: main.loadStrings adds 5 twice, and main.showIntro waits for it to reach 100.
   */
  public static int loadProgress = 0;
  /**
   * True only while showNotify calls hideNotify, which forces the old loop to stop.
   */
  public boolean restarting = false;

  public SplashCanvas(main parent) {
    super();
    GameClock.elapsedMillis();
    this.midlet = parent;
    this.display = Display.getDisplay(parent);
  }

  /**
   * Word-wraps at spaces and returns the y below the last line. Anchor bit 1 (HCENTER) draws each
   * line at half width and wraps from x 0. An empty string still advances one line.
   */
  private final int drawWrappedText(Graphics gfx, String content, int startX, int startY, int anchor) {
    int canvasWidth = this.getWidth();

    Font textFont = gfx.getFont();
    int fontHeight = textFont.getHeight();
    char[] charBuffer = new char[content.length()];
    content.getChars(0, content.length(), charBuffer, 0);
    int currentX;

    if ((anchor & 1) > 0) {
      currentX = 0;
      startX = 0;
    } else {
      currentX = startX;
    }

    int currentY = startY;
    int lineStart = 0;
    int currentOffset = 0;

    do {
      int wordWidth = 0;
      int wordStart = currentOffset;

      // Each word's width includes its trailing space.
      while (currentOffset < charBuffer.length) {
        char currentChar = charBuffer[currentOffset];
        if (currentChar == ' ') {
          wordWidth += textFont.charWidth(currentChar);
          ++currentOffset;
          break;
        }
        wordWidth += textFont.charWidth(currentChar);
        ++currentOffset;
      }

      // The last word always takes the else branch, so the final line is always drawn.
      if (currentX + wordWidth <= canvasWidth && currentOffset != charBuffer.length) {
        currentX += wordWidth;
      } else {
        // A word that overflows is pushed back to start the next line, unless it starts this one.
        if (currentX + wordWidth > canvasWidth && wordStart > lineStart) {
          currentOffset = wordStart;
        }
        if ((anchor & 1) > 0) {
          // Anchor 17 is HCENTER with TOP, so lines centre on half the canvas width.
          gfx.drawChars(charBuffer, lineStart, currentOffset - lineStart, (this.getWidth() >> 1), currentY, anchor);
        } else {
          gfx.drawChars(charBuffer, lineStart, currentOffset - lineStart, startX, currentY, anchor);
        }
        currentY += fontHeight;
        currentX = startX;
        lineStart = currentOffset;
      }
    } while (currentOffset < charBuffer.length);

    return currentY;
  }

  public final void handleSoftKey(int keyCode) {
  }

  /**
   * Layout is scaled from a 176 by 208 design; on a 240 by 320 screen the bar starts at x 49 and y
   * 227 after integer division.
   */
  public final void paintLoadingBar(Graphics gfx) {
    int screenWidth = this.getWidth();
    int screenHeight = this.getHeight();
    int barX = 36 * screenWidth / 176;
    int barY = 148 * screenHeight / 208;
    int barWidth = 104 * screenWidth / 176;
    int barHeight = 14 * screenHeight / 208;
    // Reduces to loadProgress * width / 176, so at 100 percent on a 176-wide screen the fill is
    // 100 px inside the 104 px bar, leaving a 2 px border each side.
    int progressWidth = 100 * loadProgress / 100 * screenWidth / 176;
    int progressHeight = 10 * screenHeight / 208;

    gfx.setColor(0);
    gfx.fillRect(0, 0, screenWidth, screenHeight);

    // Only the black background is drawn until the strings are loaded.
    if (Resources.texts == null || Resources.texts[46] == null && Resources.texts[47] == null) {
      return;
    }

    gfx.setColor(16777215);
    gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    int fontHeight = gfx.getFont().getHeight();
    if (Resources.texts != null && Resources.texts[46] != null) {
      // Anchor 17 centres each line; the text starts one font height above the middle of the
      // screen.
      this.drawWrappedText(gfx, Resources.texts[46], screenWidth >> 1, (screenHeight >> 1) - fontHeight, 17);
    }

    gfx.fillRect(barX, barY, barWidth, barHeight);
    gfx.setColor(16711680);
    gfx.fillRect(38 * screenWidth / 176, 150 * screenHeight / 208, progressWidth, progressHeight);
  }

  public final void startRepaintLoop() {
    this.repaintThread = new Thread(this);
    ThreadStarter.startDelayed(this.repaintThread);
    GameClock.elapsedMillis();
  }

  /**
   * Clearing repaintThread ends the callSerially loop at the next run().
   */
  public final void stopRepaintLoop() {
    this.repaintThread = null;
    System.gc();
  }

  /**
   * The first call comes from startDelayed on a timer thread, and later ones from the display's
   * serial queue; clearing repaintThread stops the loop.
   */
  public final void run() {
    if (this.repaintThread == null) {
      return;
    }

    if (shownProgress != loadProgress) {
      shownProgress = loadProgress;
      this.repaint();
      // serviceRepaints forces the paint to finish before the next callSerially is queued.
      this.serviceRepaints();
    }

    this.display.callSerially(this);
  }

  public final void paint(Graphics gfx) {
    long currentTime = GameClock.elapsedMillis();
    if (GameClock.lastFrameMillis != 0) {
      long timeDiff = currentTime - GameClock.lastFrameMillis;
      // A gap of over a second, such as 2500 ms between paints, is added to epochOffset, so later
      // elapsedMillis values are 2500 ms lower.
      if (timeDiff > 1000) {
        GameClock.epochOffset += timeDiff;
      }
    }

    GameClock.lastFrameMillis = currentTime;
    this.paintLoadingBar(gfx);
  }

  /**
   * Registers as listener even when it returns early; a startApp within 250 ms means this show was
   * already handled.
   */
  public final void showNotify() {
    main.pauseListener = this;
    if (System.currentTimeMillis() - main.lastStartAt < main.MIN_INTERVAL_MS) {
      return;
    }

    main.lastShownAt = System.currentTimeMillis();
    // stop a repaint loop that may still be running before starting a new one
    if (System.currentTimeMillis() - main.lastSwitchAt >= main.MIN_INTERVAL_MS && main.autoPauseEnabled) {
      this.restarting = true;
      this.hideNotify();
      this.restarting = false;
    }

    this.startRepaintLoop();
  }

  /**
   * Skipped within 250 ms of pauseApp. Because autoPauseEnabled is true, the loop stops only when
   * this canvas was just switched away from or showNotify is restarting it.
   */
  public final void hideNotify() {
    if (System.currentTimeMillis() - main.lastPauseAt < main.MIN_INTERVAL_MS) {
      return;
    }

    main.lastHiddenAt = System.currentTimeMillis();
    boolean isTransitioning = main.previousDisplayable == this
        && System.currentTimeMillis() - main.lastSwitchAt < main.MIN_INTERVAL_MS;

    if (isTransitioning || !main.autoPauseEnabled
        || main.autoPauseEnabled && this.restarting) {
      this.stopRepaintLoop();
    }
  }

  public final void onResume() {
    this.showNotify();
  }

  public final void onPause() {
    this.hideNotify();
  }

  public final void keyPressed(int keyCode) {
    this.handleSoftKey(this.mapKeyCode(keyCode));
  }

  /**
   * Fire becomes -10, which main.translateKey also reads as fire.
   */
  public final int mapKeyCode(int keyCode) {
    switch (keyCode) {
      case KEY_RIGHT_SOFT:
      case KEY_LEFT_SOFT:
        return keyCode;
      case KEY_FIRE:
        return -10;
    }

    return keyCode;
  }
}
