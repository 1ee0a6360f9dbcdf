/*
 * Chooses the CPU's column by a depth-limited negamax search with alpha-beta cuts, run on a
 * private copy of the board. alphaBeta tries each open column centre-first and reports each one to
 * the Controls callback. It scores each column through play, which drops a piece, recurses on the
 * opponent's replies with the sides swapped, and lifts the piece again, so the copy is unchanged
 * between calls. Leaf positions without a win are scored by evaluate. quit may be called from
 * another thread; after that no play expands replies, so the search unwinds quickly.
 */
package gianluca.connect4;

public class Minimax
{
    /**
     * A won line scores above any evaluation of an open position; a sooner win scores higher.
     */
    private static final int WIN = 1000000, INFINITY = 2 * WIN;
    // Centre columns first, so alpha-beta cuts more branches.
    private static final int[] ORDER = {3, 2, 4, 1, 5, 0, 6};
    private Board board;
    private int skillLevel;
    private Controls callbacks;
    private volatile boolean quit;

    public Minimax(Board current, int level, Controls cb)
    {
        // The painter thread draws the live grid, so the search plays on its own copy. Replaying
        // from the bottom row up puts every piece back in its own cell.
        board = new Board();
        int[][] grid = current.getGrid();
        for (int row = AI.ROW - 1; row >= 0; row--)
        {
            for (int column = 0; column < AI.COLUMN; column++)
            {
                if (grid[row][column] != Controls.NONE) board.set(column, grid[row][column]);
            }
        }
        skillLevel = level;
        callbacks = cb;
        quit = false;
    }

    /**
     * Searches skillLevel plies, this move included, and returns the best column for player.
     * Levels below 1 still look one ply ahead.
     */
    public int alphaBeta(int player)
    {
        int bestColumn = -1, alpha = -INFINITY;
        for (int column : ORDER)
        {
            if (board.isColumnAvailable(column))
            {
                callbacks.CpuEvaluatingThisMove(column);
                int score = play(column, player, skillLevel - 1, alpha, INFINITY);
                // The first open column is always taken, so -1 comes back only when every column
                // is full. After that only a strictly higher score replaces the best, so ties keep
                // the more central column.
                if (bestColumn == -1 || score > alpha)
                {
                    alpha = score;
                    bestColumn = column;
                }
            }
        }
        return bestColumn;
    }

    public void quit()
    {
        quit = true;
    }

    // Drops player's piece, scores the position for player and takes the piece back.
    private int play(int column, int player, int depth, int alpha, int beta)
    {
        board.set(column, player);
        int score;
        if (board.getWinner() == player)
        {
            // Remaining depth rewards a quicker win. With skillLevel 2, a win on the CPU's own
            // drop scores WIN + 1, and a win found one ply later scores WIN + 0.
            score = WIN + depth;
        }
        else if (depth <= 0)
        {
            score = evaluate(player);
        }
        else
        {
            // The opponent answers with the reply that is worst for player; no reply is a draw.
            score = INFINITY;
            for (int reply : ORDER)
            {
                // Once alpha reaches beta, or quit is set, the remaining replies are skipped.
                if (!quit && alpha < beta && board.isColumnAvailable(reply))
                {
                    // Negating the opponent's score gives player's score, and the window is
                    // swapped and negated to match. This relies on the two sides' codes being
                    // negatives of each other.
                    score = Math.min(score, -play(reply, -player, depth - 1, -beta, -alpha));
                    beta = Math.min(beta, score);
                }
            }
            // INFINITY survives only when no reply was tried, as on a full board or after quit.
            // Both cases score as a draw.
            if (score == INFINITY) score = 0;
        }
        // The piece just dropped is the topmost in its column, so the first occupied cell from row
        // 0 is the one to clear.
        int[][] grid = board.getGrid();
        int row = 0;
        while (grid[row][column] == Controls.NONE) ++row;
        grid[row][column] = Controls.NONE;
        return score;
    }

    // Each line of four holding one side's pieces and none of the other's is still open to that
    // side, and scores the square of their count for that side.
    private int evaluate(int player)
    {
        int[][] grid = board.getGrid();
        int score = 0;
        for (int row = 0; row < AI.ROW; row++)
        {
            for (int column = 0; column < AI.COLUMN; column++)
            {
                for (int[] step : Board.DIRECTIONS)
                {
                    int endRow = row + 3 * step[0], endColumn = column + 3 * step[1];
                    // step[0] is never negative, so only the bottom and side ends need checking;
                    // the start cell is already on the board.
                    if (endRow >= AI.ROW || endColumn < 0 || endColumn >= AI.COLUMN) continue;
                    int mine = 0, theirs = 0;
                    for (int i = 0; i < 4; i++)
                    {
                        int cell = grid[row + i * step[0]][column + i * step[1]];
                        if (cell == player) ++mine;
                        else if (cell == -player) ++theirs;
                    }
                    // A window holding both sides adds nothing, and an empty window adds 0.
                    // Example: two of player's pieces with two empty cells add 4, three add 9, and
                    // three of the opponent's subtract 9.
                    if (theirs == 0) score += mine * mine;
                    else if (mine == 0) score -= theirs * theirs;
                }
            }
        }
        return score;
    }
}
