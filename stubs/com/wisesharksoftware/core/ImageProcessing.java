/*
 * Small working replacement, in Java, for the native slicing library ("processing") that can't be
 * had, written from its callers: ChoosePuzzleCountActivity.startNextActivity slices the picture
 * and PuzzleActivity.onCreate shows the pieces puzzle_1_<i>.png and the hint gray.png.
 */
package com.wisesharksoftware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcessing {

    private static final String TAG = "ImageProcessing";

    /** Board side the slicing works at, before rounding down to a whole number of cells. */
    private static final int WORK_SIZE = 1000;

    /**
     * Cuts the centred square of the picture into cardsNumber x cardsNumber pieces, row-major.
     * The square is scaled to a board of cell = 1000 / n px per cell (side = cell * n). Piece i
     * (1-based) is a square of pieceSize = round(side * 0.43 * 4 / n) px whose top-left lies at
     * (c * cell - margin, r * cell - margin) on the board, margin = round(pieceSize * 0.20930232),
     * r = (i - 1) / n, c = (i - 1) % n; it is transparent where it reaches past the board, and
     * keeps its pixels only where the mask maskFolderPath + i + ".png", scaled to the piece, is
     * opaque (a missing mask keeps the whole square). Each piece goes to templateFilePrefix + i +
     * ".png"; the board in grayscale goes to tempBlackAndWhite. Runs synchronously; a picture
     * that can't be decoded is logged and nothing is written.
     */
    public static void sliceImages(Context c, String picturePath, String maskFolderPath, String templateFilePrefix, String tempBlackAndWhite, int cardsNumber) {
        int n = cardsNumber;
        int cell = WORK_SIZE / n;
        int side = cell * n;

        Bitmap picture = decodeSampled(picturePath, side);
        if (picture == null) {
            Log.e(TAG, "can't decode " + picturePath);
            return;
        }

        // the centred square of the picture, scaled to the board; cropped first so that the
        // filtering doesn't blend in pixels from outside the square
        int square = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - square) / 2,
                (picture.getHeight() - square) / 2, square, square);
        if (cropped != picture) {
            picture.recycle();
        }
        Bitmap board = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        new Canvas(board).drawBitmap(cropped, null, new Rect(0, 0, side, side),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        cropped.recycle();

        // the same numbers PuzzleActivity uses for the screen
        int pieceSize = Math.round(side * (0.43f / n * 4));
        int margin = Math.round(pieceSize * 0.20930232f);
        Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Rect pieceRect = new Rect(0, 0, pieceSize, pieceSize);

        for (int i = 1; i <= n * n; i++) {
            int r = (i - 1) / n;
            int col = (i - 1) % n;
            Bitmap piece = Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(piece);
            canvas.drawBitmap(board, margin - col * cell, margin - r * cell, null);
            Bitmap mask = BitmapFactory.decodeFile(maskFolderPath + i + ".png");
            if (mask != null) {
                canvas.drawBitmap(mask, null, pieceRect, maskPaint);
                mask.recycle();
            } else {
                Log.w(TAG, "no mask " + maskFolderPath + i + ".png, piece " + i + " keeps its square");
            }
            writePng(piece, templateFilePrefix + i + ".png");
            piece.recycle();
        }

        // the hint: the board in grayscale
        Bitmap gray = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(board, 0, 0, grayPaint);
        writePng(gray, tempBlackAndWhite);
        gray.recycle();
        board.recycle();
    }

    /** Decodes the picture at a power-of-two sample size that keeps its shorter side >= minSide. */
    private static Bitmap decodeSampled(String path, int minSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        while (shorter / (sample * 2) >= minSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static void writePng(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + path, e);
        }
    }
}
