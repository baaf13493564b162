/*
 * Calls game rules by reflection on one game started once in play. Because the tests share that
 * game, each restores what it alters: save byte 15 goes back to 0, the multiplier to 1 and the
 * checksum byte to its old value.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, called in the running game. */
public class RulesIT {
  static Phone phone;

  @BeforeClass
  public static void play() throws Exception {
    phone = Phone.start().newGame();
  }

  /**
   * Arguments are passed in the order level, attack, base, kind, critical, and the boxed result is
   * unwrapped, so the call must return an Integer.
   */
  private int damage(int level, int attack, int base, int kind, boolean critical) throws Exception {
    return (Integer) phone.call("GameCore", "computeDamage", level, attack, base, kind, critical);
  }

  @Test
  public void damageRollsInItsRangeAndElementsChangeIt() throws Exception {
    // Fifty rolls per case exercise the random range. With base 2, the plain roll stays in 0..1
    // and the critical roll in 1..2.
    for (int i = 0; i < 50; i++) {
      int plain = damage(0, 5, 2, -1, false);
      int critical = damage(0, 5, 2, -1, true);
      assertTrue("35 to 50% of 2: " + plain, plain >= 0 && plain <= 1);
      assertTrue("85 to 100% of 2: " + critical, critical >= 1 && critical <= 2);
    }
    // Save byte 15 is set only for the element checks below and reset at the end, because later
    // tests share this game.
    phone.saveData()[15] = 1;
    int weak = damage(0, 5, 2, 2, true);
    assertEquals("the fire element against a weak target", 9, phone.getInt("GameCore", "damageFlags"));
    assertTrue("" + weak, weak >= 7 && weak <= 9);
    int resisted = damage(0, 5, 2, 1, true);
    assertEquals(27, phone.getInt("GameCore", "damageFlags"));
    // Kind 1 sets damageFlags to 27 and yields a negative result, between -7 and -9 here.
    assertTrue("a resisting target heals: " + resisted, resisted <= -7 && resisted >= -9);
    phone.saveData()[15] = 0;
  }

  @Test
  public void experienceLevelsUpAndTheMultiplierDoublesIt() throws Exception {
    Object hero = phone.get("GameCore", "player");
    java.lang.reflect.Method gain = hero.getClass().getMethod("gainExperience", int.class);
    gain.setAccessible(true);
    int exp = phone.saveInt(5);
    int level = phone.saveData()[1];
    // Adds exactly 600 minus the current experience, so the total lands on 600 whatever fight came
    // before. This raises the level by one and sets the next threshold to 1800.
    gain.invoke(hero, 600 - exp);
    assertEquals(level + 1, phone.saveData()[1]);
    assertEquals("level 1 needs 1800", 1800, phone.getInt("GameCore", "nextLevelExp"));
    assertEquals("health refilled to the new maximum", 11, phone.hp());
    phone.set("GameCanvas", "multiplier", 2);
    // With the multiplier at 2, a gain of 10 adds 20, which takes 600 to 620.
    gain.invoke(hero, 10);
    phone.set("GameCanvas", "multiplier", 1);
    assertEquals(620, phone.saveInt(5));
  }

  @Test
  public void theSaveChecksumCatchesAChangedByte() throws Exception {
    phone.call("GameCore", "writeSave");
    assertEquals(Boolean.TRUE, phone.call("GameCore", "validateSave"));
    byte[] buffer = (byte[]) phone.get("GameCore", "saveBuffer");
    // Changing one byte must fail validation, and undoing it must pass again, so the checksum
    // depends on that byte alone among the changes.
    buffer[8 + 20]++;
    assertEquals(Boolean.FALSE, phone.call("GameCore", "validateSave"));
    buffer[8 + 20]--;
    assertEquals(Boolean.TRUE, phone.call("GameCore", "validateSave"));
  }
}
