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

  /** Starts the jar with an empty record store and waits for the game canvas to run. */
  static Phone start() throws Exception {
    String jar = System.getProperty("midlet.jar", "target/rpg240-1.0.0.jar");
    final String[] args = {"--device", "phone240/device.xml", "--rms", "memory", jar};
    Thread host = new Thread(() -> Headless.main(args), "host");
    host.setDaemon(true);
    host.start();
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && midlet.getClass().getName().equals("MainApp")) {
        Phone phone = new Phone(midlet.getClass().getClassLoader());
        if (phone.get("GameCanvas", "display") != null)
          return phone;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  /** From the start through the sound prompt (answered yes) and the title to the main menu. */
  Phone toMainMenu() throws Exception {
    waitState(18);
    press(FIRE);
    waitState(1);
    press(FIRE);
    waitState(2);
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
    Method pressed = c.getClass().getMethod("keyPressed", int.class);
    Method released = c.getClass().getMethod("keyReleased", int.class);
    pressed.invoke(c, code);
    Thread.sleep(millis + 120);
    released.invoke(c, code);
    Thread.sleep(120);
  }

  /** The pixels of the emulated screen as the host last painted them. */
  int[] screen() throws Exception {
    org.microemu.device.MutableImage image = ((org.microemu.device.j2se.J2SEDeviceDisplay)
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    int[] pixels = new int[240 * 320];
    image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
    return pixels;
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
