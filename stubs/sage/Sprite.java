/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: a game object drawn from a drawable.
 */
package sage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/** A game object that shows a drawable centred on (mX, mY), which subclasses set. */
public class Sprite extends GameObject {

    protected float mX, mY;
    private final Bitmap mBitmap;

    public Sprite(GameEngine e, int drawableRes, BodyType b) {
        mBitmap = BitmapFactory.decodeResource(e.getActivity().getResources(), drawableRes);
    }

    /** Draws the bitmap centred on (mX, mY); called by the engine on the UI thread. */
    void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mX - mBitmap.getWidth() / 2f, mY - mBitmap.getHeight() / 2f, null);
    }
}
