/*
 * Turns the two soft-key commands from ThreadStarter into key events. commandAction picks the key
 * id, postKey stores it in a static field and starts a KeyRepeater thread, and that thread presses
 * and releases the soft key on ThreadStarter.activeCanvas. Other commands are ignored, and paint
 * draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class CommandCanvas extends Canvas implements CommandListener
{

  private CommandCanvas()
  {
  }

  /**
   * Synchronized so two commands cannot change pendingSoftKey before each repeater has copied it;
   * any exception is printed, not passed on.
   */
  public final synchronized void commandAction(Command command, Displayable displayable)
  {

    try
    {


      if (command == ThreadStarter.rightSoftCommand)
      {
        postKey(ThreadStarter.RIGHT_SOFT_KEY_ID);

      }
      else if (command == ThreadStarter.leftSoftCommand)
      {

        postKey(ThreadStarter.LEFT_SOFT_KEY_ID);

      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  public static int pendingSoftKey;


  /**
   * The code goes through a static field that the KeyRepeater copies before its thread starts.
   */
  public final void postKey(int softKey)
  {

    pendingSoftKey = softKey;

    KeyRepeater keyRepeater = new KeyRepeater(this);
    new Thread(keyRepeater).start();

  }

  public final void paint(Graphics g)
  {

  }

  public CommandCanvas(ThreadRunTask task)
  {
    this();
  }

}
