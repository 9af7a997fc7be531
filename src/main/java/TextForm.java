import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 *  Simple Form containing just a read-only String, with title and command.
 */
public class TextForm extends Form implements CommandListener {
	private final Island island;
	
	/**
	 *  Create a Form, of the given title and content.
	 *  A single command is added, labelled as specified, and used to return
	 *  to the main menu.
	 * @param title Form title
	 * @param content Form content
	 * @param command Command label
	 */
	public TextForm(Island island, String title, String content, String command)
	{
		super(title);
		this.island = island;
		this.append(content);
		// Every command, whatever its label, returns to the main menu rather than to the screen
		// that opened the form.
		this.addCommand(new Command(command, Command.BACK, 1));
		this.setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		this.island.returnToMenu();
	}
}
