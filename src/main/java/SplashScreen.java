import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameEventListener {
	private Island island;
	private Canvas canvas;
	/**
	 * If islandImage fails to load, only the black background is drawn. overlayImage may also be
	 * null on its own.
	 */
	private Image islandImage = null;
	private Image overlayImage = null;
	private Timer delayTimer = null;
	private Timer animTimer = null;
	private int frame;
	private boolean ended = false;
	
	public SplashScreen(Island island, Canvas canvas) {
		this.island = island;
		this.canvas = canvas;
		
		try {
			// Load splash screen images
			islandImage = Image.createImage("/Island1.png");
			overlayImage = Image.createImage("/Island2.png");
		}
		catch (IOException ex) {}
	}
	
	public void start() {
		// Start a 5 second initial delay before finishing up
		TimerTask delayTask = new TimerTask() {
			public void run() {
				endSplash();
			}
		};
		delayTimer = new Timer();
		// Ends after 5000 ms unless a key press ends it first.
		delayTimer.schedule(delayTask, 5000);
		
		// Start the little animation
		frame = 0;
		TimerTask canvasTask = new TimerTask() {
			public void run() {
				canvas.repaint();
			}
		};
		animTimer = new Timer();
		// Repaints every 100 ms. frame advances once per paint, so the 50-frame loop lasts about 5
		// seconds.
		animTimer.schedule(canvasTask, 0, 100);
	}
	
	private void endSplash() {
		// Only the first key press, or the timer, ends the splash.
		synchronized (this) {
			if (ended) {
				return;
			}
			ended = true;
		}
		
		// Cancel the initial delay if still in progress
		if (delayTimer != null) {
			delayTimer.cancel();
		}
		
		// Stop animation
		if (animTimer != null) {
			animTimer.cancel();
		}
		
		// Release splash screen images to free up memory
		islandImage = null;
		overlayImage = null;
		// The images are dropped before the game or menu is built, so they do not compete for
		// memory.
		System.gc();
		
		// Launch the game or main menu in the appropriate state
		island.restoreGame();
	}
	
	public void onPaint(Graphics g) {
		int screenW = canvas.getWidth();
		int screenH = canvas.getHeight();
		
		// Clear to black
		g.setColor(0x000000);
		g.fillRect(0, 0, screenW, screenH);
		
		// Island & "flash" frame
		if (islandImage != null) {
			g.drawImage(islandImage, screenW / 2, screenH / 2,
				Graphics.VCENTER | Graphics.HCENTER);
			
			// 50-frame loop; the overlay is drawn on frames whose bit is set in the mask
			frame = (frame + 1) % 50;
			// frame stays in 0..49, so the shift always picks a bit within the 64-bit mask.
			if (((35699794378752L >> frame) & 1) != 0 && overlayImage != null)
			{
				g.drawImage(overlayImage, screenW / 2, screenH / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * Any key skips the wait.
	 */
	public void onKeyPressed(int keyCode) {
		endSplash();
	}

	public void onPause() {}
	public void onKeyReleased(int keyCode) {}
	public void onCommand() {}
}
