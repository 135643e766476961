package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ZalraTix.main;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game saved in play is loaded from the main menu; the record store keeps three save
 * records and one settings record, and openStore rebuilds it when its shape is wrong.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static main m;
    static GameScreen gs;

    @BeforeClass
    public static void start() throws Exception {
        m = Emulator.start();
        Emulator.mainMenu();
        gs = m.gameScreen;
    }

    static void state(int s) throws Exception {
        Emulator.await("state " + s, 20000, () -> gs.screenState == s);
    }

    @Test
    public void a_gameSavedInPlayLoadsFromTheMainMenu() throws Exception {
        IntroMenuCanvas menu = m.introMenu;
        Emulator.press(menu, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);  // New game, the controls
        state(23);
        Emulator.press(gs, GameCanvas.KEY_FIRE, GameCanvas.KEY_FIRE);    // the start dialogue
        state(0);
        gs.reserveLives = 3;
        gs.coinCount = 7;
        gs.killCount = 12;
        // Menu, save game, slot 2, yes; then quit to the main menu.
        Emulator.press(gs, -7, -2, -2, -5, -2, -5, -2, -5);
        assertEquals(11, gs.screenState);
        int playTime = gs.elapsedTime;
        Emulator.press(gs, -5, -1, -1, -5);
        Emulator.mainMenu();
        gs.reserveLives = 1;
        // Load game: slot 1 is empty, so Down lands on slot 2, which shows kind and time.
        Emulator.press(menu, -2, -5);
        assertEquals(4, menu.screen);
        assertArrayEquals(new byte[] {0, 3, 0}, menu.slotUsed);
        assertEquals(0, menu.slotWorld[1]);
        assertEquals(playTime, menu.slotTimes[1]);
        Emulator.press(menu, -5);                                        // an empty slot does not load
        assertEquals(4, menu.screen);
        Emulator.press(menu, -2, -5);
        Emulator.await("the game screen", 5000, () -> Emulator.current() == gs);
        state(0);
        Thread.sleep(500);
        assertEquals(0, gs.screenState);                        // the room's dialogue was seen
        assertEquals(3, gs.reserveLives);
        assertEquals(7, gs.coinCount);
        assertEquals(12, gs.killCount);
        assertEquals(4, gs.actorCol[gs.playerIndex]);
        assertEquals(9, gs.actorRow[gs.playerIndex]);
    }

    /** Empties the store and adds records of the given sizes, then opens it as a start does. */
    static void reopenWith(int... sizes) throws Exception {
        RecordStore rs = m.recordStore;
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while (e.hasNextElement()) rs.deleteRecord(e.nextRecordId());
        for (int size : sizes) rs.addRecord(new byte[size], 0, size);
        m.openStore();
    }

    static void assertShape() throws Exception {
        assertEquals(4, m.recordStore.getNumRecords());
        for (int i = 0; i < 3; i++) assertEquals(main.RECORD_SIZE, m.recordStore.getRecordSize(m.recordIds[i]));
        assertEquals(main.SETTINGS_SIZE, m.recordStore.getRecordSize(m.recordIds[3]));
    }

    @Test
    public void b_storeOfTheRightShapeIsKeptAndSorted() throws Exception {
        int s = main.RECORD_SIZE;
        reopenWith(3, s, s, s);
        assertShape();
        assertEquals(0, m.getSavedControlScheme());                    // not rebuilt: the zeros stay
        m.saveSettings((byte) 0, (byte) 1);
        m.openStore();                                         // a later start reads it back
        assertEquals(0, m.getSavedVolume());
        assertEquals(1, m.getSavedControlScheme());
    }

    @Test
    public void c_storeOfTheWrongShapeIsRebuilt() throws Exception {
        int s = main.RECORD_SIZE;
        int[][] shapes = {{s, s}, {s, s, s, s}, {s, s, s + 2, 3}, {s - 2, s - 2, s - 2, 3}};
        for (int[] shape : shapes) {
            reopenWith(shape);
            assertShape();
            assertEquals(-1, m.getSavedControlScheme());
            assertEquals(1, m.getSavedVolume());
        }
    }

    @Test
    public void c_slotsKeepTheirRecordsFromOneStartToTheNext() throws Exception {
        reopenWith(main.RECORD_SIZE);                          // rebuilt, as on a first start
        int[] ids = m.recordIds.clone();
        m.openStore();                                         // the next start
        assertArrayEquals(ids, m.recordIds);
    }

    @Test
    public void d_recordLayoutIsBigEndian() {
        byte[] data = new byte[8];
        m.writeInt(0x01F2037F, data, 2);
        assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xF2, 3, 0x7F, 0, 0}, data);
        assertEquals(0x01F2037F, m.readInt(data, 2));
        m.writeInt(-2, data, 0);
        assertEquals(-2, m.readInt(data, 0));
        m.writeShort((short) 0x12FF, data, 6);
        assertEquals(0x12FF, m.readShort(data, 6));
        m.writeShort((short) -300, data, 6);
        assertEquals(-300, m.readShort(data, 6));
    }
}
