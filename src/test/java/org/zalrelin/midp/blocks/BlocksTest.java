/*
 * Starts a new MIDlet before each test and checks the menu Form's commands by type and priority,
 * that Help shows an alert with no timeout, and that Exit gives the display up to a different
 * MIDlet.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, through Blocks as MicroEmulator runs it. */
public class BlocksTest {
	private Blocks blocks;

	@Before
	public void start() {
		blocks = Phone.start();
	}

	@Test
	public void startShowsTheMenuWithPlayHelpAndExit() {
		assertTrue(Phone.current() instanceof Form);
		assertNotNull("Play", Phone.command(Command.OK, 1));
		assertNotNull("Help", Phone.command(Command.OK, 2));
		assertNotNull("Exit", Phone.command(Command.EXIT, 1));
	}

	@Test
	public void helpShowsTheAlertUntilDismissed() {
		Phone.choose(Command.OK, 2);
		Phone.waitUntil("the help alert is current", () -> Phone.current() instanceof Alert);
		// FOREVER means the alert stays until the user dismisses it.
		assertEquals(Alert.FOREVER, ((Alert) Phone.current()).getTimeout());
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone.choose(Command.EXIT, 1);
		// The MIDlet is seen to end when the bridge's current MIDlet stops being the one started.
		Phone.waitUntil("the launcher is current", () -> MIDletBridge.getCurrentMIDlet() != blocks);
	}
}
