/*
 * Robolectric tests for the puzzle screen with picture 2 at 3x3: the intro animation and the hint,
 * placing pieces by dragging, keeping progress across activities until Mix, and saving or sharing
 * the solved picture. TestSupport builds the screen, moves pieces and reports cell geometry, and
 * the tests read PuzzleView's private placed, positions and pieceImages arrays by reflection.
 */
package puzzles.bestphotoapps;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.altarix.princess.puzzles.R;
import com.unity3d.ads.UnityAds;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import puzzles.bestphotoapps.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    @Before
    public void setUp() {
        UnityAds.reset();
    }

    @Test
    public void placingEveryPieceSolvesThePuzzle() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces9);
        // the intro: each piece flies from its cell to the edge
        assertTrue(game.findViewById(R.id.piece9).getAnimation() instanceof TranslateAnimation);
        // the hint draws the gray picture on the board, and goes again
        View board = game.findViewById(R.id.puzzleView);
        Bitmap off = draw(board);
        game.findViewById(R.id.btnHint).performClick();
        assertFalse(off.sameAs(draw(board)));
        game.findViewById(R.id.btnHint).performClick();
        assertTrue(off.sameAs(draw(board)));

        TestSupport.solve(game, 3);
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.btnHint).getVisibility());
    }

    @Test
    public void onlyANearDropPlacesAndProgressLastsUntilMix() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces9);
        // The x distance between the cells of pieces 0 and 1 is the width of one cell.
        float cell = TestSupport.geometry(game, 3, 1)[1] - TestSupport.geometry(game, 3, 0)[1];
        // Piece 8 dropped 3 px off its cell is placed, while piece 7 dropped half a cell to the
        // right stays loose.
        TestSupport.move(game, 3, 8, 3, 3);
        TestSupport.move(game, 3, 7, cell / 2, 0);
        boolean[] placed = (boolean[]) TestSupport.field(board(game), "placed");
        PointF[] positions = (PointF[]) TestSupport.field(board(game), "positions");
        assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, false, true}, placed);
        float w = game.getResources().getDisplayMetrics().widthPixels;
        // Positions are stored as fractions of the screen width: the placed piece sits on its
        // cell, and the loose one keeps its half-cell offset.
        assertEquals(TestSupport.geometry(game, 3, 8)[1], positions[8].x * w, 0.5);
        assertEquals(TestSupport.geometry(game, 3, 7)[1] + cell / 2, positions[7].x * w, 0.5);

        // a new activity for the same puzzle and size, then a pause and a resume
        ActivityController<GamePuzzleActivity> again =
                Robolectric.buildActivity(GamePuzzleActivity.class, game.getIntent()).setup();
        // load is repeated after pause and resume so the restored state is read from the resumed
        // screen.
        TestSupport.load(again.get());
        again.pause().resume();
        TestSupport.load(again.get());
        // Progress made in the first activity appears in a new one and survives a pause and
        // resume.
        assertArrayEquals(placed, (boolean[]) TestSupport.field(board(again.get()), "placed"));
        assertArrayEquals(positions, (PointF[]) TestSupport.field(board(again.get()), "positions"));
        assertTrue(((Bitmap[]) TestSupport.field(board(again.get()), "pieceImages"))[8] != null);

        // Mix finishes this screen and starts the same puzzle and size again with every piece
        // unplaced.
        again.get().findViewById(R.id.btnMix).performClick();
        assertTrue(again.get().isFinishing());
        Intent mix = shadowOf(again.get()).peekNextStartedActivity();
        assertEquals(2, mix.getIntExtra("puzzleNumber", 0));
        assertEquals(3, mix.getIntExtra("cardsNumber", 0));
        GamePuzzleActivity fresh = TestSupport.next(again.get(), GamePuzzleActivity.class);
        TestSupport.load(fresh);
        assertArrayEquals(new boolean[9], (boolean[]) TestSupport.field(board(fresh), "placed"));
    }

    @Test
    public void saveWritesTheSolvedPictureAndShareSendsIt() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces9);
        TestSupport.solve(game, 3);
        ShadowActivity shadow = shadowOf(game);
        // without the permission save asks first and saves on the answer
        game.findViewById(R.id.btnSave).performClick();
        ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
        // Drops the permission request Robolectric recorded as a start, so the later check sees
        // only real starts.
        shadow.clearNextStartedActivities();
        shadowOf(game.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        TestSupport.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadow.peekNextStartedActivity());

        File[] files = new File(Utils.getFolderPath(game, game.getString(R.string.photoFolder))).listFiles();
        assertEquals(1, files.length);
        Bitmap jpeg = BitmapFactory.decodeFile(files[0].getPath());
        // The saved side is three cell widths, rounded to whole pixels.
        int side = Math.round(3 * (TestSupport.geometry(game, 3, 1)[1] - TestSupport.geometry(game, 3, 0)[1]));
        assertEquals(side, jpeg.getWidth());
        assertEquals(side, jpeg.getHeight());
        // cell centres (0,0) and (1,1) show the picture's centred square
        Bitmap picture = PuzzleActivity.getBitmapFromAsset(game, "sd/pictures/2.png");
        int s = Math.min(picture.getWidth(), picture.getHeight());
        for (int c = 1; c <= 3; c += 2) {
            // c = 1 and 3 give the points at 1/6 and 3/6 of the side, the centres of cells (0,0)
            // and (1,1); the square of side s is offset by half the picture's extra length.
            int want = picture.getPixel((picture.getWidth() - s) / 2 + s * c / 6, (picture.getHeight() - s) / 2 + s * c / 6);
            int got = jpeg.getPixel(side * c / 6, side * c / 6);
            assertEquals(Color.red(want), Color.red(got), 24);
            assertEquals(Color.green(want), Color.green(got), 24);
            assertEquals(Color.blue(want), Color.blue(got), 24);
        }

        game.findViewById(R.id.btnShare).performClick();
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent send = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void failedWriteIsNotSavedAndShareWorksBelowAndroid10() throws Exception {
        GamePuzzleActivity game = TestSupport.game(2, R.id.btnChoosePieces9);
        TestSupport.solve(game, 3);
        shadowOf(game.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File folder = new File(Utils.getFolderPath(game, game.getString(R.string.photoFolder)));
        assertTrue(folder.delete() && folder.createNewFile()); // a file where the folder should be
        game.findViewById(R.id.btnSave).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(folder.delete());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            game.findViewById(R.id.btnShare).performClick();
            TestSupport.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so a failing share does not leave the faked SDK level for later
            // tests in the same process.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Uri uri = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(game.getPackageName() + ".genericfileprovider", uri.getAuthority());
        assertTrue(BitmapFactory.decodeStream(game.getContentResolver().openInputStream(uri)).getWidth() > 0);
    }

    private static PuzzleView board(PuzzleActivity a) {
        return a.findViewById(R.id.puzzleView);
    }

    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
