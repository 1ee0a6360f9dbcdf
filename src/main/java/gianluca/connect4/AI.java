/*
 * Runs a Connect Four game between a human and the CPU on a ROW by COLUMN board, with turn
 * deciding who may move next. A human move is applied at once. The CPU move is searched on a
 * worker thread, which reports its column through Controls.CpuWorkDone; the caller must then pass
 * that column to CompleteCpuMove to place the piece and give the turn back. AbortCpuMove stops and
 * joins that worker.
 */
package gianluca.connect4;

public class AI
{
    public static int ROW = 6, COLUMN = 7;
    private int skillLevel, turn;
    public int coins;
    public boolean humanWins, cpuWins;
    private Thread worker;
    private Controls callbacks;
    /**
     * Volatile because the caller's thread writes it and the worker thread reads it.
     */
    private volatile boolean quitWorker;
    private Board board;
    /**
     * Volatile because the worker assigns it while AbortCpuMove reads it from another thread.
     */
    private volatile Minimax minimax;

    public AI(int level, Controls cb)
    {
        skillLevel = level;
        // Counts empty cells: it starts at 6 * 7 = 42 and drops by one per placed piece, so 0
        // means the grid is full.
        coins = ROW * COLUMN;
        turn = Controls.HUMAN;
        humanWins = cpuWins = false;
        callbacks = cb;
        quitWorker = false;
        board = new Board();
        minimax = null;
    }

    public boolean CanMove(int column)
    {
        return board.isColumnAvailable(column);
    }

    public int GetTurn()
    {
        return turn;
    }

    public void SetHumanMove(int column)
    {
        // Any other call does nothing, so a move out of turn or into an unavailable column is
        // ignored.
        if (turn == Controls.HUMAN && CanMove(column))
        {
            turn = Controls.CPU;
            board.set(column, Controls.HUMAN);
            --coins;
            if (board.getWinner() == Controls.HUMAN) humanWins = true;
        }
    }

    public void AbortCpuMove()
    {
        // The flag is set before quitting and joining, so a search set up later stops at once and
        // its CpuWorkDone is suppressed. The join blocks the caller until the worker ends.
        quitWorker = true;
        if (minimax != null)
        {
            minimax.quit();
        }
        try
        {
            if (worker != null)
            {
                worker.join();
            }
        }
        catch (Exception e) {}
    }

    public void StartCpuMove()
    {
        if (turn == Controls.CPU)
        {
            worker = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    long startTimestamp = System.currentTimeMillis();
                    minimax = new Minimax(board, skillLevel, callbacks);
                    // An abort that came before minimax was set could not stop this search.
                    if (quitWorker) minimax.quit();
                    //pause 500 ms when setup finished quickly
                    if (System.currentTimeMillis() - startTimestamp < 500L)
                    {
                        try
                        {
                            Thread.sleep(500L, 0);
                        }
                        catch (Exception e) {}
                    }
                    int bestColumn = minimax.alphaBeta(Controls.CPU);
                    // After an abort the computed column is dropped, so no callback fires.
                    if (!quitWorker)
                    {
                        callbacks.CpuWorkDone(bestColumn);
                    }
                }
            });
            worker.start();
        }
    }

    public void CompleteCpuMove(int column)
    {
        // Turn goes back to HUMAN only here, so SetHumanMove is ignored until the CPU move is
        // applied.
        if (turn == Controls.CPU)
        {
            board.set(column, Controls.CPU);
            --coins;
            if (board.getWinner() == Controls.CPU) cpuWins = true;
            turn = Controls.HUMAN;
        }
    }

    public int[][] GetCurrentBoard()
    {
        return board.getGrid();
    }
}
