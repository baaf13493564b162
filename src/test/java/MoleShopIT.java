/*
 * Buys a sword upgrade from the mole with 30000 gold and checks the price shown, the 10000 taken,
 * sword level byte 13 reaching 2, a higher attack and the dialog closing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoleShopIT {
  @Test
  public void buyingTheSwordTakesGoldAndRaisesAttack() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.setSaveInt(20, 30000);
    Object hero = phone.get("GameCore", "player");
    java.lang.reflect.Field attack = hero.getClass().getDeclaredField("attackPower");
    attack.setAccessible(true);
    int before = attack.getInt(hero);
    // The mole stands near (216, 40) on the first map; fire there opens text 148, the sword offer.
    phone.walkTo(216, 40);
    phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(148, phone.getInt("TileMapRenderer", "selectedIndex"));
    assertTrue("a dialog", (phone.getInt("GameCore", "stateFlags") & 128) != 0);
    // Fire is pressed, at most five times, until bits 8 to 15 of stateWord are nonzero; the text
    // then holds the price filled into the '~' run.
    for (int i = 0; i < 5 && (phone.getInt("TileMapRenderer", "stateWord") >> 8 & 255) == 0; i++)
      phone.press(Phone.FIRE);
    String text = new String((char[]) phone.get("TileMapRenderer", "lineChars"));
    assertTrue("the price comes from the game: " + text, text.contains("10000"));
    phone.press(Phone.LEFT);
    phone.press(Phone.FIRE);
    assertEquals("the gold is taken", 20000, phone.saveInt(20));
    assertEquals("the sword level rises", 2, phone.saveData()[13]);
    assertTrue("attack rises", attack.getInt(hero) > before);
    for (int i = 0; i < 5 && (phone.getInt("GameCore", "stateFlags") & 128) != 0; i++)
      phone.press(Phone.FIRE);
    assertEquals("the dialog closes", 0, phone.getInt("GameCore", "stateFlags") & 128);
  }
}
