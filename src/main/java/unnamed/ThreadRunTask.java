/*
 * Runs the wrapped Thread's run() on the timer thread without ever starting that Thread.
 */
package unnamed;

import java.util.TimerTask;

public class ThreadRunTask extends TimerTask {

  public final Thread target;

  public ThreadRunTask(Thread target) {
    this.target = target;
  }

  public final void run() {
    this.target.run();
  }
}
