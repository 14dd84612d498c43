/*
 * Runs a falling-block game on a MIDP Canvas. A Board holds the rules and state, a background
 * thread started by start() drops the piece on a timer, and key and pointer callbacks move,
 * rotate, drop or pause it. The settled stack is drawn into an off-screen back buffer only when a
 * piece lands. paint() copies that buffer, draws the live piece over it and, on a full repaint,
 * redraws the side panel with the next piece and score. The dirty and needsFullRepaint flags are
 * shared by the thread, the input callbacks and paint() to decide how much gets redrawn.
 */
package org.zalrelin.midp.blocks;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BlockCanvas extends Canvas implements Runnable {

    /**
     * Used only for the first cell-size guess: the display width is divided by this, so a
     * 160-pixel-wide screen starts at cells of at most 10 pixels.
     */
    private static final int SCREEN_COLUMNS = 16;
    private static final int FRAME_PADDING = 10;
    private static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static final int MAX_SPEED = 10;
    /**
     * Entry i becomes cellImages[i], which paint() indexes by piece type and drawBoard() indexes
     * by stored cell value minus one.
     */
    private static final int[] COLOR_PALETTE = {
        0xff0000, 0x00a000, 0x0000ff, 0xff8000, 0xa000a0, 0x00a0a0, 0xc0a000, 0x804000, 0x000080
        };

    private static final int[] GRAY_PALETTE = {
        0x000000, 0x101010, 0x202020, 0x303030, 0x404040, 0x505050, 0x606060, 0x707070, 0x808080
        };

    private static final int[] MONO_PALETTE = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final int WHITE = 0xffffff;
    private static final int BLACK = 0x000000;
    /**
     * paint() draws nothing unless this is set. drawBoard(), input handlers, the game thread and
     * showNotify() set it, and paint() clears it at the end.
     */
    private boolean dirty = false;

    /**
     * Step delay in units of 25 ms, indexed by level: 20 gives 500 ms per step and 2 gives 50 ms.
     */
    private static final byte[] SPEED_TABLE = {
        20, 18, 16, 14, 12, 10, 8, 6, 4, 2
    };

    private Display display;
    private Font font;
    private Image logoImage;

    private Board game;
    private Image[] cellImages;
    /**
     * When set, the next paint() also redraws the side panel. This is the only place the next
     * piece and score get updated.
     */
    private boolean needsFullRepaint;

    private Image backBuffer;
    private Thread gameThread;
    private int stepDelay;
    
    private int cellSize;
    private int boardWidth;
    private int boardHeight;

    private boolean stopped;
    private boolean paused;
    private boolean fastDrop;
    /**
     * Set by run() when Board throws; paint() then shows the end message.
     */
    private boolean gameOver;


    public BlockCanvas(Display display) {
        this.display = display;
        game = new Board();

        try {
            // If loading fails, only the message is printed and logoImage stays null.
            logoImage = Image.createImage(decodeText(""));
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        // Compute sizes: shrink the cells until the board fits, but not below 2 pixels
        int displayHeight = getHeight();
        int displayWidth = getWidth();

        // Starts from the largest cell that fits 16 columns across and Board.ROWS down, then
        // shrinks one pixel at a time. The board adds 3 pixels of width and 2 of height for the
        // frame and cell offsets. The loop stops at 2 pixels even if the board still overflows.
        for (cellSize = Math.min(displayWidth / SCREEN_COLUMNS, displayHeight / Board.ROWS); ; cellSize--) {
            boardWidth = (cellSize * Board.COLUMNS) + 2 + 1;
            boardHeight = (cellSize * Board.ROWS) + 1 + 1;

            if (boardWidth <= getWidth() && boardHeight <= displayHeight || cellSize <= 2) {
                break;
            }
        }

        int[] rgb;
        int cellBorderColor;

        // Colour displays get the colour palette. Grey-capable displays with more than two colours
        // get greys. Two-colour displays get the mono table with white borders.
        if (display.isColor()) {
            rgb = COLOR_PALETTE;
            cellBorderColor = 0xcfcfcf;
        } else {
            int colors = display.numColors();

            if (colors > 2) {
                rgb = GRAY_PALETTE;
                cellBorderColor = 0xc0c0c0;
            } else {
                rgb = MONO_PALETTE;
                cellBorderColor = WHITE;
            }
        }

        // Create default cell images
        cellImages = new Image[rgb.length + 1];

        // Each cell image is a solid square of one palette colour, built once here and reused by
        // both drawBoard() and paint().
        for (int i = 0; i < rgb.length; i++) {
            Image cell = Image.createImage(cellSize, cellSize);
            Graphics graphics = cell.getGraphics();

            graphics.setColor(rgb[i]);
            graphics.fillRect(0, 0, cellSize, cellSize);

            // A border line on the bottom and right edges separates neighbouring cells. It is
            // skipped at 2 pixels or less, where it would cover most of the cell.
            if (cellSize > 2) {
                graphics.setColor(cellBorderColor);

                graphics.drawLine(0, cellSize - 1, cellSize - 1, cellSize - 1);
                graphics.drawLine(cellSize - 1, 0, cellSize - 1, cellSize - 1);
            }

            cellImages[i] = cell;
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Non-game-thread initializations
        backBuffer = Image.createImage(boardWidth, boardHeight);
        // Ensures the first paint() draws the side panel as well as the board.
        needsFullRepaint = true;

        fastDrop = false;
        // Level 0 speed: 20 × 25 = 500 ms per step.
        stepDelay = SPEED_TABLE[0];

        paused = false;

        // drawBoard() also sets dirty, so the first paint() is not skipped.
        drawBoard();
    }

    /**
     * Returning to the screen forces a complete redraw, including the side panel.
     */
    protected void showNotify() {
        dirty = true;
        needsFullRepaint = true;
        repaint();
    }

    public void paint(Graphics g) {
        if (!dirty) {
            return;
        }
        // Board state is read once up front, so the whole frame is drawn from one snapshot.
        int pieceX = game.getPieceX();
        int pieceY = game.getPieceY();
        int stackHeight = game.getStackHeight();
        boolean[][] piece = game.getPiece();
        int pieceType = game.getPieceType();
        boolean[][] nextPiece = game.getNextPiece();
        int nextType = game.getNextType();

        g.setFont(font);

        if (needsFullRepaint) {
            needsFullRepaint = false;

            g.setColor(WHITE);
            // Clears the area right of the board before the three panel frames are redrawn.
            g.fillRect(boardWidth, 0, getWidth() - boardWidth - 1, getHeight() - 1);

            g.setColor(BLACK);
            // Bottom frame, placed below the preview frame and the score frame. Its top is the
            // preview height plus three font lines.
            g.drawRoundRect(boardWidth - 1, (Board.PIECE_SIZE - 1) * cellSize + 3 * font.getHeight() + 1, getWidth() - boardWidth, boardHeight - (Board.PIECE_SIZE - 1) * cellSize - 3 * font.getHeight() - 2, FRAME_PADDING / 2, FRAME_PADDING / 2);
            g.drawString(decodeText(""), (boardWidth + getWidth()) / 2, boardHeight - font.getBaselinePosition(), Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(decodeText(""), (boardWidth + getWidth()) / 2, boardHeight, Graphics.HCENTER | Graphics.BOTTOM);

            g.drawRoundRect(boardWidth - 1, 0, getWidth() - boardWidth, (Board.PIECE_SIZE - 1) * cellSize + font.getHeight() + 1, FRAME_PADDING / 2, FRAME_PADDING / 2);
            g.drawString(decodeText(""), (boardWidth + 2), 0, ANCHOR_TOP_LEFT);

            // Preview of the next piece, drawn one font line down so it sits under the frame's
            // label.
            Image img = cellImages[nextType];
            for (int s = 0; s < Board.PIECE_SIZE; s++) {
                for (int t = 0; t < Board.PIECE_SIZE; t++) {
                    if (nextPiece[s][t]) {
                        g.drawImage(img, boardWidth + t * cellSize + 1, (s * cellSize) + font.getHeight(), ANCHOR_TOP_LEFT);
                    }
                }
            }

            // Middle frame with a label and the score. Score changes therefore appear only on a
            // full repaint, which run() requests after each landing.
            g.drawRoundRect(boardWidth - 1, (Board.PIECE_SIZE - 1) * cellSize + font.getHeight() + 1, getWidth() - boardWidth, 2 * font.getHeight(), FRAME_PADDING / 2, FRAME_PADDING / 2);
            g.drawString(decodeText(""), (boardWidth + 2), (Board.PIECE_SIZE - 1) * cellSize + font.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(game.getScore()), (boardWidth + 2), (Board.PIECE_SIZE - 1) * cellSize + 2 * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        // The live piece is drawn on top of the stack buffer using the same +2 and +1 offsets as
        // drawBoard(), so it lines up with the settled cells.
        g.drawImage(backBuffer, 0, 0, ANCHOR_TOP_LEFT);

        for (int s = 0; s < Board.PIECE_SIZE; s++) {
            boolean[] pieceRow = piece[s];

            for (int t = 0; t < Board.PIECE_SIZE; t++) {
                if (pieceRow[t]) {
                    g.drawImage(cellImages[pieceType], (pieceX + t) * cellSize + 2, (pieceY + s) * cellSize + 1, ANCHOR_TOP_LEFT);
                }
            }
        }

        // The end message is shown only once the game is over and the stack height is below 15.
        if (gameOver && stackHeight < 15) {
            String message = decodeText("");
            int x = boardWidth / 2;
            int y = boardHeight / 2;
            int anchor = Graphics.HCENTER | Graphics.BASELINE;

            // White outline around the message
            g.setColor(WHITE);

            // Drawing the text at all nine offsets around the centre in white, then once in black,
            // leaves a white halo that keeps it readable over cells.
            for (int dx = -1; dx < 2; dx++) {
                for (int dy = -1; dy < 2; dy++) {
                    g.drawString(message, x + dx, y + dy, anchor);
                }
            }

            g.setColor(BLACK);
            g.drawString(message, x, y, anchor);
        }
        dirty = false;
    }

    /**
     * Rebuilds the settled stack in the back buffer. It runs at construction and after each
     * landing, never for piece movement.
     */
    private void drawBoard() {
        Graphics g = backBuffer.getGraphics();
        int height = game.getStackHeight();
        int[][] cells = game.getCells();

        g.setColor(WHITE);
        g.fillRect(0, 0, boardWidth - 1, boardHeight - 1);

        g.setColor(BLACK);
        g.drawRect(0, 0, boardWidth - 1, boardHeight - 1);

        // Rows above the stack height are already blank from the fill. A cell value of 0 is empty,
        // and value v uses cellImages[v - 1].
        for (int y = height; y < Board.ROWS; y++) {
            int[] rowstate = cells[y];

            for (int x = 0; x < Board.COLUMNS; x++) {
                if (rowstate[x] > 0) {
                    g.drawImage(cellImages[rowstate[x] - 1], x * cellSize + 2, y * cellSize + 1, ANCHOR_TOP_LEFT);
                }
            }
        }

        dirty = true;
    }

    /**
     * Input is ignored during a fast drop or pause. UP and DOWN rotate in opposite directions.
     */
    public void keyPressed(int keyCode) {
        if (fastDrop || paused) {
            return;
        }
        // Locks the board so a move or rotation is applied as a single step.
        synchronized (game) {
            switch (getGameAction(keyCode)) {
                case UP:
                    game.rotate(true);
                    dirty = true;
                    repaint();
                    break;
                case DOWN:
                    game.rotate(false);
                    dirty = true;
                    repaint();
                    break;
                case LEFT:
                    game.moveLeft();
                    dirty = true;
                    repaint();
                    break;
                case RIGHT:
                    game.moveRight();
                    dirty = true;
                    repaint();
                    break;
                // Only sets the flag; run() then stops sleeping between steps until the piece
                // lands.
                case FIRE:
                    fastDrop = true;
                    break;
            }
            refresh();
        }
    }
    
    /**
     * Any tap, wherever it lands, toggles pause.
     */
    public void pointerPressed(int x, int y) {
        setPaused(!paused);
    }

    /**
     * Only sideways moves auto-repeat, so holding a key slides the piece without spinning it.
     */
    public void keyRepeated(int keyCode) {
        if (fastDrop || paused) {
            return;
        }
        synchronized (game) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    game.moveLeft();
                    dirty = true;
                    repaint();
                    break;
                case RIGHT:
                    game.moveRight();
                    dirty = true;
                    repaint();
                    break;
            }
            refresh();
        }
    }

    /**
     * Each pass waits stepDelay × 25 ms, or not at all during a fast drop, then moves the piece
     * down one row. The loop checks stopped once per pass, so stop() takes effect after the
     * current sleep.
     */
    public void run() {
        try {
            while (!stopped) {
                if (paused) {
                    Thread.sleep(50);
                    continue;
                }
                if (!paused) {
                    if (!fastDrop) {
                        Thread.sleep(stepDelay * 25);
                    }
                }
                // Pause is checked again after the sleep, so a pause requested mid-sleep skips the
                // pending move.
                if (paused) {
                    continue;
                }
                // moveDown returns false once the piece has landed
                if (!game.moveDown()) {
                    // On landing, the new stack is drawn into the buffer, the panel is flagged for
                    // a redraw and fast drop ends.
                    drawBoard();

                    needsFullRepaint = true;
                    fastDrop = false;

                    // Level is score / 100, capped at the last table index: score 350 gives level
                    // 3 and a 350 ms delay, while score 1200 is capped to level 9, giving 50 ms.
                    int level = game.getScore() / 100;
                    if (level >= SPEED_TABLE.length) {
                        level = SPEED_TABLE.length - 1;
                    }

                    stepDelay = SPEED_TABLE[level];
                }
                dirty = true;
                repaint();
                refresh();
            }
        } catch (InterruptedException ie) {
        } catch (BoardException be) {
            // A BoardException ends the loop and marks the game over; the full repaint redraws the
            // panel together with the end message.
            needsFullRepaint = true;
            gameOver = true;
            dirty = true;
            repaint();
        }
    }

    /**
     * Each call clears stopped and starts a new thread running run().
     */
    public void start() {
        stopped = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stop() {
        stopped = true;
    }
    
    public void setPaused(boolean pause) {
        paused = pause;
    }

    private void refresh() {
    }

    // Strings are stored XOR-masked with a repeating five-byte key
    private static String decodeText(String input) {
        // The key byte is chosen by position modulo 5, so the sixth character reuses the first key
        // byte. Applying the same pass twice restores the input.
        char[] chars = input.toCharArray();

        int i = 0;
        int length = chars.length;

        while (i < length) {
            chars[i] ^= (i % 5 == 0 ? 0x36 : (i % 5 == 1 ? 0x04 : (i % 5 == 2 ? 0x41 : (i % 5 == 3 ? 0x24 : 0x4b))));
            i++;
        }
        return new String(chars);
    }
}
