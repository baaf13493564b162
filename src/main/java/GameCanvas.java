/*
 * Drives the game's full-screen canvas. startGameThread runs run on its own thread, which takes
 * one step about every 50 ms. Flag 0x1 marks a step in progress; paint clears it, or run clears it
 * when the step was idle, so a new step waits until the last frame is drawn. Flag 0x2 instead
 * switches to pendingState, or shuts down when 0x100 is also set. States below 19 are menu
 * screens, higher ones are play, and states 90 to 105 form a shop whose items are paid for by a
 * text message and applied to the save data in onSmsResult. Key, media and SMS callbacks share
 * these statics with the frame thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Renderable, Runnable, PlayerListener {
  static Graphics g = null;
  
  public static final int maxMessageLines = 100;
  
  public static Image softKeyImage;
  
  static MainApp midlet;
  
  static int frameCount;
  
  /**
   * Below 19 the GameCore screen code handles input and drawing, otherwise the play code does; 90,
   * 100 and 102 to 105 are shop screens handled in this class.
   */
  static int screenState;
  
  static Display display;
  
  /**
   * Bit word shared with the frame thread: 0x1 step awaiting paint, 0x2 screen change requested,
   * 0x8 ignore keys, 0x100 quit at the next change, 0x20000 cleared after one step, 0x40000 music
   * restart requested.
   */
  static int flags;
  
  static GameCanvas instance;
  
  static boolean running;
  
  /**
   * Screen that run switches to when flag 0x2 is set.
   */
  static int pendingState;
  
  static int mapOffsetX;
  
  static int mapOffsetY;
  
  static int previousState;
  
  static byte playState;
  
  /**
   * Set by run when it leaves its loop; waitForStop polls it.
   */
  static boolean finished;
  
  /**
   * Set by hideNotify and releaseResources and cleared by showNotify; while it is set, run only
   * sleeps and paint draws nothing.
   */
  static boolean paused;
  
  static long pauseTime;
  
  static long startTime;
  
  /**
   * Doubled on each purchase and capped at 4, so it goes 1, 2, 4, 4.
   */
  public static int multiplier;
  
  public static int buyCount;
  
  public static String[] descriptions;
  
  /**
   * Wrapped lines that drawShop shows; replaced for every shop message.
   */
  public static Vector messageLines;
  
  /**
   * Shop screen (100 or 105) the last message was sent from; it decides what a successful send
   * grants and where confirming returns to.
   */
  public static int returnState;
  
  private String[] labels;
  
  private static int menuIndex;
  
  private static int menuPage;
  
  public static int hintIndex;
  
  public static boolean hintVisible;
  
  /**
   * Frames the hint has scrolled so far; it hides at 100.
   */
  public static int hintTimer;
  
  public static int hintOffset;
  
  public static boolean invulnerable;
  
  /**
   * Decremented once per pass of run, each pass taking at least about 50 ms, so 200 passes last
   * roughly 10 seconds.
   */
  public static long invulnerableTimer;

  static {
    instance = null;
    display = null;
    finished = false;
    paused = false;
    startTime = 0L;
    pauseTime = 0L;
    running = false;
    // The shop opens on page 0, whose texts are the item descriptions.
    descriptions = SmsSender.itemDescriptions;
    messageLines = new Vector<>();
    menuIndex = 0;
    menuPage = 0;
    multiplier = 1;
    invulnerable = false;
    invulnerableTimer = 0L;
    buyCount = 0;
    returnState = 0;
    hintVisible = false;
    hintTimer = 0;
    hintIndex = 0;
    hintOffset = 0;
    softKeyImage = null;
  }
  
  public GameCanvas(MainApp m) {
	// Labels for page 0; LEFT and RIGHT switch to spiritOptions and back.
	this.labels = SmsSender.levelUpOptions;
    this.setFullScreenMode(true);
    midlet = m;
  }
  
  /**
   * The soft keys -21 and -22 and the listed number keys pass through unchanged so handlers can
   * tell them apart; any other code becomes its game action, which needs instance to be set.
   */
  static int translateKey(int keyCode) {
    switch (keyCode) {
      case -22:
      case -21:
      case KEY_POUND:
      case KEY_STAR:
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
        return keyCode;
    } 
    return instance.getGameAction(keyCode);
  }
  
  static void setScreen(int newScreenState) {
    previousState = screenState;
    screenState = newScreenState;
    frameCount = 0;
    // Clears 0x8 so keys are accepted again on the new screen.
    flags &= 0xFFFFFFF7;
    // Menu screens load their parameters, drop cached data and request a collection; play screens
    // only lay out.
    if (screenState < 19) {
      GameCore.loadScreenParams();
      GameCore2.resetCache(2);
      System.gc();
    } else {
      GameCore.layoutScreen();
    } 
  }
  
  static void pauseGame() {
    instance.hideNotify();
    if (!finished) {
      GameCore.cancelMusic();
    }
  }
  
  static void onIdle() {}
  
  /**
   * Has no effect while music is muted. A forced request sets 0x40000, and so does pendingMusic
   * 10 (the face jingle) in any state, unless stateFlags has 0x800; below state 19 a forced
   * request sets it even then.
   */
  static void queueMusicRestart(boolean force) {
    if (GameCore2.isPaused()) {
      return;
    }
    if (screenState < 19 && force) {
      flags |= 0x40000;
    } else if ((force || GameCore.pendingMusic == 10) && (GameCore.stateFlags & 0x800) == 0) {
      flags |= 0x40000;
    } 
  }
  
  /**
   * Stops the frame thread, then polls every 50 ms until run sets finished, so the teardown below
   * never overlaps a running step; an interrupt just resumes polling.
   */
  static void waitForStop() {
    stopGameThread();
    while (true) {
      try {
        if (!finished) {
          Thread.sleep(50L);
          continue;
        } 
        break;
      } catch (InterruptedException e) {
        continue;
      } 
    } 
    if (screenState < 19) {
      // Screens 11 to 17 also reset the play state before leaving.
      if (screenState >= 11 && screenState <= 17)
        GameCore.resetState(); 
      GameCore.leaveState();
    } else {
      GameCore.resetState();
    } 
    releaseResources();
  }
  
  /**
   * Fixed logical size of 240x320, used instead of the canvas's own dimensions.
   */
  static int screenHeight() {
    return 320;
  }
  
  static int screenWidth() {
	return 240;
  }
  
  /**
   * Splits text into lines at most width minus 10 pixels wide. Each pass takes the text up to the
   * next newline if that part fits. Otherwise it moves a cut one character at a time, starting
   * from the previous line's length, until the prefix fits but one more character would not. It
   * then steps back to just after the last character found in lineBreakChars. Any exception ends
   * the loop and returns the lines built so far.
   */
  public static Vector wrapText(String text, Font font, int width, String lineBreakChars) {
    width -= 10;
    Vector<String> lines = new Vector();
    String remaining = text;
    // Starts at 1; after the first line it holds the last line's length, used as the next starting
    // guess.
    int adjust = 1;
    int breakPos = 0;
    try {
      while (!remaining.equals("")) {
        breakPos = remaining.indexOf("\n");
        // A newline at index 0 gives a zero-length cut, so an empty line is added before the
        // newline handling below adds another.
        if (breakPos > 0 && font.stringWidth(remaining.substring(0, breakPos)) >= width)
          breakPos = -1; 
        if (breakPos == -1) {
          if (adjust > remaining.length()) {
            breakPos = remaining.length();
          } else {
            breakPos = adjust;
            // Sets the direction of the walk: shrink if the first guess is already too wide, grow
            // otherwise.
            adjust = (font.stringWidth(remaining.substring(0, breakPos)) > width) ? -1 : 1;
            if (breakPos < remaining.length()) {
              // For example, with characters 10 pixels wide and width 70 (60 after the
              // subtraction), a 12-character text is cut after 6 characters, the first position
              // where the next character would pass 60.
              do {
                if (font.stringWidth(remaining.substring(0, breakPos)) <= width && font.stringWidth(remaining
                    .substring(0, breakPos + 1)) > width)
                  break; 
                breakPos += adjust;
              } while (breakPos != remaining.length());
            } 
          } 
          // For example, with " " as the break set, "ab cdef" cut after 5 characters walks back to
          // a cut after 3, so the line is "ab " and "cdef" stays; with no break character the cut
          // stays where it was.
          if (!lineBreakChars.equals("") && breakPos < remaining.length()) {
            int initialBreakPos;
            if (breakPos < remaining.length()) {
              initialBreakPos = breakPos;
              // step back to the last break character; keep the width-based position if none is found
              do {
                if (lineBreakChars.indexOf(remaining.substring(breakPos - 1, breakPos)) != -1)
                  break; 
              } while (--breakPos != 0);
              if (breakPos == 0)
                breakPos = initialBreakPos;
            } 
          } 
        } 
        adjust = breakPos;
        lines.addElement(remaining.substring(0, breakPos));
        if (breakPos == remaining.length()) {
          remaining = "";
          continue;
        } 
        remaining = remaining.substring(breakPos);
        // A newline at the cut is used up and recorded as an empty line, so "ab\ncd" becomes "ab",
        // "", "cd".
        if (remaining.substring(0, 1).equals("\n")) {
          lines.addElement("");
          remaining = remaining.substring(1);
        } 
      } 
    } catch (Exception exception) {}
    return lines;
  }
  
  /**
   * Also called through pauseGame; stops the step loop from working and cancels music unless the
   * thread has already finished.
   */
  protected void hideNotify() {
    paused = true;
    if (!finished)
      GameCore.cancelMusic(); 
  }
  
  public void keyPressed(int i) {
    // Keys are ignored while 0x8 is set; setScreen clears it.
    if ((flags & 0x8) != 0)
      return; 
    i = translateKey(i);
    // The key state is recorded before any shop handling, so the held-key state stays current on
    // every screen.
    TileMapRenderer.setKey(i, true);
    // # toggles pause on any screen and asks for the music to restart.
    if (i == KEY_POUND) {
      GameCore2.togglePaused();
      queueMusicRestart(true);
    } 
    // Shop menu: -22 returns to play at 19, FIRE or -21 opens the selected entry's description at
    // 100, UP and DOWN wrap the selection around, and LEFT or RIGHT flip between the two pages.
    if (screenState == 90) {
      switch (i) {
        case -22:
          screenState = 19;
          break;
        case FIRE:
        case -21:
          if (messageLines != null)
            messageLines.removeAllElements(); 
          descriptions = null;
          if (menuPage == 0) {
            descriptions = SmsSender.itemDescriptions;
          } else if (menuPage == 1) {
            descriptions = SmsSender.weaponDescriptions;
          } 
          messageLines = wrapText(descriptions[menuIndex], FontInfo.font, screenWidth(), "\n");
          screenState = 100;
          break;
        case DOWN:
          menuIndex++;
          if (menuIndex > this.labels.length - 1)
            menuIndex = 0; 
          break;
        case LEFT:
          if (menuPage == 0) {
            menuPage = 1;
            this.labels = SmsSender.spiritOptions;
            menuIndex = 0;
            break;
          } 
          if (menuPage == 1) {
            menuPage = 0;
            this.labels = SmsSender.levelUpOptions;
            menuIndex = 0;
          } 
          break;
        case UP:
          menuIndex--;
          if (menuIndex < 0)
            menuIndex = this.labels.length - 1; 
          break;
        case RIGHT:
          if (menuPage == 0) {
            menuPage = 1;
            this.labels = SmsSender.spiritOptions;
            menuIndex = 0;
            break;
          } 
          if (menuPage == 1) {
            menuPage = 0;
            this.labels = SmsSender.levelUpOptions;
            menuIndex = 0;
          } 
          break;
      } 
      repaint();
      return;
    } 
    if (screenState == 100 || screenState == 105) {
      switch (i) {
        case -22:
          if (screenState == 105) {
            // Declining on 105 keeps three fifths of the int at offset 20 (for example, 1000
            // becomes 600, with the cut rounded down), zeroes the int at offset 5, saves, and
            // starts transition 118.
            int gold = TileMapRenderer.readInt(GameCore.saveData, 20);
            int consume = gold * 2 / 5;
            TileMapRenderer.writeInt(GameCore.saveData, 20, gold - consume);
            TileMapRenderer.writeInt(GameCore.saveData, 5, 0);
            GameCore.saveGame();
            screenState = 19;
            GameCore.beginTransition(118);
            break;
          } 
          screenState = 90;
          break;
        case FIRE:
        case -21:
          // Records the source screen so onSmsResult knows what to grant and where confirming
          // returns to.
          returnState = screenState;
          if (GameCore.selectorImage == null)
            GameCore.selectorImage = TileMapRenderer.loadSprite(47, 0); 
          messageLines = wrapText("短信正在发送！", FontInfo.font, screenWidth(), "\n");
          // Screen 104 ignores keys and only repaints until onSmsResult moves to 102 or 103.
          screenState = 104;
          SmsSender.getInstance().sendTextMessage();
          break;
      } 
      repaint();
      return;
    } 
    if (screenState == 104) {
      repaint();
      return;
    } 
    // After a success, confirming returns to play if the purchase came from 105, and to the shop
    // menu otherwise.
    if (screenState == 102) {
      if (i == FIRE || i == -22)
        if (returnState == 105) {
          screenState = 19;
        } else {
          screenState = 90;
        }  
      repaint();
      return;
    } 
    if (screenState == 103) {
      if (i == FIRE || i == -22)
        screenState = 90; 
      repaint();
      return;
    } 
    // On non-shop screens, menu states go to handleNav and play states to handleKeyEvent.
    if (screenState < 19) {
      GameCore.handleNav(i);
    } else {
      GameCore.handleKeyEvent(i);
    } 
  }
  
  public void keyReleased(int i) {
    if ((flags & 0x8) != 0)
      return; 
    TileMapRenderer.setKey(translateKey(i), false);
  }
  
  /**
   * Saves, then frees what the game holds in order: music, save, core resources, renderer sprites
   * and layers, graphics, then GameCore2. It leaves paused set and clears instance and display, so
   * translateKey and the thread helpers need a new instance afterwards.
   */
  static void releaseResources() {
    GameCore.cancelMusic();
    GameCore.saveGame();
    GameCore.releaseResources();
    TileMapRenderer.releaseUiSprite();
    TileMapRenderer.releaseAllLayers();
    TileMapRenderer.releaseSprites();
    g = null;
    GameCore2.releaseResources();
    paused = true;
    instance = null;
    display = null;
  }
  
  /**
   * Must run after instance is set, because it registers instance as the media listener and the
   * thread runs on it. Save data is loaded and checked before the font, flags is set to exactly
   * 0x10, dropping any earlier bits, and screen 0 is entered before the loop starts.
   */
  static void initGame() {
    System.gc();
    TileMapRenderer.clipWidth = screenWidth();
    TileMapRenderer.clipHeight = screenHeight();
    GameCore2.initialize(midlet, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight, 24, 24);
    GameCore2.playerListener = instance;
    GameCore.loadSaveData();
    GameCore.loadSaveBuffer();
    GameCore.validateSave();
    TileMapRenderer.loadFont();
    TileMapRenderer.computeRowHeight();
    flags = 16;
    GameCore.resetSession();
    setScreen(0);
    startGameThread(50);
  }
  
  public void paint(Graphics g) {
    g.setFont(FontInfo.font);
    // Draws only when not paused and a step has set 0x1.
    if (!paused && (flags & 0x1) != 0) {
      g.setClip(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
      if (screenState == 90) {
        g.setColor(0);
        g.fillRect(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
        GameCore.drawPanel(g, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight, false);
        GameCore.drawButtonPair(g, TileMapRenderer.screenWidth >> 1, TileMapRenderer.screenHeight - 30 - 30, TileMapRenderer.screenWidth - 48, 0);
        drawMenu(g);
        return;
      } 
      if (screenState == 100 || screenState == 105) {
        g.setColor(0);
        g.fillRect(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
        GameCore.drawPanel(g, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight, false);
        drawShop(g);
        return;
      } 
      if (screenState == 102 || screenState == 103 || screenState == 104) {
        g.setColor(0);
        g.fillRect(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
        GameCore.drawPanel(g, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight, false);
        drawShop(g);
        return;
      } 
      if (screenState < 19) {
        GameCore.paintScreen(g);
      } else {
        GameCore.paintFrame(g);
        // The hint scrolls only in play, with playState 1 and stateFlags having 0x40 but not 0x80;
        // it moves 2 pixels left per painted frame for 100 frames, clipped to a one-line strip at
        // the top.
        if (hintVisible && (playState == 1 && (GameCore.stateFlags & 0x40) != 0 && (GameCore.stateFlags & 0x80) == 0)) {
          if (hintTimer < 100) {
            hintTimer++;
            g.setColor(16777215);
            g.setClip((screenWidth() >> 1) - 30, 2, screenWidth(), FontInfo.font.getHeight());
            g.drawString(SmsSender.hintTexts[hintIndex], (screenWidth() >> 1) - 20 - hintOffset, 2, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth(), screenHeight());
            hintOffset += 2;
          } else {
            hintVisible = false;
            hintTimer = 0;
            hintOffset = 0;
          } 
        } 
      } 
      // Clearing 0x1 lets run start its next step; the shop branches above return without clearing
      // it here.
      flags &= 0xFFFFFFFE;
    } 
  }
  
  /**
   * Draws the title and messageLines centred, 20 pixels apart from y 60; 100 and 105 show two
   * soft-key labels, 102 shows one and 104 shows none.
   */
  private void drawShop(Graphics g) {
    g.setColor(16777215);
    g.drawString("地精商店", screenWidth() >> 1, 12, Graphics.HCENTER | Graphics.TOP);
    int y = 60;
    for (int i = 0; i < messageLines.size(); i++) {
      g.drawString((String)messageLines.elementAt(i), screenWidth() >> 1, y + 20 * i, Graphics.HCENTER | Graphics.TOP);
    } 
    if (screenState == 100 || screenState == 105) {
      g.drawString("购买", 2, screenHeight() - 10, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("返回", screenWidth() - 2, screenHeight() - 10, Graphics.RIGHT | Graphics.BOTTOM);
    } else if (screenState == 102) {
      g.drawString("确定", 2, screenHeight() - 10, Graphics.LEFT | Graphics.BOTTOM);
    } 
  }
  
  /**
   * Marks the selected row with the 24x24 region at x 48 of frame 0 of selectorImage, drawn at x
   * 10 and 5 pixels above the row, so selectorImage must be loaded before screen 90 is painted.
   */
  private void drawMenu(Graphics g) {
    g.setColor(16777215);
    g.drawString("地精商店", screenWidth() >> 1, 12, Graphics.HCENTER | Graphics.TOP);
    int startY = 60;
    if (this.labels != null) {
      g.setColor(16777215);
      for (int i = 0; i < this.labels.length; i++) {
        if (i == menuIndex)
          g.drawRegion(GameCore.selectorImage.frames[0], 48, 0, 24, 24, 0, 10, startY + 20 * menuIndex - 5, Graphics.TOP | Graphics.LEFT); 
        g.drawString(this.labels[i], screenWidth() >> 1, startY + 20 * i, Graphics.HCENTER | Graphics.TOP);
      } 
      g.drawString("确定", 2, screenHeight() - 10, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("返回", screenWidth() - 2, screenHeight() - 10, Graphics.RIGHT | Graphics.BOTTOM);
    } 
  }
  
  /**
   * The restart request is unforced, so whether the track repeats depends on queueMusicRestart's
   * rules for unforced requests.
   */
  public void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA)
      queueMusicRestart(false); 
  }
  
  public void run() {
    finished = false;
    while (running) {
      // A step starts only when not paused and the previous frame has been painted or judged idle,
      // that is, with 0x1 clear.
      if (!paused && (flags & 0x1) == 0) {
        flags |= 0x1;
        long frameStart = System.currentTimeMillis();
        if ((flags & 0x2) != 0) {
          flags &= 0xFFFFFFFD;
          if ((flags & 0x100) != 0) {
            stopGameThread();
            releaseResources();
            break;
          }
          // A screen change uses up a whole pass; 0x1 is cleared at once so the next pass runs the
          // new screen.
          setScreen(pendingState);
          flags &= 0xFFFFFFFE;
          continue;
        }
        // Read before the step, so a 0x20000 set during this step survives until the end of the
        // next one.
        boolean clearPending = (flags & 0x20000) != 0;
        frameCount++;
        boolean idle;
        if (screenState < 19) {
          idle = GameCore.tickScreen();
        } else {
          idle = GameCore.updateState();
        }
        // An idle step skips music and repaint and clears 0x1 itself so the next step is not
        // blocked.
        if (!idle) {
          GameCore.updateMusic();
          instance.repaint();
        } else {
          flags &= 0xFFFFFFFE;
        }
        if (clearPending)
          flags &= 0xFFFDFFFF;
        // Sleeps off the rest of the 50 ms frame, so a 12 ms step sleeps 38 ms; a step that runs
        // longer only yields.
        long elapsed = System.currentTimeMillis() - frameStart;
        try {
          if (elapsed < 50L) {
            Thread.sleep(50L - elapsed);
          } else {
            Thread.yield();
          }
        } catch (InterruptedException e) {}
      } else {
        try {
          Thread.sleep(50L);
          Thread.yield();
        } catch (Exception e) {}
      } 
      // Counted on every pass, paused ones included.
      if (invulnerable) {
        invulnerableTimer--;
        if (invulnerableTimer <= 0L)
          invulnerable = false; 
      } 
    } 
    finished = true;
    // Leaving the loop ends the application.
    midlet.notifyDestroyed();
  }
  
  /**
   * Restarts hint i from its first position; paint advances it and hides it.
   */
  public static void startOverlay(int i) {
    hintVisible = true;
    hintTimer = 0;
    hintIndex = i;
    hintOffset = 0;
  }
  
  protected void showNotify() {
    paused = false;
    // Resets the renderer's key flags when the canvas becomes visible again.
    TileMapRenderer.keyFlags = 0;
  }
  
  /**
   * Receives the send result. On success it grants the purchase by returnState and the menu page
   * and index, then shows the outcome on 102 or 103.
   */
  public static void onSmsResult(boolean success) {
    if (messageLines != null)
      messageLines.removeAllElements(); 
    if (GameCore.selectorImage == null)
      GameCore.selectorImage = TileMapRenderer.loadSprite(47, 0); 
    if (success) {
      if (returnState == 105) {
    	// A purchase from 105 refills the short at offset 2 to maxStatFor of byte 1 (read
    	// unsigned) only when it is 0 or less, and raises byte 24 by one, up to 10.
    	int energy = TileMapRenderer.readShort(GameCore.saveData, 2);
        if (energy <= 0)
          TileMapRenderer.writeShort(GameCore.saveData, 2, (short)PlayerEntity.maxStatFor(GameCore.saveData[1] & 0xFF)); 
        if (GameCore.saveData[24] < 10)
        	GameCore.saveData[24] = (byte)(GameCore.saveData[24] + 1); 
      } else if (returnState == 100) {
        if (menuPage == 0) {
          switch (menuIndex) {
            case 0:
              // Grants exactly the experience still missing from the int at offset 5 up to
              // nextLevelExp.
              GameCore.player.gainExperience(GameCore.nextLevelExp - TileMapRenderer.readInt(GameCore.saveData, 5));
              break;
            case 1:
              multiplier *= 2;
              if (multiplier >= 4)
                multiplier = 4; 
              break;
            case 2:
              int x = TileMapRenderer.readInt(GameCore.saveData, 20);
              // Adds 20000 to the int at offset 20, the same field that declining on 105 reduces.
              TileMapRenderer.writeInt(GameCore.saveData, 20, x + 20000);
              break;
            case 3:
              invulnerable = true;
              invulnerableTimer = 200L;
              break;
            case 4:
              buyCount++;
              GameCore.player.recalcStats();
              break;
          } 
        } else if (menuPage == 1) {
          switch (menuIndex) {
            case 0:
              // Page 1 items come in pairs: an even index sets a bit in byte 0 (0x2, 0x4, 0x8),
              // zeroes its counter byte (16, 17, 18) and increments byte 4; the odd index after it
              // raises that counter only if the bit is already set.
              GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 0x2);
              GameCore.saveData[16] = 0;
              GameCore.saveData[4]++;
              break;
            case 1:
              if ((GameCore.saveData[0] & 0x2) != 0)
                GameCore.saveData[16] = (byte)(GameCore.saveData[16] + 1); 
              break;
            case 2:
              GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 0x4);
              GameCore.saveData[17] = 0;
              GameCore.saveData[4]++;
              break;
            case 3:
              if ((GameCore.saveData[0] & 0x4) != 0)
                GameCore.saveData[17] = (byte)(GameCore.saveData[17] + 1); 
              break;
            case 4:
              GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 0x8);
              GameCore.saveData[18] = 0;
              GameCore.saveData[4]++;
              break;
            case 5:
              if ((GameCore.saveData[0] & 0x8) != 0)
                GameCore.saveData[18] = (byte)(GameCore.saveData[18] + 1); 
              break;
          } 
        } 
      } 
      messageLines = wrapText("短信发送成功！", FontInfo.font, screenWidth(), "\n");
      screenState = 102;
    } else {
      messageLines = wrapText("短信发送失败！", FontInfo.font, screenWidth(), "\n");
      screenState = 103;
    } 
    instance.repaint();
  }
  
  /**
   * Runs this canvas on a new thread, so instance must already be set.
   */
  static void startGameThread(int interval) {
    stopGameThread();
    running = true;
    new Thread(instance).start();
  }
  
  static void stopGameThread() {
    // Only clears the flag; the thread leaves its loop at its next check, and waitForStop waits
    // for that.
    running = false;
  }
}
