/*
 * Starts the program: the constructor creates and initialises one shared game canvas if none
 * exists, then shows a splash screen. startApp repaints the splash until it stops running,
 * releases it, and then shows the game canvas; pauseApp and destroyApp forward to the game canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet implements Renderable {

	SplashCanvas canvas = null;
	
	public MainApp() {
		if (GameCanvas.instance == null) {
			GameCanvas.instance = new GameCanvas(this);
			GameCanvas.instance.initGame();
			// A null display makes startApp put the game canvas on screen.
			GameCanvas.display = null;
		}
		
		canvas = new SplashCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.instance.waitForStop();
	}

	public void pauseApp() {
		GameCanvas.pauseGame();
	}

	public void startApp() {
		if (canvas != null) {
			while (canvas.running) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			
			canvas.releaseImages();
			canvas = null;
		}
		
		if (canvas == null) {
			if (GameCanvas.display == null) {
				GameCanvas.display = Display.getDisplay(this);
				GameCanvas.display.setCurrent(GameCanvas.instance);
			}

			GameCanvas.instance.showNotify();
		}
	}

}
