package puzzles.bestphotoapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.altarix.princess.puzzles.R;

import java.util.List;

import sage.GameEngine;

/**
 * Draws the board and the pieces of an n x n puzzle and lets the player drag the pieces. The
 * geometry is the one PuzzleActivity uses (in screen px; the view fills the screen from (0,0)):
 * a board square of side H - 2 * border_offset, centred horizontally, n x n cells, and square
 * piece images of pieceSize, each its cell plus a margin on every side.
 *
 * The state of each piece is its top-left, as fractions of the screen width and height, and
 * whether it is placed. It is saved in the SharedPreferences file "puzzle_params", one key per
 * puzzle number and size, on every change, so it survives pause, resume and a new activity.
 *
 * A dropped piece snaps into its cell when its top-left is closer than a third of a cell to its
 * home; placed pieces stay put. Loose pieces are drawn in piece order (the one being dragged
 * last), so the topmost loose piece under a finger is the one with the highest index.
 */
public class PuzzleView extends View {

    public interface OnPuzzleReady {
        void puzzleReady();
    }

    private static final String PREFS = "puzzle_params";

    private OnPuzzleReady onPuzzleReady;
    private GameEngine gameEngine;

    private int puzzleNumber;
    private int cardsNumber;

    // Geometry in px, set by loadImages.
    private float screenWidth;
    private float screenHeight;
    private float boardLeft;
    private float boardTop;
    private float boardSide;
    private float cell;
    private float pieceSize;
    private float margin;

    // Per piece: its image, its top-left as screen fractions (null until known) and placed flag.
    private Bitmap[] pieceImages;
    private PointF[] positions;
    private boolean[] placed;

    private boolean loaded = false;
    private Bitmap bgGrayImage;
    private Bitmap bgFinishedImage;
    private boolean bgGrayImageEnabled = false;

    // The piece being dragged (-1 for none) and the last finger point.
    private int dragged = -1;
    private float lastX;
    private float lastY;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PuzzleView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setOnPuzzleReady(OnPuzzleReady r) {
        onPuzzleReady = r;
    }

    public void setGameEngine(GameEngine e) {
        gameEngine = e;
    }

    /**
     * Runs off the UI thread: decodes the pieces puzzle_1_<i>.png that ImageProcessing sliced
     * into getExternalFilesDir(null) (puzzleFilePath is not needed here: the own photo is already
     * sliced) and, the first time, takes back the saved state of this puzzle and size.
     */
    public void loadImages(Context c, int puzzleNumber, String puzzleFilePath, int cardsNumber) {
        int count = cardsNumber * cardsNumber;
        Bitmap[] images = new Bitmap[count];
        String dir = c.getExternalFilesDir(null).toString();
        for (int i = 0; i < count; i++) {
            images[i] = BitmapFactory.decodeFile(dir + "/puzzle_1_" + (i + 1) + ".png");
        }
        String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key(puzzleNumber, cardsNumber), null);

        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        float border = c.getResources().getDimension(R.dimen.border_offset);

