/*
 * Small working replacement for the balloon game's code on the "sage" game engine library (which
 * can't be had here), written from its callers: the object that ends the game.
 */
package balloongame;

import sage.GameEngine;
import sage.GameObject;

/** Counts the time played and, after {@link #GAME_DURATION_MILLIS}, tells its listener once. */
public class GameController extends GameObject {

    public interface OnStopGame {
        void onStop();
    }

    /** How long the game runs, in milliseconds of updates. */
    public static final long GAME_DURATION_MILLIS = 10000;

    private OnStopGame mOnStopGame;
    private long mPlayedMillis;
    private boolean mStopped;

    public GameController(GameEngine e) {
        // Nothing to set up: the engine comes in through onUpdate.
    }

    public void setOnStopGame(OnStopGame l) {
        mOnStopGame = l;
    }

    /** Called on the engine's update thread; onStop is called from there too. */
    @Override
    public void onUpdate(long elapsedMillis, GameEngine e) {
        mPlayedMillis += elapsedMillis;
        if (!mStopped && mPlayedMillis >= GAME_DURATION_MILLIS) {
            mStopped = true;
            if (mOnStopGame != null) {
                mOnStopGame.onStop();
            }
        }
    }
}
