/*
 * Boots the MIDlet and owns its saved data. The constructor schedules run() on a timer thread,
 * which shows the splash canvas, reads 148 strings and calls initGame to open the record store,
 * build the sound player, game screen and intro menu, and wait for loading to finish. The store
 * holds four records: three save slots of RECORD_SIZE bytes, each passing through the shared
 * recordBuffer, and one three-byte settings record, with recordIds mapping slot index to record
 * id. Lifecycle calls are forwarded to the current pause listener, and static timestamps shared
 * with SplashCanvas let each side skip a call made within 250 ms of its counterpart.
 */
package ZalraTix;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GameCanvas;
import unnamed.GameClock;
import unnamed.GameScreen;
import unnamed.IntroMenuCanvas;
import unnamed.KeyMapper;
import unnamed.PauseListener;
import unnamed.Resources;
import unnamed.SoundPlayer;
import unnamed.SplashCanvas;
import unnamed.ThreadStarter;

public class main extends MIDlet implements Runnable {
  /**
   * Zero until the first startApp, which uses zero to tell a first launch from a resume and then
   * stores GameClock time here.
   */
  public static long startTime = 0;
  /**
   * Set by SplashCanvas.showNotify and cleared by switchScreen when the screen being left is the
   * listener, so lifecycle calls only reach a listener that is on screen.
   */
  public static PauseListener pauseListener = null;
  /**
   * These four times pair up: startApp reads lastShownAt and pauseApp reads lastHiddenAt, both
   * written by SplashCanvas, while SplashCanvas reads lastStartAt and lastPauseAt written here.
   */
  public static long lastShownAt = 0;
  public static long lastHiddenAt = 0;
  public static long lastStartAt = 0;
  public static long lastPauseAt = 0;
  /**
   * Two matching events closer than this count as one transition; for example startApp 100 ms
   * after showNotify does not call onResume again.
   */
  public static final long MIN_INTERVAL_MS = 250L;
  /**
   * Both are written by switchScreen before the new screen is set; SplashCanvas.hideNotify
   * compares them to see that it is being switched away.
   */
  public static long lastSwitchAt = 0;
  public static Displayable previousDisplayable = null;
  public static final boolean autoPauseEnabled = true;
  public static byte flagByte = 0;
  /**
   * saveSettings ORs savedFlags and the mute bit into settings byte 2.
   */
  public static byte savedFlags = 0;
  public static boolean muted = false;
  /**
   * openStore and filterRecords tell the settings record from slot records by size alone;
   * RECORD_SIZE is 29 plus twice the sum of the four slot counts, so a sum of 10 gives 49 bytes.
   */
  public static final int SETTINGS_SIZE = 3;
  // byte size of one save slot record
  public static final int RECORD_SIZE = 29 + (Resources.slotCounts[0] + Resources.slotCounts[1]
      + Resources.slotCounts[2] + Resources.slotCounts[3] << 1);
  /**
   * Index 0 to 2 are the save slots and 3 the settings record; a zero entry means filterRecords
   * found no record for that position.
   */
  public int[] recordIds = new int[4];
  /**
   * Shared by saveRecord, loadRecord, clearRecord and reloadRecord, and copied as-is into all
   * three slots by initRecords.
   */
  public byte[] recordBuffer = new byte[RECORD_SIZE];
  /**
   * Byte 0 is the control scheme, byte 1 the volume, and byte 2 the flags, with 8 set when muted.
   */
  public byte[] settingsBuffer = new byte[SETTINGS_SIZE];
  public RecordStore recordStore;
  public Display display;
  public SplashCanvas splash;
  public IntroMenuCanvas introMenu;
  public GameScreen gameScreen;
  public Resources resources;
  public SoundPlayer sound;
  /**
   * Stays -1 until initGame reads the stored scheme; initRecords also stores -1 as the default.
   */
  public byte controlScheme = -1;
  /**
   * True only while startApp or pauseApp is inside a listener callback, so a lifecycle call made
   * from that callback takes the other branch.
   */
  public boolean inListenerCallback = false;