        synchronized (this) {
            this.puzzleNumber = puzzleNumber;
            this.cardsNumber = cardsNumber;
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            boardSide = screenHeight - 2 * border;
            boardTop = border;
            boardLeft = (screenWidth - boardSide) / 2f;
            cell = boardSide / cardsNumber;
            pieceSize = boardSide * 0.43f * 4 / cardsNumber;
            margin = pieceSize * 0.20930232f;

            recyclePieceImages();
            pieceImages = images;

            // A later load (after a pause) keeps the state already in memory.
            if (positions == null || positions.length != count) {
                positions = new PointF[count];
                placed = new boolean[count];
                if (saved != null) {
                    readState(saved);
                }
            }
        }
    }

    /** Frees the piece bitmaps (on pause); the state stays in memory and in the preferences. */
    public synchronized void unloadImages() {
        recyclePieceImages();
        pieceImages = null;
        dragged = -1;
    }

    /**
     * Gives each piece that has no position yet its start point (fractions of the screen), then
     * saves. Pieces that were restored or moved keep their place.
     */
    public synchronized void setPositions(List<PointF> p) {
        if (positions == null) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < positions.length && i < p.size(); i++) {
            if (positions[i] == null) {
                positions[i] = new PointF(p.get(i).x, p.get(i).y);
                changed = true;
            }
        }
        if (changed) {
            saveState();
        }
    }

    /** Turns drawing on; a restored puzzle that is already solved reports it at once. */
    public void setLoaded(boolean l) {
        loaded = l;
        invalidate();
        if (l && isSolved() && onPuzzleReady != null) {
            onPuzzleReady.puzzleReady();
        }
    }

    public void setBgGrayImage(Bitmap b) {
        bgGrayImage = b;
        invalidate();
    }

    public void toggleBgGrayImageEnabled() {
        bgGrayImageEnabled = !bgGrayImageEnabled;
        invalidate();
    }

    public void setBgFinishedImage(Bitmap b) {
        bgFinishedImage = b;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) {
            drawBoard(canvas);
        }
    }

    /**
     * A new bitmap of the board square (side x side px) as it is drawn: the finished picture once
     * set, else the pieces at their places. Called from SaveTask's background thread.
     */
    public synchronized Bitmap saveDraw() {
        int side = Math.round(boardSide);
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.translate(-boardLeft, -boardTop);
        drawBoard(canvas);
        return result;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (positions == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = findLoosePiece(x, y);
                lastX = x;
                lastY = y;
                if (dragged >= 0) {
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    positions[dragged].offset((x - lastX) / screenWidth, (y - lastY) / screenHeight);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0) {
                    drop(dragged);
                    dragged = -1;
                    invalidate();
                    return true;
                }
                return false;
            default:
                return dragged >= 0;
        }
    }

    /** Forgets the saved state of one puzzle and size. */
    public static void clearAllParams(Context c, int puzzleNumber, int cardsNumber) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(key(puzzleNumber, cardsNumber)).apply();
    }

    /** Forgets the saved state of every puzzle. */
    public static void clearParams(Context c) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Snaps the piece home if it was dropped near it, saves, and reports a solved puzzle. */
    private void drop(int i) {
        float homeX = homeLeft(i);
        float homeY = homeTop(i);
        float dx = positions[i].x * screenWidth - homeX;
        float dy = positions[i].y * screenHeight - homeY;
        boolean snapped = Math.hypot(dx, dy) < cell / 3;
        if (snapped) {
            positions[i].set(homeX / screenWidth, homeY / screenHeight);
            placed[i] = true;
            if (gameEngine != null && gameEngine.getSoundManager() != null) {
                gameEngine.getSoundManager().playSound();
            }
        }
        saveState();
        if (snapped && isSolved() && onPuzzleReady != null) {
            onPuzzleReady.puzzleReady();
        }
    }

    /** The topmost loose piece whose square holds the point, or -1. */
    private int findLoosePiece(float x, float y) {
        for (int i = positions.length - 1; i >= 0; i--) {
            if (placed[i] || positions[i] == null) {
                continue;
            }
            float left = positions[i].x * screenWidth;
            float top = positions[i].y * screenHeight;
            if (x >= left && x < left + pieceSize && y >= top && y < top + pieceSize) {
                return i;
            }
        }
        return -1;
    }

    private void drawBoard(Canvas canvas) {
        RectF board = new RectF(boardLeft, boardTop, boardLeft + boardSide, boardTop + boardSide);
        if (bgGrayImageEnabled && bgGrayImage != null) {
            canvas.drawBitmap(bgGrayImage, null, board, paint);
        }
        if (positions == null) {
            return;
        }
        for (int i = 0; i < positions.length; i++) {
            if (placed[i]) {
                drawPiece(canvas, i);
            }
        }
        for (int i = 0; i < positions.length; i++) {
            if (!placed[i] && i != dragged) {
                drawPiece(canvas, i);
            }
        }
        if (dragged >= 0) {
            drawPiece(canvas, dragged);
        }
        if (bgFinishedImage != null && isSolved()) {
            // The centred square of the picture, as the slicer cuts it.
            int w = bgFinishedImage.getWidth();
            int h = bgFinishedImage.getHeight();
            int s = Math.min(w, h);
            Rect src = new Rect((w - s) / 2, (h - s) / 2, (w - s) / 2 + s, (h - s) / 2 + s);
            canvas.drawBitmap(bgFinishedImage, src, board, paint);
        }
    }

    private void drawPiece(Canvas canvas, int i) {
        if (pieceImages == null || pieceImages[i] == null || positions[i] == null) {
            return;
        }
        float left = positions[i].x * screenWidth;
        float top = positions[i].y * screenHeight;
        canvas.drawBitmap(pieceImages[i], null,
                new RectF(left, top, left + pieceSize, top + pieceSize), paint);
    }

    private synchronized boolean isSolved() {
        if (placed == null) {
            return false;
        }
        for (boolean p : placed) {
            if (!p) {
                return false;
            }
        }
        return true;
    }

    private float homeLeft(int i) {
        return boardLeft + (i % cardsNumber) * cell - margin;
    }

    private float homeTop(int i) {
        return boardTop + (i / cardsNumber) * cell - margin;
    }

    private void recyclePieceImages() {
        if (pieceImages != null) {
            for (Bitmap b : pieceImages) {
                if (b != null) {
                    b.recycle();
                }
            }
        }
    }

    /** Writes the state as "x,y,placed" per piece, pieces separated by ';'. */
    private void saveState() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] == null) {
                return;
            }
            if (i > 0) {
                sb.append(';');
            }
            sb.append(positions[i].x).append(',').append(positions[i].y).append(',').append(placed[i]);
        }
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key(puzzleNumber, cardsNumber), sb.toString()).apply();
    }

    /** Reads what saveState wrote; a state of another piece count is ignored. */
    private void readState(String saved) {
        String[] items = saved.split(";");
        if (items.length != positions.length) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].split(",");
            positions[i] = new PointF(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
            placed[i] = Boolean.parseBoolean(parts[2]);
        }
    }

    private static String key(int puzzleNumber, int cardsNumber) {
        return "puzzle_" + puzzleNumber + "_" + cardsNumber;
    }
}
