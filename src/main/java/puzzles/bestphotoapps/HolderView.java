/*
 * Plain holder for four ImageView references, with no behaviour of its own.
 */
package puzzles.bestphotoapps;

import android.widget.ImageView;

public class HolderView {
    ImageView image, lock, dark, shadow;
}
