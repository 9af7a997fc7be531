import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 *  A simple list selector to allow changing a single property.
 *  The item matching the current value is selected by default.
 */
public class ToggleList extends List implements CommandListener {
	private final Island island;
	
	/**
	 * Create a new instance. Sets appropriate fields but does not display any
	 * on-screen content. Sets up the command buttons. Use the Display class to
	 * make the list ready for use.
	 * @param title Short descriptive title for the list
	 * @param currentValue Current value of the property to be toggled.
	 * The appropriate option will be selected by default.
	 */
	public ToggleList(Island island, String title, boolean currentValue)
	{
		super(title, List.IMPLICIT);
		this.island = island;
		this.append("On", null);
		this.append("Off", null);

		// Index 0 is On and 1 is Off; commandAction relies on this order.
		this.setSelectedIndex(currentValue ? 0 : 1, true);

		this.addCommand(new Command("Back", Command.BACK, 1));
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		// In an IMPLICIT list, choosing an item fires SELECT_COMMAND. Back leaves the setting
		// unchanged.
		if (c == List.SELECT_COMMAND)
		{
			boolean on = this.getSelectedIndex() == 0;
			// The title is passed on as the option key, so it must match a name that applyOption
			// checks.
			this.island.applyOption(this.getTitle(), on);
		}
		else
		{
			island.returnToOptions();
		}
	}
}
