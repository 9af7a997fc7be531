import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 *  The Options menu: Sound and Vibration, each showing its stored setting.
 *  Choosing one opens a ToggleList; Back returns to the main menu.
 */
public class OptionsMenu extends List implements CommandListener {
	private final Island island;
	
	public OptionsMenu(Island island)
	{
		super("Options", List.IMPLICIT);
		this.island = island;
		// Index 0 is Sound and 1 is Vibration; commandAction relies on this order.
		this.append("", null);
		this.append("", null);
		updateSound();
		updateVibration();

		this.addCommand(new Command("Back", Command.BACK, 1));
		this.setCommandListener(this);
	}
	
	/**
	 * Refreshes the Sound entry from SettingsStore.
	 */
	public void updateSound()
	{
		this.set(0, "Sound: " + onOff(SettingsStore.isSoundEnabled()), null);
	}
	
	/**
	 * Refreshes the Vibration entry from SettingsStore.
	 */
	public void updateVibration()
	{
		this.set(1, "Vibration: " + onOff(SettingsStore.isVibrationEnabled()), null);
	}
	
	private static String onOff(boolean on)
	{
		return on ? "On" : "Off";
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND)
		{
			// The title passed on is the option key that applyOption matches.
			if (this.getSelectedIndex() == 0)
			{
				island.showOptionToggle("Sound", SettingsStore.isSoundEnabled());
			}
			else
			{
				island.showOptionToggle("Vibration", SettingsStore.isVibrationEnabled());
			}
		}
		else
		{
			island.closeOptions();
		}
	}
}
