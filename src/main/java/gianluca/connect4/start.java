/*
 * Start screen that picks a skill on a rating bar and launches the game activity with it. The
 * rating and touch listeners both round to whole stars, lift 0 to 1 and show the value; the play
 * button turns it into the level sent as the "skill" extra.
 */
package gianluca.connect4;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

public class start extends Activity implements RatingBar.OnRatingBarChangeListener,android.view.View.OnTouchListener  {

	private MediaPlayer mediaPlayer;
	private int skill;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }
    
    public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
	// Math.round rounds half stars up, e.g. 2.5 gives 3; 0 is raised to 1 and the bar is reset to
	// match.
	skill = Math.round(rating);
	if(skill == 0){
		skill = 1;
		((RatingBar)findViewById(R.id.ratingBar)).setRating(1);
	}
	
	TextView text = findViewById(R.id.textView);
	text.setText(getResources().getString(R.string.skill) + ' ' + skill);
	}

	public boolean onTouch(android.view.View v, MotionEvent event) {
		RatingBar rating = findViewById(R.id.ratingBar);
		skill = Math.round(rating.getRating());
		
		if(skill == 0){
			skill = 1;
			rating.setRating(1);
		}
		
		TextView text = findViewById(R.id.textView);
		text.setText(getResources().getString(R.string.skill) + ' ' + skill);
		// Returning false leaves the touch for the rating bar itself to handle.
		return false;
	}

    @Override
    protected void onPause(){
    	super.onPause();
    }

    @Override
    protected void onResume() {
         super.onResume();

         // Each resume resets the skill to 3 and sets up the listeners again.
         skill = 3;
         
         RatingBar rating = findViewById(R.id.ratingBar);
         rating.setOnRatingBarChangeListener(this);
         rating.setOnTouchListener(this);
         rating.setRating(skill);
         
         TextView tw = findViewById(R.id.textView);
         tw.setText(getResources().getString(R.string.skill) + ' ' + skill);
     
         Button btn1 = findViewById(R.id.button);
     	 btn1.setText(getResources().getString(R.string.play));
     	 btn1.setOnClickListener(
     	 new android.view.View.OnClickListener() {
     		 public void onClick(android.view.View v) {
     			 Intent i = new Intent(start.this, main.class);
     			 // Stars 1 to 5 give levels 2, 4, 6, 8 and 9.
     			 int level = skill * 2;
    			 if(level == 10)
    				 level = 9;
     			 i.putExtra("skill", level);
    			 startActivity(i);
     		 }
     	 }
 	 );
    }
}
