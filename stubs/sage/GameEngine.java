/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: keeps game objects by layer and runs them on an update thread.
 */
package sage;

import android.app.Activity;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sage.sound.SoundManager;

/**
 * Runs game objects kept in layers. While the game runs, an update thread calls
 * {@link GameObject#onUpdate} on every object about every {@link #FRAME_MILLIS} ms and then has the
 * view redraw; the view draws layer 0 first. Objects may be added from the UI thread and removed
 * from inside onUpdate while the thread runs.
 */
public class GameEngine {

    private static final long FRAME_MILLIS = 16;

    private final Activity mActivity;
    private final StandardGameView mGameView;
    // Copy-on-write lists: the view and the update loop iterate snapshots while objects come and go.
    private final List<List<GameObject>> mLayers = new ArrayList<List<GameObject>>();
    // Held for a whole frame, for adding and for starting or stopping the update thread.
    private final Object mLock = new Object();
    private Thread mUpdateThread;
    private SoundManager mSoundManager;

    public GameEngine(Activity a, StandardGameView v, int layers) {
        mActivity = a;
        mGameView = v;
        for (int i = 0; i < layers; i++) {
            mLayers.add(new CopyOnWriteArrayList<GameObject>());
        }
        v.setGameEngine(this);
    }

    /** Starts every object and the update thread. */
    public void startGame() {
        synchronized (mLock) {
            for (List<GameObject> layer : mLayers) {
                for (GameObject o : layer) {
                    o.startGame(this);
                }
            }
            startUpdateThread();
        }
    }

    /** Ends the update thread; once this returns no more onUpdate calls happen. */
    public void stopGame() {
        Thread thread;
        synchronized (mLock) {
            thread = mUpdateThread;
            mUpdateThread = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Lets the updates go on again after {@link #stopGame}. */
    public void resumeGame() {
        synchronized (mLock) {
            startUpdateThread();
        }
    }

    /** Takes the object out; its onRemovedFromGameEngine then runs on the UI thread. */
    public void removeGameObject(final GameObject o) {
        for (List<GameObject> layer : mLayers) {
            if (layer.remove(o)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        o.onRemovedFromGameEngine();
                    }
                });
                return;
            }
        }
    }

    public void setSoundManager(SoundManager s) {
        mSoundManager = s;
    }

    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    Activity getActivity() {
        return mActivity;
    }

    /** Adds the object to the layer; a running game starts it at once. */
    void addGameObject(GameObject o, int layer) {
        synchronized (mLock) {
            mLayers.get(layer).add(o);
            if (mUpdateThread != null) {
                o.startGame(this);
            }
        }
    }

    /** Draws the sprites, layer 0 first; called by the view on the UI thread. */
    void drawLayers(Canvas canvas) {
        for (List<GameObject> layer : mLayers) {
            for (GameObject o : layer) {
                if (o instanceof Sprite) {
                    ((Sprite) o).onDraw(canvas);
                }
            }
        }
    }

    // Called with mLock held.
    private void startUpdateThread() {
        if (mUpdateThread == null) {
            mUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runUpdates();
                }
            }, "GameEngine update");
            mUpdateThread.start();
        }
    }

    private void runUpdates() {
        Thread self = Thread.currentThread();
        long previousNanos = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long elapsedMillis = (System.nanoTime() - previousNanos) / 1000000;
            // Whole milliseconds are passed on; the remainder counts towards the next frame.
            previousNanos += elapsedMillis * 1000000;
            synchronized (mLock) {
                if (mUpdateThread != self) {
                    return;
                }
                for (List<GameObject> layer : mLayers) {
                    for (GameObject o : layer) {
                        o.onUpdate(elapsedMillis, this);
                    }
                }
            }
            mGameView.postInvalidate();
        }
    }
}
