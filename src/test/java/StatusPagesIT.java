/*
 * Sets save int 20 to 1234 and checks that the pages reached with STAR (state 11) still read it.
 * From state 13, DOWN then FIRE writes the save. Half a second later, record 1 of savKT must hold
 * 1234 at 8 + saveSize + 20, the same field one slot further on. The RIGHT presses then step
 * through states 16 and 17, and STAR reaches state 20.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StatusPagesIT {
  @Test
  public void pagesShowTheHeroSaveAndQuit() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.setSaveInt(20, 1234);
    phone.press(Phone.STAR);
    phone.waitState(11);
    assertEquals("the status page reads the hero's save data", 1234, phone.saveInt(20));
    phone.press(Phone.RIGHT);
    phone.waitState(13);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    Thread.sleep(500);
    RecordStore store = RecordStore.openRecordStore("savKT", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    int size = phone.getInt("GameCore", "saveSize");
    assertEquals("slot 1 is written", 1234, call(phone, record, 8 + size + 20));
    phone.press(Phone.RIGHT);
    phone.waitState(16);
    phone.press(Phone.RIGHT);
    phone.waitState(17);
    phone.press(Phone.STAR);
    phone.waitState(20);
    phone.quitToMenu();
  }

  /**
   * Decodes through the game's own readInt, so the byte order always matches how the game wrote
   * the record.
   */
  private static int call(Phone phone, byte[] data, int offset) throws Exception {
    return (Integer) phone.call("TileMapRenderer", "readInt", data, offset);
  }
}
