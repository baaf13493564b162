import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in MicroEmulator's headless host and reaches the game's classes through
 * the MIDlet's own class loader. Each test class runs in a JVM of its own.
 */
class Phone {
  static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
  static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, STAR = 42, POUND = 35, KEY0 = 48;

  final ClassLoader loader;

  private Phone(ClassLoader loader) {
    this.loader = loader;
  }

  static final String JAR = System.getProperty("midlet.jar", "target/rpg240-1.0.0.jar");

  /** Starts the jar with an empty record store and waits for the game canvas to run. */
  static Phone start() throws Exception {
    final String[] args = {"--device", "phone240/device.xml", "--rms", "memory", JAR};
    Thread host = new Thread(() -> Headless.main(args), "host");
    host.setDaemon(true);
    host.start();
    return started(null);
  }

  /** Starts the jar again in the same host, which keeps its record stores. */
  Phone restart() throws Exception {
    Field common = org.microemu.app.Common.class.getDeclaredField("instance");
    common.setAccessible(true);
    ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
    return started(loader);
  }

  private static Phone started(ClassLoader old) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && midlet.getClass().getName().equals("MainApp") && midlet.getClass().getClassLoader() != old) {
        Phone phone = new Phone(midlet.getClass().getClassLoader());
        if (phone.get("GameCanvas", "display") != null)
          return phone;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  /** From the start through the sound prompt, answered yes, to the title. */
  Phone toTitle() throws Exception {
    waitState(18);
    press(FIRE);
    waitState(1);
    return this;
  }

  /** From the start through the sound prompt (answered yes) and the title to the main menu. */
  Phone toMainMenu() throws Exception {
    toTitle();
    press(FIRE);
    waitState(2);
    return this;
  }

  /** From the main menu, a new game in the first save slot, until play has begun. */
  Phone newGame() throws Exception {
    toMainMenu();
    press(FIRE);
    waitState(4);
    press(FIRE);
    waitState(19);
    Thread.sleep(1000);
    return this;
  }

  int[] screenParams() throws Exception {
    return (int[]) get("GameCore", "screenParams");
  }

  Class<?> type(String name) throws ClassNotFoundException {
    return Class.forName(name, true, loader);
  }

  private Field field(String cls, String name) throws Exception {
    Field f = type(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  Object get(String cls, String name) throws Exception {
    return field(cls, name).get(null);
  }

  int getInt(String cls, String name) throws Exception {
    return ((Number) get(cls, name)).intValue();
  }

  void set(String cls, String name, Object value) throws Exception {
    field(cls, name).set(null, value);
  }

  Object call(String cls, String name, Object... args) throws Exception {
    for (Method m : type(cls).getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(cls + "." + name);
  }

  byte[] saveData() throws Exception {
    return (byte[]) get("GameCore", "saveData");
  }

  int state() throws Exception {
    return getInt("GameCanvas", "screenState");
  }

  private Canvas canvas() throws Exception {
    return (Canvas) get("GameCanvas", "instance");
  }

  /** A game action (Phone.UP and so on) as the device's key code, or a raw key code. */
  int code(int key) throws Exception {
    return key >= 1 && key <= 8 ? canvas().getKeyCode(key) : key;
  }

  /** Presses and releases a key through GameCanvas.keyPressed, as the phone does. */
  void press(int key) throws Exception {
    hold(key, 0);
  }

  /** Holds a key down for a time, for actions that the game reads on each frame. */
  void hold(int key, long millis) throws Exception {
    Canvas c = canvas();
    int code = code(key);
    key(c, code, true);
    Thread.sleep(millis + 120);
    key(c, code, false);
    Thread.sleep(120);
  }

  /** The canvas is held across a press, since the game drops it when it ends. */
  private static void key(Canvas c, int code, boolean down) throws Exception {
    c.getClass().getMethod(down ? "keyPressed" : "keyReleased", int.class).invoke(c, code);
  }

  /** The pixels of the emulated screen as the host last painted them. */
  int[] screen() throws Exception {
    org.microemu.device.MutableImage image = ((org.microemu.device.j2se.J2SEDeviceDisplay)
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    int[] pixels = new int[240 * 320];
    image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
    return pixels;
  }

  private Object slot(int i) throws Exception {
    return ((Object[]) get("GameCore", "spriteSlots"))[i];
  }

  int spriteInt(Object sprite, String name) throws Exception {
    Field f = type("Sprite").getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(sprite);
  }

  /** The hero's map position in pixels. */
  int[] hero() throws Exception {
    Object hero = get("GameCore", "player");
    return new int[] {spriteInt(hero, "mapX") >> 8, spriteInt(hero, "mapY") >> 8};
  }

  /** The map position of the first live sprite of a kind (1 enemy, 3 object, 6 drop), or null. */
  int[] find(int kind) throws Exception {
    for (int i = 2; i < 16; i++) {
      Object e = slot(i);
      if ((spriteInt(e, "stateFlags") & 0x10) != 0 && spriteInt(e, "kind") == kind)
        return new int[] {spriteInt(e, "mapX") >> 8, spriteInt(e, "mapY") >> 8};
    }
    return null;
  }

  /** A 32-bit value of the save data, as TileMapRenderer reads it (5 exp, 20 gold). */
  int saveInt(int offset) throws Exception {
    return (Integer) call("TileMapRenderer", "readInt", saveData(), offset);
  }

  void setSaveInt(int offset, int value) throws Exception {
    call("TileMapRenderer", "writeInt", saveData(), offset, value);
  }

  int hp() throws Exception {
    return ((Number) call("TileMapRenderer", "readShort", saveData(), 2)).intValue();
  }

  /** Walks the hero with the arrow keys until it stands within 4 px of a point, stops or
   * reaches another map. */
  void walkTo(int x, int y) throws Exception {
    walkAxis(0, x, LEFT, RIGHT);
    walkAxis(1, y, UP, DOWN);
  }

  private void walkAxis(int axis, int target, int less, int more) throws Exception {
    Canvas c = canvas();
    int start = hero()[axis];
    if (Math.abs(start - target) <= 4)
      return;
    int key = code(start > target ? less : more);
    byte map = saveData()[27];
    key(c, key, true);
    long end = System.currentTimeMillis() + 6000;
    int last = start, still = 0;
    while (System.currentTimeMillis() < end && state() == 19 && saveData()[27] == map) {
      int now = hero()[axis];
      if (Math.abs(now - target) <= 4 || (start > target ? now < target : now > target))
        break;
      still = now == last ? still + 1 : 0;
      if (still > 40)
        break;
      last = now;
      Thread.sleep(10);
    }
    key(c, key, false);
    Thread.sleep(150);
  }

  /** Walks the hero a moment towards the middle of the room; true if it moved. */
  boolean walks() throws Exception {
    int x = hero()[0];
    hold(x > 120 ? LEFT : RIGHT, 300);
    return hero()[0] != x;
  }

  /** Walks out at the right edge of the room, at mid height, and waits for the next map. */
  void leaveRight(int map) throws Exception {
    walkTo(120, 144);
    walkTo(236, 144);
    long end = System.currentTimeMillis() + 5000;
    while (saveData()[27] != map && System.currentTimeMillis() < end)
      Thread.sleep(50);
    if (saveData()[27] != map)
      throw new AssertionError("map " + saveData()[27] + ", not " + map);
    Thread.sleep(1000);
  }

  /** From play through the status pages' quit page, answered yes, to the main menu. */
  void quitToMenu() throws Exception {
    press(STAR);
    waitState(11);
    press(LEFT);
    waitState(17);
    press(UP);
    press(FIRE);
    waitState(2);
  }

  /** From the main menu, exit answered yes; waits until the game thread has ended. */
  void exit() throws Exception {
    press(UP);
    press(FIRE);
    waitState(8);
    press(FIRE);
    long end = System.currentTimeMillis() + 5000;
    while (!(Boolean) get("GameCanvas", "finished") && System.currentTimeMillis() < end)
      Thread.sleep(50);
  }

  /** Waits until a dialog opens in play. */
  void waitDialog(int id) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (getInt("TileMapRenderer", "selectedIndex") != id && System.currentTimeMillis() < end)
      Thread.sleep(50);
    if (getInt("TileMapRenderer", "selectedIndex") != id)
      throw new AssertionError("dialog " + getInt("TileMapRenderer", "selectedIndex") + ", not " + id);
  }

  /** Waits until the game reaches a screen state. */
  void waitState(int wanted) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (state() != wanted) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("state " + state() + ", not " + wanted);
      Thread.sleep(50);
    }
    Thread.sleep(300);
  }
}
