/*
 * Draws a board game on a SurfaceView from a background thread that repaints frame after frame
 * while the surface exists. DrawBoard hands in a board snapshot, a column marker and a move to
 * animate. These fields are shared with the painter and guarded by a fair one-permit semaphore, so
 * an update lands between frames. Creating the surface starts a new painter, destroying it stops
 * the painter with a join, and touches go to the controller as x positions.
 */
package gianluca.connect4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

//this class uses a thread to redraw the board continuously.
//if the board is not providden, it draw emtpy
//except if in the last move a coin is dropped, it draw it
public class View extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * Fair single permit taken by DrawBoard and by the painter for each frame, so DrawBoard calls
     * apply one at a time and never in the middle of a frame.
     */
    private final Semaphore lock = new Semaphore(1, true);
    
    /**
     * Loops while run is true: it locks the surface canvas, draws one frame under the semaphore
     * and the holder's monitor, then posts it. There is no sleep, so frames follow each other as
     * fast as the surface allows.
     */
    class PainterThread extends Thread {
        
        /**
         * Volatile so that a false written by Stop on another thread reaches the loop, which exits
         * after its current frame.
         */
        private volatile boolean run = false;
        
        public PainterThread(SurfaceHolder surfaceHolder, Context context,
                Handler handler) {
            sh = surfaceHolder;
            ctx = context;
        }
        
        public void run() {
            while(run) {
                Canvas c = null;
                try {
                    // lockCanvas can return null, so doDraw skips a null canvas and the finally
                    // posts only a canvas it actually got.
                    c = sh.lockCanvas(null);
                    lock.acquireUninterruptibly();
                    synchronized (sh) {
                        doDraw(c);
                    }
                    lock.release();
                } finally {
                    if (c != null) {
                        sh.unlockCanvasAndPost(c);
                    }
                }
            }
        }
        
        public void setRunning(boolean b) {
            run = b;
        }
        
        private void doDraw(Canvas canvas) {
            if (canvas != null) {
                float scale;
                // Scales by the shorter side so that all later coordinates are in frame-bitmap
                // pixels; e.g. a 1080-wide portrait canvas with a 540-wide frame gives scale 2.
                if(canvas.getWidth() <= canvas.getHeight()) {
                    scale = ((float) canvas.getWidth()) / boardframe.getWidth();
                    canvas.scale(scale, scale);
                } else {
                    scale = ((float) canvas.getHeight()) / boardframe.getHeight();
                    canvas.scale(scale, scale);
                }
                canvas.drawColor(Color.TRANSPARENT);
                int h = (int) (canvas.getHeight() / scale);
                // h is the canvas height in frame units; the background is scaled to it on the
                // first frame and reused after that.
                if(scaledBackground == null)
                    scaledBackground = Bitmap.createScaledBitmap(background,
                            boardframe.getWidth(), h, true);
                canvas.drawBitmap(scaledBackground, 0, 0, null);
                // The grid top sits at half the logical height, coin row r lies r coin heights
                // below it, and off shifts coins 4 pixels right.
                int offset = (h / 2);
                int off = 4;
                int row = -1;
                if(board != null){
                    /*draw cpu strike*/
                    for(int col = 0; col < AI.COLUMN; col++){
                        // The marker goes one coin height plus 10 pixels above the grid; -1
                        // matches no column, so nothing is drawn.
                        if(cpuEvaluatingPos == col)
                            canvas.drawBitmap(yellowcoin, yellowcoin.getWidth() * col,
                                (yellowcoin.getHeight() * -1) + offset - 10, null);
                            
                    }
                    if (startDropAnim) {
                        row = -1;
                        // Row 0 is the top, so the first occupied cell scanning down is the newest
                        // coin in the column; row stays -1 if none is found.
                        for (int i = 0; row == -1 && i < AI.ROW; i++)
                            if (board[i][column] != Controls.NONE)
                                row = i;
                    }
                    for (int r = 0; r < AI.ROW; r++) {
                        for (int c = 0; c < AI.COLUMN; c++) {
                            // The newest coin is left out here and drawn below as the falling
                            // coin.
                            if (!(startDropAnim &&
                                    row == r && column == c)) {
                                if (board[r][c] == Controls.HUMAN) {
                                    canvas.drawBitmap(redcoin, (redcoin.getWidth() * c) + off,
                                            (redcoin.getHeight() * r) + offset, null);
                                } else if (board[r][c] == Controls.CPU) {
                                    canvas.drawBitmap(yellowcoin, (yellowcoin.getWidth() * c) + off,
                                            (yellowcoin.getHeight() * r) + offset, null);
                                }
                            }
                        }
                    }
                }
                if(startDropAnim) {
                    // The coin starts one coin height above the grid and rests when dropStat
                    // reaches (row + 1) coin heights; the clamp stops overshoot. With row -1 the
                    // target is 0, so the drop ends on its first frame.
                    if (dropStat >= (row + 1) * redcoin.getHeight())
                        dropStat = (row + 1) * redcoin.getHeight();
                    if(who == Controls.HUMAN)
                        canvas.drawBitmap(redcoin, (column * redcoin.getWidth()) + off,
                                dropStat + offset - redcoin.getHeight(), null);
                    else if (who == Controls.CPU)
                        canvas.drawBitmap(yellowcoin, (column * yellowcoin.getWidth()) + off,
                                dropStat + offset - redcoin.getHeight(), null);
                    // The frame that reaches the target draws the coin at rest and ends the drop,
                    // and the grid loop shows the coin from then on.
                    if(dropStat >= (row + 1) * redcoin.getHeight())
                        startDropAnim = false;
                    else {
                        long now = System.currentTimeMillis();
                        double timeElapsed = (now - startTimestamp);
                        // Each frame adds 0.001 times the squared milliseconds since the start, so
                        // steps grow; e.g. 100 ms in adds 10 pixels. The compound assignment
                        // truncates to int.
                        dropStat += 0.5 * (timeElapsed * timeElapsed) * 0.002; // a*x^2/2
                    }
                }
                canvas.drawBitmap(boardframe, 0, offset, null);
            }
        }
    }
    Context ctx;
    private SurfaceHolder sh;
    PainterThread thread;
    
    private Bitmap background;
    private Bitmap boardframe;
    private Bitmap redcoin;
    private Bitmap yellowcoin;
    /**
     * Indexed [row][column]; while it is null, only the background, the frame and any falling coin
     * are drawn.
     */
    private int[][] board;
    private int cpuEvaluatingPos;
    
    /**
     * Drop animation state, written by DrawBoard and advanced by the painter, both under lock.
     */
    private int column;
    private int who;
    private long startTimestamp;
    private boolean startDropAnim;
    private int dropStat;
    private int dropPos;
    private Bitmap scaledBackground;
    
    private Controls callbacks; //callback
    
    public View(Context context, Controls ctrl) {
        super(context);
        sh = getHolder();
        sh.addCallback(this);
        setFocusable(true);
        ctx = context;
        callbacks = ctrl; // save for notifications
        redcoin = BitmapFactory.decodeResource(getResources(),
                R.drawable.redcoin);
        yellowcoin = BitmapFactory.decodeResource(getResources(),
                R.drawable.yellowcoin);
        boardframe = BitmapFactory.decodeResource(getResources(),
                R.drawable.boardscreen);
        background = BitmapFactory.decodeResource(getResources(),
                R.drawable.background);
        board = null;
        cpuEvaluatingPos = -1;
        scaledBackground = null;
    }
    
    //called by the activity to update the board and start a drop animation
    public void DrawBoard(int[][] board, int cpuCoin, int humChoice, int cpuChoice) {
        // If the thread is interrupted while it waits for the painter's frame to end, the update
        // is dropped.
        try {
            lock.acquire();
        } catch (Exception e) {
            return;
        }
        {
            this.board = board;
            cpuEvaluatingPos = cpuCoin;
            // -1 means no move. If both choices are -1, only the board and marker change and any
            // running drop continues; a human choice wins over a CPU choice.
            if(humChoice != -1 || cpuChoice != -1) {
                startTimestamp = System.currentTimeMillis();
                dropStat = 0;
                startDropAnim = true;
                if(humChoice != -1) {
                    column = humChoice;
                    who = Controls.HUMAN;
                } else if (cpuChoice != -1) {
                    column = cpuChoice;
                    who = Controls.CPU;
                }
            }
        }
        lock.release();
    }
    
    /**
     * Retries join until it succeeds, so Stop blocks its caller until the painter has left its
     * loop.
     */
    public void Stop() {
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        thread = new PainterThread(sh, ctx, new Handler());
        thread.setRunning(true);
        thread.start();
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The painter must not draw on a surface that is gone.
        Stop();
    }
    
    //called by android on touch
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every motion event, including moves and lifts, is forwarded; returning true keeps the
        // gesture coming to this view.
        callbacks.UserChoice(e.getX());
        return true;
    }
}
