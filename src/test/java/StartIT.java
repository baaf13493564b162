/*
 * Checks the first frame: state 0, a screen table of 19 × 9 = 171 bytes, and a loaded button
 * image. The screen must be mostly white, with at least 176 × 59 pixels of other colours, before
 * state 18 is reached.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartIT {
  @Test
  public void startLoadsTheDataAndPaintsTheStartImage() throws Exception {
    Phone phone = Phone.start();
    assertEquals(0, phone.state());
    assertEquals(19 * 9, ((byte[]) phone.get("GameCore", "screenTable")).length);
    Object logo = phone.get("GameCore", "buttonImage");
    assertNotNull(logo);
    int[] pixels = phone.screen();
    int white = 0, other = 0;
    for (int p : pixels) {
      // The mask drops the alpha byte so that only the RGB value decides white.
      if ((p & 0xFFFFFF) == 0xFFFFFF) white++; else other++;
    }
    assertTrue("white background", white > 240 * 200);
    assertTrue("the start image", other >= 176 * 59);
    phone.waitState(18);
  }
}
