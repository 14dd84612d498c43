/*
 * Plays the game screen through the emulated phone. Each test starts a new MIDlet and chooses
 * Play, then reads or writes the canvas's and board's private fields by reflection to check the
 * fall timer, keys, pointer, pause, scoring and the game thread. The game moves on its own thread,
 * so checks poll with waitUntil instead of asserting at once. Where a test must hold that thread
 * off, it locks the board with synchronized. The After step destroys the MIDlet only while the
 * game thread still runs.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game screen's jobs, started from the menu of Blocks in MicroEmulator. */
public class BlockCanvasTest {
	/**
	 * The MIDlet started in start(), kept so tests can call pauseApp, startApp and destroyApp on
	 * it directly.
	 */
	private MIDletAccess host;
	private BlockCanvas canvas;
	private Board game;

	@Before
	public void start() {
		Phone.start();
		host = MIDletBridge.getMIDletAccess();
		play();
	}

	/** Chooses Play on the menu. */
	private void play() {
		Phone.choose(Command.OK, 1);
		// The switch to the game screen is not assumed to happen within commandAction, so this
		// polls until the canvas is current.
		Phone.waitUntil("the game screen is current", () -> Phone.current() instanceof BlockCanvas);
		canvas = (BlockCanvas) Phone.current();
		// play() runs again after Quit, so canvas and game are fetched anew each time instead of
		// kept from the first game.
		game = (Board) Phone.field(canvas, "game");
	}

	@After
	public void destroy() throws Exception {
		// Tests that quit, destroy or lose the game have already ended the thread, so they skip
		// this destroyApp.
		if (gameThread().isAlive()) {
			host.destroyApp(true);
		}
	}

	private Thread gameThread() {
		return (Thread) Phone.field(canvas, "gameThread");
	}

	private void press(int action) {
		// getKeyCode maps the game action to whatever key code the emulated device binds to it.
		Phone.display().keyPressed(canvas.getKeyCode(action));
	}

	@Test
	public void thePieceFallsOnTheTimer() {
		int y = game.getPieceY();
		Phone.waitUntil("the piece steps down", () -> game.getPieceY() > y);
	}

	@Test
	public void keysMoveAndTurnThePiece() throws InterruptedException {
		// Pieces that look the same after a half turn can't tell UP from DOWN.
		while (game.getPieceType() >= 5 && game.getPieceType() <= 7) {
			Phone.choose(Command.SCREEN, 2);
			Phone.waitUntil("the menu is current", () -> Phone.current() instanceof Form);
			play();
		}
		int x = game.getPieceX();
		boolean[][] before = game.getPiece();  // A new piece would be a new array
		press(Canvas.LEFT);
		// The array being the same object, together with the x change, shows this piece moved and
		// no new piece took its place.
		Phone.waitUntil("LEFT moves the piece", () -> game.getPiece() == before && game.getPieceX() == x - 1);
		// keyRepeated is the event for a held key, and it is expected to move the piece like a
		// press.
		Phone.display().keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
		Phone.waitUntil("a held RIGHT moves it back", () -> game.getPiece() == before && game.getPieceX() == x);

		press(Canvas.UP);
		Phone.waitUntil("UP turns the piece", () -> game.getPiece() != before);
		// rotate(false) undoes a clockwise turn, so getting the old cells back shows that UP
		// turned clockwise.
		game.rotate(false);
		assertArrayEquals("UP turns clockwise", before, game.getPiece());
		boolean[][] again = game.getPiece();
		press(Canvas.DOWN);
		Phone.waitUntil("DOWN turns the piece", () -> game.getPiece() != again);
		game.rotate(true);
		assertArrayEquals("DOWN turns counter-clockwise", before, game.getPiece());

		// While the test holds the board's monitor, the step that the game thread takes within 700
		// ms must leave pieceY as it was.
		synchronized (game) {  // As keyPressed holds it while it moves the piece
			int y = game.getPieceY();
			Thread.sleep(700);  // Longer than a step at the first speed
			assertEquals("the timer's step waits for the key", y, game.getPieceY());
		}
	}

