/*
 * Holds two players built from resource bytes: a looping MIDI music player and a WAV shot player.
 * loadMusic and loadSfx each release the other player before building their own, so only the most
 * recently loaded kind stays prepared. soundEnabled is fixed at construction from the saved
 * volume; playMusic and restartSfx do nothing while it is false, while stopMusic always stops. A
 * non-empty musicData or sfxData array is reused, and otherwise the resource is read afresh on
 * each load.
 */
package unnamed;

import ZalraTix.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {

  public byte[] sfxData;
  public Player sfxPlayer;
  public byte[] musicData;
  public Player musicPlayer;
  public int currentTrack = 0;
  public boolean soundEnabled;

  /**
   * Builds the music player at once; a saved volume of 1, the initRecords default, enables sound,
   * while 0 leaves it off for the life of this object.
   */
  public SoundPlayer(main parent) {
    loadMusic();
    GameClock.elapsedMillis();

    if (parent.getSavedVolume() > 0) {
      this.soundEnabled = true;
    } else {
      this.soundEnabled = false;
    }
  }

  public final void setTrack(int trackIndex) {
    if (this.currentTrack != trackIndex) {
      this.currentTrack = trackIndex;
    }
  }

  /**
   * loadSfx must have built the player first, as startNewGame and loadAndShow do; a media error
   * just skips the shot.
   */
  public final void restartSfx() {
    try {
      if (!this.soundEnabled) {
        return;
      }
      this.sfxPlayer.stop();
      this.sfxPlayer.start();
    } catch (MediaException mediaError) {
      return;
    }
  }

  public final void playMusic() {
    if (!this.soundEnabled) {
      return;
    }
    try {
      this.musicPlayer.start();
    } catch (MediaException mediaError) {
    }
  }

  public final void stopMusic() {
    try {
      this.musicPlayer.stop();
    } catch (MediaException mediaError) {
    }
  }

  /**
   * Copies the stream byte by byte until -1; a missing resource fails with a runtime exception,
   * which the loaders rethrow.
   */
  public final byte[] readResource(String resourceName) throws Exception {
    InputStream inStream = this.getClass().getResourceAsStream(resourceName);
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);
    int nextByte = 0;

    do {
      nextByte = inStream.read();

      if (nextByte == -1) {
        break;
      }
      outStream.write(nextByte);
    } while (true);

    inStream.close();
    byte[] resultBytes = outStream.toByteArray();
    outStream.close();

    return resultBytes;
  }

  public final byte[] getMusicData() throws Exception {
    if (this.musicData != null && this.musicData.length > 0) {
      return this.musicData;
    } else {
      return this.readResource("/Ghostbusters.mid");
    }
  }

  public final byte[] getSfxData() throws Exception {
    if (this.sfxData != null && this.sfxData.length > 0) {
      return this.sfxData;
    } else {
      return this.readResource("/SFX_Shot.wav");
    }
  }

  /**
   * Media and I/O errors are swallowed and can leave the player missing or not prefetched.
   */
  public final void loadSfx() {
    try {
      if (this.musicPlayer != null) {
        this.musicPlayer.deallocate();
      }

      InputStream inStream = new ByteArrayInputStream(this.getSfxData());
      this.sfxPlayer = Manager.createPlayer(inStream, "audio/x-wav");
      this.sfxPlayer.realize();
      this.sfxPlayer.prefetch();
    } catch (IOException ioError) {
    } catch (MediaException mediaError) {
    } catch (RuntimeException runtimeError) {
      throw runtimeError;
    } catch (Exception error) {
      // any other failure is passed on unchecked
      throw new RuntimeException(error.toString());
    }
  }

  /**
   * Also runs from showMainMenu, so each return to the menu rebuilds the music player and releases
   * the shot player.
   */
  public final void loadMusic() {
    try {
      if (this.sfxPlayer != null) {
        this.sfxPlayer.deallocate();
      }

      InputStream inStream = new ByteArrayInputStream(this.getMusicData());
      this.musicPlayer = Manager.createPlayer(inStream, "audio/midi");
      this.musicPlayer.realize();
      // the music loops until stopMusic; a player left to reach its end is closed by the host
      this.musicPlayer.setLoopCount(-1);
      this.musicPlayer.prefetch();
    } catch (IOException ioError) {
    } catch (MediaException mediaError) {
    } catch (RuntimeException runtimeError) {
      throw runtimeError;
    } catch (Exception error) {
      // any other failure is passed on unchecked
      throw new RuntimeException(error.toString());
    }
  }
}
