/*
 * Holds statics shared by the key classes: the soft-key commands and ids read by CommandCanvas and
 * the canvas KeyRepeater drives. startDelayed runs a Thread's run() on a new Timer's thread after
 * 10 ms instead of calling start.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Command;

public class ThreadStarter {
  public static Command rightSoftCommand;
  public static Command leftSoftCommand;
  public static int RIGHT_SOFT_KEY_ID = 2;
  public static int LEFT_SOFT_KEY_ID = 1;
  public static GameCanvas activeCanvas;

  static {
    new CommandCanvas(null);
    new Hashtable();
    new Hashtable();
  }

  public static void startDelayed(Thread threadToStart) {
    new Timer().schedule(new ThreadRunTask(threadToStart), 10);
  }
}
