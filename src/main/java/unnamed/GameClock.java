package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameClock {
  public static long lastFrameMillis = 0;
  /**
   * Grows by each gap of over a second between splash paints.
   */
  public static long epochOffset = 0;

  // wall clock time minus the gaps skipped while nothing was painted
  public static long elapsedMillis() {
    return System.currentTimeMillis() - epochOffset;
  }

  public static RegionRenderer createRegionRenderer(Graphics graphics) {
    return new RegionRenderer(graphics);
  }
}
