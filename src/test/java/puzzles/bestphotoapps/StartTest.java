/*
 * Resolves the launcher intent from the manifest, checks that it names GalleryActivity, and starts
 * that activity with the same intent. The gallery must open on page 0 with its first page built
 * down to tile 8 and three page dots.
 */
package puzzles.bestphotoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.altarix.princess.puzzles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher activity from the manifest opens on the first page of pictures. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsGalleryOnFirstPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        // Loading the class by name and casting it checks that the manifest entry is a real
        // Activity subclass.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(GalleryActivity.class, launcher);

        Activity gallery = Robolectric.buildActivity(launcher, launch).setup().get();

        ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        assertEquals(0, pager.getCurrentItem());
        View page = pager.getChildAt(0);
        assertNotNull(page.findViewById(R.id.image8));
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.containerPoints)).getChildCount());
    }
}
