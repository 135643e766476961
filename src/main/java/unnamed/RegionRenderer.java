/*
 * Draws a whole image through Graphics.drawRegion with a transform picked from an effect code.
 * Five codes are recognised; any other code draws with transform 0, which leaves the image
 * unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RegionRenderer {
  public Graphics graphics;

  public RegionRenderer(Graphics graphics) {
    this.graphics = graphics;
  }

  public final void drawRegionRotated(Image image, int x, int y, int anchor, int effectCode) {
    int transformType = 0;
    switch (effectCode) {
      case 8192:
        transformType = 2;
        break;
      case 16384:
        transformType = 1;
        break;
      case 90:
        transformType = 6;
        break;
      case 180:
        transformType = 3;
        break;
      case 270:
        transformType = 5;
        break;
      default:
        break;
    }

    // The source region is always the full image.
    this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformType, x, y,
        anchor);
  }
}
