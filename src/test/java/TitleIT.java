/*
 * Reaching the title unpauses the music, fills layer 2 and moves screen parameter 11 within 500
 * ms. POUND sets bit 0x1000000 of parameter 3 and pauses the music, and 4 s later that bit is
 * clear again. FIRE then leads to state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleIT {
  @Test
  public void titleScrollsShowsTheVersionAndOpensTheMenu() throws Exception {
    Phone phone = Phone.start().toTitle();
    assertEquals("yes unmutes", Boolean.FALSE, phone.call("GameCore2", "isPaused"));
    assertNotNull(((Object[]) phone.get("TileMapRenderer", "layers"))[2]);
    int scroll = phone.screenParams()[11];
    Thread.sleep(500);
    assertNotEquals("the back layer scrolls", scroll, phone.screenParams()[11]);
    phone.press(Phone.POUND);
    assertTrue("version shown", (phone.screenParams()[3] & 0x1000000) != 0);
    assertEquals("# mutes", Boolean.TRUE, phone.call("GameCore2", "isPaused"));
    Thread.sleep(4000);
    assertTrue("version hidden again", (phone.screenParams()[3] & 0x1000000) == 0);
    phone.press(Phone.FIRE);
    phone.waitState(2);
  }
}
