/*
 * Checks Board directly, without the emulator screen, by moving pieces and writing into the cell
 * array that getCells returns, which the tests treat as the board's own. Each new Board may start
 * with a different piece, so board(type) builds boards until the wanted type comes up. edge finds
 * the columns a piece covers from its cell mask and pieceX.
 */
package org.zalrelin.midp.blocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BoardTest {
	/** Makes boards until the falling piece is of this type. */
	private static Board board(int type) {
		Board board = new Board();
		// The loop has no bound and ends only when a new board happens to start with this type.
		while (board.getPieceType() != type) {
			board = new Board();
		}
		return board;
	}

	/** The first or last board column that the piece covers. */
	private static int edge(Board board, boolean left) {
		// COLUMNS and -1 lie off the board, so the first covered cell always replaces them.
		int edge = left ? Board.COLUMNS : -1;
		for (boolean[] row : board.getPiece()) {
			for (int j = 0; j < row.length; j++) {
				if (row[j]) {
					int x = board.getPieceX() + j;
					edge = left ? Math.min(edge, x) : Math.max(edge, x);
				}
			}
		}
		return edge;
	}

	@Test
	public void theStackAndTheWallsStopMoves() {
		Board board = new Board();
		for (int[] row : board.getCells()) {
			// Column 0 is filled in every row, so moving left must stop with the piece's left edge
			// at column 1.
			row[0] = 1;
		}
		// moveLeft returns false once the wall or the stack blocks it.
		while (board.moveLeft()) {}
		assertEquals(1, edge(board, true));
		while (board.moveRight()) {}
		assertEquals(Board.COLUMNS - 1, edge(board, false));
	}

	@Test
	public void aTurnAndTheTurnBackGiveTheSameCells() {
		for (int type = 0; type < 9; type++) {
			Board board = board(type);
			boolean[][] before = board.getPiece();  // A turn makes a new array
			board.rotate(true);
			boolean turned = !Arrays.deepEquals(before, board.getPiece());
			// Only types 6 and 7 are expected to look the same after a turn.
			assertEquals("type " + type + " turns", type != 6 && type != 7, turned);
			board.rotate(false);
			assertArrayEquals("type " + type, before, board.getPiece());
		}

		// Clockwise: the T pointing up then points right.
		Board t = board(0);
		t.rotate(true);
		assertTrue(t.getPiece()[1][2] && t.getPiece()[2][1] && !t.getPiece()[1][0]);

		// The upright bar at the wall has no room to lie down.
		Board bar = board(8);
		// The first turn stands the bar upright. Pushed against the left wall, its next turn is
		// refused and leaves the same array.
		bar.rotate(true);
		while (bar.moveLeft()) {}
		boolean[][] upright = bar.getPiece();
		bar.rotate(true);
		assertArrayEquals(upright, bar.getPiece());
	}

	@Test
	public void fullRowsScoreAndTheRowsAboveMoveDown() {
		// Points for clearing 1, 2, 3 and 4 rows at once.
		int[] scores = {2, 5, 8, 20};
		for (int rows = 1; rows <= 4; rows++) {
			// An upright bar of four falls into column 6 of `rows` rows full but for it.
			Board board = board(8);
			board.rotate(true);
			int[][] cells = board.getCells();
			// The bottom `rows` rows are filled except column 6, where the upright bar will fall.
			for (int y = Board.ROWS - rows; y < Board.ROWS; y++) {
				Arrays.fill(cells[y], 1);
				cells[y][6] = 0;
			}
			int top = Board.ROWS - rows - 1;
			// A mark in column 0 just above the filled rows must end in the bottom row once they
			// clear.
			cells[top][0] = 1;
			// Writing cells directly does not update stackHeight, so it is set to the mark's row
			// by reflection.
			Phone.setField(board, "stackHeight", top);

			// Landing clears the full rows and adds the points.
			while (board.moveDown()) {}

			assertEquals(scores[rows - 1], board.getScore());
			assertEquals(rows, board.getLines());
			int marks = 0, bar = 0;
			for (int[] row : cells) {
				marks += row[0];
				bar += row[6] == 0 ? 0 : 1;
			}
			assertEquals("the cell above the rows moved to the bottom", 1, cells[Board.ROWS - 1][0]);
			assertEquals(1, marks);
			// The bar's four cells lose one per cleared row. With rows = 2, for example, 2 cells
			// stay in column 6.
			assertEquals(4 - rows, bar);
		}
	}
}
