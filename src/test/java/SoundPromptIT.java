/*
 * At state 18 the music is paused. DOWN moves screen parameter 18 to 1, and fire then leads to
 * state 1 with the music still paused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundPromptIT {
  @Test
  public void answeringNoKeepsTheMusicMutedAndOpensTheTitle() throws Exception {
    Phone phone = Phone.start();
    phone.waitState(18);
    assertEquals(Boolean.TRUE, phone.call("GameCore2", "isPaused"));
    phone.press(Phone.DOWN);
    assertEquals(1, phone.screenParams()[18]);
    phone.press(Phone.FIRE);
    phone.waitState(1);
    assertEquals(Boolean.TRUE, phone.call("GameCore2", "isPaused"));
  }
}