  public main() {
    this.resources = new Resources(this);
    // made here, before run() and startApp race to make two displays on the emulator
    this.display = Display.getDisplay(this);
    // The timer runs run() about 10 ms later on its own thread while resources.load() continues
    // here; run() polls until the text path is set.
    ThreadStarter.startDelayed(new Thread(this));
    this.resources.load();
  }

  /**
   * The store must be open before getSavedControlScheme and before SoundPlayer, whose constructor
   * reads the saved volume. This ends blocked in showIntro.
   */
  public void initGame() {
    this.openStore();
    this.controlScheme = this.getSavedControlScheme();
    this.sound = new SoundPlayer(this);
    this.gameScreen = new GameScreen(this);
    this.introMenu = new IntroMenuCanvas(this);
    this.showIntro((byte) 0);
  }

  public void onResumeHook() {
  }

  /**
   * Reached from pauseApp only during a listener callback; hides whichever screens have been
   * built.
   */
  public void pauseAll() {
    if (this.introMenu != null) {
      this.introMenu.hideNotify();
    }

    if (this.gameScreen != null) {
      this.gameScreen.hideNotify();
    }

  }

  /**
   * Music is stopped only if initGame got far enough to build the sound player; the screen
   * references are dropped afterwards.
   */
  public void destroyApp(boolean unconditional) {
    if (this.sound != null) {
      this.stopMusic();
    }
    if (this.introMenu != null) {
      this.introMenu.hideNotify();
    }

    this.introMenu = null;
    if (this.gameScreen != null) {
      this.gameScreen.hideNotify();
    }

    this.gameScreen = null;
  }

  public void resetState() {
  }

  /**
   * Reads the whole text resource into memory, then cuts it at '+' characters; the resource must
   * hold at least 148 of them, and anything after the 148th is ignored. Each entry is trimmed, so
   * "a+ b +" yields "a" and "b".
   */
  public void loadStrings() {
    System.gc();
    int start = 0;
    Resources.texts = new String[148];
    StringBuffer buffer = new StringBuffer();

    try {
      InputStream in = this.getClass().getResourceAsStream(Resources.textResourcePath);
      int read;
      while ((read = in.read()) != -1) {
        // Each byte becomes one char, with no character-set decoding.
        buffer.append((char) read);
      }
      // This step and the one at the end each add 5 to the percentage shown by the splash bar.
      SplashCanvas.loadProgress += 5;
      String content = buffer.toString();
      // entries in the text file are separated by '+'
      for (int index = 0; index < 148; ++index) {
        int end = content.indexOf("+", start);
        Resources.texts[index] = content.substring(start, end).trim();
        start = end + 1;
      }
      in.close();
    } catch (IOException e) {
    }

    System.gc();
    SplashCanvas.loadProgress += 5;
  }

  public void playShot(int soundId) {
    this.sound.restartSfx();
  }

  public void setMusicTrack(int track) {
    this.sound.setTrack(track);
  }

  public void startMusic(boolean loop, int track) {
    this.sound.playMusic();
  }

  public void stopMusic() {
    this.sound.stopMusic();
  }

  public void run() {
    this.display = Display.getDisplay(this);

    // Waits in 50 ms steps for Resources.load, running on the constructor's thread, to set the
    // path.
    while (Resources.textResourcePath == null) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
    }

