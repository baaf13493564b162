import static org.junit.Assert.*;

import org.junit.Test;

public class EndingIT {
  private static void leaveRight(Phone phone, int map) throws Exception {
    phone.walkTo(120, 144);
    phone.walkTo(236, 144);
    long end = System.currentTimeMillis() + 5000;
    while (phone.saveData()[27] != map && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals(map, phone.saveData()[27]);
    Thread.sleep(1000);
  }

  @Test
  public void defeatingTheFinalBossPlaysTheEndingAndTheCredits() throws Exception {
    Phone phone = PlayIT.newGame();
    leaveRight(phone, 72);
    leaveRight(phone, 73);
    for (int i = 0; i < 40 && phone.find(1) != null && phone.state() == 19; i++) {
      int[] boss = phone.find(1);
      phone.walkTo(boss[0], boss[1] + 80);
      phone.walkTo(boss[0], boss[1] + 38);
      phone.hold(Phone.FIRE, 800);
    }
    long end = System.currentTimeMillis() + 10000;
    while (phone.getInt("TileMapRenderer", "selectedIndex") != 139 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals("the boss's defeat runs dialog 139", 139, phone.getInt("TileMapRenderer", "selectedIndex"));
    for (int i = 0; i < 10 && phone.state() == 19; i++)
      phone.press(Phone.FIRE);
    phone.waitState(6);
    phone.waitState(7);
    phone.waitState(2);
  }
}
