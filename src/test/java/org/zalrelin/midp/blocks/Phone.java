/*
 * Runs Blocks in MicroEmulator's headless mode inside the test process, then reaches the running
 * MIDlet through MIDletBridge. This lets tests choose commands, send key and pointer events, and
 * wait for conditions. All state lives in the emulator's current MIDlet, so each call acts on
 * whichever MIDlet was started last. field and setField read and write private fields by
 * reflection.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs Blocks in MicroEmulator, in this process, as the phone does. */
final class Phone {
	private Phone() {}

	/** Starts a new Blocks MIDlet and waits for its first screen. */
	static Blocks start() {
		// Set before the emulator starts, so its AWT classes run without a display.
		System.setProperty("java.awt.headless", "true");
		// Kept so that the wait can tell the new MIDlet from one left current by an earlier test.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
			Blocks.class.getName()});
		waitUntil("the MIDlet shows its first screen", () ->
			MIDletBridge.getCurrentMIDlet() != before && current() != null);
		return (Blocks) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** The current screen's command of this type and priority, or null. */
	static Command command(int type, int priority) {
		// Matches only type and priority, so labels don't matter, and the first match in the
		// screen's command list wins.
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getCommandType() == type && command.getPriority() == priority) {
				return command;
			}
		}
		return null;
	}

	/** Chooses the current screen's command as the phone's soft keys do. */
	static void choose(int type, int priority) {
		Command command = command(type, priority);
		assertTrue("no command " + type + "/" + priority, command != null);
		// Delivered through the display access as a soft key press would be, with the current
		// screen as its source.
		display().commandAction(command, current());
	}

	/** Waits until the phone has handled the screen changes and events asked for so far. */
	static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// callSerially runs the Runnable after the events already queued, so once done is set
		// those events have been handled.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> done.set(true));
		waitUntil("the phone handles its events", done::get);
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		// Polls every 20 ms and fails the test, naming what it waited for, once 10 s have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object field(Object owner, String name) {
		try {
			return declared(owner, name).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setField(Object owner, String name, Object value) {
		try {
			// Primitive fields take a boxed value, such as an Integer for an int field.
			declared(owner, name).set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Object owner, String name) throws NoSuchFieldException {
		// Looks only at fields declared on the runtime class itself. A field declared in a
		// superclass raises NoSuchFieldException, which the callers turn into an AssertionError.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
