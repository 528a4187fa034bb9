/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: background music and one sound effect, each with an on/off status that is kept
 * across starts.
 */
package sage.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Plays looping background music while the music status is on, and a sound effect while the sound
 * status is on. Both statuses are on by default and kept in this class's own SharedPreferences.
 */
public class SoundManager {

    private static final String PREFS_NAME = "sage_sound";
    private static final String KEY_MUSIC = "music_on";
    private static final String KEY_SOUND = "sound_on";

    private final Context mContext;
    private final int mMusicRes;
    private final SharedPreferences mPrefs;
    private final SoundPool mSoundPool;
    private final int mSoundId;
    private MediaPlayer mBgPlayer;

    protected SoundManager(Context c, int musicRes, int soundRes) {
        mContext = c;
        mMusicRes = musicRes;
        mPrefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mSoundPool = new SoundPool.Builder().setMaxStreams(4).build();
        mSoundId = mSoundPool.load(c, soundRes, 1);
    }

    public boolean getMusicStatus() {
        return mPrefs.getBoolean(KEY_MUSIC, true);
    }

    public boolean getSoundStatus() {
        return mPrefs.getBoolean(KEY_SOUND, true);
    }

    /** Turns the music off (pausing it) or on (starting it). */
    public void toggleMusicStatus() {
        boolean on = !getMusicStatus();
        mPrefs.edit().putBoolean(KEY_MUSIC, on).apply();
        if (on) {
            resumeBgMusic();
        } else {
            pauseBgMusic();
        }
    }

    public void toggleSoundStatus() {
        mPrefs.edit().putBoolean(KEY_SOUND, !getSoundStatus()).apply();
    }

    public void pauseBgMusic() {
        if (mBgPlayer != null && mBgPlayer.isPlaying()) {
            mBgPlayer.pause();
        }
    }

    /** Plays the music on from where it paused, if the music status is on. */
    public void resumeBgMusic() {
        if (!getMusicStatus()) {
            return;
        }
        if (mBgPlayer == null) {
            mBgPlayer = MediaPlayer.create(mContext, mMusicRes);
            if (mBgPlayer == null) {
                // The music could not be opened; the statuses still work.
                return;
            }
            mBgPlayer.setLooping(true);
        }
        mBgPlayer.start();
    }

    /** Plays the sound effect, if the sound status is on. */
    public void playSound() {
        if (getSoundStatus()) {
            mSoundPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
