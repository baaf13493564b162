/*
 * Checks that the title requests track 8 and the first map track 0, that pound pauses and resumes,
 * requesting the track again, and that muting in play leaves the host's player not started.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicIT {
  @Test
  public void poundTogglesAndScreensRequestTheirTracks() throws Exception {
    Phone phone = Phone.start().toTitle();
    assertEquals("the title's track", 8, phone.getInt("GameCore", "currentMusic"));
    phone.press(Phone.POUND);
    assertEquals(Boolean.TRUE, phone.call("GameCore2", "isPaused"));
    phone.press(Phone.POUND);
    assertEquals(Boolean.FALSE, phone.call("GameCore2", "isPaused"));
    assertEquals("requested again", 8, phone.getInt("GameCore", "currentMusic"));
    // Fire passes the title, main menu and save slot screens into play, states 2, 4 and 19.
    phone.press(Phone.FIRE);
    phone.waitState(2);
    phone.press(Phone.FIRE);
    phone.waitState(4);
    phone.press(Phone.FIRE);
    phone.waitState(19);
    Thread.sleep(1000);
    assertEquals("the map's track", 0, phone.getInt("GameCore", "currentMusic"));
    phone.press(Phone.POUND);
    assertEquals(Boolean.TRUE, phone.call("GameCore2", "isPaused"));
    javax.microedition.media.Player player = (javax.microedition.media.Player) phone.get("GameCore2", "musicPlayer");
    assertNotNull("the map's track went to the host's player", player);
    assertNotEquals("muting stops it", javax.microedition.media.Player.STARTED, player.getState());
  }
}
