/*
 * Shows three logo images in turn on a white full-screen canvas, for two seconds each. The
 * constructor loads the images and starts the canvas's own thread. run advances frameStage, and
 * for stages 1 to 3 it repaints, forces the paint with serviceRepaints and sleeps; it stops at
 * stage 4. paint picks the image by frameStage and shows only white for any image that failed to
 * load or was dropped by releaseImages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
	Image firstLogo;
	Image secondLogo;
	Image thirdLogo;
	
	boolean running;
	Thread animThread;
	int frameStage;

	public SplashCanvas() {
		this.setFullScreenMode(true);
		// A failed load leaves that image and any not yet loaded null, so their stages show plain
		// white.
		try {
			this.firstLogo = Image.createImage("/logo/logo0.png");
			this.secondLogo = Image.createImage("/logo/logo1.png");
			this.thirdLogo = Image.createImage("/logo/logo2.png");
		} catch (Exception e) {
		}
		this.frameStage = 0;
		this.running = true;
		this.animThread = new Thread(this);
		this.animThread.start();
		System.out.println(this.getWidth() + "   " + this.getHeight());
	}

	/**
	 * Drops the logo references; the collection request runs before they are cleared.
	 */
	public void releaseImages() {
		System.gc();
		this.firstLogo = null;
		this.secondLogo = null;
		this.thirdLogo = null;
	}	

	public void paint(Graphics g) {		
		g.setColor(255,255,255);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		if (this.frameStage == 1) {
			if (this.firstLogo != null) {
				// The logo is centred on the canvas midpoint.
				g.drawImage(this.firstLogo,this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}else if (this.frameStage == 2) {
			if (this.secondLogo != null) {
				g.drawImage(this.secondLogo,this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			
		}else if (this.frameStage == 3) {
			if (this.thirdLogo != null) {
				g.drawImage(this.thirdLogo,this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}			
		}
	}

	public void run() {
		while (this.running) {
			++this.frameStage;
			try {
				if (this.frameStage == 1){
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(2000L); 
				}else if (this.frameStage == 2){
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(2000L); 
				}else if(this.frameStage == 3){					
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(2000L);
				}else if (this.frameStage > 3) {
					this.running = false;
				}
			} catch (Exception ex) {
			}
		}
	}

}
