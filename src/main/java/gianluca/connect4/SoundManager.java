/*
 * Plays short sound effects through one SoundPool, keyed by indexes that the caller picks.
 * addSound loads a resource and registers its index. playSound plays a registered sound only while
 * unmuted and schedules a stop through a Handler KILL_AFTER milliseconds later. getInstance
 * returns one instance, created on the first call.
 */
package gianluca.connect4;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Vector;

public class SoundManager
{
    private static final int KILL_AFTER = 3000; //in milliseconds
    /**
     * Used only by the pre-Lollipop constructor; the Builder path keeps the builder's default
     * stream count.
     */
    private static final int MAX_STREAMS = 2;
    private static SoundManager mInstance;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private Vector<Integer> mAvailableSounds = new Vector<Integer>();
    /**
     * Holds stream IDs in play order. Every scheduled stop has the same delay and removes the
     * head, so the second stop to run halts the second stream played.
     */
    private Vector<Integer> mKillSoundQueue = new Vector<Integer>();
    /**
     * A Handler made with no arguments posts to the looper of the constructing thread, so the
     * delayed stops run there.
     */
    private Handler mHandler = new Handler();
    private boolean mMuted = false;

    public SoundManager(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
        }
        else
        {
            mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundPoolMap = new HashMap<Integer, Integer>();
    }

    public static SoundManager getInstance(Context ctx)
    {
        // Not synchronized. ctx is used only when the instance is first created; later calls
        // ignore it.
        if (mInstance == null)
            mInstance = new SoundManager(ctx);
        return mInstance;
    }

    public void addSound(Context ctx, int index, int resourceID)
    {
        mAvailableSounds.add(index);
        // SoundPool.load returns a sample ID and loads in the background, so a sound played right
        // after this call may not be ready.
        mSoundPoolMap.put(index, mSoundPool.load(ctx, resourceID, 1));
    }

    public void playSound(int index)
    {
        if (!mMuted && mAvailableSounds.contains(index))
        {
            // Plays at full left and right volume, priority 1, with no loop and at normal rate.
            int streamID = mSoundPool.play(mSoundPoolMap.get(index), 1f, 1f, 1, 0, 1.0f);
            mKillSoundQueue.add(streamID);
            //stop the oldest queued stream after KILL_AFTER milliseconds
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mKillSoundQueue.isEmpty())
                    {
                        mSoundPool.stop(mKillSoundQueue.remove(0));
                    }
                }
            }, KILL_AFTER);
        }
    }

    public static void initStreamTypeMedia(Activity activity)
    {
        // While this activity has focus, the hardware volume keys adjust the music stream that the
        // pre-Lollipop pool plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void setMuted(boolean choice)
    {
        mMuted = choice;
    }
}
