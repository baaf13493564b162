import static org.junit.Assert.*;

import org.junit.Test;

public class RestartIT {
  @Test
  public void aSavedGameComesBackAfterARestart() throws Exception {
    Phone phone = PlayIT.newGame();
    phone.setSaveInt(20, 777);
    phone.saveData()[1] = 2;
    phone.walkTo(120, 144);
    phone.walkTo(236, 144);
    long end = System.currentTimeMillis() + 5000;
    while (phone.saveData()[27] != 72 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    Thread.sleep(1000);
    phone.walkTo(192, 80);
    assertTrue("on the healing point", (phone.getInt("GameCore", "stateFlags") & 0x20000) != 0);
    phone.press(Phone.STAR);
    phone.waitState(11);
    phone.press(Phone.LEFT);
    phone.waitState(17);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitState(2);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitState(8);
    phone.press(Phone.FIRE);
    while (!(Boolean) phone.get("GameCanvas", "finished"))
      Thread.sleep(50);

    Phone again = phone.restart().toMainMenu();
    again.press(Phone.FIRE);
    again.waitState(4);
    again.press(Phone.FIRE);
    again.waitState(19);
    assertEquals("the checkpoint map", 72, again.saveData()[27]);
    assertEquals(777, again.saveInt(20));
    assertEquals(2, again.saveData()[1]);
  }
}
