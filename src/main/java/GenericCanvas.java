/*
 * Canvas that forwards its pause, key, paint and command events unchanged to a GameEventListener.
 * Call setListener before the canvas is shown, because each handler uses the listener without a
 * null check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GenericCanvas extends Canvas implements CommandListener, ListenerTarget {
	private GameEventListener listener = null;

	/**
	 * With addPause false, no command or command listener is registered, so commandAction never
	 * runs.
	 */
	public GenericCanvas(boolean addPause) {
		if (addPause) {
			this.addCommand(new Command("Pause", Command.BACK, 1));
			this.setCommandListener(this);
		}
	}

	public void setListener(GameEventListener listener) {
		this.listener = listener;
	}
	
	public void hideNotify() {
		listener.onPause();
	}
    
    public void keyPressed(int keyCode) {
    	listener.onKeyPressed(keyCode);
    }
    
    public void keyReleased(int keyCode) {
    	listener.onKeyReleased(keyCode);
    }
    
    public void paint(Graphics g) {
    	listener.onPaint(g);
    }

	/**
	 * Every command reaches the listener as a plain onCommand; Pause is the only command this
	 * class adds.
	 */
	public void commandAction(Command c, Displayable d) {
		listener.onCommand();
	}
}
