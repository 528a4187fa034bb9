/*
 * Runs one jigsaw round on a square board of cardsNumber by cardsNumber pieces. onCreate lays an
 * ImageView copy of each piece on its board cell and animates it out to a random spot along one of
 * the four screen edges, while a background LoadTask fills the PuzzleView with the puzzle images.
 * Once the load has ended, checkPuzzleReady hands the edge positions to PuzzleView and hides the
 * ImageViews, and play continues inside PuzzleView. PuzzleView calls puzzleReady when the picture
 * is complete, which sets the finished image and reveals the save and share buttons. SaveTask
 * writes the drawn board as a JPEG, files it with the media store or the media scanner, and can
 * send it through an ACTION_SEND intent.
 */
package puzzles.bestphotoapps;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.altarix.princess.puzzles.R;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;
import com.wisesharksoftware.util.AssetsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import puzzles.bestphotoapps.utils.PermissionUtils;
import puzzles.bestphotoapps.utils.Settings;
import puzzles.bestphotoapps.utils.Utils;

public class PuzzleActivity extends AppCompatActivity implements PuzzleView.OnPuzzleReady {

    /**
     * Static, so it can be read without an instance; it is true from onResume to onPause, and the
     * ad polling loop stops rescheduling itself once it turns false.
     */
    public static boolean active = false;
    /**
     * Chooses the finished picture asset and, together with cardsNumber, the PuzzleView data that
     * is loaded and cleared.
     */
    private int puzzleNumber = 1;
    private String puzzleFilePath = null;
    /**
     * Pieces per row and per column, so the board has cardsNumber squared pieces; onCreate
     * replaces this value with the intent extra.
     */
    private int cardsNumber = 3;
    /**
     * Row-major order: index i1 * cardsNumber + j1 is the piece for row i1 and column j1, and
     * points and sides use the same index.
     */
    private List<ImageView> pieces = new ArrayList<>();
    /**
     * Target positions as fractions of the parent size, the same values each translate animation
     * ends at, later passed to PuzzleView.setPositions.
     */
    private List<PointF> points = new ArrayList<>();
    /**
     * Edge chosen for each piece: 1 top, 2 left, 3 right, and 4 bottom, as the placement loop
     * reads them.
     */
    private List<Integer> sides = new ArrayList<>();
    /**
     * Set only when a LoadTask finishes; checkPuzzleReady does nothing until then.
     */
    private boolean loadEnded = false;
    /**
     * True while a LoadTask is pending, so repeated focus changes do not start a second load at
     * the same time.
     */
    private boolean loadStarted = false;

    protected PuzzleView puzzleView;
    private View progressBar;
    /**
     * Guards puzzleReady so its finishing steps run only once per activity instance.
     */
    protected boolean ready = false;
    private View btnBack;
    private View btnMix;
    private View btnHint;
    private View btnSave;
    private View btnShare;

