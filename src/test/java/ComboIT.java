/*
 * Attacks a frog until the hero's effect sprite starts, then checks that the effect has ended a
 * second later and that the hero still walks and frames still advance.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class ComboIT {
  @Test
  public void theThirdHitsEffectEndsAndPlayGoesOn() throws Exception {
    Phone phone = Phone.start().newGame();
    Object hero = phone.get("GameCore", "player");
    Field effectField = phone.type("PlayerEntity").getDeclaredField("sprite");
    effectField.setAccessible(true);
    Object effect = effectField.get(hero);
    // recordOffset stays -1 until the effect plays; each round stands 22 px below the first live
    // enemy, faces up and holds fire for several hits, for at most 20 rounds.
    for (int i = 0; i < 20 && phone.spriteInt(effect, "recordOffset") == -1; i++) {
      int[] frog = phone.find(1);
      phone.walkTo(frog[0], frog[1] + 22);
      phone.press(Phone.UP);
      phone.hold(Phone.FIRE, 800);
    }
    assertNotEquals("the third hit starts the effect", -1, phone.spriteInt(effect, "recordOffset"));

    Thread.sleep(1000);
    assertEquals("the effect has ended", 0, phone.spriteInt(hero, "stateFlags") & 0xa00);
    int frames = phone.getInt("GameCanvas", "frameCount");
    assertTrue("the hero answers the keys", phone.walks());
    assertTrue("play goes on", phone.getInt("GameCanvas", "frameCount") > frames);
  }
}
