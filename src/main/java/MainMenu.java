import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 *  The main menu. Each entry calls its Island method; Resume is offered at
 *  the top once a game exists, and Options only where the device can play
 *  sound or vibrate.
 */
public class MainMenu extends List implements CommandListener {
	private final Island island;
	private final DeviceBase device;
	
	/**
	 * Create the menu with its entries, without Resume.
	 * @param device Decides whether Options is offered
	 */
	public MainMenu(Island island, DeviceBase device)
	{
		super("Main Menu", List.IMPLICIT);
		this.island = island;
		this.device = device;
		rebuild();
		this.setCommandListener(this);
	}
	
	/**
	 * Restores the entries without Resume.
	 */
	public void rebuild()
	{
		this.deleteAll();
		this.append("New Game", null);
		if (device.isSoundEnabled() || device.isVibrationEnabled())
		{
			this.append("Options", null);
		}
		this.append("High Score", null);
		this.append("Instructions", null);
		this.append("About", null);
		this.append("Exit", null);
	}
	
	/**
	 * Puts Resume first, once.
	 */
	public void enableResume()
	{
		if (!this.getString(0).equals("Resume"))
		{
			this.insert(0, "Resume", null);
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		// In an IMPLICIT list, choosing an item fires SELECT_COMMAND; the entry's text picks the
		// Island method.
		String entry = this.getString(this.getSelectedIndex());
		if (entry.equals("Resume"))
		{
			island.resumeGame();
		}
		else if (entry.equals("New Game"))
		{
			island.startGame();
		}
		else if (entry.equals("Options"))
		{
			island.showOptions();
		}
		else if (entry.equals("High Score"))
		{
			island.showHighScore();
		}
		else if (entry.equals("Instructions"))
		{
			island.showInstructions();
		}
		else if (entry.equals("About"))
		{
			island.showAbout();
		}
		else if (entry.equals("Exit"))
		{
			island.quit();
		}
	}
}
