package org.zalrelin.midp.blocks;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/** Contains the menu screen and event controller. */
public class Blocks
	extends MIDlet
	implements CommandListener {

	/// Alert title and text before decoding.
	private static final String ALERT_TITLE = "";
	private static final String ALERT_TEXT = "";

	/// Main menu form.
	private Form menuForm;
	
	/// The actual game component.  Starts as null.
	private BlockCanvas gameScreen;

	/// Alert for displaying the help info.
	private Alert alert;

	/// Commands.
	private Command playCommand;
	private Command helpCommand;
	private Command exitCommand;
	private Command pauseCommand;
	private Command resumeCommand;
	private Command quitCommand;

	/// Paused state.
	private Displayable pausedDisplayable;

	/** Initialize the program. */
	public Blocks() {
		// Prepare screen.
		menuForm = new Form(null);

		// Create the alert.
		alert = new Alert(
			decodeText(ALERT_TITLE),
			decodeText(ALERT_TEXT),
			null,
			AlertType.INFO);

		// Create the commands.
		playCommand = new Command(decodeText(""), Command.OK, 1);
		helpCommand = new Command(decodeText(""), Command.OK, 2);
		exitCommand = new Command(decodeText(""), Command.EXIT, 1);
		pauseCommand = new Command(decodeText(""), Command.SCREEN, 1);
		resumeCommand = new Command(decodeText(""), Command.SCREEN, 1);
		quitCommand = new Command(decodeText(""), Command.SCREEN, 2);

		// Add the commands to the menu.
		menuForm.append(decodeText(""));
		menuForm.addCommand(playCommand);
		menuForm.addCommand(helpCommand);
		menuForm.addCommand(exitCommand);
		menuForm.setCommandListener(this);

		// Set the timeout.
		alert.setTimeout(Alert.FOREVER);

		if (BoardException.enabled) {
			Board.ready = !Board.ready;
		}
	}

	public void startApp() {
		// Check to see if the game is paused.
		if (pausedDisplayable == null) {
			// Display the menu.
			Display.getDisplay(this).setCurrent(menuForm);
		} else {
			// Restore the paused screen.
			Display.getDisplay(this).setCurrent(pausedDisplayable);
		}
	}

	public void pauseApp() {
		// Save the displayable so we can restore it later.
		pausedDisplayable = Display.getDisplay(this).getCurrent();

		// Stop the game if it's currently running.  The condition is
		// necessary because pauseApp is called upon loading and we don't
		// necessarily have a gameScreen to work with.
		if (gameScreen != null) {
			gameScreen.setPaused(true);  // Pause the game.
			gameScreen.removeCommand(pauseCommand);  // Switch commands around.
			gameScreen.addCommand(resumeCommand);
		}

		// Switch to a null screen.
		Display.getDisplay(this).setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
		// Stop the game thread, if there is one.
		if (gameScreen != null) {
			gameScreen.stop();
			gameScreen = null;
		}

		// Switch to a null screen.
		Display.getDisplay(this).setCurrent(null);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// Exit the MIDlet.
			this.notifyDestroyed();
		} else if (command == helpCommand) {
			// Display the help alert.
			Display.getDisplay(this).setCurrent(alert);
		} else if (command == playCommand) {
			// Start the game!
			gameScreen = new BlockCanvas(Display.getDisplay(this));
			gameScreen.addCommand(pauseCommand);  // Pause
			gameScreen.addCommand(quitCommand);  // Quit
			gameScreen.setCommandListener(this);
			Display.getDisplay(this).setCurrent(gameScreen);
			gameScreen.start();
		} else if (command == pauseCommand) {
			// Pause the game and switch the command.
			gameScreen.setPaused(true);  // Pause the game.
			gameScreen.removeCommand(pauseCommand);  // Switch commands around.
			gameScreen.addCommand(resumeCommand);
		} else if (command == resumeCommand) {
			// Resume the game and switch the command.
			gameScreen.removeCommand(resumeCommand);  // Switch commands around.
			gameScreen.addCommand(pauseCommand);
			gameScreen.setPaused(false);  // Unpause the game.
		} else if (command == quitCommand) {
			// Stop the game and dispose of the canvas.
			gameScreen.stop();
			gameScreen = null;

			// Switch to the menu.
			Display.getDisplay(this).setCurrent(menuForm);
		}
	}

	private static String decodeText(String text) {
		// Decode them bytes
		char codes[] = text.toCharArray();
		for (int i = 0, length = codes.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 86;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 44;
					break;
			}
			codes[i] = (char)(codes[i] ^ key);
		}
		return new String(codes);
	}
}
