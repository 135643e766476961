package unnamed;

/**
 * Service interface for handling pause and resume events.
 */
public interface PauseListener {

  /**
   * Invoked when the game transitions to a paused state.
   */
  void onPause();

  /**
   * Invoked when the game transitions back from a paused state.
   */
  void onResume();

}
