/*
 * Opens About from the main menu, two steps down, and checks that the credits text carries the
 * version in the '~' run of text 152.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutIT {
  @Test
  public void creditsShowTheVersionAndTurnPages() throws Exception {
    Phone phone = Phone.start().toMainMenu();
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitState(7);
    String text = new String((char[]) phone.get("TileMapRenderer", "lineChars"));
    assertTrue(text, text.contains("1.0.0"));
    assertEquals(2, phone.screenParams()[15]);
    Thread.sleep(3500);
    assertEquals("next three lines", 5, phone.screenParams()[15]);
    phone.press(Phone.LEFT_SOFT);
    phone.waitState(2);
  }
}
