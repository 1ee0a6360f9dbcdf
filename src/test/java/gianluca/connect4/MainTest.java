/*
 * Drives the game activity under Robolectric. Each test opens main at a skill level, sets up a
 * position, taps columns on the view, and checks board cells, sounds, the result dialog, the CPU's
 * hover coin or thread shutdown. prepare feeds moves straight into the game object, tap sends a
 * touch at a column's centre, and awaitCpu pumps the main looper while the CPU searches. Private
 * fields are read by reflection through field, which the other test classes reuse.
 */
package gianluca.connect4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    // Forty moves that leave the top cells of columns 6 and 5 free, with no four anywhere.
    static final String DRAW = "0000001111114222222333333444445555566666";

    static main open(int skill)
    {
        // setup carries the activity through create, start and resume, so its view and game exist
        // on return.
        return Robolectric.buildActivity(main.class, new Intent().putExtra("skill", skill)).setup().get();
    }

    // Moves alternate from the human's, straight through the game as the activity made it.
    static void prepare(main m, String moves)
    {
        for (int i = 0; i < moves.length(); i++)
        {
            // Each character is one column digit.
            int column = moves.charAt(i) - '0';
            if (i % 2 == 0) m.game.SetHumanMove(column);
            else m.game.CompleteCpuMove(column);
        }
    }

    static void tap(main m, int column)
    {
        // x is the middle of the column's share of the view's width.
        float x = (column + 0.5f) * m.render.getWidth() / AI.COLUMN;
        m.render.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    // Runs the UI thread's tasks until the CPU has moved, and returns the hover coin's columns.
    static List<Integer> awaitCpu(main m) throws Exception
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<Integer> hover = new ArrayList<Integer>();
        // A 20-second limit stops a stalled search from hanging the test; the assertion after the
        // loop then fails.
        long end = System.currentTimeMillis() + 20000;
        while (m.game.GetTurn() != Controls.HUMAN && System.currentTimeMillis() < end)
        {
            // An idle looper may still receive tasks later, so the loop sleeps instead of giving
            // up.
            if (looper.isIdle()) Thread.sleep(5);
            else
            {
                looper.runOneTask();
                // Sampling after every task catches each column the hover coin shows. Only changes
                // are kept, and -1 is skipped. Comparing the Integer with an int unboxes it, so
                // values are compared.
                int column = field(m.render, "cpuEvaluatingPos");
                if (column != -1 && (hover.isEmpty() || hover.get(hover.size() - 1) != column)) hover.add(column);
            }
        }
        assertEquals(Controls.HUMAN, m.game.GetTurn());
        return hover;
    }

    // What the host does with a surface: created when the view shows, destroyed when it goes.
    static void surface(View view, boolean created)
    {
        // The fake holder keeps the callbacks the view registered; calling them by hand stands in
        // for the host.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            if (created) callback.surfaceCreated(view.getHolder());
            else callback.surfaceDestroyed(view.getHolder());
        }
    }

    static boolean played(main m, int sound) throws Exception
    {
        return shadowOf((SoundPool) field(m, "sp")).wasResourcePlayed(sound);
    }

    static void forget(main m) throws Exception
    {
        shadowOf((SoundPool) field(m, "sp")).clearPlayed();
    }

    static String dialog()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception
    {
        // getDeclaredField searches only the object's own class, not its superclasses. The
        // unchecked cast means a wrong type fails as a ClassCastException where the caller assigns
        // the result.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    public void humanMoveDropsRedCoinAndBadTapsAreDenied() throws Exception
    {
        main m = open(2);
        // Column 0 is filled first so that a tap there is refused.
        prepare(m, "000000");
        tap(m, 0);
        assertTrue(played(m, R.raw.denied));
        forget(m);
        // The test expects a tap right after an accepted one to be ignored silently, as the column
        // 4 tap below shows. The same tap a second later, still in the CPU's turn, plays the
        // denied sound.
        Thread.sleep(1100);
        tap(m, 3);
        // [5][3] is column 3's bottom cell, where a first piece lands.
        assertEquals(Controls.HUMAN, m.game.GetCurrentBoard()[5][3]);
        assertTrue(played(m, R.raw.blip));
        tap(m, 4);
        assertFalse(played(m, R.raw.denied));
        Thread.sleep(1100);
        tap(m, 4);
        assertTrue(played(m, R.raw.denied));
        assertEquals(Controls.NONE, m.game.GetCurrentBoard()[5][4]);
        awaitCpu(m);
    }

    @Test
    public void cpuReplyHoversEachColumnThenDropsYellowCoin() throws Exception
    {
        main m = open(2);
        tap(m, 3);
        forget(m);
        // With one human piece down every column is open, so the hover follows Minimax's
        // centre-first order in full.
        assertEquals(Arrays.asList(3, 2, 4, 1, 5, 0, 6), awaitCpu(m));
        // The hover resets to -1 once the CPU's coin has landed.
        assertEquals(-1, (int) field(m.render, "cpuEvaluatingPos"));
        int yellow = 0;
        for (int[] row : m.game.GetCurrentBoard())
            for (int cell : row)
                if (cell == Controls.CPU) ++yellow;
        assertEquals(1, yellow);
        assertTrue(played(m, R.raw.blip));
    }

    @Test
    public void humanFourShowsWinAndLaterTapsAreDenied() throws Exception
    {
        main m = open(2);
        // The human holds 0, 1 and 2 on the bottom row while the CPU stacks column 6, so tapping 3
        // completes the human's four.
        prepare(m, "061626");
        tap(m, 3);
        assertTrue(played(m, R.raw.win));
        assertEquals("You win!", dialog());
        Thread.sleep(1100);
        tap(m, 4);
        assertTrue(played(m, R.raw.denied));
        assertEquals(Controls.NONE, m.game.GetCurrentBoard()[5][4]);
    }

    @Test
    public void cpuFourShowsLose() throws Exception
    {
        main m = open(2);
        // The CPU holds 3, 4 and 5 on the bottom row and the human holds 6. After the human plays
        // 1, the CPU's only four is in column 2, which a two-ply search scores WIN + 1.
        prepare(m, "030465");
        tap(m, 1);
        awaitCpu(m);
        assertTrue(played(m, R.raw.lose));
        assertEquals("You lose!", dialog());
    }

    @Test
    public void fullBoardShowsDraw() throws Exception
    {
        main m = open(2);
        prepare(m, DRAW);
        // The human fills column 6, leaving column 5's last cell as the CPU's only move; that move
        // fills the board with no four.
        tap(m, 6);
        awaitCpu(m);
        assertEquals(0, m.game.coins);
        assertTrue(played(m, R.raw.draw));
        assertEquals("It's a draw!", dialog());
    }

    @Test
    public void backStopsPainterAndSearchThenFinishes() throws Exception
    {
        // Skill 9 keeps the search running long enough for the back key to interrupt it.
        main m = open(9);
        surface(m.render, true);
        assertTrue(m.render.thread.isAlive());
        tap(m, 3);
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Stopping…", shadowOf(m.progress).getMessage().toString());
        long end = System.currentTimeMillis() + 20000;
        while (!m.isFinishing() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(m.isFinishing());
        assertFalse(m.render.thread.isAlive());
        assertFalse(((Thread) field(m.game, "worker")).isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(m.progress.isShowing());
        // The abandoned search never completes its move, so the turn stays with the CPU.
        assertEquals(Controls.CPU, m.game.GetTurn());
    }

    @Test
    public void viewOpensWithCoinsAndFrameSizedForTheBoard() throws Exception
    {
        main m = open(2);
        Bitmap red = field(m.render, "redcoin"), yellow = field(m.render, "yellowcoin");
        Bitmap frame = field(m.render, "boardframe");
        assertNotNull(field(m.render, "background"));
        assertEquals(red.getWidth(), yellow.getWidth());
        assertEquals(red.getHeight(), yellow.getHeight());
        // The frame spans every column and row of coins, plus 8 in width.
        assertEquals(AI.COLUMN * red.getWidth() + 8, frame.getWidth());
        assertEquals(AI.ROW * red.getHeight(), frame.getHeight());
    }

    @Test
    public void leavingAndResumingEndsTheOldPainterSearchAndSounds() throws Exception
    {
        ActivityController<main> controller = Robolectric.buildActivity(main.class,
                new Intent().putExtra("skill", 9)).setup();
        main m = controller.get();
        View oldView = m.render;
        AI oldGame = m.game;
        SoundPool oldSounds = field(m, "sp");
        surface(oldView, true);
        tap(m, 3);
        controller.pause().stop();
        surface(oldView, false);
        controller.restart().resume();
        assertFalse(oldView.thread.isAlive());
        assertFalse(((Thread) field(oldGame, "worker")).isAlive());
        // SoundPool's state field is declared in its superclass. The test expects 0 there, which
        // its message calls released.
        Field state = SoundPool.class.getSuperclass().getDeclaredField("mState");
        state.setAccessible(true);
        assertEquals("released", 0, state.getInt(oldSounds));
        // Resuming builds a new view and game rather than reviving the stopped ones.
        assertTrue(m.render != oldView && m.game != oldGame);
    }

    // A portrait screen wider than the frame: the bottom row must be drawn on the screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paintedBoardFitsAScreenLargerThanTheFrame() throws Exception
    {
        main m = open(2);
        prepare(m, "0");
        m.render.DrawBoard(m.game.GetCurrentBoard(), -1, -1, -1);
        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Method frame = View.PainterThread.class.getDeclaredMethod("doDraw", Canvas.class);
        frame.setAccessible(true);
        // doDraw is private, so it is invoked by reflection on a fresh PainterThread that draws
        // into the bitmap's canvas.
        frame.invoke(m.render.new PainterThread(m.render.getHolder(), m, null), new Canvas(screen));
        // Scale 1080 / 708; the board's top is at half the scaled height, so the red coin at the
        // bottom of column 0 centres at (54, 1179) in frame units.
        float scale = 1080f / 708;
        int pixel = screen.getPixel((int) (54 * scale), (int) (1179 * scale));
        // A red channel above half its range marks the red coin; the pixel's hex value is the
        // failure message.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 128);
    }
}