    // The splash is shown before strings load so the progress bar is visible while they do;
    // initGame then runs on this thread and ends blocked in showIntro.
    this.splash = new SplashCanvas(this);
    switchScreen(this.display, this.splash);
    this.loadStrings();
    this.initGame();
  }

  /**
   * loadSfx releases the music player before preparing the shot sound.
   */
  public void startNewGame(int ignored, int world) {
    this.sound.loadSfx();
    this.gameScreen.setup(ignored, world, 5, 0);
    switchScreen(this.display, this.gameScreen);
  }

  /**
   * The slot is loaded into the game screen before it is shown.
   */
  public void loadAndShow(int slot) {
    this.sound.loadSfx();
    this.loadRecord(slot);
    switchScreen(this.display, this.gameScreen);
  }

  /**
   * Blocks the calling thread, checking every 500 ms, until loadProgress reaches 100.
   */
  public void showIntro(byte mode) {
    this.introMenu.startIntro(mode);

    while (SplashCanvas.loadProgress < 100) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
      }
    }

    switchScreen(this.display, this.introMenu);
  }

  /**
   * loadMusic releases the shot player before rebuilding the looping music player.
   */
  public void showMainMenu() {
    this.sound.loadMusic();
    this.introMenu.startMainMenu();
    switchScreen(this.display, this.introMenu);
  }

  /**
   * Big-endian: 0x01020304 is stored as 01 02 03 04 from offset onward.
   */
  public void writeInt(int value, byte[] data, int offset) {
    data[0 + offset] = (byte) (value >> 24 & 255);
    data[1 + offset] = (byte) (value >> 16 & 255);
    data[2 + offset] = (byte) (value >> 8 & 255);
    data[3 + offset] = (byte) (value & 255);
  }

  /**
   * Adding 256 turns a negative byte into 0 to 255, so byte -1 counts as 255; reverses writeInt.
   */
  public int readInt(byte[] data, int offset) {
    return ((data[0 + offset] < 0 ? data[0 + offset] + 256 : data[0 + offset]) << 24)
        | ((data[1 + offset] < 0 ? data[1 + offset] + 256 : data[1 + offset]) << 16)
        | ((data[2 + offset] < 0 ? data[2 + offset] + 256 : data[2 + offset]) << 8)
        | (data[3 + offset] < 0 ? data[3 + offset] + 256 : data[3 + offset]);
  }

  /**
   * Big-endian: 0x1234 is stored as 0x12 then 0x34.
   */
  public void writeShort(short value, byte[] data, int offset) {
    data[offset++] = (byte) (value >> 8);
    data[offset] = (byte) value;
  }

  /**
   * Bytes 0xFF, 0xFE give 0xFFFE, which the final cast turns into -2, so values round-trip with
   * writeShort.
   */
  public short readShort(byte[] data, int offset) {
    return (short) ((short) (data[0 + offset] < 0 ? data[0 + offset] + 256 : data[0 + offset]) << 8
        | (short) (data[1 + offset] < 0 ? data[1 + offset] + 256 : data[1 + offset]));
  }

  /**
   * Deletes every record, then adds three save records from recordBuffer as it stands, plus
   * settings with level -1, volume 1 and no flags. A store error skips the remaining steps.
   */
  public void initRecords() {
    try {
      // The enumeration does not track changes, so deleting records while stepping through it does
      // not change the ids it returns.
      RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);

      while (enumeration.hasNextElement()) {
        this.recordStore.deleteRecord(enumeration.nextRecordId());
      }

      // Record ids from addRecord rise, so these slots come out in the same order that openStore's
      // sort recreates.
      this.recordIds[0] = this.recordStore.addRecord(this.recordBuffer, 0, RECORD_SIZE);
      this.recordIds[1] = this.recordStore.addRecord(this.recordBuffer, 0, RECORD_SIZE);
      this.recordIds[2] = this.recordStore.addRecord(this.recordBuffer, 0, RECORD_SIZE);
      this.settingsBuffer[0] = -1;
      this.settingsBuffer[1] = 1;
      this.settingsBuffer[2] = 0;
      this.recordIds[3] = this.recordStore.addRecord(this.settingsBuffer, 0, SETTINGS_SIZE);
    } catch (RecordStoreException e) {
    }

  }

  public void closeStore() {
    try {
      this.recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }

  }

  /**
   * The game screen serialises into the shared buffer, which then overwrites slot i; on a store
   * error the save is silently lost.
   */
  public void saveRecord(int i) {
    try {
      this.gameScreen.saveState(this.recordBuffer);
      this.recordStore.setRecord(this.recordIds[i], this.recordBuffer, 0, RECORD_SIZE);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }
  }

  /**
   * On a store error loadState is skipped and the game screen keeps its current state.
   */
  public void loadRecord(int slot) {
    try {
      this.recordStore.getRecord(this.recordIds[slot], this.recordBuffer, 0);
      this.gameScreen.loadState(this.recordBuffer);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

  }

  /**
   * The shared buffer stays zeroed afterwards, so a later initRecords would write zeros too.
   */
  public void clearRecord(int slot) {
    try {
      for (int i = 0; i < RECORD_SIZE; ++i) {
        this.recordBuffer[i] = 0;
      }

      this.recordStore.setRecord(this.recordIds[slot], this.recordBuffer, 0, RECORD_SIZE);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

  }

  /**
   * Same as loadRecord.
   */
  public void readRecord(int slot) {
    this.loadRecord(slot);
  }

  /**
   * Refreshes only recordBuffer; the game screen is not updated.
   */
  public void reloadRecord(int slot) {
    try {
      this.recordStore.getRecord(this.recordIds[slot], this.recordBuffer, 0);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

  }

  /**
   * If the read fails, the value left in settingsBuffer is returned; SoundPlayer enables sound
   * only when this is above zero.
   */
  public byte getSavedVolume() {
    try {
      this.recordStore.getRecord(this.recordIds[3], this.settingsBuffer, 0);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

    return this.settingsBuffer[1];
  }

  /**
   * If the read fails, the last value in settingsBuffer is returned.
   */
  public byte getSavedControlScheme() {
    try {
      this.recordStore.getRecord(this.recordIds[3], this.settingsBuffer, 0);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

    return this.settingsBuffer[0];
  }

  /**
   * The control scheme goes to byte 0 and volume to byte 1, the reverse of the parameter order.
   */
  public void saveSettings(byte volume, byte controlScheme) {
    try {
      this.recordStore.getRecord(this.recordIds[3], this.settingsBuffer, 0);
      this.settingsBuffer[0] = controlScheme;
      this.settingsBuffer[1] = volume;
      // The read above is fully overwritten; byte 2 gets savedFlags plus 8 when muted, so
      // savedFlags 1 with mute gives 9.
      this.settingsBuffer[2] = (byte) (savedFlags
          | (muted ? 8 : 0));
      this.recordStore.setRecord(this.recordIds[3], this.settingsBuffer, 0, SETTINGS_SIZE);
    } catch (RecordStoreNotOpenException e) {
    } catch (InvalidRecordIDException e2) {
    } catch (RecordStoreException e3) {
    }

  }

  /**
   * Game actions become the negative codes in GameCanvas; for example '5' maps to Canvas.FIRE or,
   * if KeyMapper returns 0, stays 53, which is KEY_NUM5, and both give KEY_FIRE.
   */
  public int translateKey(int keyCode, Canvas canvas) {
    // codes from -1 to -9 are already device navigation/soft key codes
    if (keyCode <= GameCanvas.KEY_UP && keyCode >= -9) {
      return keyCode;
    } else {
      int action = keyCode;

      try {
        // If the mapper rejects the code, the raw key code is used.
        action = KeyMapper.toGameAction(canvas, keyCode);
        if (action == 0) {
          action = keyCode;
        }
      } catch (IllegalArgumentException e) {
      }

      if (action == Canvas.UP) {
        action = GameCanvas.KEY_UP;
      } else if (action == Canvas.DOWN) {
        action = GameCanvas.KEY_DOWN;
      } else if (action == Canvas.LEFT) {
        action = GameCanvas.KEY_LEFT;
      } else if (action == Canvas.RIGHT) {
        action = GameCanvas.KEY_RIGHT;
      } else if (action == Canvas.FIRE) {
        action = GameCanvas.KEY_FIRE;
      } else if (action == Canvas.KEY_NUM5) {
        action = GameCanvas.KEY_FIRE;
      } else if (action == -10) {
        action = GameCanvas.KEY_FIRE;
      }

      return action;
    }
  }

  /**
   * Slot-sized records fill the result from position 0 in the given order, the settings-sized one
   * goes to position 3, and any other size is dropped; sizes [3, R, R, R] give the last three ids
   * then the first.
   */
  public int[] filterRecords(int[] ids, RecordStore store) throws RecordStoreException {
    int[] result = new int[4];
    int count = 0;

    for (int i = 0; i < 4; ++i) {
      if (store.getRecordSize(ids[i]) == RECORD_SIZE) {
        result[count] = ids[i];
        ++count;
      } else if (store.getRecordSize(ids[i]) == SETTINGS_SIZE) {
        result[3] = ids[i];
      }
    }

    return result;
  }

  /**
   * Opens or creates the store and gathers up to four ids in the order the enumeration gives;
   * fewer than four records, or any missing or wrongly sized one, makes initRecords wipe and
   * rebuild the store.
   */
  public void openStore() {
    try {
      this.recordStore = RecordStore.openRecordStore("GhostBusters", true);
      int recordCount = this.recordStore.getNumRecords();
      RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);

      for (int i = 0; i < recordCount && i < 4; ++i) {
        this.recordIds[i] = enumeration.nextRecordId();
      }

      // initRecords numbers the slots in the rising order that addRecord gives, so every start
      // takes the ids in that order, whatever order the enumeration gives them in
      for (int i = 1; i < recordCount && i < 4; ++i) {
        for (int j = i; j > 0 && this.recordIds[j - 1] > this.recordIds[j]; --j) {
          int id = this.recordIds[j];
          this.recordIds[j] = this.recordIds[j - 1];
          this.recordIds[j - 1] = id;
        }
      }

      if (recordCount >= 4) {
        this.recordIds = this.filterRecords(this.recordIds, this.recordStore);

        for (int i = 0; i < 4; ++i) {
          // A zero id marks a position filterRecords could not fill.
          if (this.recordIds[i] == 0 || i < 3 && this.recordStore.getRecordSize(this.recordIds[i]) != RECORD_SIZE
              || i == 3 && this.recordStore.getRecordSize(this.recordIds[i]) != SETTINGS_SIZE) {
            this.initRecords();
            break;
          }
        }
      } else {
        this.initRecords();
      }

      enumeration.destroy();
    } catch (RecordStoreException e) {
    }

  }

  public void beginGame() {
    KeyMapper.initDisplay(this);
    this.onResumeHook();
  }

  /**
   * On first launch, or when called from inside a listener callback, the game begins and startTime
   * is reset; otherwise this is a resume. onResume is skipped if the listener was shown within 250
   * ms, and lastStartAt then lets showNotify skip itself.
   */
  public void startApp() {
    System.out.println("in startApp");

    if (startTime == 0 || this.inListenerCallback) {
      startTime = GameClock.elapsedMillis();
      this.beginGame();
    } else {
      if (pauseListener != null
          && System.currentTimeMillis() - lastShownAt >= MIN_INTERVAL_MS) {
        this.inListenerCallback = true;
        pauseListener.onResume();
        this.inListenerCallback = false;
      }

      lastStartAt = System.currentTimeMillis();
    }
  }

  /**
   * Outside a callback, onPause is forwarded unless the listener hid itself within 250 ms, and
   * lastPauseAt lets hideNotify skip a repeat; inside a callback every screen is hidden instead.
   */
  public void pauseApp() {
    if (!this.inListenerCallback) {
      if (pauseListener != null && System.currentTimeMillis() - lastHiddenAt >= MIN_INTERVAL_MS) {
        this.inListenerCallback = true;
        pauseListener.onPause();
        this.inListenerCallback = false;
      }

      lastPauseAt = System.currentTimeMillis();
    } else {
      this.pauseAll();
    }

  }

  /**
   * The screen being left is recorded before setCurrent so its hideNotify can tell a switch from a
   * pause.
   */
  public static void switchScreen(Display display, Displayable next) {
    lastSwitchAt = System.currentTimeMillis();
    previousDisplayable = display.getCurrent();
    if (previousDisplayable == pauseListener) {
      pauseListener = null;
    }

    display.setCurrent(next);
  }
}
