package unnamed;

public class KeyRepeater implements Runnable
{


  private final int keyCode;

  public KeyRepeater(CommandCanvas parent)
  {
    this.keyCode = CommandCanvas.pendingKeyCode;
  }


  /**
   * Taps a soft key on activeCanvas: press, hold 200 ms, release. Code 1 is left, code 2 is right,
   * and any other code does nothing.
   */
  public final void run()
  {
    GameCanvas canvasid = ThreadStarter.activeCanvas;

    if (this.keyCode == 1)
    {
      canvasid.pressKey(GameCanvas.KEY_LEFT_SOFT);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      canvasid.releaseKey(GameCanvas.KEY_LEFT_SOFT);
    }
    else if (this.keyCode == 2)
    {
      canvasid.pressKey(GameCanvas.KEY_RIGHT_SOFT);
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException ex)
      {
        ex.printStackTrace();
      }
      canvasid.releaseKey(GameCanvas.KEY_RIGHT_SOFT);
    }


  }

}
