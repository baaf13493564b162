/*
 * Walks the Goblin shop: its two pages and wrapping cursor, a purchase whose message fails and
 * grants nothing, then two purchases granted by reporting success straight to
 * GameCanvas.onSmsResult.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GoblinShopIT {
  /** What a paid message grants; only a test reports a sent message. */
  private static void paid(Phone phone) throws Exception {
    // onSmsResult goes by returnState, so it is set to the description screen 100 before success
    // is reported; state 102 follows, and fire returns to the shop list 90.
    phone.set("GameCanvas", "returnState", 100);
    phone.call("GameCanvas", "onSmsResult", true);
    assertEquals(102, phone.state());
    phone.press(Phone.FIRE);
    phone.waitState(90);
  }

  @Test
  public void theShopsMessageFailsHereAndGrantsNothing() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.press(Phone.LEFT_SOFT);
    phone.waitState(90);
    phone.press(Phone.RIGHT);
    assertEquals(1, phone.getInt("GameCanvas", "menuPage"));
    phone.press(Phone.LEFT);
    assertEquals(0, phone.getInt("GameCanvas", "menuPage"));
    phone.press(Phone.UP);
    // Up from option 0 wraps to 4; three downs then go 4, 0, 1, 2, the gold option.
    assertEquals("wraps to the last of five", 4, phone.getInt("GameCanvas", "menuIndex"));
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    assertEquals(2, phone.getInt("GameCanvas", "menuIndex"));
    phone.press(Phone.FIRE);
    phone.waitState(100);
    assertFalse("the description", ((java.util.Vector<?>) phone.get("GameCanvas", "messageLines")).isEmpty());
    phone.press(Phone.FIRE);
    // The send fails in this host, so state 103 follows and no gold is added.
    phone.waitState(103);
    assertEquals("nothing is granted", 0, phone.saveInt(20));
    phone.press(Phone.FIRE);
    phone.waitState(90);

    phone.press(Phone.FIRE);
    phone.waitState(100);
    paid(phone);
    assertEquals("20000 gold", 20000, phone.saveInt(20));
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.waitState(100);
    paid(phone);
    // Fire on page 1 buys the fire spirit, bit 2 of save byte 0, which key 0 then selects as
    // element 1.
    assertTrue("the fire spirit", (phone.saveData()[0] & 2) != 0);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitState(19);
    phone.press(Phone.KEY0);
    assertEquals("0 takes the owned element", 1, phone.saveData()[15]);
    phone.press(Phone.KEY0);
    assertEquals("and back to none", 0, phone.saveData()[15]);
  }
}
