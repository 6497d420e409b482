// Stand-in for android-patternview (com.eftimoff.patternview, not served): one cell of the grid.
package com.eftimoff.patternview.cells;

public class Cell {
    private final int row;
    private final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
