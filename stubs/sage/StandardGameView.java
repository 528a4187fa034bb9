/*
 * Small working replacement for the "sage" game engine library (which can't be had here), written
 * from its callers: the view a layout inflates to show a GameEngine's objects.
 */
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** Draws the objects of the GameEngine built on it, layer 0 first. */
public class StandardGameView extends View {

    private GameEngine mGameEngine;

    public StandardGameView(Context c, AttributeSet a) {
        super(c, a);
    }

    /** Called by the GameEngine built on this view. */
    void setGameEngine(GameEngine engine) {
        mGameEngine = engine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mGameEngine != null) {
            mGameEngine.drawLayers(canvas);
        }
    }
}
