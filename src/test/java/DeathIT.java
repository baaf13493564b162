/*
 * Lets the hero die with 1 health, declines the revive prompt (state 105) with the right soft key,
 * and checks the losses and the reload at checkpoint map 82 with health full.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathIT {
  @Test
  public void decliningTheReviveCostsGoldAndReloadsTheSave() throws Exception {
    Phone phone = Phone.start().newGame();
    // Gold 1000 and experience 10 make the losses visible: declining leaves 1000 - 400 = 600 gold
    // and no experience.
    phone.setSaveInt(20, 1000);
    phone.setSaveInt(5, 10);
    phone.call("TileMapRenderer", "writeShort", phone.saveData(), 2, (short) 1);
    for (int i = 0; i < 20 && phone.state() == 19; i++) {
      int[] frog = phone.find(1);
      phone.walkTo(frog[0], frog[1]);
    }
    phone.waitState(105);
    phone.press(Phone.RIGHT_SOFT);
    assertEquals("two fifths of the gold are lost", 600, phone.saveInt(20));
    assertEquals(0, phone.saveInt(5));
    phone.waitState(19);
    // Fire is pressed until the map byte reads 82, then up to ten seconds more are allowed for the
    // change.
    for (int i = 0; i < 20 && phone.saveData()[27] != 82; i++)
      phone.press(Phone.FIRE);
    long end = System.currentTimeMillis() + 10000;
    while (phone.saveData()[27] != 82 && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertEquals("back at the checkpoint map", 82, phone.saveData()[27]);
    Thread.sleep(1000);
    assertEquals(600, phone.saveInt(20));
    assertEquals("health refilled", 9, phone.hp());
  }
}
