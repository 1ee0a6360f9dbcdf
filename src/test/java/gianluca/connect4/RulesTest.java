/*
 * Checks the board rules and Minimax choices without Android views. Positions are built by
 * dropping pieces alternately, wins are checked in all four directions, and the search is tested
 * on taking a win, blocking one, and stopping after quit. The callbacks ignore everything but the
 * first evaluating report, which releases a latch so a test knows the search has begun.
 */
package gianluca.connect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RulesTest
{
    private final CountDownLatch evaluating = new CountDownLatch(1);
    private final Controls callbacks = new Controls()
    {
        public void CpuWorkDone(int column) {}

        public void CpuEvaluatingThisMove(int column)
        {
            evaluating.countDown();
        }

        public void UserChoice(float choice) {}
    };

    // Moves alternate from the human's.
    private static Board board(String moves)
    {
        Board board = new Board();
        for (int i = 0; i < moves.length(); i++)
            board.set(moves.charAt(i) - '0', i % 2 == 0 ? Controls.HUMAN : Controls.CPU);
        return board;
    }

    @Test
    public void fourInEachDirectionWinsButNotAcrossARowsEnd()
    {
        assertEquals(Controls.HUMAN, board("0516263").getWinner());
        assertEquals(Controls.CPU, board("01213151").getWinner());
        assertEquals(Controls.HUMAN, board("01122323353").getWinner());
        assertEquals(Controls.HUMAN, board("65544343313").getWinner());
        // The human holds row 4's columns 4 to 6 and the bottom cell of column 0, the next cell in
        // row-major order. A check that wrapped past a row's end would wrongly see four here.
        assertEquals(Controls.NONE, board("0445566").getWinner());
    }

    @Test
    public void columnsOffTheBoardOrFullAreUnavailable()
    {
        Board full = board("000000");
        assertFalse(full.isColumnAvailable(0));
        assertFalse(full.isColumnAvailable(AI.COLUMN));
        assertFalse(full.isColumnAvailable(-1));
        assertTrue(full.isColumnAvailable(AI.COLUMN - 1));
    }

    @Test
    public void minimaxTakesAWinBeforeBlocking()
    {
        // The human threatens column 3 on the bottom row, but the CPU's three in column 6 complete
        // first. An immediate win scores above any block.
        assertEquals(6, new Minimax(board("0616265"), 2, callbacks).alphaBeta(Controls.CPU));
    }

    @Test
    public void minimaxBlocksTheHumansFour()
    {
        // Every other column lets the human's reply in 3 win, scoring -WIN. Column 3 also comes
        // first in ORDER.
        assertEquals(3, new Minimax(board("06162"), 2, callbacks).alphaBeta(Controls.CPU));
    }

    @Test
    public void minimaxWithoutSkillPlaysTheLastColumnLeft()
    {
        // DRAW plus a piece in column 6 leaves only column 5 open, and skill 0 still looks one ply
        // ahead.
        assertEquals(5, new Minimax(board(MainTest.DRAW + "6"), 0, callbacks).alphaBeta(Controls.CPU));
    }

    @Test
    public void minimaxReturnsPromptlyAfterQuit() throws Exception
    {
        // A depth covering the whole board would run far too long, so the test passes only if quit
        // cuts the search short.
        final Minimax minimax = new Minimax(new Board(), AI.ROW * AI.COLUMN, callbacks);
        final int[] column = {-1};
        Thread search = new Thread(new Runnable()
        {
            public void run()
            {
                column[0] = minimax.alphaBeta(Controls.CPU);
            }
        });
        search.start();
        assertTrue(evaluating.await(5, TimeUnit.SECONDS));
        minimax.quit();
        search.join(2000);
        assertFalse(search.isAlive());
        // Top-level columns tried after quit still return a score, so a real column comes back.
        assertTrue(column[0] >= 0 && column[0] < AI.COLUMN);
    }
}
