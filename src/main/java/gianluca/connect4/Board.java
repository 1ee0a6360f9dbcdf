/*
 * Keeps the Connect Four grid as rows of player codes and answers the rule questions: whether a
 * column can take a piece, where a dropped piece lands, and who has four in a line. getGrid hands
 * out the live array itself, and Minimax writes into it directly.
 */
package gianluca.connect4;

public class Board
{
    /**
     * Row and column steps of the four directions a line can run in: across, down and both
     * diagonals.
     */
    static final int[][] DIRECTIONS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
    private int[][] grid;

    public Board()
    {
        // Every cell starts as Controls.NONE. Row 0 is the top.
        grid = new int[AI.ROW][AI.COLUMN];
    }

    public boolean isColumnAvailable(int column)
    {
        // A tap at the view's right edge maps to column 7, which is not on the board.
        return column >= 0 && column < AI.COLUMN && grid[0][column] == Controls.NONE;
    }

    public void set(int column, int player)
    {
        // The piece falls to the lowest empty row of the column.
        for (int row = AI.ROW - 1; row >= 0; row--)
        {
            // Nothing changes when the column is full. A column off the board throws when indexed,
            // so isColumnAvailable is the guard.
            if (grid[row][column] == Controls.NONE)
            {
                grid[row][column] = player;
                return;
            }
        }
    }

    public int getWinner()
    {
        for (int row = 0; row < AI.ROW; row++)
        {
            for (int column = 0; column < AI.COLUMN; column++)
            {
                int player = grid[row][column];
                // Every direction steps down or sideways, so each line is found from its first
                // cell in scan order. isOnBoard stops a run at a row's end instead of letting it
                // wrap into the next row.
                for (int[] step : DIRECTIONS)
                {
                    int count = 1;
                    while (count < 4 && isOnBoard(row + count * step[0], column + count * step[1])
                            && grid[row + count * step[0]][column + count * step[1]] == player)
                    {
                        ++count;
                    }
                    // An empty cell also counts its run of empty neighbours, so the NONE check
                    // discards those runs.
                    if (player != Controls.NONE && count == 4) return player;
                }
            }
        }
        return Controls.NONE;
    }

    public int[][] getGrid()
    {
        return grid;
    }

    private boolean isOnBoard(int row, int column)
    {
        return row >= 0 && row < AI.ROW && column >= 0 && column < AI.COLUMN;
    }
}
