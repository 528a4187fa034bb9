/*
 * Shows the bundled puzzle pictures as a paged grid of eight tiles per page and opens the puzzle
 * screen when a tile is tapped. On creation it copies bundled assets to external storage when
 * needed, builds the sorted list of picture and promo paths, and adds one indicator point per
 * page; the pager adapter then sends each path to a tile handler chosen by substrings of the path.
 * Tiles past a threshold stay locked until a rewarded Unity ad on the unlock placement completes;
 * the ad listener then stores the unlock flag and opens the remembered tile. The chooser tile asks
 * for storage permission and picks a photo, and the loader's callback hands the saved file to the
 * puzzle screen as puzzle number 0.
 */
package puzzles.bestphotoapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.altarix.princess.puzzles.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;
import com.wisesharksoftware.util.AssetsUtils;
import com.wisesharksoftware.util.SettingsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import puzzles.bestphotoapps.utils.ExceptionHandler;
import puzzles.bestphotoapps.utils.ImageLoadTask;
import puzzles.bestphotoapps.utils.MarketingHelper;
import puzzles.bestphotoapps.utils.PermissionUtils;
import puzzles.bestphotoapps.utils.RateUs;
import puzzles.bestphotoapps.utils.Settings;
import puzzles.bestphotoapps.utils.TypefaceManager;
import puzzles.bestphotoapps.utils.Utils;

/**
 * Implements ImageLoadTask.OnCompleteListener so the result of loading a picked photo comes back
 * to onBitmapReady or onBitmapLoadError.
 */
