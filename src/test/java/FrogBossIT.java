/*
 * Beats the Frog boss on map 72 and closes its text 141, then checks that key 0 toggles the
 * element between 4 and none and that star opens status pages 11 to 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrogBossIT {
  @Test
  public void theFrogBossGivesElementFourAndItsPage() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.leaveRight(72);
    assertTrue("the Frog boss and the Frog fall", PlayIT.fight(phone));
    phone.waitDialog(141);
    // Bit 128 of GameCore.stateFlags stays set while a dialog is open.
    for (int i = 0; i < 10 && (phone.getInt("GameCore", "stateFlags") & 128) != 0; i++)
      phone.press(Phone.FIRE);

    phone.press(Phone.KEY0);
    assertEquals("0 selects element 4", 4, phone.saveData()[15]);
    phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertTrue("after its attack the hero walks again", phone.walks());
    phone.press(Phone.KEY0);
    assertEquals("and then none again", 0, phone.saveData()[15]);
    phone.press(Phone.STAR);
    phone.waitState(11);
    phone.press(Phone.RIGHT);
    phone.waitState(12);
    phone.press(Phone.RIGHT);
    phone.waitState(13);
  }
}
