/*
 * Covers the start screen: the launcher resolves to it, its rating bar sets both the skill label
 * and the skill passed to the game, and Play opens main. There, one human move gets a CPU reply.
 */
package gianluca.connect4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    // The README's start command: the launcher activity, Play, then one move each side.
    @Test
    public void launchPlayAndMove() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("gianluca.connect4");
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        assertEquals(start.class.getName(), name);
        start activity = Robolectric.buildActivity(start.class, launcher).setup().get();
        // Before any rating change, the label reads Skill 3.
        assertEquals("Skill 3", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        Button play = activity.findViewById(R.id.button);
        assertEquals("Play", play.getText().toString());
        play.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main.class.getName(), started.getComponent().getClassName());
        // The intent Play started carries the skill extra into the game activity.
        main game = Robolectric.buildActivity(main.class, started).setup().get();
        // MainTest's tap and awaitCpu drive the move and wait until the turn is the human's again.
        MainTest.tap(game, 3);
        assertEquals(Controls.HUMAN, game.game.GetCurrentBoard()[5][3]);
        MainTest.awaitCpu(game);
        System.out.println("Played column 3; the CPU answered; the human's turn again.");
    }

    @Test
    public void ratingUpdatesSkillAndZeroBecomesOne()
    {
        start activity = Robolectric.buildActivity(start.class).setup().get();
        RatingBar rating = activity.findViewById(R.id.ratingBar);
        TextView text = activity.findViewById(R.id.textView);
        rating.setRating(4);
        assertEquals("Skill 4", text.getText().toString());
        // The test expects a zero rating to be raised to one star, with the label following.
        rating.setRating(0);
        assertEquals(1f, rating.getRating(), 0f);
        assertEquals("Skill 1", text.getText().toString());
    }

    @Test
    public void fiveStarsPlayAtNine()
    {
        start activity = Robolectric.buildActivity(start.class).setup().get();
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(5);
        activity.findViewById(R.id.button).performClick();
        // Five stars map to skill 9, not 5; the test reads the extra from the intent start built.
        assertEquals(9, shadowOf(activity).getNextStartedActivity().getIntExtra("skill", 0));
    }
}
