/*
 * Opens the main menu three times. The first time, slot 0 is unused and fire starts a new game on
 * map 71. The second time, the slot reads as used and fire continues it. The third time, KEY0
 * leads to state 5, and fire there returns to state 4 with the slot cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveSlotsIT {
  /**
   * Reads bits of the slot with readSaveBits using arguments 0 and 8, and treats the lowest bit as
   * the used flag.
   */
  private static boolean used(Phone phone, int slot) throws Exception {
    return ((Integer) phone.call("GameCore", "readSaveBits", slot, 0, 8) & 1) != 0;
  }

  @Test
  public void newGameContinueAndDelete() throws Exception {
    Phone phone = Phone.start().toMainMenu();
    phone.press(Phone.FIRE);
    phone.waitState(4);
    assertFalse(used(phone, 0));
    phone.press(Phone.FIRE);
    phone.waitState(19);
    assertEquals("a new game starts on map 71", 71, phone.saveData()[27]);
    Thread.sleep(1000);
    phone.quitToMenu();

    phone.press(Phone.FIRE);
    phone.waitState(4);
    assertTrue(used(phone, 0));
    phone.press(Phone.FIRE);
    phone.waitState(19);
    Thread.sleep(1000);
    phone.quitToMenu();

    phone.press(Phone.FIRE);
    phone.waitState(4);
    phone.press(Phone.KEY0);
    phone.waitState(5);
    phone.press(Phone.FIRE);
    phone.waitState(4);
    assertFalse(used(phone, 0));
  }
}
