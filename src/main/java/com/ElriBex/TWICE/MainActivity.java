/*
 * Turns on both DashboardActivity hooks: the action bar stays visible and the content ad is shown.
 */
package com.ElriBex.TWICE;

/**
 * The launcher screen: the dashboard, with its action bar and a content ad.
 */
public class MainActivity extends DashboardActivity {

    /** {@inheritDoc} */
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldShowContentAd() {
        return true;
    }
}
