import static org.junit.Assert.*;

import org.junit.Test;

public class FrogBossIT {
  @Test
  public void theFrogBossGivesElementFourAndItsPage() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.leaveRight(72);
    assertTrue("the Frog boss and the Frog fall", PlayIT.fight(phone));
    long end = System.currentTimeMillis() + 10000;
    while (phone.getInt("TileMapRenderer", "selectedIndex") != 141 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals("the Frog boss's defeat runs dialog 141", 141, phone.getInt("TileMapRenderer", "selectedIndex"));
    for (int i = 0; i < 10 && (phone.getInt("GameCore", "stateFlags") & 128) != 0; i++)
      phone.press(Phone.FIRE);

    phone.press(Phone.KEY0);
    assertEquals("0 selects element 4", 4, phone.saveData()[15]);
    phone.press(Phone.FIRE);
    Thread.sleep(500);
    int x = phone.hero()[0];
    phone.hold(x > 120 ? Phone.LEFT : Phone.RIGHT, 300);
    assertNotEquals("after its attack the hero walks again", x, phone.hero()[0]);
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
