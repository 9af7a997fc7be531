import javax.microedition.lcdui.Graphics;

/**
 * Receives the events of a canvas: pause, key presses and releases, painting
 * and commands. The canvas forwards these calls to the listener, which does
 * the real work.
 */
public interface GameEventListener {
    void onPause();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void onPaint(Graphics g);
    
	/**
	 * Only GenericCanvas calls this, and only when it was created with its Pause command.
	 */
	void onCommand();
}
