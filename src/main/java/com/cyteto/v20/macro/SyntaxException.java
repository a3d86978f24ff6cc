package com.cyteto.v20.macro;

/**
 * Raised when a macro file cannot be read, with the 0-based row and column of the bad cell.
 */
public class SyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;

    public SyntaxException(int row, int col, String message) {
        super("Row " + row + ", column " + col + ": " + message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

}
