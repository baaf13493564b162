/*
 * Goes right through maps 72 and 73, fights the final boss until no enemy is left, then pages text
 * 139 and follows states 6, 7 and 2.
 */
import org.junit.Test;

public class EndingIT {
  @Test
  public void defeatingTheFinalBossPlaysTheEndingAndTheCredits() throws Exception {
    Phone phone = Phone.start().newGame();
    phone.leaveRight(72);
    phone.leaveRight(73);
    // Each round backs off to 80 px below the boss, then closes to 38 px and holds fire.
    for (int i = 0; i < 40 && phone.find(1) != null && phone.state() == 19; i++) {
      int[] boss = phone.find(1);
      phone.walkTo(boss[0], boss[1] + 80);
      phone.walkTo(boss[0], boss[1] + 38);
      phone.hold(Phone.FIRE, 800);
    }
    phone.waitDialog(139);
    for (int i = 0; i < 10 && phone.state() == 19; i++)
      phone.press(Phone.FIRE);
    phone.waitState(6);
    phone.waitState(7);
    phone.waitState(2);
  }
}
