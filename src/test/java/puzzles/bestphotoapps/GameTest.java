/*
 * Robolectric tests for the celebration game shown over a solved puzzle and for the sound button.
 * The first test checks that solving shows the game view, that touches take sprites from a pool of
 * ten and return them after a short lifetime, and that the controller hides the view once the game
 * duration is reached. The second checks that the sound button switches music and sound together,
 * that a new activity keeps the setting, and that music pauses and resumes with the activity.
 */
package puzzles.bestphotoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static puzzles.bestphotoapps.TestSupport.field;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.ImageView;

import balloongame.GameController;

import com.altarix.princess.puzzles.R;

import com.unity3d.ads.UnityAds;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import sage.GameEngine;
import sage.sound.SoundManager;

/** The celebration overlay after solving, and its sound button. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The colour a touch sprite paints; pixels at the touch points are compared against it.
     */
    private static final int YELLOW = 0xffffeb3b;

    @Before
    public void setUp() {
        UnityAds.reset();
        // Gives every data source a 1000 ms duration and no preparation delay, so the background
        // MediaPlayer can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void solvingStartsGameTouchesShowPooledSpritesAndControllerEndsIt() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces4);
        View view = game.findViewById(R.id.gameView);
        TestSupport.solve(game, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        List<?> pool = (List<?>) field(game, "mTouchVisualPool");

        // The sound button lies above the game view: a finger on it toggles music, no sprite.
        View btnSound = game.findViewById(R.id.btnSound);
        // Taps the button's centre in window coordinates through the decor view, so normal
        // dispatch delivers the touch to the top view.
        int[] at = new int[2];
        btnSound.getLocationInWindow(at);
        float x = at[0] + btnSound.getWidth() / 2f, y = at[1] + btnSound.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = game.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sound(game).getMusicStatus());
        // The pool is untouched, so the button took the touch and the game view never saw it.
        assertEquals(10, pool.size());


        // One finger down takes one sprite, 10 to 9; the second finger below takes another, 9 to
        // 8.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 80, 0));
        assertEquals(9, pool.size());
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
        pp[1].id = 1;
        pc[0].x = 100;
        pc[0].y = 80;
        pc[1].x = 300;
        pc[1].y = 200;
        // Pointer index 1 is shifted into the action bits, which makes this the second finger's
        // down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(8, pool.size());
        Bitmap shown = draw(view);
        // Sampling x = 80, 100 and 120 shows the sprite spans at least 40 px around the first
        // touch.
        for (int dx = -20; dx <= 20; dx += 20) {
            assertEquals(YELLOW, shown.getPixel(100 + dx, 80));
        }
        assertEquals(YELLOW, shown.getPixel(300, 200));

        // After ~200 ms of updates both sprites leave the engine and go back to the pool.
        Thread.sleep(400);
        TestSupport.idleUntil(() -> pool.size() == 10);
        Bitmap after = draw(view);
        assertNotEquals(YELLOW, after.getPixel(100, 80));
        assertNotEquals(YELLOW, after.getPixel(300, 200));

        GameController controller = (GameController) field(game, "gameController");
        // Passing the full game duration to onUpdate ends the game at once instead of waiting it
        // out.
        controller.onUpdate(GameController.GAME_DURATION_MILLIS, (GameEngine) field(game, "mGameEngine"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void soundButtonTogglesMusicAndSoundKeptAcrossScreensAndMusicFollowsScreen() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces4);
        assertEquals(R.drawable.btn_volume, icon(game));
        MediaPlayer music = player(game);
        assertTrue(music.isPlaying());

        game.findViewById(R.id.btnSound).performClick();
        assertFalse(sound(game).getMusicStatus());
        assertFalse(sound(game).getSoundStatus());
        assertEquals(R.drawable.btn_volume_mute, icon(game));
        assertFalse(music.isPlaying());

        ActivityController<GamePuzzleActivity> c =
                Robolectric.buildActivity(GamePuzzleActivity.class, game.getIntent()).setup();
        GamePuzzleActivity again = c.get();
        assertFalse(sound(again).getMusicStatus());
        assertFalse(sound(again).getSoundStatus());
        assertEquals(R.drawable.btn_volume_mute, icon(again));
        // Started muted, so no background player has been created.
        assertNull(player(again));

        again.findViewById(R.id.btnSound).performClick();
        assertTrue(sound(again).getMusicStatus());
        assertTrue(sound(again).getSoundStatus());
        assertEquals(R.drawable.btn_volume, icon(again));
        assertTrue(player(again).isPlaying());
        c.pause();
        assertFalse(player(again).isPlaying());
        c.resume();
        assertTrue(player(again).isPlaying());
    }

    private static Bitmap draw(View view) {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private static SoundManager sound(Activity a) {
        // The sound manager and its player are private fields, read by reflection.
        return (SoundManager) field(a, "mSoundManager");
    }

    private static MediaPlayer player(Activity a) {
        return (MediaPlayer) field(sound(a), "mBgPlayer");
    }

    private static int icon(Activity a) {
        ImageView b = a.findViewById(R.id.btnSound);
        // The resource the button's drawable was created from tells the volume icon from the mute
        // icon.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }
}
