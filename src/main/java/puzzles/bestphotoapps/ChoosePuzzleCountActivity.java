/*
 * Lets the player pick how finely the puzzle picture is cut, slices the picture and opens the game
 * screen. Each button maps to a grid side n, and startNextActivity resolves the picture path,
 * calls ImageProcessing.sliceImages for an n-by-n grid with one of two random template sets, then
 * starts GamePuzzleActivity and finishes itself. The 9x9 and 10x10 grids are gated by boolean
 * flags in the default shared preferences. When a flag is unset, a watch-to-unlock dialog opens
 * instead. The Unity Ads listener stores the flag and starts the game once an ad whose placement
 * id equals that flag key finishes COMPLETED. A persisted flag set by the back button makes
 * onResume poll for an interstitial ad.
 */
package puzzles.bestphotoapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.altarix.princess.puzzles.R;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;
import com.wisesharksoftware.core.ImageProcessing;

import java.io.File;
import java.util.Random;

import puzzles.bestphotoapps.utils.MarketingHelper;
import puzzles.bestphotoapps.utils.RateUs;
import puzzles.bestphotoapps.utils.Settings;

public class ChoosePuzzleCountActivity extends AppCompatActivity {

    private View btnChoosePieces4;
    private View btnChoosePieces9;
    private View btnChoosePieces16;
    private View btnChoosePieces25;
    private View btnChoosePieces36;
    private View btnChoosePieces64;
    private View btnChoosePieces81;
    private View btnChoosePieces100;
    private View btnBack;
    /**
     * Grid-independent puzzle id; it picks the bundled picture file and is passed on to the game
     * screen.
     */
    private int puzzleNumber = 1;
    /**
     * Null means the bundled numbered picture is used; otherwise this path overrides it.
     */
    private String puzzleFilePath = null;
    private final UnityAdsListener unityAdsListener = new UnityAdsListener();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_puzzle_count);

        btnChoosePieces4 = findViewById(R.id.btnChoosePieces4);
        btnChoosePieces9 = findViewById(R.id.btnChoosePieces9);
        btnChoosePieces16 = findViewById(R.id.btnChoosePieces16);
        btnChoosePieces25 = findViewById(R.id.btnChoosePieces25);
        btnChoosePieces36 = findViewById(R.id.btnChoosePieces36);
        btnChoosePieces64 = findViewById(R.id.btnChoosePieces64);
        btnChoosePieces81 = findViewById(R.id.btnChoosePieces81);
        btnChoosePieces100 = findViewById(R.id.btnChoosePieces100);
        btnBack = findViewById(R.id.btnBack);

        // Defaults to puzzle 1 when the launching intent carries no number.
        puzzleNumber = getIntent().getIntExtra("puzzleNumber", 1);
        puzzleFilePath = getIntent().getStringExtra("puzzleFilePath");

        btnChoosePieces4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument is the grid side, not the piece count: 4 pieces means a 2x2 grid.
                startNextActivity(puzzleNumber, puzzleFilePath, 2);
            }
        });

        btnChoosePieces9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextActivity(puzzleNumber, puzzleFilePath, 3);
            }
        });

        btnChoosePieces16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextActivity(puzzleNumber, puzzleFilePath, 4);
            }
        });

        btnChoosePieces25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextActivity(puzzleNumber, puzzleFilePath, 5);
            }
        });

        btnChoosePieces36.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextActivity(puzzleNumber, puzzleFilePath, 6);
            }
        });

        btnChoosePieces64.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 64 pieces is an 8x8 grid, so this passes 8.
                startNextActivity(puzzleNumber, puzzleFilePath, 8);
            }
        });

        btnChoosePieces81.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read on every click rather than cached, so an unlock stored by the
                // ad listener takes effect without recreating the activity.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self());
                boolean unlocked = sp.getBoolean(UNLOCK_LEVEL_9x9, false);
                if (unlocked) {
                    startNextActivity(puzzleNumber, puzzleFilePath, 9);
                } else {
                    RateUs.showWatchToUnlockDialog(self(), ChoosePuzzleCountActivity.UNLOCK_LEVEL_9x9);
                }
            }
        });

        btnChoosePieces100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self());
                boolean unlocked = sp.getBoolean(UNLOCK_LEVEL_10x10, false);
                if (unlocked) {
                    startNextActivity(puzzleNumber, puzzleFilePath, 10);
                } else {
                    RateUs.showWatchToUnlockDialog(self(), ChoosePuzzleCountActivity.UNLOCK_LEVEL_10x10);
                }
            }
        });

        // Overlay visibility is decided here from the flags as they stand when the activity is
        // created.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self());
        boolean unlocked9 = sp.getBoolean(UNLOCK_LEVEL_9x9, false);
        boolean unlocked10 = sp.getBoolean(UNLOCK_LEVEL_10x10, false);

        View dark81 = findViewById(R.id.ivChoosePieces81Dark);
        View lock81 = findViewById(R.id.ivChoosePieces81Lock);

        View dark100 = findViewById(R.id.ivChoosePieces100Dark);
        View lock100 = findViewById(R.id.ivChoosePieces100Lock);

        if (unlocked9) {
            dark81.setVisibility(View.GONE);
            lock81.setVisibility(View.GONE);
        } else {
            dark81.setVisibility(View.VISIBLE);
            lock81.setVisibility(View.VISIBLE);
        }

        if (unlocked10) {
            dark100.setVisibility(View.GONE);
            lock100.setVisibility(View.GONE);
        } else {
            dark100.setVisibility(View.VISIBLE);
            lock100.setVisibility(View.VISIBLE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is persisted before leaving; the next onResume that sees it clears it
                // and starts interstitial polling.
                Settings.setBoolean(ChoosePuzzleCountActivity.this, "show_interstitial_on_back", true);
                onBackPressed();
            }
        });

        //Unity ADS
        UnityMonetization.initialize(this, getString(R.string.adUnityGameId), null,
                getResources().getBoolean(R.bool.test_unity_ads));
        // The listener is registered globally with UnityAds and removed in onDestroy, so
        // completion callbacks reach only a live activity.
        UnityAds.addListener(unityAdsListener);
    }

    @Override
    public void onDestroy() {
        UnityAds.removeListener(unityAdsListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private boolean isFullVersion() {
        return getPackageName().contains("full");
    }

    @Override
    public void onStart() {
        super.onStart();
        MarketingHelper.reportRetantion(this, null);
    }

    @Override
    public void onResume() {
        // active is static, so it reflects whichever instance last resumed or paused; the
        // interstitial retry loop stops as soon as it is false.
        active = true;

        // Clearing the flag before loading means one back press starts at most one polling loop.
        if (Settings.getBoolean(this, "show_interstitial_on_back", false)) {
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
     * Keeps ad completion callbacks from starting the game twice; nothing in this class resets it,
     * so after one rewarded start later completions in this instance are ignored.
     */
    private boolean started = false;

    private void startNextActivity(int puzzleNumber, String puzzleFilePath, int cardsNumber) {

        // Default picture for puzzle 3 is <external files>/assets/sd/pictures/3.jpg; a non-null
        // puzzleFilePath replaces it.
        String puzzlePicturePath = getExternalFilesDir(null).toString() + "/assets/sd/pictures/" + puzzleNumber + ".jpg";
        if (puzzleFilePath != null) {
            puzzlePicturePath = puzzleFilePath;
        }

        // fall back to the png picture when the chosen file is missing
        if (!new File(puzzlePicturePath).exists()) {
            // This path is built from puzzleNumber even when a custom puzzleFilePath was supplied
            // but does not exist.
            puzzlePicturePath = getExternalFilesDir(null).toString() + "/assets/sd/pictures/" + puzzleNumber + ".png";
        }

        // nextInt(2) + 1 yields 1 or 2, choosing one of two template variants on each start.
        int mask = new Random().nextInt(2) + 1;
        // For grid side 3 and mask 2 this gives "3x3/2/puzzle_3x3_", which ends in an underscore
        // and so is a file-name prefix inside the variant folder rather than a folder.
        String maskSubtitle = cardsNumber + "x" + cardsNumber + "/" + mask + "/puzzle_" + cardsNumber + "x" + cardsNumber + "_";
        String maskFolderPath = getExternalFilesDir(null).toString() + "/assets/sd/templates/" + maskSubtitle;
        String templateFilePrefix = getExternalFilesDir(null).toString() + "/puzzle_1_";
        String tempBlackAndWhite = getExternalFilesDir(null).toString() + "/gray.png";
        // Slicing is called before the intent is built, so it runs ahead of the game screen's
        // launch on this thread.
        ImageProcessing.sliceImages(this, puzzlePicturePath, maskFolderPath, templateFilePrefix, tempBlackAndWhite, cardsNumber);


        // The game screen gets the original puzzleFilePath, possibly null, not the resolved
        // picture path, plus the grid side.
        Intent intent = new Intent(self(), GamePuzzleActivity.class);
        intent.putExtra("puzzleNumber", puzzleNumber);
        intent.putExtra("puzzleFilePath", puzzleFilePath);
        intent.putExtra("cardsNumber", cardsNumber);

        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving the game does not return
        // here.
        finish();
    }


    /**
     * These keys serve both as preference flag names and as the Unity placement ids matched in
     * onUnityAdsFinish.
     */
    public static final String UNLOCK_LEVEL_9x9 = "unlock_level_9x9";
    public static final String UNLOCK_LEVEL_10x10 = "unlock_level_10x10";

    private static final int REQUEST_CODE_PUZZLE = 100;
    public static boolean active;

    private void loadUnityInterstitial() {
        // Polls once a second on the current thread's looper. While active, it shows the ad if the
        // "video" placement is ready, otherwise it reschedules itself. Becoming inactive ends the
        // chain.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    if (UnityAds.isReady("video")) {
                        Log.d("unityads","unity interstitial ready, show");
                        showUnityInterstitial(ChoosePuzzleCountActivity.this, false, "video");
                    } else {
                        Log.d("unityads","interstitial attempt later");
                        loadUnityInterstitial();
                    }
                }
            }
        }, 1000);
    }

    private void showUnityInterstitial(Context context, final boolean startShare, String placementId) {
        // Readiness is checked again through UnityMonetization. If that check fails or the content
        // is not of SHOW_AD type, nothing is shown and no retry is scheduled.
        if (UnityMonetization.isReady(placementId)) {
            PlacementContent placementContent = UnityMonetization.getPlacementContent(placementId);
            if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                ShowAdPlacementContent content = (ShowAdPlacementContent)placementContent;
                content.show(ChoosePuzzleCountActivity.this, new IShowAdListener(){
                    @Override
                    public void onAdStarted(String placementId) {
                    }

                    @Override
                    public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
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


    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String s) {
        }

        @Override
        public void onUnityAdsStart(String s) {
        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
            // Only COMPLETED finishes of the two unlock placements count; skipped or failed ads
            // leave the level locked.
            if (s.equals(ChoosePuzzleCountActivity.UNLOCK_LEVEL_9x9)) {
                if (finishState.equals(UnityAds.FinishState.COMPLETED) && !started) {
                    started = true;
                    // The unlock is stored before navigating, so it persists even though
                    // startNextActivity finishes this activity.
                    unlockLevelByPacementId(ChoosePuzzleCountActivity.UNLOCK_LEVEL_9x9);
                    Log.d("AAA", "startNextActivity 9x9");
                    startNextActivity(puzzleNumber, puzzleFilePath, 9);
                }
            } else if (s.equals(ChoosePuzzleCountActivity.UNLOCK_LEVEL_10x10)) {
                if (finishState.equals(UnityAds.FinishState.COMPLETED) && !started) {
                    started = true;
                    unlockLevelByPacementId(ChoosePuzzleCountActivity.UNLOCK_LEVEL_10x10);
                    Log.d("AAA", "startNextActivity 10x10");
                    startNextActivity(puzzleNumber, puzzleFilePath, 10);
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        }
    }

    private void unlockLevelByPacementId(String placementID) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(self());
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(placementID, true);
        // commit writes synchronously, so the flag is saved before the caller moves on.
        e.commit();
    }

    /**
     * Gives anonymous listeners the activity, since inside them this refers to the listener.
     */
    public Activity self() { return this; }
}
