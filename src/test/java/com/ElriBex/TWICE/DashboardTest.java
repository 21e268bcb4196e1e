/*
 * Drives the app's launcher screen under Robolectric and checks what a user would meet there: the
 * grid and its column count, where a tile click leads, the share and home menu items, the adapter
 * release on destroy and Glide's decode format. Most tests start from the launch intent that the
 * manifest declares rather than from a named class, so they exercise whatever activity is the
 * LAUNCHER and then cast it to DashboardActivity. BareDashboard flips two hooks to show that a
 * subclass alone decides whether the action bar appears.
 */
package com.ElriBex.TWICE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A dashboard that asks for no action bar. */
    public static class BareDashboard extends DashboardActivity {
        /**
         * Returning true from this hook is all a subclass needs to do for the action bar to be
         * hidden, as subclassCanHideTheActionBar checks.
         */
        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }

        /**
         * The content-ad hook is turned off as well; no test here asserts on that side of the
         * variant.
         */
        @Override
        protected boolean shouldShowContentAd() {
            return false;
        }
    }

    /**
     * Resolves the LAUNCHER activity through the package manager, builds it with setup() (create,
     * start, resume, visible), then idles the main looper so posted work such as the first layout
     * pass has run before child views are read. With no launcher entry the intent would be null
     * and this would throw NullPointerException.
     */
    private static ActivityController<? extends Activity> launch() throws Exception {
        final Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void launcherShowsTheGridAndItsActionBar() throws Exception {
        final DashboardActivity activity = (DashboardActivity) launch().get();

        // The launcher keeps its action bar; this is the baseline that BareDashboard's override is
        // measured against.
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        final RecyclerView grid = grid(activity);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The cast to TextView holds only because the tile view itself is a TextView, not a
        // container holding one.
        final View tile = grid.getChildAt(0);
        assertEquals("TWICE", ((TextView) tile).getText().toString());
        // The launcher's own entry is found in the entries.
        assertEquals(0, activity.selectedIndex);

        // getNextStartedActivity pops the recorded intent, so it must name MainActivity as the
        // click's target.
        tile.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void widerViewGetsMoreColumns() throws Exception {
        // 470 px wide on a 320 px screen: 4 columns of 117 come closest to 320 / 3.
        final RecyclerView grid = grid(launch().get());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Attached again, the list starts over from the base count and keeps 4.
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid runs its detach and attach paths, so any column count
        // the layout manager keeps across attachment is recomputed rather than read back.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void destroyedScreenReleasesItsAdapter() throws Exception {
        final ActivityController<? extends Activity> controller = launch();
        final RecyclerView grid = grid(controller.get());
        assertNotNull(grid.getAdapter());

        // The controller is walked through pause and stop before destroy, as the system would; the
        // grid reference taken before shows whether onDestroy cleared its adapter.
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    public void subclassCanHideTheActionBar() {
        // Built by class rather than through launch(), which would resolve the launcher entry
        // instead of this subclass.
        final BareDashboard activity = Robolectric.buildActivity(BareDashboard.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void menuSharesAndHandsOnItems() throws Exception {
        final Activity activity = launch().get();
        final MenuItem share = shadowOf(activity).getOptionsMenu().findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertNotNull(share.getIcon());

        // A handled item returns true; share must start a chooser that wraps a text/plain send
        // carrying both the app's name and its package id.
        assertTrue(activity.onOptionsItemSelected(share));
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("TWICE"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.ElriBex.TWICE"));

        // An id the menu does not handle must return false and leave the activity running, while
        // android.R.id.home is handled by finishing it.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void glideDecodesAsArgb8888() throws Exception {
        // launch() runs only so the app configures Glide; getDecodeFormat is reached by
        // reflection, so renaming that Glide method breaks this test.
        launch();
        final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(Host.app())));
    }
}
