package org.zalrelin.midp.blocks;

import java.util.Random;

/** Encapsulates all tetris game logic. */
class Board {
	/** Board dimensions. */
	public static final int COLUMNS = 12, ROWS = 19;

	/** Size for each piece rectangle. */
	public static final int PIECE_SIZE = 4;

	/** All piece shapes, as (row, column) pairs.  (0, 0) is the top left. */
	private static final byte[][] PIECE_SHAPES = {
		{0, 1, 1, 0, 1, 1, 1, 2},  // T
		{0, 2, 1, 0, 1, 1, 1, 2},  // L
		{0, 0, 1, 0, 1, 1, 1, 2},  // J
		{0, 1, 0, 2, 1, 0, 1, 1},  // S
		{0, 0, 0, 1, 1, 1, 1, 2},  // Z
		{1, 0, 1, 1, 1, 2},  // Bar of three
		{0, 1, 0, 2, 1, 1, 1, 2},  // Square
		{0, 1, 1, 0, 1, 1, 1, 2, 2, 1},  // Plus
		{1, 0, 1, 1, 1, 2, 1, 3}  // Bar of four
	};

	/** Board cells. */
	private int[][] cells = new int[ROWS][COLUMNS];

	/** Information for the blocks. */
	private boolean[][] piece;  // View
	private boolean[][] nextPiece;
	private int pieceType;  // Index in the piece arrays
	private int nextType;
	private int score;  // Retrieve using getScore(), etc
	private int lines;
	private int pieceX;  // Upper left X coordinate for piece
	private int pieceY;  // Upper left Y coordinate for piece

	/** Stack height to avoid unnecessary calculations. */
	private int stackHeight = ROWS;

	/** Random number generator. */
	private Random random = new Random();

	/** Toggled by Blocks when BoardException.enabled is set. */
	public static boolean ready;

	/** Initializes all the cells and stuff. */
	public Board() {
		// Make the first piece.
		this.spawnPiece();

		// Spawn again so the first piece becomes the current one.
		this.spawnPiece();  // -Now- we have a fancy new piece!
	}

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Easy interfacing with the board using getters.
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	/** Returns the cell arrangement. */
	public int[][] getCells() { return cells; }

	public int getStackHeight() { return stackHeight; }

	public boolean[][] getPiece() { return piece; }

	public int getPieceX() { return pieceX; }

	public int getPieceY() { return pieceY; }

	public int getPieceType() { return pieceType; }

	public boolean[][] getNextPiece() { return nextPiece; }

	public int getNextType() { return nextType; }

	/** Moves the current piece to the left. */
	public boolean moveLeft() {
		boolean moved = this.fits(piece, -1, 0);
		if (moved) pieceX--;
		return moved;
	}

	/** Moves the current piece to the right. */
	public boolean moveRight() {
		boolean moved = this.fits(piece, 1, 0);
		if (moved) pieceX++;
		return moved;
	}

	/** Moves the current piece down. */
	public synchronized boolean moveDown() {
		boolean moved = this.fits(piece, 0, 1);
		if (moved) {
			pieceY++;
			return true;
		}

		// Lock the piece onto the stack.
		this.lockPiece();
		return false;
	}

	/** Rotates the piece using a transformation matrix. */
	public void rotate(boolean clockwise) {
		// These piece types are not rotated.
		if (pieceType == 6 || pieceType == 7) {
			System.gc();
			return;
		}

		// Create a new matrix.
		boolean temp[][] = new boolean[PIECE_SIZE][PIECE_SIZE];

		// Based on which one it is, do the following operations.
		if (pieceType <= 5) {  // Pieces within a 3x3 box
			// Rotate the matrix ninety degrees in particular directions.
			if (clockwise) {  // Clockwise
				int i=0;
				while (i < 3) {
					int j=0;
					while (j < 3) {
						temp[j][2-i] = piece[i][j];
						j++;
					}
					i++;
				}
			} else {  // Counterclockwise
				int i=0;
				while (i < 3) {
					int j=0;
					while (j < 3) {
						temp[i][j] = piece[j][2-i];
						j++;
					}
					i++;
				}
			}
		} else if (pieceType == 8) {  // Pieces within a 4x4 box
			if (clockwise) {  // Clockwise
				int i=0;
				while (i < 4) {
					int j=0;
					while (j < 4) {
						temp[j][3-i] = piece[i][j];
						j++;
					}
					i++;
				}
			} else {  // Counterclockwise
				int i=0;
				while (i < 4) {
					int j=0;
					while (j < 4) {
						temp[i][j] = piece[j][3-i];
						j++;
					}
					i++;
				}
			}
		}

		// Set the piece, if it fits.
		if (this.fits(temp, 0, 0)) piece = temp;
		System.gc();
	}

