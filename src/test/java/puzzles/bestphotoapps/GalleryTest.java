/*
 * Robolectric tests that drive the gallery activity through its real lifecycle and views. They
 * cover asset copying on first start, the paged picture grid with its arrows and dots, locked
 * pictures unlocked by a rewarded video, picking a device photo, the promo tiles, the rate dialog
 * counter, and the video ad shown after returning from the count screen. Most tests build the
 * gallery with TestSupport.gallery, click views that tile finds among the ViewPager's built
 * children, and then read the next started intent from the activity's shadow.
 */
package puzzles.bestphotoapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.altarix.princess.puzzles.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import puzzles.bestphotoapps.utils.MarketingHelper;

/** The gallery from the app's start. Picture k is list index k-1; 13..16 are locked (page 1, tiles 5..8). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Expected application id; the rate, share and full-version addresses checked below are built
     * from it.
     */
    private static final String PKG = "com.altarix.princess.puzzles";

    @Before
    public void setUp() {
        // Tests set UnityAds ready flags, finish state and listeners through static calls, so each
        // test starts from a reset.
        UnityAds.reset();
    }

    @Test
    public void firstStartCopiesAssetsAgainOnlyAfterFailedCopy() throws Exception {
        GalleryActivity g = TestSupport.gallery();
        File picture = new File(g.getExternalFilesDir(null), "assets/sd/pictures/2.png");
        File template = new File(g.getExternalFilesDir(null), "assets/sd/templates/3x3/1/puzzle_3x3_1.png");
        // A byte-for-byte comparison with the bundled asset proves a full copy, not just a file
        // that exists.
        assertArrayEquals(g.getAssets().open("sd/pictures/2.png").readAllBytes(), Files.readAllBytes(picture.toPath()));
        assertTrue(template.length() > 0);
        assertTrue(picture.delete());
        // This start must not recreate the deleted file, because the earlier copy still counts as
        // done; only after it is the result marked as failed.
        TestSupport.gallery().setCopyFilesResult(false);
        assertFalse(picture.exists());
        TestSupport.gallery();
        assertTrue(picture.exists());
    }

    @Test
    public void arrowsMovePagesDotsAndPromoTitle() {
        GalleryActivity g = TestSupport.gallery();
        ViewPager pager = g.findViewById(R.id.proc_image_gallery);
        View dots = g.findViewById(R.id.containerPoints);
        assertDots(g, 0);
        g.findViewById(R.id.ivRight).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertDots(g, 1);
        // Two more right clicks from page 1 end on page 2, so the right arrow stops at the last
        // page instead of wrapping or overshooting.
        g.findViewById(R.id.ivRight).performClick();
        g.findViewById(R.id.ivRight).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, g.promoTitle.getVisibility());
        assertEquals(View.INVISIBLE, dots.getVisibility());
        g.findViewById(R.id.ivLeft).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertDots(g, 1);
        assertEquals(View.INVISIBLE, g.promoTitle.getVisibility());
        assertEquals(View.VISIBLE, dots.getVisibility());
    }

    @Test
    public void partlyFilledLastPageShowsTheListEnd() {
        GalleryActivity g = TestSupport.gallery();
        ((java.util.List<?>) TestSupport.field(g, "pathes")).subList(20, 24).clear(); // 20 paths, 3 pages
        g.findViewById(R.id.ivRight).performClick();
        g.findViewById(R.id.ivRight).performClick();
        assertTrue(tile(g, 2, R.id.image1).hasOnClickListeners()); // rate us, list index 16
        assertFalse(tile(g, 2, R.id.image5).hasOnClickListeners()); // past the end
    }

    @Test
    public void freePictureOpensCountScreenWithItsNumber() {
        GalleryActivity g = TestSupport.gallery();
        tile(g, 0, R.id.image2).performClick();
        assertEquals(2, TestSupport.next(g, ChoosePuzzleCountActivity.class).getIntent().getIntExtra("puzzleNumber", -1));
    }

    @Test
    public void lockedPictureUnlocksOnlyAfterCompletedVideo() {
        // This gallery is built and destroyed first so the last assertion can check that it starts
        // nothing when the later video finishes.
        ActivityController<GalleryActivity> left = Robolectric.buildActivity(GalleryActivity.class).setup();
        left.pause().stop().destroy(); // a gallery left with Back: its listener must not answer
        GalleryActivity g = TestSupport.gallery();
        g.findViewById(R.id.ivRight).performClick();
        // Page 1 tile 4 is list index 11, which is picture 12.
        assertOverlay(g, R.id.image4Dark, R.id.image4Lock, View.INVISIBLE); // picture 12: free
        assertOverlay(g, R.id.image5Dark, R.id.image5Lock, View.VISIBLE); // picture 13: locked
        assertOverlay(g, R.id.image8Dark, R.id.image8Lock, View.VISIBLE); // picture 16: locked

        tile(g, 1, R.id.image5).performClick();
        // Confirming the dialog without a COMPLETED finish state leaves unlock_puzzles unset and
        // opens no picture.
        clickWatch(); // the stand-in's video is skipped
        assertFalse(PreferenceManager.getDefaultSharedPreferences(g).getBoolean("unlock_puzzles", false));
        assertNull(shadowOf(g).getNextStartedActivity());

        // Only a COMPLETED finish unlocks; tapping tile 6 this time shows that the picture opened
        // is the one tapped last.
        UnityAds.setFinishState(UnityAds.FinishState.COMPLETED);
        tile(g, 1, R.id.image6).performClick();
        clickWatch();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(g).getBoolean("unlock_puzzles", false));
        assertOverlay(g, R.id.image5Dark, R.id.image5Lock, View.INVISIBLE);
        assertOverlay(g, R.id.image8Dark, R.id.image8Lock, View.INVISIBLE);
        // Page 1 tile 6 is list index 13, which is picture 14.
        assertEquals(14, TestSupport.next(g, ChoosePuzzleCountActivity.class).getIntent().getIntExtra("puzzleNumber", -1));
        assertNull(shadowOf(g).getNextStartedActivity());
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void photoTileCopiesPickedPhotoAndOpensPuzzleZero() throws Exception {
        GalleryActivity g = TestSupport.gallery();
        shadowOf(g.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "gallery.app";
        picker.activityInfo.name = "Pick";
        // Registers an activity for exactly this pick intent so it resolves under Robolectric.
        shadowOf(g.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), picker);

        tile(g, 0, R.id.image1).performClick();
        Intent pick = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 20x10 PNG, so decoding succeeds for the good URI and its bytes can be compared
        // with the copy.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri bad = Uri.parse("content://media/external/images/media/7");
        Uri good = Uri.parse("content://media/external/images/media/8");
        shadowOf(g.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("no picture".getBytes()));
        shadowOf(g.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(png.toByteArray()));
        // The results are handled in this order; the copy made for the bad URI has to be removed,
        // as the file count at the end shows.
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, null); // no data: load error, nothing starts
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(bad)); // not a picture
        shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(good));
        // The count screen does not start at once, so the test idles until the start appears.
        TestSupport.idleUntil(() -> shadowOf(g).peekNextStartedActivity() != null);

        Intent count = shadowOf(g).getNextStartedActivity();
        assertEquals(ChoosePuzzleCountActivity.class.getName(), count.getComponent().getClassName());
        assertEquals(0, count.getIntExtra("puzzleNumber", -1));
        File copy = new File(count.getStringExtra("puzzleFilePath"));
        assertEquals(new File(g.getPath()), copy.getParentFile());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(copy.toPath()));
        assertEquals(1, new File(g.getPath()).list().length); // the bad copy was deleted
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void deniedStoragePermissionShowsToastAndNoPicker() {
        GalleryActivity g = TestSupport.gallery();
        tile(g, 0, R.id.image1).performClick();
        assertEquals(GalleryActivity.REQUEST_BUTTON_PHOTO, shadowOf(g).getLastRequestedPermission().requestCode);
        g.onRequestPermissionsResult(GalleryActivity.REQUEST_BUTTON_PHOTO,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        // Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent, so it is consumed here before the check that no picker followed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(g).getNextStartedActivity().getAction());
        assertNull(shadowOf(g).getNextStartedActivity()); // no picker
    }

    @Test
    public void promoRateShareAndPrivacyOpenTheirPages() {
        GalleryActivity g = TestSupport.gallery();
        g.findViewById(R.id.ivRight).performClick();
        g.findViewById(R.id.ivRight).performClick();
        tile(g, 2, R.id.image1).performClick();
        assertView(g, g.getString(R.string.rateUrlPrefix) + PKG);
        tile(g, 2, R.id.image2).performClick();
        Intent chooser = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(PKG));
        tile(g, 2, R.id.image3).performClick();
        assertView(g, "https://play.google.com/store/apps/details?id=" + PKG + ".full");
        tile(g, 2, R.id.image4).performClick(); // a null entry does nothing
        assertNull(shadowOf(g).getNextStartedActivity());
        g.findViewById(R.id.btnPrivacyPolicy).performClick();
        assertView(g, g.getString(R.string.privacy_policy_url));
    }

    @Test
    public void rateDialogAfterTenStartsLaterAsksAgainRateStops() {
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity g = c.get();
        assertTrue(MarketingHelper.isTrialPeriod(g));
        // setup counts as the first start, so eight restarts make nine, one short of the dialog.
        restart(c, 8); // 9 starts
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth start shows the dialog.
        restart(c, 1);
        Dialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEUTRAL)); // Later
        // Nine starts after Later are not enough; the tenth one shows the same dialog again.
        restart(c, 9);
        assertFalse(rate.isShowing());
        restart(c, 1);
        assertTrue(rate.isShowing());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE)); // Rate
        assertView(g, g.getString(R.string.rateUrlPrefix) + PKG);
        // After Rate, even twelve more starts show nothing.
        restart(c, 12);
        assertFalse(rate.isShowing());

        // Three days and one minute back puts first_start just past the trial length.
        g.getSharedPreferences("marketing", 0).edit()
                .putLong("first_start", System.currentTimeMillis() - Duration.ofDays(3).plusMinutes(1).toMillis()).commit();
        assertFalse(MarketingHelper.isTrialPeriod(g));
    }

    @Test
    public void backFromCountScreenShowsVideoAdOnceWhenReady() {
        int[] shown = {0};
        UnityAds.addListener(new IUnityAdsListener() {
            public void onUnityAdsReady(String s) { }
            public void onUnityAdsStart(String s) { if (s.equals("video")) shown[0]++; }
            public void onUnityAdsFinish(String s, UnityAds.FinishState f) { }
            public void onUnityAdsError(UnityAds.UnityAdsError e, String s) { }
        });
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        tile(c.get(), 0, R.id.image2).performClick();
        // Pausing before Back makes the resume below the return from the count screen.
        c.pause();
        TestSupport.next(c.get(), ChoosePuzzleCountActivity.class).findViewById(R.id.btnBack).performClick();
        c.resume();
        idle(3);
        assertEquals(0, shown[0]); // no ad ready: nothing shown, still polling
        UnityAds.setReady("video", true);
        idle(1);
        assertEquals(1, shown[0]);
        c.pause().resume(); // the flag was cleared: no new poll
        idle(3);
        assertEquals(1, shown[0]);
    }

    /**
     * Looks for the ViewPager child whose layout params record the given page position. Only the
     * current page and its neighbours are built as children, so callers first move the pager close
     * to the page they need.
     */
    private static View tile(GalleryActivity g, int page, int id) {
        ViewPager pager = g.findViewById(R.id.proc_image_gallery);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if ((int) TestSupport.field(v.getLayoutParams(), "position") == page) return v.findViewById(id);
        }
        throw new AssertionError("page " + page + " not built");
    }

    private static void assertOverlay(GalleryActivity g, int dark, int lock, int visibility) {
        // Overlays are checked on page 1 only, where the locked pictures are.
        assertEquals(visibility, tile(g, 1, dark).getVisibility());
        assertEquals(visibility, tile(g, 1, lock).getVisibility());
    }

    private static void assertDots(GalleryActivity g, int on) {
        ViewGroup dots = g.findViewById(R.id.containerPoints);
        // One dot per page; the full list gives three pages.
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Constant states are compared because each getDrawable call returns a new drawable
            // object.
            assertEquals(i == on, ((ImageView) dots.getChildAt(i)).getDrawable().getConstantState()
                    == g.getDrawable(R.drawable.point_on).getConstantState());
        }
    }

    private static void assertView(Activity a, String url) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    private static void clickWatch() {
        // Presses the positive button of the latest dialog, which is the watch dialog, then idles
        // so the ad result is handled.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE));
    }

    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void restart(ActivityController<?> c, int times) {
        // Each stop/start pair counts as one more start; idling afterwards lets any dialog those
        // starts post show up.
        for (int i = 0; i < times; i++) c.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // Moves the main looper clock forward so delayed posts, such as the repeated ad checks,
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