	@Test
	public void fireDropsThePieceOntoTheStackAndPointsSpeedItUp() {
		// Read before scoring, so that a landing with score forced to 100 must leave stepDelay
		// below this value.
		int delay = (Integer) Phone.field(canvas, "stepDelay");
		Phone.setField(game, "score", 100);
		press(Canvas.FIRE);
		// stackHeight equals ROWS while nothing is stacked, and it falls below ROWS once the
		// dropped piece lands.
		Phone.waitUntil("the piece lands", () -> game.getStackHeight() < Board.ROWS);
		Phone.waitUntil("100 points speed it up", () -> (Integer) Phone.field(canvas, "stepDelay") < delay);
	}

	@Test
	public void pauseAndResumeStopAndRestartTheFall() throws InterruptedException {
		// The SCREEN command at priority 1 is Pause. Pausing puts another command (Resume) in that
		// slot, and resuming brings back this same object, which assertSame checks.
		Command pause = Phone.command(Command.SCREEN, 1);
		Phone.choose(Command.SCREEN, 1);
		Phone.waitUntil("Resume is offered", () -> Phone.command(Command.SCREEN, 1) != pause);
		Thread.sleep(600);  // A step under way when the game paused may still land
		int y = game.getPieceY();
		Thread.sleep(1500);  // Three steps at the first speed
		assertEquals("paused, the piece stays", y, game.getPieceY());

		Phone.choose(Command.SCREEN, 1);
		assertSame(pause, Phone.command(Command.SCREEN, 1));
		Phone.waitUntil("the piece falls again", () -> game.getPieceY() > y);

		// A pointer press anywhere toggles paused, and the same press position then resumes.
		Phone.display().pointerPressed(1, 1);
		Phone.waitUntil("a pointer press pauses", () -> (Boolean) Phone.field(canvas, "paused"));
		Phone.display().pointerPressed(1, 1);
		Phone.waitUntil("and resumes", () -> !(Boolean) Phone.field(canvas, "paused"));
	}

	@Test
	public void theHostPausingTheMidletPausesTheGame() throws Exception {
		Command pause = Phone.command(Command.SCREEN, 1);
		// Called directly, as the phone would, and paused is asserted at once without waiting.
		host.pauseApp();
		assertTrue((Boolean) Phone.field(canvas, "paused"));
		host.startApp();
		// The screen change from startApp goes through the display's event queue, so settle first.
		Phone.settle();
		assertSame("the game screen is back", canvas, Phone.current());
		Command resume = Phone.command(Command.SCREEN, 1);
		assertTrue("Resume is offered", resume != null && resume != pause);
	}

	@Test
	public void quitAndDestroyAppEndTheGameThread() throws Exception {
		Thread first = gameThread();
		Phone.choose(Command.SCREEN, 2);
		Phone.waitUntil("the menu is current", () -> Phone.current() instanceof Form);
		// join gives up after 5 s, so the thread's state is checked afterwards instead of assumed.
		first.join(5000);
		assertFalse(first.isAlive());

		play();
		Thread second = gameThread();
		assertTrue(second.isAlive());
		host.destroyApp(true);
		second.join(5000);
		assertFalse(second.isAlive());
	}

	@Test
	public void aStackInTheTopRowsEndsTheGame() throws InterruptedException {
		synchronized (game) {
			// Fills row PIECE_SIZE from column 1 to the right wall but leaves column 0 empty, so
			// the row is not full and is not cleared. The locking keeps the game thread from
			// reading the row half-written.
			Arrays.fill(game.getCells()[Board.PIECE_SIZE], 1, Board.COLUMNS, 1);
		}
		press(Canvas.FIRE);
		gameThread().join(10000);
		assertFalse(gameThread().isAlive());
		assertTrue((Boolean) Phone.field(canvas, "gameOver"));
		// After game over the canvas stays current instead of returning to the menu.
		assertSame(canvas, Phone.current());
	}
}
