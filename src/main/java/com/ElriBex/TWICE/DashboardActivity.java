package com.ElriBex.TWICE;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A dashboard {@code Activity} built on a {@code RecyclerView}.
 *
 */

public abstract class DashboardActivity
        extends AndromoRecyclerActivity {

    /**
     * A reference to the image view.
     */
    private ImageView imageView;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ask the supporting class whether the action bar should be hidden.
        if (shouldHideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // -1 means the subclass set no index. The index of the entry matching this class is
            // looked up; it stays -1 when nothing matches. This happens only when the action bar
            // is shown.
            if (selectedIndex == -1) {
                // The subclass didn't specify a specific index, so let's figure it out
                // from the class name and the instance's package.
                String currentClassName = getClass().getName();
                String packagePrefix = getPackageName() + ".";
                // Entries are relative to the package: entry "MyActivity" matches the class named
                // package name + ".MyActivity".
                String[] listEntityClassNames = getActivityClassNames();
                for (int index = 0; index < listEntityClassNames.length; index++) {
                    if (currentClassName.equals(
                            packagePrefix + listEntityClassNames[index])) {
                        selectedIndex = index;
                        break;
                    }
                }
            }
        }
        // Show a content ad if the subclass asks for one.
        if (shouldShowContentAd()) {
            LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, contentAdLayout);
        }
        // Called whether or not a content ad was requested.
        AdManager.onActivityCreated();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

    }
    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the drawables so this view no longer holds them after the activity is destroyed.
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowContentAd();

    int selectedIndex = -1;

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu resource bundle.
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Add programmatically the "Share" menu item.
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                // Invoke the share method.
                startActivity(ShareUtils.createShareIntent(this));
                return true;
            }
            default: {
                // MenuHelper gets the item first; super is consulted only when it returns false.
                return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
            }
        }
    }
}
