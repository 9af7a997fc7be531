import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 *  Full screen canvas for Nokia devices. Loaded by name when FullCanvas is
 *  available.
 */
public class o extends FullCanvas implements ListenerTarget {
	/**
	 * o has no commands, so onCommand is never called from it; softkeys arrive instead as key
	 * codes -1000 and -1001.
	 */
	private GameEventListener listener = null;

	public void setListener(GameEventListener listener) {
		this.listener = listener;
	}
	
	public void hideNotify() {
		this.listener.onPause();
	}
    
    public void keyPressed(int keyCode) {
		// keyReleased mirrors this mapping, so a listener always receives a release with the same
		// code as the press.
		if (keyCode == -6 || keyCode == -5)
		{
			// Map these two softkeys to a common keycode
			this.listener.onKeyPressed(-1000);
		}
		else if (keyCode == -7)
		{
			// Map the other softkey to its own common keycode
			this.listener.onKeyPressed(-1001);
		}
		else
		{
			// Everything else passes through
			this.listener.onKeyPressed(keyCode);
		}
    }
    
    public void keyReleased(int keyCode) {
		if (keyCode == -6 || keyCode == -5)
		{
			this.listener.onKeyReleased(-1000);
		}
		else if (keyCode == -7)
		{
			this.listener.onKeyReleased(-1001);
		}
		else
		{
			this.listener.onKeyReleased(keyCode);
		}
    }
    
    public void paint(Graphics g) {
    	listener.onPaint(g);
    }
}
