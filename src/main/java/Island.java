import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 *  Entry and exit point for the game. When the app starts (or returns from 
 *  background by any means), the currently visible Screen instance is shown.
 *  If no instance exists, the game starts by showing a SplashScreen.
 */
public class Island extends MIDlet {
	
	/**
	 * mainMenu and device live for the whole app; game and optionsMenu are built on demand and may
	 * be null.
	 */
	private final MainMenu mainMenu;
	private final DeviceBase device;
	
	/**
	 * Non-null from startGame or a successful restoreGame until it is replaced. pauseApp,
	 * destroyApp and startApp all check it before use.
	 */
	private IslandGame game = null;
	private OptionsMenu optionsMenu = null;
	
	/**
	 *  Create app in the appropriate mode and settings
	 */
	public Island() {		
		// The device is chosen once here, and every game built later shares it.
		this.device = createDevice();
		this.device.flashLights();
		
		// MainMenu is built at startup because it's needed from the start
		this.mainMenu = new MainMenu(this, this.device);
	}
	
	public void startApp() {
		// getCurrent is null only before anything has been shown. This is how a first start is
		// told apart from a return out of the background.
		Displayable disp = Display.getDisplay(this).getCurrent();
		if (disp == null)
		{
			// App has just been fully started - display the splash screen
			Canvas canvas = createCanvas(false);
			// The splash canvas gets no Pause command. Its listener is set before the canvas is
			// shown because both canvas classes call the listener without a null check.
			SplashScreen ss = new SplashScreen(this, canvas);
			((ListenerTarget)canvas).setListener(ss);
			Display.getDisplay(this).setCurrent(canvas);
			// The splash ends after 5 seconds or on the first key press, whichever comes first.
			ss.start();
		}
		else
		{
			// App is returning from background
			Display.getDisplay(this).setCurrent(disp);
			// Only the game canvas is resumed; a menu or form in front is simply shown again.
			if (game != null && disp == game.getCanvas())
			{
				game.resume();
			}
		}
	}

	public void pauseApp() {
		// Let the running game handle the pause
		if (game != null)
		{
			game.onPause();
		}
	}

	public void destroyApp(boolean unconditional) {
		// Ensure the resume settings are stored
		if (game != null)
		{
			// quit() also passes through here, so both exit paths stop the game and save it before
			// the MIDlet ends.
			game.stop();
			game.saveGame();
		}
	}
	
	/// <summary>
	///  Returns to main menu - either at startup, or navigating back from
	///  either the options menu or the game.
	/// </summary>
	public void showMainMenu(boolean create) {
		// Pass true only when the menu entries need rebuilding; otherwise the existing items are
		// reused.
		if (create)
		{
			mainMenu.rebuild();
		}
		
		// Select the first item
		mainMenu.setSelectedIndex(0, true);
		Display.getDisplay(this).setCurrent(mainMenu);
	}
	
	/// <summary>
	///  Returns in-game from the main menu
	/// </summary>
	public void resumeGame() {
		// Requires a game: with game null, getCanvas throws NullPointerException.
		Display.getDisplay(this).setCurrent(game.getCanvas());
	}
	
	/// <summary>
	///  Starts a new game.
	/// </summary>
	public void startGame() {
		// Stop any previous game and give it a moment to finish.
		if (game != null)
		{
			game.stop();
			// The field is cleared before the sleep, so a pauseApp or destroyApp arriving
			// meanwhile leaves the stopped game alone. An interrupted sleep is ignored and the new
			// game starts anyway.
			game = null;
			
			try {
			    Thread.sleep(500);
			} catch (InterruptedException ie){}
		}
		
		// true adds the Pause command when the generic canvas is used.
		Canvas canvas = createCanvas(true);
		game = new IslandGame(this, this.device, canvas, false);
		
		((ListenerTarget)canvas).setListener(game);
		// start runs only after the listener is wired. The canvas is shown afterwards, and Resume
		// is then offered in the main menu.
		game.start();
		Display.getDisplay(this).setCurrent(canvas);
		mainMenu.enableResume();
	}
	
	/// <summary>
	///  Opens the Options menu
	/// </summary>
	public void showOptions() {		
		// Built lazily. closeOptions drops it, so the next visit builds a fresh menu.
		if (this.optionsMenu == null)
		{
			optionsMenu = new OptionsMenu(this);
		}
		Display.getDisplay(this).setCurrent(optionsMenu);
	}
	
	/// <summary>
	///  Opens the High Score menu
	/// </summary>
	public void showHighScore() {
		// getHighScore returns 0 when the store cannot be read.
		TextForm form = new TextForm(this, "High Score", 
			"High Score is " + SettingsStore.getHighScore(), "Back");
		Display.getDisplay(this).setCurrent(form);
	}
	
