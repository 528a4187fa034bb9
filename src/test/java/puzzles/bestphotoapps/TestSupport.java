package puzzles.bestphotoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.altarix.princess.puzzles.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the tests: waiting for the app's background work, moving between screens, dragging. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background tasks use real threads). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Builds the activity that the given one started last, checking that it is of that class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app's start: the gallery, which also copies the bundled assets. */
    static GalleryActivity gallery() {
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    /** From the start to a loaded game of the puzzle, through the piece-count button given. */
    static GamePuzzleActivity game(int puzzleNumber, int countButton) throws InterruptedException {
        gallery();
        ChoosePuzzleCountActivity choose = Robolectric.buildActivity(ChoosePuzzleCountActivity.class,
                new Intent().putExtra("puzzleNumber", puzzleNumber)).setup().get();
        choose.findViewById(countButton).performClick();
        GamePuzzleActivity game = next(choose, GamePuzzleActivity.class);
        load(game);
        return game;
    }

    /** Gives the game the focus that loads its pieces, and waits for the load. */
    static void load(PuzzleActivity game) throws InterruptedException {
        game.onWindowFocusChanged(true);
        idleUntil(() -> (Boolean) field(game, "loadEnded") && !(Boolean) field(game, "loadStarted"));
    }

    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Piece size and the top-left of piece i's cell, in screen px, by the board geometry. */
    static float[] geometry(Activity a, int n, int i) {
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        float side = m.heightPixels - 2 * a.getResources().getDimension(R.dimen.border_offset);
        float cell = side / n;
        float pieceSize = side * 0.43f * 4 / n;
        float margin = pieceSize * 0.20930232f;
        return new float[] {pieceSize,
                (m.widthPixels - side) / 2 + (i % n) * cell - margin,
                (m.heightPixels - side) / 2 + (i / n) * cell - margin};
    }

    /** Drags piece i from its start point by (dx, dy) px away from its cell's place. */
    @SuppressWarnings("unchecked")
    static void move(PuzzleActivity a, int n, int i, float dx, float dy) {
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        PointF start = ((List<PointF>) field(a, "points")).get(i);
        float[] g = geometry(a, n, i);
        float half = g[0] / 2;
        drag(a.findViewById(R.id.puzzleView), start.x * m.widthPixels + half,
                start.y * m.heightPixels + half, g[1] + dx + half, g[2] + dy + half);
    }

    /** Places every piece into its cell, the last piece first (pieces on an edge overlap). */
    static void solve(PuzzleActivity a, int n) {
        for (int i = n * n - 1; i >= 0; i--) {
            move(a, n, i, 0, 0);
        }
    }
}
