/*
 * Checks SoundManager on a started activity. A registered sound plays once, while an unregistered
 * id and any play while muted add nothing. initStreamTypeMedia points the activity's volume keys
 * at the music stream.
 */
package gianluca.connect4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest
{
    @Test
    public void playsOnlyAddedSoundsWhileUnmuted() throws Exception
    {
        Activity activity = Robolectric.buildActivity(start.class).setup().get();
        SoundManager sounds = SoundManager.getInstance(activity);
        sounds.addSound(activity, 1, R.raw.blip);
        sounds.playSound(1);
        sounds.playSound(2);
        sounds.setMuted(true);
        sounds.playSound(1);
        SoundPool pool = MainTest.field(sounds, "mSoundPool");
        // Of three playSound calls, only the first, on registered id 1 while unmuted, reaches the
        // pool.
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.blip).size());
        SoundManager.initStreamTypeMedia(activity);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }
}
