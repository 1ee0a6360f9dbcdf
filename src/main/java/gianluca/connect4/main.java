/*
 * Runs one game. onResume builds a fresh engine from the "skill" extra, a view and a sound pool,
 * and the activity is the callback target of both. Taps reach UserChoice, which maps x to a
 * column, plays the human move and checks for a win or a draw. If neither, it starts the CPU
 * search. The engine reports back through CpuEvaluatingThisMove and CpuWorkDone, which switch to
 * the UI thread to redraw and end the game with a dialog.
 */
package gianluca.connect4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.Window;

import java.util.concurrent.Semaphore;

public class main extends Activity implements Controls {

	/**
	 * Held only while UserChoice handles a tap; a tap that fails to get it is refused with the
	 * denied sound.
	 */
	private final Semaphore lock = new Semaphore(1, true);
    
    View render;
    AI game;
    int skillLevel;
    private MediaPlayer mediaPlayer;
    private SoundPool sp;
    private int SOUND_BLIP;
    private int SOUND_DROP;
    private int SOUND_WIN;
    private int SOUND_LOSE;
    private int SOUND_DRAW;
    private int SOUND_DENIED;
    ProgressDialog progress = null;
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // With no extra the level is 0.
        skillLevel = getIntent().getIntExtra("skill",0);
        
        game = new AI(skillLevel, this);
        prev = 0;
        render = new View(this, this);
        setContentView(render);
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        SOUND_BLIP = sp.load(this, R.raw.blip, 1);
        SOUND_DROP = sp.load(this, R.raw.blip, 1);
        SOUND_WIN = sp.load(this, R.raw.win, 1);
        SOUND_LOSE = sp.load(this, R.raw.lose, 1);
        SOUND_DRAW = sp.load(this, R.raw.draw, 1);
        SOUND_DENIED = sp.load(this, R.raw.denied, 1);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // onResume builds a new game and sound pool, so the old search and sounds end here. The
        // old view's painter ends with its surface.
        game.AbortCpuMove();
        sp.release();
    }
    
    private void PlaySound(int effect) {
        sp.play(effect, 1, 1, 0, 0, 1);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	
            progress = new ProgressDialog(main.this);
            progress.setIndeterminate(true);
            progress.setMessage(main.this.getResources().getString(R.string.stopping));
            progress.show();
            
            // Stop joins the painter and the abort may wait, so both run on a worker thread while
            // the dialog spins. The dismiss is posted to the UI thread, and finish follows.
            new Thread(new Runnable() {
                public void run() {
                    render.Stop();
                    game.AbortCpuMove();
                
					main.this.runOnUiThread(new Runnable() {
						public void run() {
                            progress.dismiss();
						}
					});
					
                    finish();
                }
            }).start();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }
    
    //called from external when cpu move complete
    @Override
    public void CpuWorkDone(final int column) {
        // The engine may call from another thread, so the move is applied and drawn on the UI
        // thread, and only if a game and a view exist.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if(game != null && render != null) {
                    game.CompleteCpuMove(column);
                    // Passing column as the CPU choice starts its drop animation, and -1 clears
                    // the marker.
                    render.DrawBoard(game.GetCurrentBoard(), -1, -1, column);
                    PlaySound(SOUND_BLIP);
                    // A CPU win is checked before a full board, so a win on the last coin shows as
                    // a loss, not a draw.
                    if(game.cpuWins) {
                        PlaySound(SOUND_LOSE);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(main.this);
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setMessage(main.this.getResources().getString(R.string.lose));
                        dialog.show();
                    } else if(game.coins == 0) {
                        PlaySound(SOUND_DRAW);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(main.this);
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setMessage(main.this.getResources().getString(R.string.draw));
                        dialog.show();
                    }
                }
            }
        });
    }
    
    @Override
    public void CpuEvaluatingThisMove(final int column) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Only the marker moves to the column being weighed; no drop starts.
                render.DrawBoard(game.GetCurrentBoard(), column, -1, -1);
            }
        });
    }
    
    /**
     * Time of the last accepted tap; onResume resets it to 0, so the first tap passes.
     */
    private long prev;
    
    //called from external class View
    @Override
    public void UserChoice(float x) {
    	long now = System.currentTimeMillis(); //getting current time in millis
		// Events within 1000 ms of the last accepted one are ignored silently. prev is set before
		// the lock is tried, so a refused tap still opens a new window.
		if ((now - prev) > 1000) { //compare current time with last click + n millis
			prev = now; //set "last click" as current time.
		
			try {
				if (!lock.tryAcquire()) {
					PlaySound(SOUND_DENIED);
					return;
				}
			} catch (Exception e) {
				return;
			}
        
			if (game != null) {
				//detect column hit by user click
				int pos = (int) Math.floor(x / ((float) render.getWidth() / AI.COLUMN));
				// Taps after either side has won are denied.
				if (game.GetTurn() == Controls.HUMAN && game.humanWins == false
						&& game.cpuWins == false) {
					// pos splits the view width into AI.COLUMN equal bands; e.g. a 1000-pixel view
					// with 5 columns has 200-pixel bands, so x = 450 gives column 2.
					if (game.CanMove(pos)) {
						game.SetHumanMove(pos);
						// Passing pos as the human choice animates the coin into that column.
						render.DrawBoard(game.GetCurrentBoard(), -1, pos, -1);
						PlaySound(SOUND_BLIP);
						// A human win, then a full board, are checked before the turn passes to
						// the CPU, whose move returns through CpuWorkDone.
						if (game.humanWins) {
							PlaySound(SOUND_WIN);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
							AlertDialog dialog = dialogBuilder.create();
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setMessage(getResources().getString(R.string.win));
							dialog.show();
						} else if (game.coins == 0) {
							PlaySound(SOUND_DRAW);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
									this);
							AlertDialog dialog = dialogBuilder.create();
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setMessage(getResources().getString(R.string.draw));
							dialog.show();
						} else
							game.StartCpuMove();
					} else
						PlaySound(SOUND_DENIED);
				} else
					PlaySound(SOUND_DENIED);
			}
			// Released whether or not a move was made, including when game is null.
			lock.release();
		}
    }

}
