package com.mivorio.dev62321.app247539;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's layout and toolbar (the theme's action bar, with
 * Up to the parent screen), hands the toolbar colour to the screen once its views exist, and loads
 * and shows the screen's ads.
 */
public abstract class MivorioActivity extends FragmentActivity
{
    /**
     * Tells whether a screen's parent can be reached with Up.
     */
    public static class ActivityChecker
    {
        /**
         * @param activity a screen
         * @param style the look Up is shown in; the framework action bar draws the "material" one
         * @return true if one of the screen's parent class names is an activity of this app
         */
        public boolean isReachable(Activity activity, String style)
        {
            // The style is not consulted; only a MivorioActivity whose parent names resolve
            // counts.
            return (activity instanceof MivorioActivity) && (((MivorioActivity) activity).getParentIntent() != null);
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /**
     * @return true if the screen colours the window itself
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return string array of the Parent Activity class names, the first reachable one is used
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The screen's layout is set before the action bar is read and configured.
        setContentView();
        ActionBar toolbar = getActionBar();
        // Null when the theme has no action bar; then neither Up nor hiding applies.
        if (toolbar != null)
        {
            if (isToolbarEnabled())
            {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                toolbar.hide();
            }
        }
    }

    /**
     * The screen's views exist now: it gets the toolbar colour and its ads.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // A screen without toolbar gets -1 as its colour; the text colour is always left to the
        // theme here.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColor(this, android.R.attr.colorPrimary) : -1, -1);
        // Runs after the views exist, so screens adding a banner can find its container.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * @param color the toolbar's colour, -1 for none
     * @param textColor the colour of text on it, -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /**
     * Loads the interstitial; screens add their banner.
     */
    public void onDelayedAdLoad()
    {
        AdManager.loadInterstitial(this);
    }

    /**
     * Finishes the menu once the screen has inflated its items.
     * @param baseItems whether to add items of the base; no screen has any
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems)
    {
        // The inflater and baseItems are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Without a reachable parent, Home falls through to the framework's handling.
        if ((item.getItemId() == android.R.id.home) && isParentReachable())
        {
            Intent intent = getParentIntent();
            // CLEAR_TOP with SINGLE_TOP reuses a running parent, removing the screens above it and
            // handing it the intent instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is closed too, so Back does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen shows an interstitial if one is ready.
     */
    @Override
    public void onBackPressed()
    {
        // Shown before super, which finishes the screen.
        AdManager.showInterstitial(this);
        super.onBackPressed();
    }

    /**
     * @return an intent for the first parent class name that is an activity of this app, or null
     */
    Intent getParentIntent()
    {
        String[] names = getParentClassNamesArray();
        if (names != null)
        {
            for (String name : names)
            {
                Intent intent = new Intent().setClassName(this, name);
                // The class is set in this app's package, so a name that is not a declared
                // activity does not resolve and is skipped.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    return intent;
                }
            }
        }
        return null;
    }
}