public class GalleryActivity extends AppCompatActivity
        implements ImageLoadTask.OnCompleteListener {

    /**
     * Static, so it is shared by every instance; onResume sets it and onPause clears it, and the
     * delayed interstitial retry loop in loadUnityInterstitial stops once it is false.
     */
    public static boolean active = false;

    private View ivLeft;
    private View ivRight;
    private View ivLoading;
    private View ivShadow;
    private View btnPrivacyPolicy;
    private ViewGroup containerPoints;
    public ViewGroup promoTitle;
    public TextView tvPromoTitle1;
    public TextView tvPromoTitle2;
    /**
     * Filled by formImageUrls: numbered pictures in numeric order, then promo entries. Its size
     * drives the page count, the tile index range and the lock threshold.
     */
    public List<String> pathes;

    private PicturesPagerAdapter picturesPagerAdapter;
    private ViewPager pagerPictures;
    private DisplayImageOptions optionsPictures;
    /**
     * Must match the eight HolderView slots that instantiateItem fills from item_grid;
     * getPagesCount and every puzzle number derived from page and slot use it.
     */
    private int picturesOnPageCount = 8;
    /**
     * Remember which locked tile started the unlock dialog, so onUnityAdsFinish can open that same
     * puzzle after the ad completes.
     */
    private int picturePage = 0, picturePosition = 0;

    /**
     * Static and replaced on each onCreate; rate and onCreateDialog check it for null before use.
     */
    private static MarketingHelper marketingHelper;
    public static final String UNLOCK_PUZZLES = "unlock_puzzles";
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    /**
     * Set by onBitmapReady for a picked photo, sent once with the next startNextActivity call and
     * then cleared, so a later bundled puzzle carries null.
     */
    private String puzzleFilePath;
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();

    private ImageLoader imageLoader;

    private final static int REQUEST_CODE_PUZZLE = 100;
    static {
        try {
            System.loadLibrary("processing");
        } catch (Error e) {

            e.printStackTrace();
        }
    }

    /**
     * Ceiling division of the path count by tiles per page: 21 paths give 21 / 8 = 2 with
     * remainder 5, so 3 pages. An empty list gives 0 pages.
     */
    private int getPagesCount() {
        int pagesCount = pathes.size() / picturesOnPageCount;
        if (pathes.size() % picturesOnPageCount != 0)
            pagesCount++;

        return pagesCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_gallery);
        // The bundled pictures and templates are read from the external files dir, so they are
        // copied there on the first start of each version and again after a failed copy.
        if (isNewVersion() || !getCopyFilesResult()) {
            // The copy result is stored, so a false result makes the next start copy again even
            // when the version is unchanged.
            setCopyFilesResult(copyAssets("sd"));
        }
        marketingHelper = new MarketingHelper(this);
        // The Universal Image Loader singleton must be configured before getInstance is used and
        // before any tile calls displayImage.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        // The path list must exist before the indicator points are counted and before the adapter
        // is attached, since both use getPagesCount.
        formImageUrls();

        containerPoints = findViewById(R.id.containerPoints);

        promoTitle = findViewById(R.id.promoTitle);
        tvPromoTitle1 = findViewById(R.id.ivPromoTitle1);
        tvPromoTitle2 = findViewById(R.id.ivPromoTitle2);
        Typeface robotoBlack = TypefaceManager.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
        tvPromoTitle1.setTypeface(robotoBlack, Typeface.BOLD);
        tvPromoTitle2.setTypeface(robotoBlack, Typeface.BOLD);

        // One indicator point per page; only the first starts lit, matching the pager's initial
        // page 0.
        int pages = getPagesCount();
        for (int i = 0; i < pages; i++) {
            View point = getLayoutInflater().inflate(
                    R.layout.point, containerPoints, false);
            if (i == 0) {
                ((ImageView) point).setImageResource(R.drawable.point_on);
            }
            containerPoints.addView(point);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, about a sixteenth of the
        // pixels, and RGB_565 uses two bytes per pixel, which keeps many thumbnails in the memory
        // cache.
        options.inSampleSize = 4;
        optionsPictures = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .decodingOptions(options)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.ic_load)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // The adapter reads pathes and optionsPictures, so both must be ready before setAdapter
        // triggers the first instantiateItem.
        picturesPagerAdapter = new PicturesPagerAdapter();
        pagerPictures = findViewById(R.id.proc_image_gallery);
        pagerPictures.setAdapter(picturesPagerAdapter);
        pagerPictures.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every other point is switched off and then the selected one is switched on, so
                // exactly one point is lit whatever page was shown before.
                int size = getPagesCount();
                for (int i = 0; i < size; i++) {
                    if (i != position) {
                        ImageView ivPoint = containerPoints.getChildAt(i).findViewById(R.id.ivPoint);
                        ivPoint.setImageResource(R.drawable.point_off);
                    }
                }
                ImageView ivPoint = containerPoints.getChildAt(position).findViewById(R.id.ivPoint);
                ivPoint.setImageResource(R.drawable.point_on);

                // The last page hides the points and shows the promo title instead; with 3 pages,
                // selecting position 2 does this and selecting 0 or 1 restores the points.
                if (position == size -1) {
                    containerPoints.setVisibility(View.INVISIBLE);
                    promoTitle.setVisibility(View.VISIBLE);
                }
                else {
                    containerPoints.setVisibility(View.VISIBLE);
                    promoTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ivLeft = findViewById(R.id.ivLeft);
        ivRight = findViewById(R.id.ivRight);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager keeps the requested index within its page range, so tapping left on
                // the first page or right on the last leaves the page unchanged.
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() - 1, true);
            }
        });
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerPictures.setCurrentItem(pagerPictures.getCurrentItem() + 1, true);
            }
        });
        ivLoading = findViewById(R.id.ivLoading);
        ivShadow = findViewById(R.id.ivShadow);

        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy URL from resources in whatever app handles ACTION_VIEW
                // for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(i);
            }
        });

        // Initializes Unity monetization with the game id and test flag from resources, then
        // registers the listener so the result of the unlock ad reaches UnityAdsListener.
        UnityMonetization.initialize(this, getString(R.string.adUnityGameId), null, getResources().getBoolean(R.bool.test_unity_ads));
        UnityAds.addListener(unityAdsListener);
    }

    @Override
    public void onDestroy() {
        // Removes the listener before teardown, so the Unity Ads listener registry no longer holds
        // this activity once it is destroyed.
        UnityAds.removeListener(unityAdsListener);
        super.onDestroy();
    }


    /**
     * Compares the stored last version with the package versionName and stores the new name on a
     * mismatch, so the first call after an install or upgrade returns true and later calls return
     * false. A failed package lookup returns true without storing anything, so the copy runs again
     * on every start.
     */
    public boolean isNewVersion() {
        String lastVersion = SettingsHelper.getString(this, "last_version", "");

        String currentVersion = "";
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }

        if (lastVersion.equals(currentVersion)) {
            return false;
        } else {
            SettingsHelper.setString(this, "last_version", currentVersion);
            return true;
        }
    }

    /**
     * Copies the asset file or folder at path to the same path under
     * getExternalFilesDir(null)/assets. Returns false if any file failed.
     */
    private boolean copyAssets(String path) {
        try {
            InputStream in;
            try {
                in = getAssets().open(path);
            } catch (IOException folder) {
                // Only a file opens; a folder has its entries copied.
                boolean result = true;
                for (String name : getAssets().list(path)) {
                    // The &= keeps copying the remaining entries after one fails, while the result
                    // still ends false; a folder with three files of which one fails gives true &
                    // false & true = false.
                    result &= copyAssets(path + "/" + name);
                }
                return result;
            }
            // The copy mirrors the asset path under the external files dir, so "sd/pictures/3.png"
            // goes to assets/sd/pictures/3.png there; mkdirs creates any missing parent folders
            // first.
            File file = new File(getExternalFilesDir(null), "assets/" + path);
            file.getParentFile().mkdirs();
            AssetsUtils.copyFileSecurity(in, new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            new ExceptionHandler(e, "copyAssets");
            return false;
        }
    }

    /**
     * Defaults to true, so on a first run only isNewVersion triggers the copy; a stored false
     * forces another copy on each start until one succeeds.
     */
    public boolean  getCopyFilesResult() {
        SharedPreferences sharedPref = getSharedPreferences("copy_files", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("copy_files_result", true);
    }

    public void setCopyFilesResult(boolean copyResult) {
        SharedPreferences sharedPref = getSharedPreferences("copy_files", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("copy_files_result", copyResult);
        // commit writes synchronously, so the stored result is on disk before onCreate continues.
        editor.commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs image work below normal thread priority, keeps one size per image in memory, names disk
     * cache files by MD5, and uses LIFO order so the most recently requested thumbnails, those of
     * the page just shown, load first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The full edition is recognised only by the package name containing "full".
     */
    private boolean isFullVersion() {
        return getPackageName().contains("full");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports retention and then checks whether to show the rate dialog each time the activity
        // becomes visible.
        MarketingHelper.reportRetantion(this, null);
        rate();
    }

    @Override
    public void onResume() {
        active = true;
        // Hides the loading overlay that startNextActivity shows, once the user returns from the
        // puzzle flow.
        ivLoading.setVisibility(View.INVISIBLE);
        ivShadow.setVisibility(View.INVISIBLE);
        // The flag is cleared before the interstitial is scheduled, so one set of the flag leads
        // to at most one show attempt.
        if(Settings.getBoolean(this, "show_interstitial_on_back", false))
        {
            Settings.setBoolean(this, "show_interstitial_on_back", false);
            loadUnityInterstitial();
        }


        super.onResume();
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Ads count as hidden if any of these holds: the show_ads resource is false, the package is
     * the full edition, the trial period is active, or the promo app is installed; otherwise they
     * are shown.
     */
    public boolean IsAdsHidden() {
        if (!getResources().getBoolean(R.bool.show_ads))
            return true;

        if (isFullVersion())
            return true;

        if (MarketingHelper.isTrialPeriod(this))
            return true;

        if (isPromoAppInstalled())
            return true;

        return false;
    }

    private void rate() {
        try {
            // The rate check is skipped when no helper is set. Any Throwable is caught so onStart
            // never fails because of the rate logic.
            if (marketingHelper != null) {
                marketingHelper.updateRateCondition();
                if (marketingHelper.showRate(10))
                    showDialog(Dialogs.RATE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            new ExceptionHandler(e, "ShowRate");
        }
    }

    /**
     * Holds the dialog ids shared by showDialog in rate and the switch in onCreateDialog.
     */
    private final class Dialogs {

        private static final int RATE = 1;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch (id) {
            case Dialogs.RATE:
                if (marketingHelper != null)
                    result = marketingHelper.createRateDialog(getString(R.string.rateTitle), getPackageName());
                break;
        }

        return result;
    }

    /**
     * A stored true answers at once. Otherwise the promo package name is looked up by resource
     * name at runtime, so builds without that string return false, and having a launch intent
     * counts as installed. Only a positive answer is stored, so a false result is checked again on
     * every call.
     */
    public boolean isPromoAppInstalled() {
        if (isPromoAppAlreadyChecked()) return true;

        int identifier = getResources().getIdentifier("promo_app_packagename", "string", getPackageName());
        if (identifier == 0) return false;

        String promoAppString = getResources().getString(identifier);
        if (promoAppString == null || promoAppString.equals(""))
            return false;

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(promoAppString);
        boolean installed = launchIntent != null;
        if (installed) {
            SharedPreferences sharedPref = getSharedPreferences("promo_app", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("promo_app_installed", true);
            editor.commit();
        }

        return installed;
    }

    public boolean isPromoAppAlreadyChecked() {
        SharedPreferences sharedPref = getSharedPreferences("promo_app", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("promo_app_installed", false);
    }

    /**
     * Stores true under the placement id in the default shared preferences, the same store and key
     * that actionForPicture reads as UNLOCK_PUZZLES.
     */
    private void unlockLevelByPacementId(String placementId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(self());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(placementId, true);
        editor.commit();
    }

    /**
     * Each pager page is one inflated item_grid view with eight tiles; the page count comes from
     * getPagesCount.
     */
    public class PicturesPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getPagesCount();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.item_grid, container, false);

            // One holder per tile slot, paired by index with the image1 to image8 ids and their
            // shadow, dark and lock overlays.
            HolderView holderView[] = {
                    new HolderView(), new HolderView(), new HolderView(), new HolderView(),
                    new HolderView(), new HolderView(), new HolderView(), new HolderView()
            };
            holderView[0].image = view.findViewById(R.id.image1);
            holderView[1].image = view.findViewById(R.id.image2);
            holderView[2].image = view.findViewById(R.id.image3);
            holderView[3].image = view.findViewById(R.id.image4);
            holderView[4].image = view.findViewById(R.id.image5);
            holderView[5].image = view.findViewById(R.id.image6);
            holderView[6].image = view.findViewById(R.id.image7);
            holderView[7].image = view.findViewById(R.id.image8);

            holderView[0].shadow = view.findViewById(R.id.image1Shadow);
            holderView[1].shadow = view.findViewById(R.id.image2Shadow);
            holderView[2].shadow = view.findViewById(R.id.image3Shadow);
            holderView[3].shadow = view.findViewById(R.id.image4Shadow);
            holderView[4].shadow = view.findViewById(R.id.image5Shadow);
            holderView[5].shadow = view.findViewById(R.id.image6Shadow);
            holderView[6].shadow = view.findViewById(R.id.image7Shadow);
            holderView[7].shadow = view.findViewById(R.id.image8Shadow);

            holderView[0].dark = view.findViewById(R.id.image1Dark);
            holderView[1].dark = view.findViewById(R.id.image2Dark);
            holderView[2].dark = view.findViewById(R.id.image3Dark);
            holderView[3].dark = view.findViewById(R.id.image4Dark);
            holderView[4].dark = view.findViewById(R.id.image5Dark);
            holderView[5].dark = view.findViewById(R.id.image6Dark);
            holderView[6].dark = view.findViewById(R.id.image7Dark);
            holderView[7].dark = view.findViewById(R.id.image8Dark);

            holderView[0].lock = view.findViewById(R.id.image1Lock);
            holderView[1].lock = view.findViewById(R.id.image2Lock);
            holderView[2].lock = view.findViewById(R.id.image3Lock);
            holderView[3].lock = view.findViewById(R.id.image4Lock);
            holderView[4].lock = view.findViewById(R.id.image5Lock);
            holderView[5].lock = view.findViewById(R.id.image6Lock);
            holderView[6].lock = view.findViewById(R.id.image7Lock);
            holderView[7].lock = view.findViewById(R.id.image8Lock);

            // The same count as getCount, so a partly filled last page shows the list's end.
            int pageCount = getPagesCount();
            // ViewPager only asks for positions below getCount, which equals pageCount, so the
            // modulo leaves position unchanged.
            int positionInList = position % pageCount;
            for (int i = 0; i < picturesOnPageCount; i++) {
                final int page = positionInList;
                // List index of this slot: page 2, slot 3 gives 2 * 8 + 3 = 19.
                final int index = positionInList * picturesOnPageCount + i;
                Log.d("AAA", "position = " + position + " pageCount = " + pageCount + " positionInList = " + positionInList + " index = " + index);
                // Slots past the end of the list are left as inflated, which happens on a partly
                // filled last page.
                if (pathes.size() > index) {
                    // The checks run in this order and the first match wins: a path with both
                    // "share" and "promo" is treated as a share tile, and the file named 1.png in
                    // pictures becomes the photo chooser tile instead of a puzzle.
                    if (pathes.get(index).contains("null")) {
                        actionForNullPicture(holderView[i], pathes.get(index), page, i);
                    } else if (pathes.get(index).endsWith("pictures/1.png")) {
                        actionForChooseFile(holderView[i], pathes.get(index), page, i);
                    } else if (pathes.get(index).contains("rateus") || pathes.get(index).contains("rate_us")) {
                        actionForRateUs(holderView[i], pathes.get(index), page, i);
                    } else if (pathes.get(index).contains("share")) {
                        actionForShare(holderView[i], pathes.get(index), page, i);
                    } else if (pathes.get(index).contains("promo")) {
                        actionForPromoApp(holderView[i], pathes.get(index), page, i);
                    } else {
                        actionForPicture(holderView[i], pathes.get(index), page, i);
                    }

                }
            }
            // The holders are kept on the view as its tag.
            view.setTag(holderView);
            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so lock overlays are
            // redrawn after an unlock.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, whose inflated root is cast
            // here.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        /**
         * Shows the image with no shadow or lock overlay and removes click and long-click
         * handling, so the tile does nothing when tapped.
         */
        private void actionForNullPicture (final HolderView holder,
                                           final String imagePath, final int page, final int position) {
            holder.shadow.setVisibility(View.INVISIBLE);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(imagePath, holder.image, optionsPictures,
                    null);
            holder.image.setOnClickListener(null);
            holder.image.setOnLongClickListener(null);
        }

        /**
         * Puzzle numbers are 1-based: slot position on page page is number 8 * page + position +
         * 1.
         */
        private void actionForPicture(final HolderView holder,
                                      final String imagePath, final int page, final int position) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.shadow.setImageResource(R.drawable.preview_shadow);
            // With 40 paths and blockedPuzzleCount 5 the free limit is 40 - 8 - 5 = 27, so page 3
            // slot 3, number 28, is drawn locked unless the unlock flag is stored.
            final int blockedPuzzleCount = getResources().getInteger(R.integer.blockedPuzzleCount);
            // The last pictures (apart from the 8 trailing entries) are locked until a rewarded ad is watched
            if (picturesOnPageCount * page + position + 1 > pathes.size() - 8 - blockedPuzzleCount) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(self());
                boolean isUnlocked = preferences.getBoolean(UNLOCK_PUZZLES, false);
                if (isUnlocked) {
                    holder.dark.setVisibility(View.INVISIBLE);
                    holder.lock.setVisibility(View.INVISIBLE);
                } else {
                    holder.dark.setVisibility(View.VISIBLE);
                    holder.lock.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.dark.setVisibility(View.INVISIBLE);
                holder.lock.setVisibility(View.INVISIBLE);
            }

            imageLoader.displayImage(imagePath, holder.image, optionsPictures,
                    null);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click repeats the lock test at tap time, so an unlock stored since the
                    // page was drawn takes effect even if the overlay was not yet redrawn.
                    // clearParams runs after startNextActivity in each branch that opens a puzzle.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(self());
                    boolean isUnlocked = preferences.getBoolean(UNLOCK_PUZZLES, false);
                    if (isUnlocked) {
                        startNextActivity(picturesOnPageCount * page + position + 1);
                        PuzzleView.clearParams(self());
                        return;
                    }

                    if (picturesOnPageCount * page + position + 1 <= pathes.size() - 8 - blockedPuzzleCount) {
                        startNextActivity(picturesOnPageCount * page + position + 1);
                        PuzzleView.clearParams(self());
                        return;
                    }

                    preferences = PreferenceManager.getDefaultSharedPreferences(self());
                    isUnlocked = preferences.getBoolean(UNLOCK_PUZZLES, false);
                    if (isUnlocked) {
                        startNextActivity(picturesOnPageCount * page + position + 1);
                        PuzzleView.clearParams(self());
                        return;
                    }

                    // Remembered for onUnityAdsFinish, which opens this tile once the rewarded ad
                    // completes.
                    picturePage = page;
                    picturePosition = position;
                    // Receives the unlock placement id, the same id that onUnityAdsFinish matches
                    // to store the unlock.
                    RateUs.showWatchToUnlockDialog(self(), UNLOCK_PUZZLES);
                }
            });
        }

        private void actionForChooseFile (final HolderView holder, final String imagePath,
                                          final int page, final int position) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.shadow.setImageResource(R.drawable.preview_shadow);
            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);
            // The chooser tile shows a fixed drawable and ignores the image path.
            holder.image.setImageResource(R.drawable.gallery_off);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request code REQUEST_BUTTON_PHOTO is the one onRequestPermissionsResult
                    // tests, and the runnable opens the photo picker; any Throwable from it is
                    // swallowed.
                    PermissionUtils.askPermission(GalleryActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BUTTON_PHOTO, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                selectPhoto();
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    PuzzleView.clearParams(self());
                }
            });
        }

        private void actionForPromoApp (final HolderView holder, final String imagePath,
                                          final int page, final int position) {
            holder.shadow.setVisibility(View.VISIBLE);
            holder.shadow.setImageResource(R.drawable.shadow_icon);

            imageLoader.displayImage(imagePath, holder.image, optionsPictures,
                    null);

            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String promoAppPackageName = imagePath.split("_")[1].replace(".png", "");
                    String url = "https://play.google.com/store/apps/details?id=" + promoAppPackageName;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
        }

        private void actionForRateUs (final HolderView holder, final String imagePath,
                                      final int page, final int position) {
            holder.shadow.setVisibility(View.INVISIBLE);

            imageLoader.displayImage(imagePath, holder.image, optionsPictures,
                    null);

            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a path containing "rateus" opens the store page for this app; a
                    // "rate_us" tile shows its image and does nothing when tapped.
                    if (imagePath.contains("rateus")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.rateUrlPrefix) + getPackageName()));
                        startActivity(intent);
                    }
                }
            });
        }

        private void actionForShare (final HolderView holder, final String imagePath,
                                      final int page, final int position) {
            holder.shadow.setVisibility(View.INVISIBLE);

            imageLoader.displayImage(imagePath, holder.image, optionsPictures,
                    null);

            holder.dark.setVisibility(View.INVISIBLE);
            holder.lock.setVisibility(View.INVISIBLE);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imagePath.contains("share")) {
                        try {
                            // Shares a plain text recommendation through the system chooser, with
                            // the app name as the subject.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            String shareBody = "\n" + "Let me recommend you this application" + "\n\n" + "https://play.google.com/store/apps/details?id=" + "com.altarix.princess.puzzles" + "\n\n";
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sendIntent, "choose one"));

                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }

    private void formImageUrls() {
        try {
            pathes = new ArrayList<String>();

            String allPictures[] = getAssets().list("sd/pictures");
            for (int i = 0; i < allPictures.length; i++) {
                if (allPictures[i].endsWith(".jpg") || allPictures[i].endsWith(".png")) {
                    pathes.add("assets://sd/pictures/" + allPictures[i]);
                }
            }

            // Sorts by the numeric file name so 10.png follows 9.png rather than 1.png; every
            // picture name must parse as an integer once the prefix and extension are removed.
            Collections.sort(pathes, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int lnum = Integer.parseInt(lhs.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", ""));
                    int rnum = Integer.parseInt(rhs.replace("assets://sd/pictures/", "").replace(".jpg", "").replace(".png", ""));

                    return lnum - rnum;
                }
            });

            // Promo files are sorted by the integer before their first underscore and appended
            // after all pictures, so they always fill the end of the list.
            String allPromo[] = getAssets().list("sd/promo");
            List<String> allPromoList= new ArrayList<>();
            for (int i = 0; i < allPromo.length; i++)
                allPromoList.add(allPromo[i]);

            Collections.sort(allPromoList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int lnum = Integer.parseInt(lhs.split("_")[0]);
                    int rnum = Integer.parseInt(rhs.split("_")[0]);

                    return lnum - rnum;
                }
            });

            for (int i = 0; i < allPromoList.size(); i++) {
                pathes.add("assets://sd/promo/" + allPromoList.get(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On the first call from onCreate the adapter does not exist yet; on later calls this
        // refreshes the pages.
        if (picturesPagerAdapter != null) {
            picturesPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives the activity to code inside anonymous classes, where this refers to the listener
     * object.
     */
    public Activity self() {
        return this;
    }

    /**
     * Puzzle number 0 stands for the user's own photo, so saved params are cleared for piece
     * counts 2 to 6 and 8 to 10 before a new photo starts. The loading overlay shown here stays
     * until onResume hides it.
     */
    private void startNextActivity(int puzzleNumber) {
        Intent i = new Intent(self(), ChoosePuzzleCountActivity.class);
        if (puzzleNumber == 0) {
            PuzzleView.clearAllParams(this, 0, 2);
            PuzzleView.clearAllParams(this, 0, 3);
            PuzzleView.clearAllParams(this, 0, 4);
            PuzzleView.clearAllParams(this, 0, 5);
            PuzzleView.clearAllParams(this, 0, 6);
            PuzzleView.clearAllParams(this, 0, 8);
            PuzzleView.clearAllParams(this, 0, 9);
            PuzzleView.clearAllParams(this, 0, 10);
        }
        i.putExtra("puzzleNumber", puzzleNumber);
        i.putExtra("puzzleFilePath", puzzleFilePath);
        // Cleared after being put in the intent, so the photo path is sent once only.
        puzzleFilePath = null;
        ivShadow.setVisibility(View.VISIBLE);
        ivLoading.setVisibility(View.VISIBLE);
        startActivity(i);
    }

    /**
     * Only the finish callback acts; ready, start and error events are ignored.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // Only a COMPLETED finish on the unlock placement unlocks; a skipped or failed ad
            // leaves the tiles locked.
            if(s.equals(UNLOCK_PUZZLES)) {
                if(finishState.equals(UnityAds.FinishState.COMPLETED)) {
                    unlockLevelByPacementId(UNLOCK_PUZZLES);
                    if (picturesPagerAdapter != null) {
                        picturesPagerAdapter.notifyDataSetChanged();
                    }
                    // Opens the tile remembered by the click handler: page 1, slot 2 gives 1 * 8 +
                    // 2 + 1 = 11.
                    startNextActivity(picturePage * picturesOnPageCount + picturePosition + 1);
                    PuzzleView.clearParams(self());
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    }

    /**
     * Checks once a second whether the video placement is ready, scheduling itself again until it
     * is. The chain ends when the ad is shown or when the activity is no longer active at the next
     * tick. The Handler posts to the looper of the calling thread, here the main thread from
     * onResume.
     */
    private void loadUnityInterstitial() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if (UnityAds.isReady("video")) {
                        Log.d("unityads", "unity interstitial ready, show");
                        showUnityInterstitial(GalleryActivity.this,false, "video");
                    } else {
                        Log.d("unityads", "interstitial attempt later");
                        loadUnityInterstitial();
                    }
                }
            }

        }, 1000);
    }

    /**
     * Shows the placement only when Unity monetization reports it ready and its content type is
     * SHOW_AD; otherwise it returns without showing anything.
     */
    private void showUnityInterstitial(Context context, final boolean startShare, String interstitialPlacementId) {
        if (UnityMonetization.isReady(interstitialPlacementId)) {
            final PlacementContent placementContent = UnityMonetization.getPlacementContent(interstitialPlacementId);
            if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                ((ShowAdPlacementContent)placementContent).show(this, new IShowAdListener() {
                    @Override
                    public void onAdStarted(String s) { }

                    @Override
                    public void onAdFinished(String s, UnityAds.FinishState finishState) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Opens the system image picker on external media, starting it only when some activity
     * resolves the intent; the result returns to onActivityResult under SELECT_PHOTO.
     */
    private void selectPhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, SELECT_PHOTO);
            }
        }catch (Exception e){
            e.printStackTrace();
            new ExceptionHandler(e, "selectPhoto");
        }
    }

    /**
     * The folder the picked photo is saved into, built from the photoFolder string by
     * Utils.getFolderPath.
     */
    public String getPath() {
        return Utils.getFolderPath(getApplicationContext(),
                getApplicationContext().getString(R.string.photoFolder));
    }

    public static final int SELECT_PHOTO = 1000;
    public static final int REQUEST_BUTTON_PHOTO = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){
                    if (returnedIntent != null && returnedIntent.getData() != null) {
                        Uri selectedImage = returnedIntent.getData();
                        // This local uses the app's own ImageLoader class and hides the Universal
                        // Image Loader field of the same name.
                        puzzles.bestphotoapps.utils.ImageLoader imageLoader = new puzzles.bestphotoapps.utils.ImageLoader(getPath());
                        imageLoader.load(this, selectedImage, this);
                    } else {
                        onBitmapLoadError(null, false, "Returned intent is null");
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The boolean tells PermissionUtils whether the result belongs to the photo request; the
        // first runnable opens the picker and the second shows a toast.
        PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_PHOTO, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    selectPhoto();
                } catch (Throwable ignored) {
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self(), "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStartLoad() {
    }

    @Override
    public void onBitmapReady(String filePath) {
        puzzleFilePath = filePath;
        startNextActivity(0);
    }

    @Override
    public void onBitmapLoadError(String filePath, boolean isTooBig, String message) {
    }
}
