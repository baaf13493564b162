import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Moves the menu cursor, screenParams[18], down to 1 and up twice, wrapping to 3; choice 0 then
 * opens state 4, left soft returns, and star goes back to the title.
 */
public class MainMenuIT {
  @Test
  public void cursorMovesConfirmOpensAndBackReturns() throws Exception {
    Phone phone = Phone.start().toMainMenu();
    phone.press(Phone.DOWN);
    assertEquals(1, phone.screenParams()[18]);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    assertEquals("wraps to exit", 3, phone.screenParams()[18]);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(4);
    phone.press(Phone.LEFT_SOFT);
    phone.waitState(2);
    phone.press(Phone.STAR);
    phone.waitState(1);
  }
}
