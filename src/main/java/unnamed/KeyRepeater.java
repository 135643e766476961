/*
 * Copies the pending soft-key id when built, and when run presses the matching soft key on the
 * active canvas, holds it for 200 ms and releases it. Ids other than 1 and 2 do nothing, and an
 * interrupted sleep still releases the key.
 */
package unnamed;

public class KeyRepeater implements Runnable
{


  private final int softKeyId;

  public KeyRepeater(CommandCanvas parent)
  {
    this.softKeyId = CommandCanvas.pendingSoftKey;
  }


  public final void run()
  {
    GameCanvas canvas = ThreadStarter.activeCanvas;

    if (this.softKeyId == 1)
    {
      canvas.pressKey(GameCanvas.KEY_LEFT_SOFT);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      canvas.releaseKey(GameCanvas.KEY_LEFT_SOFT);
    }
    else if (this.softKeyId == 2)
    {
      canvas.pressKey(GameCanvas.KEY_RIGHT_SOFT);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      canvas.releaseKey(GameCanvas.KEY_RIGHT_SOFT);
    }


  }

}
