/*
 * Drives one new game through a fixed route where each step relies on the state the previous one
 * left. The hero walks to (40,130), which raises save byte 24 from 0 to 3, then kills the first
 * kind-1 enemy through fight. It then picks up a kind-6 drop worth 50 in save int 20 and walks to
 * (36,244), where bit 128 of stateFlags must be set. Fire is pressed until that bit clears, and
 * the hero leaves right for map 72.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayIT {
  /** Attacks the first enemy from below or above until it dies; returns false if it lives on. */
  static boolean fight(Phone phone) throws Exception {
    for (int i = 0; i < 40; i++) {
      int[] frog = phone.find(1);
      if (frog == null)
        return true;
      // Picks the side from the second coordinate, which is why the hero stands 22 away. For
      // example, a hero at 150 and a frog at 120 walks to 142 and presses UP.
      boolean below = phone.hero()[1] > frog[1];
      phone.walkTo(frog[0], below ? frog[1] + 22 : frog[1] - 22);
      phone.press(below ? Phone.UP : Phone.DOWN);
      phone.hold(Phone.FIRE, 800);
    }
    return phone.find(1) == null;
  }

  @Test
  public void heroPicksUpFightsTalksAndLeavesTheRoom() throws Exception {
    Phone phone = Phone.start().newGame();
    assertEquals(0, phone.saveData()[24]);
    phone.walkTo(40, 130);
    assertEquals("each Elixir adds a potion", 3, phone.saveData()[24]);

    assertTrue("the Frog dies", fight(phone));
    assertEquals("5 HP x 3 exp", 15, phone.saveInt(5));
    int[] coin = null;
    // Polls every 100 ms for about 3 s at most, stopping once a drop appears or save int 20 shows
    // it was already collected.
    for (int i = 0; i < 30 && coin == null && phone.saveInt(20) == 0; i++) {
      Thread.sleep(100);
      coin = phone.find(6);
    }
    if (phone.saveInt(20) == 0 && coin != null)
      phone.walkTo(coin[0], coin[1]);
    assertEquals("a coin of 50", 50, phone.saveInt(20));

    phone.walkTo(36, 244);
    Thread.sleep(300);
    assertTrue("a dialog", (phone.getInt("GameCore", "stateFlags") & 128) != 0);
    assertEquals(123, phone.getInt("TileMapRenderer", "selectedIndex"));
    assertEquals("face r", 'r' - 'a', phone.getInt("TileMapRenderer", "styleIndex"));
    // Capped at 10 presses, so a dialog that never closes fails the next assertion rather than
    // looping forever.
    for (int i = 0; i < 10 && (phone.getInt("GameCore", "stateFlags") & 128) != 0; i++)
      phone.press(Phone.FIRE);
    assertEquals("the dialog closes", 0, phone.getInt("GameCore", "stateFlags") & 128);

    phone.leaveRight(72);
  }
}
