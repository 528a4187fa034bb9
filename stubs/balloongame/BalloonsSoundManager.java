/*
 * Small working replacement for the balloon game's code on the "sage" game engine library (which
 * can't be had here), written from its callers: this game's music and piece sound.
 */
package balloongame;

import android.content.Context;

import com.altarix.princess.puzzles.R;

import sage.sound.SoundManager;

/** The SoundManager with this app's background music and piece sound from res/raw. */
public class BalloonsSoundManager extends SoundManager {

    public BalloonsSoundManager(Context c) {
        super(c, R.raw.bg_music, R.raw.piece_sound);
    }
}
