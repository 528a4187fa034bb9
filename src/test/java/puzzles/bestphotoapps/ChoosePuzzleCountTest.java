/*
 * Robolectric tests of the piece-count screen. One test feeds a 500x300 own photo through the
 * gallery hand-over and checks the nine sliced pieces, the gray board image and the game intent.
 * The other checks that 9x9 stays locked until a rewarded video finishes COMPLETED, then stores
 * the unlock, starts exactly one game and lets later screens skip the dialog.
 */
package puzzles.bestphotoapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.altarix.princess.puzzles.R;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChoosePuzzleCountTest {

    @Before
    public void setUp() {
        // The second test relies on a video not counting as completed until setFinishState is
        // called.
        UnityAds.reset();
    }

    /**
     * Gives nine distinct colours for k 0 to 8; k = 8 gives rgb(200, 40, 220), so every channel
     * stays within 0 to 255.
     */
    private static int colour(int k) {
        return Color.rgb(25 * k, 200 - 20 * k, 100 + 15 * k);
    }

    /** Own photo, 500x300, through the gallery's hand-over: 3x3 slices its centred square. */
    @Test
    public void ownPhotoSlicedIntoNinePiecesAndGameStarts() throws Exception {
        GalleryActivity gallery = TestSupport.gallery();
        File dir = gallery.getExternalFilesDir(null);
        Bitmap pic = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pic);
        canvas.drawColor(Color.MAGENTA); // the strips outside the centred square
        Paint paint = new Paint();
        for (int k = 0; k < 9; k++) {
            paint.setColor(colour(k));
            // Cell k fills a 100 px square at column k % 3 and row k / 3 of the centred square x
            // 100..400; k = 5 covers x 300..400, y 100..200.
            canvas.drawRect(100 + k % 3 * 100, k / 3 * 100, 200 + k % 3 * 100, 100 + k / 3 * 100, paint);
        }
        String path = new File(dir, "own.png").getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            pic.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        gallery.onBitmapReady(path);
        ChoosePuzzleCountActivity choose = TestSupport.next(gallery, ChoosePuzzleCountActivity.class);
        choose.findViewById(R.id.btnChoosePieces9).performClick();

        for (int i = 1; i <= 9; i++) {
            assertTrue(new File(dir, "puzzle_1_" + i + ".png").exists());
        }
        assertFalse(new File(dir, "puzzle_1_10.png").exists());
        // cell 333, pieceSize 573, margin 120: a cell's centre is at 286 in its piece
        Bitmap first = BitmapFactory.decodeFile(dir + "/puzzle_1_1.png");
        Bitmap last = BitmapFactory.decodeFile(dir + "/puzzle_1_9.png");
        // 573 is 1000 * 0.43 * 4 / 3 truncated, the pieceSize formula of PuzzleView for a 1000 px
        // board side and n = 3.
        assertEquals(573, first.getWidth());
        assertEquals(colour(0), first.getPixel(286, 286));
        assertEquals(colour(8), last.getPixel(286, 286));
        assertEquals(colour(5), last.getPixel(286, 60)); // the cell above, in the margin
        // Corner pieces reach past the picture, so their outer margin corners stay transparent and
        // the magenta strips never show.
        assertEquals(0, Color.alpha(first.getPixel(5, 5)));
        assertEquals(0, Color.alpha(last.getPixel(568, 568)));
        Bitmap gray = BitmapFactory.decodeFile(dir + "/gray.png");
        // 166 and 832 are the centres of cells 0 and 8 on a 1000 px square (333 / 2 and 2 * 333 +
        // 166).
        int g0 = gray.getPixel(166, 166), g8 = gray.getPixel(832, 832);
        for (int g : new int[] {g0, g8}) {
            assertEquals(255, Color.alpha(g));
            assertEquals(Color.red(g), Color.green(g));
            assertEquals(Color.red(g), Color.blue(g));
        }
        // Different source colours must give different greys.
        assertNotEquals(g0, g8);

        Intent game = shadowOf(choose).getNextStartedActivity();
        assertEquals(GamePuzzleActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("cardsNumber", 0));
        // An own photo starts the game with puzzleNumber 0.
        assertEquals(0, game.getIntExtra("puzzleNumber", -1));
        assertEquals(path, game.getStringExtra("puzzleFilePath"));
        assertTrue(choose.isFinishing());
    }

    /**
     * Opens a count screen for puzzle 3 and checks the lock overlays: 9x9 shows them only when
     * locked9, and 10x10 always shows them.
     */
    private static ChoosePuzzleCountActivity choose(boolean locked9) {
        ChoosePuzzleCountActivity a = Robolectric.buildActivity(ChoosePuzzleCountActivity.class,
                new Intent().putExtra("puzzleNumber", 3)).setup().get();
        int v9 = locked9 ? View.VISIBLE : View.GONE;
        assertEquals(v9, a.findViewById(R.id.ivChoosePieces81Dark).getVisibility());
        assertEquals(v9, a.findViewById(R.id.ivChoosePieces81Lock).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivChoosePieces100Dark).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivChoosePieces100Lock).getVisibility());
        return a;
    }

    /**
     * Taps 9x9, presses Watch on the newest dialog, then idles the main looper so anything posted
     * to the main thread runs before the caller asserts.
     */
    private static void watch(ChoosePuzzleCountActivity a) {
        a.findViewById(R.id.btnChoosePieces81).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 9x9 waits for a completed video, which stores the unlock and starts the bundled picture:
     * one game, of this screen's picture, and none from a count screen closed before.
     */
    @Test
    public void nineByNineUnlocksOnlyAfterCompletedVideo() {
        GalleryActivity gallery = TestSupport.gallery();
        // A count screen for puzzle 2, destroyed first, must start no game when the later video
        // completes.
        ActivityController<ChoosePuzzleCountActivity> closed = Robolectric.buildActivity(
                ChoosePuzzleCountActivity.class, new Intent().putExtra("puzzleNumber", 2)).setup();
        closed.pause().stop().destroy();
        ChoosePuzzleCountActivity a = choose(true);
        // With no finish state set, the video does not count: no game starts and no unlock key is
        // written.
        watch(a); // the video is skipped
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("unlock_level_9x9"));

        UnityAds.setFinishState(UnityAds.FinishState.COMPLETED);
        watch(a);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("unlock_level_9x9", false));
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GamePuzzleActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(9, game.getIntExtra("cardsNumber", 0));
        assertEquals(3, game.getIntExtra("puzzleNumber", 0));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
        // 3.jpg is missing: the bundled 3.png was sliced
        assertTrue(new File(gallery.getExternalFilesDir(null), "puzzle_1_81.png").exists());

        // After the unlock, a new screen hides the 9x9 lock, and tapping it starts the game at
        // once without showing another dialog.
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ChoosePuzzleCountActivity b = choose(false);
        b.findViewById(R.id.btnChoosePieces81).performClick();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(9, shadowOf(b).getNextStartedActivity().getIntExtra("cardsNumber", 0));
    }
}