    /**
     * Permission request codes; onRequestPermissionsResult uses them to tell a save-only request
     * from a save-and-share request.
     */
    public static final int REQUEST_BUTTON_SHARE = 100;
    public static final int REQUEST_BUTTON_SAVE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);

        Intent intent = getIntent();
        // If an extra is absent, puzzleNumber and cardsNumber fall back to 1 and puzzleFilePath to
        // null.
        puzzleNumber = intent.getIntExtra("puzzleNumber", 1);
        puzzleFilePath = intent.getStringExtra("puzzleFilePath");
        cardsNumber = intent.getIntExtra("cardsNumber", 1);

        btnBack = findViewById(R.id.btnBack);
        btnMix = findViewById(R.id.btnMix);
        btnHint = findViewById(R.id.btnHint);
        btnSave = findViewById(R.id.btnSave);
        btnShare = findViewById(R.id.btnShare);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records a preference flag before going back; the hardware back key in onKeyDown
                // sets the same flag, so both routes behave alike.
                Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
                onBackPressed();
            }
        });

        btnMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a fresh round of the same puzzle and size in GamePuzzleActivity, then
                // finishes this activity. The stored PuzzleView data for that puzzle and size is
                // cleared first so the new screen does not reuse it.
                Intent intent = new Intent(PuzzleActivity.this, GamePuzzleActivity.class);
                intent.putExtra("puzzleNumber", puzzleNumber);
                intent.putExtra("cardsNumber", cardsNumber);
                PuzzleView.clearAllParams(PuzzleActivity.this, puzzleNumber, cardsNumber);
                startActivity(intent);
                finish();
            }
        });

        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hint toggles the gray background image that onCreate loads from gray.png.
                puzzleView.toggleBgGrayImageEnabled();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code ties a later permission result in onRequestPermissionsResult
                // back to this button; SaveTask(false) saves without sharing.
                PermissionUtils.askPermission(PuzzleActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_BUTTON_SAVE,
                        new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new SaveTask(false).execute();
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as save, but SaveTask(true) also shares the file once it is saved, and the
                // request code is REQUEST_BUTTON_SHARE.
                PermissionUtils.askPermission(PuzzleActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_BUTTON_SHARE,
                        new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new SaveTask(true).execute();
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        });

        // The first four views are always collected. Each block below adds views only past a size
        // threshold, so the list grows to 9, 16, 25, 36, 64 (for 7 and 8), 81 or 100 entries. The
        // loops below index it up to cardsNumber * cardsNumber, so it must hold at least that many.
        pieces.add(findViewById(R.id.piece1));
        pieces.add(findViewById(R.id.piece2));
        pieces.add(findViewById(R.id.piece3));
        pieces.add(findViewById(R.id.piece4));

        if (cardsNumber > 2) {
            pieces.add(findViewById(R.id.piece5));
            pieces.add(findViewById(R.id.piece6));
            pieces.add(findViewById(R.id.piece7));
            pieces.add(findViewById(R.id.piece8));
            pieces.add(findViewById(R.id.piece9));
        }

        if (cardsNumber > 3) {
            pieces.add(findViewById(R.id.piece10));
            pieces.add(findViewById(R.id.piece11));
            pieces.add(findViewById(R.id.piece12));
            pieces.add(findViewById(R.id.piece13));
            pieces.add(findViewById(R.id.piece14));
            pieces.add(findViewById(R.id.piece15));
            pieces.add(findViewById(R.id.piece16));
        }

        if (cardsNumber > 4) {
            pieces.add(findViewById(R.id.piece17));
            pieces.add(findViewById(R.id.piece18));
            pieces.add(findViewById(R.id.piece19));
            pieces.add(findViewById(R.id.piece20));
            pieces.add(findViewById(R.id.piece21));
            pieces.add(findViewById(R.id.piece22));
            pieces.add(findViewById(R.id.piece23));
            pieces.add(findViewById(R.id.piece24));
            pieces.add(findViewById(R.id.piece25));
        }

        if (cardsNumber > 5) {
            pieces.add(findViewById(R.id.piece26));
            pieces.add(findViewById(R.id.piece27));
            pieces.add(findViewById(R.id.piece28));
            pieces.add(findViewById(R.id.piece29));
            pieces.add(findViewById(R.id.piece30));
            pieces.add(findViewById(R.id.piece31));
            pieces.add(findViewById(R.id.piece32));
            pieces.add(findViewById(R.id.piece33));
            pieces.add(findViewById(R.id.piece34));
            pieces.add(findViewById(R.id.piece35));
            pieces.add(findViewById(R.id.piece36));
        }

        if (cardsNumber > 6) {
            pieces.add(findViewById(R.id.piece37));
            pieces.add(findViewById(R.id.piece38));
            pieces.add(findViewById(R.id.piece39));
            pieces.add(findViewById(R.id.piece40));
            pieces.add(findViewById(R.id.piece41));
            pieces.add(findViewById(R.id.piece42));
            pieces.add(findViewById(R.id.piece43));
            pieces.add(findViewById(R.id.piece44));
            pieces.add(findViewById(R.id.piece45));
            pieces.add(findViewById(R.id.piece46));
            pieces.add(findViewById(R.id.piece47));
            pieces.add(findViewById(R.id.piece48));
            pieces.add(findViewById(R.id.piece49));
            pieces.add(findViewById(R.id.piece50));
            pieces.add(findViewById(R.id.piece51));
            pieces.add(findViewById(R.id.piece52));
            pieces.add(findViewById(R.id.piece53));
            pieces.add(findViewById(R.id.piece54));
            pieces.add(findViewById(R.id.piece55));
            pieces.add(findViewById(R.id.piece56));
            pieces.add(findViewById(R.id.piece57));
            pieces.add(findViewById(R.id.piece58));
            pieces.add(findViewById(R.id.piece59));
            pieces.add(findViewById(R.id.piece60));
            pieces.add(findViewById(R.id.piece61));
            pieces.add(findViewById(R.id.piece62));
            pieces.add(findViewById(R.id.piece63));
            pieces.add(findViewById(R.id.piece64));
        }

        if (cardsNumber > 8) {
            pieces.add(findViewById(R.id.piece65));
            pieces.add(findViewById(R.id.piece66));
            pieces.add(findViewById(R.id.piece67));
            pieces.add(findViewById(R.id.piece68));
            pieces.add(findViewById(R.id.piece69));
            pieces.add(findViewById(R.id.piece70));
            pieces.add(findViewById(R.id.piece71));
            pieces.add(findViewById(R.id.piece72));
            pieces.add(findViewById(R.id.piece73));
            pieces.add(findViewById(R.id.piece74));
            pieces.add(findViewById(R.id.piece75));
            pieces.add(findViewById(R.id.piece76));
            pieces.add(findViewById(R.id.piece77));
            pieces.add(findViewById(R.id.piece78));
            pieces.add(findViewById(R.id.piece79));
            pieces.add(findViewById(R.id.piece80));
            pieces.add(findViewById(R.id.piece81));
        }

        if (cardsNumber > 9) {
            pieces.add(findViewById(R.id.piece82));
            pieces.add(findViewById(R.id.piece83));
            pieces.add(findViewById(R.id.piece84));
            pieces.add(findViewById(R.id.piece85));
            pieces.add(findViewById(R.id.piece86));
            pieces.add(findViewById(R.id.piece87));
            pieces.add(findViewById(R.id.piece88));
            pieces.add(findViewById(R.id.piece89));
            pieces.add(findViewById(R.id.piece90));
            pieces.add(findViewById(R.id.piece91));
            pieces.add(findViewById(R.id.piece92));
            pieces.add(findViewById(R.id.piece93));
            pieces.add(findViewById(R.id.piece94));
            pieces.add(findViewById(R.id.piece95));
            pieces.add(findViewById(R.id.piece96));
            pieces.add(findViewById(R.id.piece97));
            pieces.add(findViewById(R.id.piece98));
            pieces.add(findViewById(R.id.piece99));
            pieces.add(findViewById(R.id.piece100));
        }

        puzzleView = findViewById(R.id.puzzleView);
        // PuzzleView reports a finished picture back through puzzleReady.
        puzzleView.setOnPuzzleReady(this);

        // decodeFile returns null when gray.png is absent or cannot be decoded, and that null is
        // handed to PuzzleView as it is.
        String grayImageUrl = getExternalFilesDir(null).toString() + "/gray.png";
        Bitmap bgGrayImage = BitmapFactory.decodeFile(grayImageUrl);
        puzzleView.setBgGrayImage(bgGrayImage);
        progressBar = findViewById(R.id.progressBar);

        // One generator serves both the edge choice and the position along each edge.
        Random r = new Random();

        // Fraction of the board height taken by one piece image, 0.43 * 4 / cardsNumber. For
        // example, it is 0.344 when cardsNumber is 5, so a piece is larger than its 1/5 cell.
        float lengthMultiplier = 0.43f / cardsNumber * 4;
        float borderOffset = getResources().getDimension(R.dimen.border_offset);

        // size of one cell of the board
        float shift = 1f / cardsNumber * (getResources().getDisplayMetrics().heightPixels - 2 * borderOffset);
        // Edge length of each square piece image in pixels. The board is square, with its side
        // equal to the screen height minus a border at the top and the bottom.
        float pieceSize = (getResources().getDisplayMetrics().heightPixels - 2 * borderOffset)
                * lengthMultiplier;
        // Left edge of the horizontally centered board. For example, a 1920 by 1080 screen with a
        // 40 px border gives a 1000 px board, and (1920 - 1000) / 2 = 460.
        float puzzleLeft = (getResources().getDisplayMetrics().widthPixels
                - (getResources().getDisplayMetrics().heightPixels - 2 * borderOffset)) / 2f;
        // margin is the part of a piece on each side beyond its cell. With the numbers above,
        // 430 * 0.2093 ≈ 90 px, and 430 - 2 * 90 = 250, exactly one cell. The same holds for any
        // cardsNumber.
        float margin = pieceSize * 0.20930232f;
        // Margin as a fraction of screen width, subtracted from each start X so that the cell part
        // of the piece lines up with its column.
        float xShift = margin / (getResources().getDisplayMetrics().widthPixels * 1f);
        // Start Y offset as a fraction of height. Subtracting it moves a piece up by its margin
        // and down by the border, so the cell part of row 0 begins at borderOffset.
        float yShift = (margin - borderOffset) / (getResources().getDisplayMetrics().heightPixels * 1f);

        // Margin as a fraction of screen height, used for the top limit below.
        float yShift2 = margin / (getResources().getDisplayMetrics().heightPixels * 1f);

        // A single params object is shared by every piece, giving each ImageView the square
        // pieceSize.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int)pieceSize,
                (int)pieceSize);

        for (int i = 0; i < cardsNumber * cardsNumber; i++) {
            // Piece images come from the app's external files folder as puzzle_1_1.png up to
            // puzzle_1_N.png, where N is cardsNumber squared; for example, a 3 by 3 board reads
            // nine files.
            String pieceImageUrl = getExternalFilesDir(null).toString() + "/puzzle_1_" + (i + 1) + ".png";
            pieces.get(i).setImageBitmap(BitmapFactory.decodeFile(pieceImageUrl));
        }

        // Counts of pieces already given to each edge, each capped by MOVES_COUNT.
        int sides1 = 0;
        int sides2 = 0;
        int sides3 = 0;
        int sides4 = 0;

        for (int i = 0; i < cardsNumber; i++) {
            for (int j = 0; j < cardsNumber; j++) {
                boolean addedSide = false;
                while (!addedSide) {
                    // Draws an edge from 1 to 4 and retries until one is accepted. The caps always
                    // leave room: two edges of 2 for 4 pieces, four edges of 3 for 9 pieces, and
                    // four edges of 35 for up to 100 pieces.
                    int side = 1 + r.nextInt(4);

                    boolean possibleSide1 = false;
                    boolean possibleSide2 = false;
                    boolean possibleSide3 = false;
                    boolean possibleSide4 = false;

                    // how many pieces may be placed on one side of the screen
                    int MOVES_COUNT = 35;
                    // Small boards get low caps so their pieces spread over the edges; for
                    // example, a 3 by 3 board puts at most 3 pieces on any edge.
                    if (cardsNumber == 3)
                        MOVES_COUNT = 3;
                    else if (cardsNumber == 2)
                        MOVES_COUNT = 2;

                    if (side == 1 && sides1 < MOVES_COUNT)
                        possibleSide1 = true;
                    if (side == 2 && sides2 < MOVES_COUNT)
                        possibleSide2 = true;
                    if (side == 3 && sides3 < MOVES_COUNT)
                        possibleSide3 = true;
                    if (side == 4 && sides4 < MOVES_COUNT)
                        possibleSide4 = true;

                    // A 2 by 2 board uses only the left and right edges, with two pieces on each.
                    if (cardsNumber == 2) {
                        possibleSide1 = false;
                        possibleSide4 = false;
                    }

                    if (possibleSide1 || possibleSide2 || possibleSide3 || possibleSide4) {
                        sides.add(side);
                        if (side == 1)
                            sides1++;
                        if (side == 2)
                            sides2++;
                        if (side == 3)
                            sides3++;
                        if (side == 4)
                            sides4++;

                        addedSide = true;
                        continue;
                    }
                }
            }
        }

        // Running row-major index into pieces, sides and points, advanced once per cell.
        int i = 0;

        // s is the piece height as a fraction of screen height, and bottom = 1 - s places a piece
        // so that its lower edge meets the screen bottom; for example, 430 px on a 1080 px height
        // gives about 0.602.
        float s = pieceSize / (getResources().getDisplayMetrics().heightPixels * 1f);
        // Largest X fraction for a piece along the top or bottom edge, and the X used for pieces
        // on the right edge.
        float right = 1f - (pieceSize - xShift) / (getResources().getDisplayMetrics().widthPixels * 1f);
        // left and top are the X fraction for pieces on the left edge and the Y fraction for
        // pieces on the top edge.
        float left = -xShift / (getResources().getDisplayMetrics().widthPixels * 1f);
        float top = -yShift2 / (getResources().getDisplayMetrics().heightPixels * 1f);
        float bottom = 1f - s;

        // Screen size in pixels, used to turn the offset dimensions below into fractions.
        float wpx = getResources().getDisplayMetrics().widthPixels * 1f;
        float hpx = getResources().getDisplayMetrics().heightPixels * 1f;

        // Pixel offsets become fractions of the axis they run along: the top and bottom edges use
        // width, and the left and right edges use height. For example, 96 px on a 1920 px width is
        // 0.05. They shrink the random range at each end of that edge.
        float topLeftOffset = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons) / wpx;
        float topRightOffset = getResources().getDimensionPixelSize(R.dimen.top_border_right_offset_for_buttons) / wpx;
        float leftTopOffset = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons) / hpx;
        float leftBottomOffset = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons) / hpx;
        float bottomLeftOffset = getResources().getDimensionPixelSize(R.dimen.bottom_border_left_offset_for_buttons) / wpx;
        float bottomRightOffset = getResources().getDimensionPixelSize(R.dimen.bottom_border_right_offset_for_buttons) / wpx;
        float rightTopOffset = getResources().getDimensionPixelSize(R.dimen.right_border_top_offset_for_buttons) / hpx;
        float rightBottomOffset = getResources().getDimensionPixelSize(R.dimen.right_border_bottom_offset_for_buttons) / hpx;

        for (int i1 = 0; i1 < cardsNumber; i1++) {
            for (int j1 = 0; j1 < cardsNumber; j1++) {
                float toX;
                float toY;

                // Top edge gets a fixed Y and a random X between the two trimmed ends. The other
                // branches do the same along the left, right and bottom edges, and any value other
                // than 1 to 3 goes to the bottom.
                if (sides.get(i) == 1) {
                    toY = top;
                    toX = left + topLeftOffset + r.nextFloat() * (right - topRightOffset - (left + topLeftOffset));
                } else if (sides.get(i) == 2) {
                    toX = left;
                    toY = top + leftTopOffset + r.nextFloat() * (bottom - leftBottomOffset - (top + leftTopOffset));
                } else if (sides.get(i) == 3) {
                    toX = right;
                    toY = top + rightTopOffset + r.nextFloat() * (bottom - rightBottomOffset - (top + rightTopOffset));
                } else {
                    toY = bottom;
                    toX = left + bottomLeftOffset + r.nextFloat() * (right - bottomRightOffset - (left + bottomLeftOffset));
                }

                // Stored in the same order as pieces, so setPositions can match each point to its
                // piece.
                points.add(new PointF(toX, toY));

                // Starts at the piece's cell, row i1 and column j1, and ends at the edge point.
                // For example, on a 1920 px width with puzzleLeft 460 and shift 250, column 2
                // starts at (460 + 500) / 1920 = 0.5, minus xShift.
                Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (puzzleLeft / (getResources().getDisplayMetrics().widthPixels * 1f) - xShift
                        + shift * j1 / (getResources().getDisplayMetrics().widthPixels * 1f)),
                        Animation.RELATIVE_TO_PARENT, toX,
                        Animation.RELATIVE_TO_PARENT, (-yShift
                        + shift * i1 / (getResources().getDisplayMetrics().heightPixels * 1f)),
                        Animation.RELATIVE_TO_PARENT, toY);

                // Each piece waits 1500 ms and then moves for 1500 ms; with fillAfter false, the
                // view does not keep the end translation after the animation.
                translate.setDuration(1500);
                translate.setStartOffset(1500);
                translate.setFillAfter(false);

                // i keeps changing, so the listener captures this effectively final copy instead.
                int element = i;
                translate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // A piece becomes visible only when its move starts, and it is drawn on a
                        // hardware layer during the move; checkPuzzleReady clears the layer.
                        pieces.get(element).setVisibility(View.VISIBLE);
                        pieces.get(element).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each finished move retries the handoff, which acts only after the load
                        // has ended.
                        checkPuzzleReady();
                    }
                });

                // All pieces share the square layout params, so they are sized before their
                // animations start.
                pieces.get(i).setLayoutParams(imageParams);
                pieces.get(i).startAnimation(translate);
                i ++;
            }
        }

        // loadEnded is false on a new instance, so this call changes nothing until a LoadTask has
        // finished.
        checkPuzzleReady();

        // Initializes Unity monetization with the game id and test flag taken from resources, and
        // with no listener.
        UnityMonetization.initialize(this, getString(R.string.adUnityGameId), null,
                getResources().getBoolean(R.bool.test_unity_ads));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AAA", "onResume PuzzleActivity");
        active = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can change many times. The flag blocks a second load while one is running, and
        // after a load ends, the next focus change reloads the images that onPause dropped.
        if (!loadStarted) {
            new LoadTask(this).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AAA", "onPause PuzzleActivity");
        active = false;

        // Frees the PuzzleView images; LoadTask loads them again on the next focus change.
        puzzleView.unloadImages();
    }

    /**
     * Loads the puzzle images into PuzzleView off the main thread, then completes the handoff on
     * the main thread.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        public LoadTask(Context context) {
            this.context = context;
            // Set in the constructor, which runs on the main thread before execute, so the flag is
            // already true when onWindowFocusChanged returns.
            loadStarted = true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // puzzleFilePath is null when the intent carried no such extra, and it is passed on
            // unchanged.
            puzzleView.loadImages(context, puzzleNumber, puzzleFilePath, cardsNumber);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Redraws with the loaded images, clears loadStarted so a later focus change can load
            // again, and attempts the handoff.
            puzzleView.invalidate();
            loadEnded = true;
            loadStarted = false;
            checkPuzzleReady();
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only sets the preference; returning the superclass result keeps the normal back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Settings.setBoolean(this, "show_interstitial_on_back", true);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives PuzzleView the edge positions, marks it loaded, and hides every ImageView copy. It is
     * called from onCreate, from each animation end and from LoadTask, and does nothing until
     * loadEnded is true; after that, every call repeats the same steps.
     */
    public void checkPuzzleReady() {
        if (loadEnded) {
            puzzleView.setPositions(points);
            puzzleView.setLoaded(true);

            // The loop runs to pieces.size(), which can exceed cardsNumber squared (64 views for a
            // 7 by 7 board), so the extra views are hidden too.
            for (int i = 0; i < pieces.size(); i ++) {
                pieces.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                pieces.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the save and share buttons, then runs the congratulation image and its shadow through
     * a fade in followed by a fade out.
     */
    public void showCustomToast() {
        final View ivCongratulations = findViewById(R.id.ivCongratulations);
        final View ivShadow = findViewById(R.id.ivShadow);
        btnSave.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        // Fades in from 10% to full opacity over 800 ms. When it ends, the fade out starts after a
        // further 1500 ms and lasts 800 ms, and both animations keep their end state.
        final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeInAnimation.setDuration(800);
        fadeInAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(800);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setStartOffset(fadeInAnimation.getStartOffset() + 1500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The same animation object is set on both views, so they fade out together.
                ivCongratulations.setAnimation(fadeOutAnimation);
                ivShadow.setAnimation(fadeOutAnimation);
            }
        });

        ivCongratulations.clearAnimation();
        ivCongratulations.setAnimation(fadeInAnimation);

        ivShadow.clearAnimation();
        ivShadow.setAnimation(fadeInAnimation);
    }

    /**
     * Copies the whole asset into memory through AssetsUtils.copyFileSecurity, then decodes those
     * bytes with default options.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        InputStream istr = null;
        final AssetManager assetManager = context.getAssets();

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            AssetsUtils.copyFileSecurity(assetManager.open(filePath), os);
            byte[] buffer = os.toByteArray();
            istr = new ByteArrayInputStream(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the copy throws, istr stays null, and that null stream is what gets decoded.
        return BitmapFactory.decodeStream(istr, null, options);
    }

    @Override
    public void puzzleReady() {
        // ready stops a second call from repeating these steps.
        if (!ready) {
            ready = true;
            // The full picture is read from assets by number, so puzzle 7 reads sd/pictures/7.png,
            // and it becomes PuzzleView's finished background.
            Bitmap bitmap = getBitmapFromAsset(this, "sd/pictures/" + puzzleNumber + ".png");
            puzzleView.setBgFinishedImage(bitmap);
            // The hint button is hidden once the puzzle is solved.
            btnHint.setVisibility(View.GONE);

            showCustomToast();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each call is told whether the request code matches its button, which ties the save
        // result to SaveTask(false) and the share result to SaveTask(true); the last argument
        // gives no runnable for the other case.
        PermissionUtils.onRequestPermissionsResult(
                requestCode == REQUEST_BUTTON_SAVE,
                grantResults,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new SaveTask(false).execute();
                        } catch (Throwable e) {
                        }
                    }
                },
                null);

        PermissionUtils.onRequestPermissionsResult(
                requestCode == REQUEST_BUTTON_SHARE,
                grantResults,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new SaveTask(true).execute();
                        } catch (Throwable e) {
                        }
                    }
                },
                null);
    }

    /**
     * Saves the current board drawing as a JPEG at outputPath in the background. Then, on the main
     * thread, it registers the file with the media store or the scanner and shares it if asked.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Computed when the task object is created, from the photo folder name with a jpg
         * extension.
         */
        String outputPath = Utils.getFullFileName(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder), "jpg");
        boolean needShare = false;
        /**
         * Becomes true only after the JPEG has been written and the stream closed without an
         * exception.
         */
        private boolean saved = false;
        /**
         * Set only by the MediaStore branch in onPostExecute.
         */
        private Uri newImageUri;

        public SaveTask(boolean needShare) {
            this.needShare = needShare;
        }

        /**
         * Shares a content Uri from the media store, and does nothing for null.
         */
        private void share(Uri uri) {
            if (uri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("image/jpg");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(shareIntent);
            }
        }

        /**
         * Shares a file path by wrapping it in a FileProvider content Uri whose authority is the
         * package name plus .genericfileprovider; the read grant flag lets the receiving app open
         * it.
         */
        private void share(String path) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("image/jpeg");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(PuzzleActivity.this, getApplicationContext().getPackageName() + ".genericfileprovider", new File(path)));
            startActivity(shareIntent);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // saveDraw returns the bitmap of the board as PuzzleView draws it.
                Bitmap result = puzzleView.saveDraw();

                // Called for its side effects; its return value is ignored here.
                Utils.getFolderPath(getApplicationContext(), getApplicationContext().getString(R.string.photoFolder));
                OutputStream fOut = new FileOutputStream(outputPath);

                try {
                    // Writes JPEG at quality 90, and the finally block closes the stream even when
                    // compress or flush throws.
                    result.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // Reached only after close succeeds; any IOException skips it and leads to the Not
                // saved branch in onPostExecute.
                saved = true;

                // The bitmap is recycled once it is written, so it must not be used after this
                // point.
                if (result != null && !result.isRecycled())
                    result.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // A failed write shows a toast and stops, with no media registration and no sharing.
            if (!saved) {
                Toast.makeText(PuzzleActivity.this, "Not saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // On Android 10 (Q) and later the file is copied into MediaStore under DCIM, and only
            // this branch sets newImageUri. Older versions ask the media scanner to index the file
            // where it is, and share it through the file provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                try {
                    // Copies the saved JPEG into a new MediaStore entry. An IOException leaves
                    // newImageUri null, yet the Saved toast below still shows.
                    newImageUri = copyBitmap(PuzzleActivity.this, outputPath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            newImageUri));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(outputPath))));
                if (needShare)
                    share(outputPath);
            }

            // newImageUri is null below Q or when the MediaStore copy failed, so no share intent
            // starts here in those cases.
            if (newImageUri != null && needShare)
                share(newImageUri);

            Toast.makeText(PuzzleActivity.this, "Saved", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Creates a MediaStore image entry under DCIM/<photoFolder>, copies the file into it, and
     * returns its content Uri. It throws IOException if the entry or its stream cannot be opened
     * or if the copy fails.
     */
    private Uri copyBitmap(final Context context, final String fileName) throws IOException {
        Uri imageUri = null;
        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;

        try {
            final String folder = Environment.DIRECTORY_DCIM  + File.separator + context.getString(R.string.photoFolder);

            // The extension is the text after the last dot, for example jpg for a path ending in
            // .jpg; the base name comes from Utils.getDateFileName.
            final String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);

            final String name = Utils.getDateFileName() + "." + fileExt;

            final ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH is a MediaStore column added in Android 10, which matches the Q check
            // in onPostExecute.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);

            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (imageUri == null)
                throw new IOException("Failed to create new MediaStore record.");

            stream = resolver.openOutputStream(imageUri);

            if (stream == null)
                throw new IOException("Failed to get output stream.");

            Utils.copy(new File(fileName), stream);

        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (imageUri != null) {
                resolver.delete(imageUri, null, null);
            }
            throw e;
        } finally {
            // The finally block also closes the stream on the delete-and-rethrow path.
            if (stream != null)
                stream.close();
        }

        return imageUri;
    }

    /**
     * Checks once per second whether the video placement is ready and shows it when it is. It
     * reschedules itself only while active is true, so it stops once the activity is paused.
     */
    private void loadUnityInterstitial() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (active) {
                    // Readiness is checked here through UnityAds and again through
                    // UnityMonetization inside showUnityInterstitial, so both must report ready
                    // for an ad to show.
                    if (UnityAds.isReady("video")) {
                        Log.d("unityads", "unity interstitial ready, show");
                        showUnityInterstitial(PuzzleActivity.this, false, "video");
                    } else {
                        Log.d("unityads", "interstitial attempt later");
                        loadUnityInterstitial();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Shows the placement only when it is ready and its content type equals SHOW_AD, ignoring
     * case; any other type is skipped.
     */
    private void showUnityInterstitial(final Context context, final boolean startShare, String placement) {
        if (UnityMonetization.isReady(placement)) {
            PlacementContent placementContent = UnityMonetization.getPlacementContent(placement);

            if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                ((ShowAdPlacementContent) placementContent).show(PuzzleActivity.this, new IShowAdListener() {
                    @Override
                    public void onAdStarted(String placementId) {

                    }

                    @Override
                    public void onAdFinished(String placementId, UnityAds.FinishState result) {
                        // The finish callback's work is posted to the UI thread before it runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (startShare) {

                                }
                            }
                        });
                    }
                });
            }
        }
    }
}
