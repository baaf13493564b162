/*
 * Changes save int 20 to 777 and save byte 1 to 2, leaves to map 72 and reaches the point flagged
 * by bit 0x20000, then quits, exits and restarts. After continuing through states 4 and 19, the
 * map, both edited values and byte 31, read after the first walk, must all come back unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartIT {
  @Test
  public void aSavedGameComesBackAfterARestart() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.walkTo(40, 130);
    byte elixirs = phone.saveData()[31];
    assertNotEquals("the Elixirs' taken flags", 0, elixirs);
    phone.setSaveInt(20, 777);
    phone.saveData()[1] = 2;
    phone.leaveRight(72);
    phone.walkTo(192, 80);
    assertTrue("on the healing point", (phone.getInt("GameCore", "stateFlags") & 0x20000) != 0);
    phone.quitToMenu();
    phone.exit();

    Phone again = phone.restart().toMainMenu();
    again.press(Phone.FIRE);
    again.waitState(4);
    again.press(Phone.FIRE);
    again.waitState(19);
    assertEquals("the checkpoint map", 72, again.saveData()[27]);
    assertEquals(777, again.saveInt(20));
    assertEquals(2, again.saveData()[1]);
    assertEquals("the Elixirs stay taken", elixirs, again.saveData()[31]);
  }
}
