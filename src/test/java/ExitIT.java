/*
 * From the main menu, up wraps to exit; no returns to the menu (state 2), and yes, through
 * Phone.exit, ends the game thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitIT {
  @Test
  public void noReturnsAndYesEndsTheMidlet() throws Exception {
    Phone phone = Phone.start().toMainMenu();
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitState(8);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(2);
    phone.exit();
    assertEquals(Boolean.TRUE, phone.get("GameCanvas", "finished"));
    assertEquals(Boolean.FALSE, phone.get("GameCanvas", "running"));
  }
}
