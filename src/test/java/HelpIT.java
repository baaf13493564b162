/*
 * Opens the help screen from the main menu, checks that it is longer than the screen and that each
 * arrow press moves screenParams[15] by one, then leaves with the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpIT {
  @Test
  public void helpScrollsAndReturnsToTheMenu() throws Exception {
    Phone phone = Phone.start().toMainMenu();
    // The menu cursor starts on the new-game choice, so one step down selects help.
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(3);
    assertTrue("longer than the screen", (phone.screenParams()[3] & 0x40000) != 0);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    assertEquals(2, phone.screenParams()[15]);
    phone.press(Phone.UP);
    assertEquals(1, phone.screenParams()[15]);
    phone.press(Phone.LEFT_SOFT);
    phone.waitState(2);
  }
}