	/// <summary>
	///  Opens the Instructions menu. This is a long string of text!
	/// </summary>
	public void showInstructions() {
		TextForm form = new TextForm(this, "Instructions", 
			"You've escaped from Castle Phraktus with the Solar Charm. " + 
			"Suddenly, you feel dizzy - maybe that food you ate was " +
			"poisonous? You drop the Charm and it shatters, and then " +
			"everything goes silent and black.\n\nWhen you awake, you find " +
			"yourself in a spooky forest and the Charm is gone. You must " +
			"escape from Phraktus Island before the Guardians use the Charm " +
			"to resurrect the Demon Of Darkness. But the only way to leave " +
			"is to use the ancient teleport at the island's core. To activate " +
			"it, you need to find the 7 power crystals.\n" +
			"\nThe bad news is that the Guardians keep these. You might find " +
			"you can bribe some of them if you have enough gold, but the " +
			"others must be destroyed before they will give up their crystals. " +
			"Even if you can find them, you'll need the Solar Charm to defeat them, " +
			"and remember, you shattered that into several pieces!\n\nSome " +
			"areas of the island can only be accessed by crossing sacred " +
			"pathways. To cross these, you'll need to find magical stone " +
			"tablets with matching symbols. However, these are heavy, " +
			"so you can only carry one at a time.\n\nControls - your standard " +
			"up/down/left/right/fire gaming keys. On most devices, these " +
			"correspond to the 4-way navigation key if present, or keys " + 
			"2/8/4/6/5 otherwise.", "Back");
		Display.getDisplay(this).setCurrent(form);
	}
	
	/// <summary>
	///  Opens the About menu
	/// </summary>
	public void showAbout() {
		TextForm form = new TextForm(this, "About", "Castle Phraktus 2: " + 
			"Escape from Phraktus Island\nVersion " + 
			this.getAppProperty("MIDlet-Version") + "\nBy: " + 
			this.getAppProperty("MIDlet-Vendor"), "Back");
		Display.getDisplay(this).setCurrent(form);
	}
	
	/// <summary>
	///  Exit the game. Invoke destroyApp so that the saved state gets recorded.
	/// </summary>
	public void quit() {
		// destroyApp(false) saves the game first. notifyDestroyed then ends the MIDlet without
		// calling destroyApp again.
		destroyApp(false);
		notifyDestroyed();
	}

	/// <summary>
	///  Called on returning from an Options sub-menu to apply the change and 
	///  return.
	/// </summary>
	public void applyOption(String option, boolean on) {
		// option is the ToggleList title, so it must be exactly "Vibration" or "Sound". Any other
		// title changes nothing and only redisplays the Options menu. Requires optionsMenu, so
		// showOptions must have run and closeOptions must not have run since.
		if (option.equals("Vibration"))
		{
			SettingsStore.setVibration(on);
			this.optionsMenu.updateVibration();
		}
		else if (option.equals("Sound"))
		{
			SettingsStore.setSound(on);
			this.optionsMenu.updateSound();
		}

		Display.getDisplay(this).setCurrent(this.optionsMenu);
	}
	
	/// <summary>
	///  Called on returning from a ToggleList sub-menu to restore the main
	///  Options menu. Should only be called if no changes have been made.
	/// </summary>
	public void returnToOptions() {
		Display.getDisplay(this).setCurrent(this.optionsMenu);
	}
	
	/// <summary>
	///  Closes the Options menu. Must only be called from the Options menu.
	/// </summary>
	public void closeOptions() {
		this.optionsMenu = null;
		Display.getDisplay(this).setCurrent(this.mainMenu);
	}
	
	/// <summary>
	///  Display a submenu for a simple binary setting.
	/// </summary>
	public void showOptionToggle(String title, boolean currentValue) {
		// The title doubles as the option key that applyOption later matches.
		ToggleList tl = new ToggleList(this, title, currentValue);
		Display.getDisplay(this).setCurrent(tl);
	}
	
	/// <summary>
	///  Restore game state. This is called when returning from the splash screen.
	/// </summary>
	public void restoreGame() {
		// Without a save, only the main menu is shown.
		if (SettingsStore.hasSavedGame())
		{
			// Construct a game from the saved state and start it paused,
			// ready to be displayed when the game screen is resumed.
			try {
				Canvas canvas = createCanvas(true);
				// true builds the game from the saved state instead of starting fresh.
				game = new IslandGame(this, this.device, canvas, true);
				
				((ListenerTarget)canvas).setListener(game);
				// Started paused: the canvas is not shown here, only once Resume is chosen. A
				// failure anywhere in this block leaves game null.
				game.startPaused();
				mainMenu.enableResume();
				mainMenu.setSelectedIndex(0, true);
			}
			catch (Exception ex)
			{
				// Just disable the saved game.
				game = null;
			}
		}

		Display.getDisplay(this).setCurrent(this.mainMenu);
	}
	
	/// <summary>
	///  Shows the main menu
	/// </summary>
	public void returnToMenu() {
		Display.getDisplay(this).setCurrent(this.mainMenu);
	}
	
	/// <summary>
	///  Creates an instance of DeviceBase, or the Nokia implementation when
	///  the Nokia APIs are available
	/// </summary>
	private DeviceBase createDevice() {
		try
		{
			// Both Nokia classes must resolve. If either is missing, Class.forName throws and the
			// plain DeviceBase is used.
			Class.forName("com.nokia.mid.sound.Sound");
			Class.forName("com.nokia.mid.ui.DeviceControl");
			// j is loaded by name, so Island never refers to the Nokia classes directly and still
			// loads where they are absent.
			return (DeviceBase) Class.forName("j").newInstance();
		}
		catch (Exception ex)
		{
			return new DeviceBase();
		}
	}
	
	/// <summary>
	///  Creates a FullCanvas if available (Nokia), otherwise a generic canvas.
	/// </summary>
	private Canvas createCanvas(boolean addPauseCommand) {
		try
		{
			Class.forName("com.nokia.mid.ui.FullCanvas");
			// o has no commands, so addPauseCommand applies only to GenericCanvas; o maps softkeys
			// to key codes instead.
			return (Canvas) Class.forName("o").newInstance();
		}
		catch (Exception ex)
		{
			return new GenericCanvas(addPauseCommand);
		}
	}
}
