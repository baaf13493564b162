/*
 * Runs the full-screen game canvas: the frame loop, key and paint dispatch, and a shop whose
 * purchases are paid for by text message. startGame sets up the engine and starts run on its own
 * thread. run advances either the menu screens (screen below 19) or the game frames, repaints, and
 * stretches each pass to at least 80 ms. paint and keyPressed branch on the shared static screen
 * value, and the shop screens 90 and 100 to 105 are handled here directly. onSmsResult applies a
 * paid purchase to the game state and shows the result screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class ShopCanvas extends Canvas implements GameConfig, Runnable, PlayerListener {
   /**
    * MIDlet passed to the constructor; startGame hands it to TileEngine.initialize and run calls
    * notifyDestroyed on it when the loop ends.
    */
   static MainApp app;
   /**
    * Set to true by run only after its loop has exited; shutdownGame polls it to know the loop
    * thread is done.
    */
   private static boolean stopped;
   /**
    * When true, run only sleeps and paint draws nothing; hideNotify, pauseGame and
    * releaseResources set it, and showNotify clears it.
    */
   private static boolean paused;
   private static boolean running;
   public static Image image;
   /**
    * Selects the page drawMessages shows: 0 is the first screenful of lines, 1 is the lines after
    * it.
    */
   private static int scrollMode;
   static ShopCanvas instance;
   /**
    * Current screen id; values below 19 go to the menu routines, 90 and 100 to 105 to the shop
    * code here, and the rest to the frame routines.
    */
   static int screen;
   static int frameCount;
   static Display display;
   /**
    * Screen that run switches to when it finds bit 2 set in flags.
    */
   static int resumeState;
   static int spareInt;
   static int spareCounter;
   static byte effectPhase;
   /**
    * Bit set shared by the loop, paint and input: 1 marks a frame advanced but not yet drawn, 2
    * asks run to resume or quit, 8 blocks key input, 256 makes that request a quit, and 262144
    * queues a music restart.
    */
   static int flags;
   public static int screenWidth;
   public static int screenHeight;
   private static String[] items;
   private static int selection;
   private static int tab;
   /**
    * Doubled by each paid purchase of the second item and capped at 4, so it goes 1, 2, 4, 4.
    */
   public static int multiplier;
   public static boolean timedEffect;
   /**
    * Passes of run's loop left on the timed effect; it is counted down on every pass, including
    * passes that only sleep.
    */
   private static long timer;
   public static int useCount;
   /**
    * Screen (100 or 105) from which the current purchase was started; onSmsResult and the 102
    * result screen use it to pick the effect and the way back.
    */
   private static int returnScreen;
   public static boolean effectActive;
   /**
    * Paints the ticker has been shown; it stops after 100.
    */
   private static int effectTicks;
   private static int effectIndex;
   /**
    * Pixels the ticker text has scrolled left; it grows by 2 on each paint.
    */
   private static int effectOffset;
   /**
    * Labels of the open tab; keyPressed swaps this between the item and unlock tables when the tab
    * changes.
    */
   private String[] menuLabels = MenuData.itemLabels;
   /**
    * Wrapped lines drawn by drawMessages on screens 100 and 102 to 105.
    */
   public static Vector messages;

   static {
      instance = null;
      display = null;
      stopped = false;
      paused = false;
      running = false;
      items = MenuData.itemDescriptions;
      messages = new Vector();
      selection = 0;
      tab = 0;
      multiplier = 1;
      timedEffect = false;
      timer = 0L;
      useCount = 0;
      returnScreen = 0;
      effectActive = false;
      effectTicks = 0;
      effectIndex = 0;
      effectOffset = 0;
      scrollMode = 0;
      image = null;
      screenWidth = 128;
      screenHeight = 160;
   }

   public ShopCanvas(MainApp midlet) {
      super();
      this.setFullScreenMode(true);
      app = midlet;
   }

   /**
    * Passes the negative key codes and the characters #, *, 0, 1, 3, 7 and 9 through unchanged,
    * and turns every other key into the device's game action, which is 0 when none is mapped; it
    * needs instance to be set.
    */
   private static int mapKeyCode(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
      case 35:
      case 42:
      case 48:
      case 49:
      case 51:
      case 55:
      case 57:
         return keyCode;
      default:
         return instance.getGameAction(keyCode);
      }
   }

   /**
    * Switching also resets frameCount and clears the input-block bit 8. A menu screen is
    * re-initialized with its cache reset and garbage collected, while a frame screen is only laid
    * out again.
    */
   private static void setScreen(int newScreen) {
      screen = newScreen;
      frameCount = 0;
      flags &= -9;
      if(screen < 19) {
         GameScreen2.initScreen();
         TileEngine.resetCache(2);
         System.gc();
      } else {
         GameScreen2.layoutScreen();
      }
   }

   static void pauseGame() {
      paused = true;
      if(!stopped) {
         GameScreen2.cancelLoad();
      }
   }

   /**
    * Sets the restart bit only while TileEngine is not paused. On a menu screen a forced call
    * always sets it; otherwise the call must be forced or the requested id must be 10, and
    * stateFlags bit 2048 must be clear.
    */
   static void queueMusicRestart(boolean force) {
      if(!TileEngine.isPaused()) {
         if(screen < 19 && force) {
            flags |= 262144;
         } else {
            if((force || GameScreen2.requestedId == 10) && (GameScreen2.stateFlags & 2048) == 0) {
               flags |= 262144;
            }

         }
      }
   }

   /**
    * Waits in 50 ms steps until run has set stopped, so calling this on the loop's own thread
    * would never return. Screens 11 to 17 unload the level and then the screen, other menu screens
    * unload only the screen, and frame screens unload only the level.
    */
   static void shutdownGame() {
      running = false;

      while(!stopped) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            ;
         }
      }

      if(screen < 19) {
         if(screen >= 11 && screen <= 17) {
            GameScreen2.unloadLevel();
         }

         GameScreen2.unloadScreen();
      } else {
         GameScreen2.unloadLevel();
      }

      releaseResources();
   }

   // Splits text into lines no wider than maxWidth, preferring to break after one of breakChars.
   public static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
      // Each pass cuts one line off the front of text; an exception returns the lines collected so
      // far.
      Vector lines = new Vector();
      int end = 0;
      // Width of the previous line, used as the starting guess for the next cut.
      int previousEnd = 1;

      try {
         while(!text.equals("")) {
            // A newline counts only when it is past position 0 and the text before it is narrower
            // than maxWidth; otherwise the line is fitted by width.
            if((end = text.indexOf("\n")) > 0 && font.stringWidth(text.substring(0, end - 1)) >= maxWidth) {
               end = -1;
            }

            if(end == -1) {
               if(previousEnd > text.length()) {
                  end = text.length();
               } else {
                  int step;
                  // Walks from the guess: down by one while the prefix is too wide, up by one
                  // while one more character would still fit. For example, with a guess of 10 and
                  // a 10-character prefix that is too wide, the walk goes 9, 8 and so on until the
                  // prefix fits.
                  if(font.stringWidth(text.substring(0, end = previousEnd)) > maxWidth) {
                     step = -1;
                  } else {
                     step = 1;
                  }

                  if(end < text.length()) {
                     while(font.stringWidth(text.substring(0, end)) > maxWidth || font.stringWidth(text.substring(0, end + 1)) <= maxWidth) {
                        if((end += step) == text.length()) {
                           break;
                        }
                     }
                  }
               }

               // Backs up to just after the last break character in the fitted prefix; when none
               // is found, the width-fitted cut is kept.
               if(!breakChars.equals("") && end < text.length()) {
                  int fittedEnd = end;

                  do {
                     if(breakChars.indexOf(text.substring(end - 1, end)) != -1) {
                        break;
                     }
                  } while(--end != 0);

                  if(end == 0) {
                     end = fittedEnd;
                  }
               }
            }

            previousEnd = end;
            lines.addElement(text.substring(0, end));
            if(end == text.length()) {
               text = "";
            } else if((text = text.substring(end)).substring(0, 1).equals("\n")) {
               lines.addElement("");
               text = text.substring(1);
            }
         }

         return lines;
      } catch (Exception e) {
         return lines;
      }
   }

   protected final void hideNotify() {
      paused = true;
   }

   /**
    * Ignored while bit 8 is set. The # key toggles the engine pause and forces a music restart.
    * Codes 1, 6, 2, 5 and 8 are Canvas UP, DOWN, LEFT, RIGHT and FIRE.
    */
   public final void keyPressed(int keyCode) {
      if((flags & 8) == 0) {
         GameScreen.setKey(keyCode = mapKeyCode(keyCode), true);
         if(keyCode == 35) {
            TileEngine.togglePaused();
            queueMusicRestart(true);
         }

         if(screen == 90) {
            switch(keyCode) {
            case -7:
               screen = 19;
               break;
            case -6:
            case 8:
               if(messages != null) {
                  messages.removeAllElements();
               }

               items = null;
               if(tab == 0) {
                  items = MenuData.itemDescriptions;
               } else if(tab == 1) {
                  items = MenuData.unlockDescriptions;
               }

               messages = wrapText(items[selection], GameText.font, 128, "\n");
               screen = 100;
               break;
            // Selection wraps around: with 5 labels, UP from 0 goes to 4, and DOWN from 4 goes
            // back to 0.
            case 1:
               --selection;
               if(selection < 0) {
                  selection = this.menuLabels.length - 1;
               }
               break;
            // LEFT and RIGHT both toggle between the two tabs and reset selection, because the
            // labels table changes length.
            case 2:
               if(tab == 0) {
                  tab = 1;
                  this.menuLabels = MenuData.unlockLabels;
                  selection = 0;
               } else if(tab == 1) {
                  tab = 0;
                  this.menuLabels = MenuData.itemLabels;
                  selection = 0;
               }
               break;
            case 5:
               if(tab == 0) {
                  tab = 1;
                  this.menuLabels = MenuData.unlockLabels;
                  selection = 0;
               } else if(tab == 1) {
                  tab = 0;
                  this.menuLabels = MenuData.itemLabels;
                  selection = 0;
               }
               break;
            case 6:
               ++selection;
               if(selection > this.menuLabels.length - 1) {
                  selection = 0;
               }
            }

            this.repaint();
         } else if(screen != 100 && screen != 105) {
            if(screen == 104) {
               this.repaint();
            } else if(screen == 102) {
               if(keyCode == 8 || keyCode == -6) {
                  if(returnScreen == 105) {
                     screen = 19;
                  } else {
                     screen = 90;
                  }
               }

               this.repaint();
            } else if(screen == 103) {
               if(keyCode == 8 || keyCode == -6) {
                  screen = 90;
               }

               this.repaint();
            } else if(screen < 19) {
               GameScreen2.handleInput(keyCode);
            } else {
               GameScreen2.handleKey(keyCode);
            }
         } else {
            switch(keyCode) {
            case -7:
               if(screen == 105) {
                  // Backing out of screen 105 costs two fifths of the int at offset 20: 1000
                  // becomes 1000 - 400 = 600. The int at offset 5 is zeroed and the game is saved
                  // before returning to screen 19.
                  int amount = GameScreen.readInt(GameScreen2.gameState, 20);
                  GameScreen.writeInt(GameScreen2.gameState, 20, amount - (amount << 1) / 5);
                  GameScreen.writeInt(GameScreen2.gameState, 5, 0);
                  GameScreen2.saveGame();
                  screen = 19;
                  GameScreen2.issueCommand(118);
               } else {
                  screen = 90;
               }
               break;
            case -6:
            case 8:
               // returnScreen is recorded before the send so onSmsResult knows which purchase to
               // apply; screen 104 then waits for the result.
               returnScreen = screen;
               if(GameScreen2.cursorImage == null) {
                  GameScreen2.cursorImage = GameScreen.loadImage(47, 0);
               }

               messages = wrapText("短信正在发送！", GameText.font, 128, "\n");
               screen = 104;
               MenuData.getInstance().sendSms();
               break;
            case 1:
               scrollMode = 0;
               break;
            case 6:
               scrollMode = 1;
            }

            this.repaint();
         }
      }
   }

   public final void keyReleased(int keyCode) {
      if((flags & 8) == 0) {
         GameScreen.setKey(mapKeyCode(keyCode), false);
      }
   }

   /**
    * Cancels loading and saves before the tables, dialogs and engine are freed. It then pauses and
    * drops the static references.
    */
   private static void releaseResources() {
      GameScreen2.cancelLoad();
      GameScreen2.saveGame();
      GameScreen2.clearTables();
      GameScreen.releaseDialog();
      GameScreen.unloadAll();
      GameScreen.unload();
      TileEngine.releaseResources();
      paused = true;
      instance = null;
      display = null;
   }

   /**
    * Needs instance to be set beforehand, since it becomes the player listener and the loop's
    * Runnable. The 128 by 160 size stored here is also the clip paint uses. flags = 16 replaces
    * every earlier bit, and screen 18 is entered before the thread starts.
    */
   static void startGame() {
      System.gc();
      GameScreen.cursorRow = 128;
      GameScreen.pageIndex = 160;
      TileEngine.initialize(app, GameScreen.cursorRow, GameScreen.pageIndex, 12, 12);
      TileEngine.playerListener = instance;
      GameScreen2.loadLevel();
      GameScreen2.restoreSave();
      GameScreen2.verifySave();
      GameScreen.loadFont();
      GameScreen.computeBoxHeight();
      flags = 16;
      GameScreen2.loadTables();
      setScreen(18);
      running = false;
      running = true;
      Thread thread;
      (thread = new Thread(instance)).start();
   }

   /**
    * Draws only when not paused and a frame has been advanced (bit 1). Bit 1 is cleared here only
    * for menu and frame screens; on the shop screens it stays set, so run idles until the screen
    * changes.
    */
   public final void paint(Graphics g) {
      g.setFont(GameText.font);
      if(!paused && (flags & 1) != 0) {
         g.setClip(0, 0, GameScreen.cursorRow, GameScreen.pageIndex);
         if(screen == 90) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.cursorRow, GameScreen.pageIndex);
            GameScreen2.drawCursor(g, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 15 - 15, GameScreen.screenWidth - 24, 0);
            int top = 2;
            g.setColor(16777215);
            g.drawString("地精商店", 64, top, 17);
            top += GameText.lineHeight;
            if(this.menuLabels != null) {
               g.setColor(16777215);

               for(int index = 0; index < this.menuLabels.length; ++index) {
                  if(index == selection) {
                     // Draws the 12-pixel-wide region starting at x = 12 of the cursor image's
                     // first frame as the marker beside the selected row.
                     g.drawRegion(GameScreen2.cursorImage.frames[0], 12, 0, 12, 12, 0, 10, top + GameText.lineHeight * selection, 20);
                  }

                  g.drawString(this.menuLabels[index], 64, top + GameText.lineHeight * index, 17);
               }

               g.drawString("确定", 2, 160, 36);
               g.drawString("返回", 126, 160, 40);
            }
         } else if(screen != 100 && screen != 105) {
            if(screen != 102 && screen != 103 && screen != 104) {
               if(screen < 19) {
                  GameScreen2.paintMenu(g);
               } else {
                  GameScreen2.paintFrame(g);
                  // The ticker runs only while effectPhase is 1, stateFlags bit 64 is set and bit
                  // 128 is clear. After 50 paints the offset is 100, so the text starts at x = 44
                  // - 100 = -56, inside the clip that begins at x = 34.
                  if(effectActive && effectPhase == 1 && (GameScreen2.stateFlags & 64) != 0 && (GameScreen2.stateFlags & 128) == 0) {
                     if(effectTicks < 100) {
                        ++effectTicks;
                        g.setColor(16777215);
                        g.setClip(34, 2, 128, GameText.font.getHeight());
                        g.drawString(MenuData.tickerTexts[effectIndex], 44 - effectOffset, 2, 20);
                        g.setClip(0, 0, 128, 160);
                        effectOffset += 2;
                     } else {
                        effectActive = false;
                        effectTicks = 0;
                        effectOffset = 0;
                     }
                  }
               }

               flags &= -2;
            } else {
               g.setColor(0);
               g.fillRect(0, 0, GameScreen.cursorRow, GameScreen.pageIndex);
               drawMessages(g);
            }
         } else {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.cursorRow, GameScreen.pageIndex);
            drawMessages(g);
         }

      }
   }

   private static void drawMessages(Graphics g) {
      g.setColor(16777215);
      g.drawString("地精商店", 64, 2, 17);
      int top = 2 + GameText.lineHeight;
      int height = 160 - top - GameText.lineHeight;
      int visibleLines = height / GameText.lineHeight;
      if(visibleLines >= messages.size()) {
         visibleLines = messages.size();
      }

      g.setClip(0, top, 128, height);
      int first = 0;
      int last = 0;
      if(scrollMode == 1) {
         first = visibleLines;
         last = messages.size();
      }

      if(visibleLines == messages.size()) {
         scrollMode = 0;
      }

      if(scrollMode == 0) {
         first = 0;
         last = visibleLines;
      }

      for(int line = first; line < last; ++line) {
         g.drawString((String)messages.elementAt(line), 64, top + GameText.lineHeight * (line - first), 17);
      }

      g.setClip(0, 0, 128, 160);
      if(visibleLines < messages.size()) {
         GameScreen.drawHBar(g, GameScreen.screenWidth - 6 >> 1, 148, 6, -1, 16711680);
         GameScreen.drawHBar(g, GameScreen.screenWidth - 6 >> 1, 154, 6, 1, 16711680);
      }

      g.setColor(16777215);
      // Screens 100 and 105 get both soft labels, 102 only the confirm label, and 103 and 104
      // none.
      if(screen != 100 && screen != 105) {
         if(screen == 102) {
            g.drawString("确定", 2, 160, 36);
         }

         return;
      }

      g.drawString("购买", 2, 160, 36);
      g.drawString("返回", 126, 160, 40);
   }

   /**
    * At the end of a track this queues an unforced restart, which takes effect only under the
    * requested-id and stateFlags conditions in queueMusicRestart.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      if(event == "endOfMedia") {
         queueMusicRestart(false);
      }

   }

   public final void run() {
      stopped = false;

      while(running) {
         // Idles while paused or while the last advanced frame has not yet been painted.
         if(paused || (flags & 1) != 0) {
            try {
               Thread.sleep(100L);
               Thread.yield();
            } catch (Exception e) {
               ;
            }
         } else {
            flags |= 1;
            long frameStart = GameScreen2.currentTime();
            // A resume request that carries bit 256 ends the loop after releasing resources.
            // Otherwise it enters resumeState and clears bit 1 so the next pass advances a frame.
            if((flags & 2) != 0) {
               flags &= -3;
               if((flags & 256) != 0) {
                  running = false;
                  releaseResources();
                  break;
               }

               setScreen(resumeState);
               flags &= -2;
               continue;
            } else {
               // Bit 131072 is cleared only if it was set before this frame's update, so a bit set
               // during the update lasts one more frame.
               boolean pendingFlag = (flags & 131072) != 0;
               ++frameCount;
               boolean skipRepaint;
               if(screen < 19) {
                  skipRepaint = GameScreen2.updateScreen();
               } else {
                  skipRepaint = GameScreen2.updateFrame();
               }

               // When the update reports nothing to draw, bit 1 is cleared here instead of in
               // paint so the next frame can start.
               if(!skipRepaint) {
                  GameScreen2.flushPendingLoad();
                  instance.repaint();
               } else {
                  flags &= -2;
               }

               if(pendingFlag) {
                  flags &= -131073;
               }

               long elapsed = GameScreen2.currentTime() - frameStart;

               // Keep a frame time of at least 80 ms.
               try {
                  if(elapsed < 80L) {
                     Thread.sleep(80L - elapsed);
                  }
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         if(timedEffect) {
            --timer;
            if(timer <= 0L) {
               timedEffect = false;
            }
         }
      }

      // Whenever the loop ends, whether through shutdownGame or a quit request, the MIDlet is
      // destroyed.
      stopped = true;
      ((MIDlet)app).notifyDestroyed();
   }

   public static void startEffect(int index) {
      effectActive = true;
      effectTicks = 0;
      effectIndex = index;
      effectOffset = 0;
   }

   /**
    * Resumes only when checkStamp19 returns false, and clears the key state so keys held while
    * hidden are not left pressed.
    */
   protected final void showNotify() {
      if(!GameScreen2.checkStamp19()) {
         paused = false;
         GameScreen.keyFlags = 0;
      }

   }

   /**
    * Called with the send result. It replaces the sending message and leaves screen 102 on success
    * or 103 on failure.
    */
   public static void onSmsResult(boolean success) {
      if(messages != null) {
         messages.removeAllElements();
      }

      if(GameScreen2.cursorImage == null) {
         GameScreen2.cursorImage = GameScreen.loadImage(47, 0);
      }

      if(success) {
         if(returnScreen == 105) {
            // A purchase from screen 105 refills the short at offset 2 from the level stored in
            // byte 1 when that short is not positive, and raises byte 24 by one up to 10.
            if(GameScreen.readShort(GameScreen2.gameState, 2) <= 0) {
               GameScreen.writeShort(GameScreen2.gameState, 2, (short)PlayerUnit.statForLevel(GameScreen2.gameState[1] & 255));
            }

            if(GameScreen2.gameState[24] < 10) {
               ++GameScreen2.gameState[24];
            }
         } else if(returnScreen == 100) {
            if(tab == 0) {
               switch(selection) {
               case 0:
                  // Restores the player by the difference between the current score and the int
                  // stored at offset 5.
                  GameScreen2.playerUnit.restore(GameScreen2.playerScore - GameScreen.readInt(GameScreen2.gameState, 5));
                  break;
               case 1:
                  multiplier <<= 1;
                  if(multiplier >= 4) {
                     multiplier = 4;
                  }
                  break;
               case 2:
                  int amount = GameScreen.readInt(GameScreen2.gameState, 20);
                  GameScreen.writeInt(GameScreen2.gameState, 20, amount + 20000);
                  break;
               case 3:
                  timedEffect = true;
                  timer = 200L;
                  break;
               case 4:
                  ++useCount;
                  GameScreen2.playerUnit.refresh();
                  break;
               default:
                  break;
               }
            } else if(tab == 1) {
               switch(selection) {
               // In the unlock tab, even rows set a bit in byte 0 (2, 4 or 8), reset the matching
               // counter byte (16, 17 or 18) and count the unlock in byte 4. Odd rows raise that
               // counter only if the bit is already set.
               case 0:
                  GameScreen2.gameState[0] |= 2;
                  GameScreen2.gameState[16] = 0;
                  ++GameScreen2.gameState[4];
                  break;
               case 1:
                  if((GameScreen2.gameState[0] & 2) != 0) {
                     ++GameScreen2.gameState[16];
                  }
                  break;
               case 2:
                  GameScreen2.gameState[0] |= 4;
                  GameScreen2.gameState[17] = 0;
                  ++GameScreen2.gameState[4];
                  break;
               case 3:
                  if((GameScreen2.gameState[0] & 4) != 0) {
                     ++GameScreen2.gameState[17];
                  }
                  break;
               case 4:
                  GameScreen2.gameState[0] |= 8;
                  GameScreen2.gameState[18] = 0;
                  ++GameScreen2.gameState[4];
                  break;
               case 5:
                  if((GameScreen2.gameState[0] & 8) != 0) {
                     ++GameScreen2.gameState[18];
                  }
               }
            }
         }

         messages = wrapText("短信发送成功！", GameText.font, 128, "\n");
         screen = 102;
      } else {
         messages = wrapText("短信发送失败！", GameText.font, 128, "\n");
         screen = 103;
      }

      instance.repaint();
   }
}
