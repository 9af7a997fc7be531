/**
 *  A class implementing this interface is responsible for calling the match
 *  methods of a GameEventListener instance passed to setListener. Typically
 *  this is a Canvas, which redirects most calls to the listener which then
 *  does the real work.
 */
public interface ListenerTarget {
	/**
	 * Must be called before the canvas is shown; both implementations forward events to the
	 * listener without a null check.
	 */
	void setListener(GameEventListener listener);
}