	/** Gets the current score. */
	public int getScore() { return score; }

	/** Gets the number of lines that were cleared. */
	public int getLines() { return lines; }

	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Private operations for roadblocks.
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------

	/** Prepares a piece for spawning.  Also generates the next one. */
	private synchronized void spawnPiece() {
		// Move "next" to "current".
		piece = nextPiece;
		pieceType = nextType;

		// Create an empty next piece and collect the old one.
		nextPiece = new boolean[PIECE_SIZE][PIECE_SIZE];
		System.gc();

		// Choose the next shape at random.
		nextType = Math.abs(random.nextInt()) % PIECE_SHAPES.length;

		// Load the appropriate shape.
		this.loadShape(PIECE_SHAPES[nextType]);

		// Reset the top-left X and Y.
		pieceX = Board.COLUMNS / 2 - PIECE_SIZE /2;
		pieceY = 0;
	}

	/** Loads the array data onto the piece. */
	private void loadShape(byte[] data) {
		int i=0;
		while (i < data.length) {
			nextPiece[data[i]][data[i+1]] = true;

			i += 2;
		}
	}

	/** Locks the piece onto the stack.  May subsequently call removeRows(). */
	private void lockPiece() {
		// Fill in the stack.
		boolean removables[] = new boolean[PIECE_SIZE];
		int i=0;
		while (i < PIECE_SIZE) {
			int j=0;
			while (j < PIECE_SIZE) {
				if (piece[i][j]) {
					cells[pieceY + i][pieceX + j] = pieceType + 1;
				}
				j++;
			}
			i++;
		}

		// Count how many rows can be cleared.
		int removableRows = 0;
		stackHeight = Math.min(stackHeight, pieceY);
		int loop = Math.min(ROWS - pieceY, PIECE_SIZE);
		i=0;
		while (i < loop) {
			removables[i] = true;  // Reset later if needed
			int j=0;
			while (j < COLUMNS) {
				if (cells[pieceY + i][j] == 0) {
					removables[i] = false;  // Crap.
					break;
				}
				j++;
			}

			// Increase removableRows if can remove current.
			if (removables[i]) removableRows++;
			i++;
		}

		// Remove removable rows.
		lines += removableRows;
		switch (removableRows) {
			case 1:
				score += 2; break;
			case 2:
				score += 5;  // 5 Points
				break;
			case 3:
				score += 8;
				break;
			case 4:
				score += 20;
				break;
		}

		// Remove the cleared rows.
		removeRows(removableRows, removables);

		// Spawn the nexter piece!
		if (stackHeight < PIECE_SIZE) {
			// Game over!
			throw new BoardException();
		}
		spawnPiece();
	}

	/** Removes all rows marked as removable. */
	private void removeRows(int amount, boolean[] cleared) {
		// Special case: Four removable lines, cleared in sequence.
		if (amount == PIECE_SIZE) {
			// Rows between the top of the stack and the cleared ones.
			int stayHeight = pieceY - stackHeight;

			// Remove four from the top -- move the rest down.
			System.arraycopy(cells, stackHeight, cells, stackHeight + PIECE_SIZE,
				stayHeight);

			// Clear the four that stayed.
			int i=stackHeight;
			while (i < stackHeight + PIECE_SIZE) {
				cells[i] = new int[COLUMNS];
				i++;
			}

			// Increase the stack height. -there- = +PIECE_SIZE.
			stackHeight += PIECE_SIZE;
			System.gc();
			return;
		}

		// Shift cells down.
		if (amount > 0) {
			int i=0;
			while (i < PIECE_SIZE) {
				// Check whether to remove or not.
				if (cleared[i]) {
					// Determine how many rows to shift.
					int loop = pieceY + i - stackHeight;
					if (loop > 0) {
						System.arraycopy(cells, stackHeight, cells,
							stackHeight + 1, loop);
					}

					// Clear first row.
					cells[stackHeight] = new int[COLUMNS];

					// Increase the stackHeight.
					stackHeight++;
				}

				i++;
			}
		}

		// Clear up memory.
		System.gc();
	}

	/** Sees if a piece with data can fit.  Dis is for stacks. */
	private boolean fits(boolean[][] data, int dx, int dy) {
		boolean bad = false;
		int i=0;
		while (i < PIECE_SIZE) {
			int j=0;
			while (j < PIECE_SIZE) {
				if (data[i][j]) {
					int x = pieceX + dx + j, y = pieceY + dy + i;
					if ((x >= 0 && x < Board.COLUMNS) && (y >= 0 && y < Board.ROWS)) {
						if (cells[y][x] != 0) {
							bad = true;
							break;
						}
					} else {
						bad = true;
						break;
					}
				}

				j++;
			}

			if (bad) break;
			i++;
		}

		return !bad;
	}
}
