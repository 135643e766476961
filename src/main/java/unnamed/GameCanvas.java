/*
 * Base for full-screen canvases. The negative constants are the key codes that main.translateKey
 * and KeyRepeater deliver, and pressKey and releaseKey let other classes feed key events into a
 * canvas's keyPressed and keyReleased.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class GameCanvas extends Canvas implements CommandListener {
  public static final int KEY_LEFT_SOFT = -6;
  public static final int KEY_RIGHT_SOFT = -7;
  public static final int KEY_FIRE = -5;
  public static final int KEY_UP = -1;
  public static final int KEY_DOWN = -2;
  public static final int KEY_LEFT = -3;
  public static final int KEY_RIGHT = -4;

  public GameCanvas() {
    this.setFullScreenMode(true);
  }

  public final void pressKey(int keyCode) {
    this.keyPressed(keyCode);
  }

  public final void releaseKey(int keyCode) {
    this.keyReleased(keyCode);
  }

  public void commandAction(Command cmd, Displayable dis) {
  }
}
