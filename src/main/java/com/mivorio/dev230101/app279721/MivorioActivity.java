package com.mivorio.dev230101.app279721;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook as soon
 * as the activity is created, so subclasses can look up their views right after super.onCreate.
 * The action bar (the theme's own, which serves as the toolbar) shows the screen's title and, when
 * a parent screen is reachable, the up arrow, which finishes the screen. The banner ad gets a second
 * load once, posted after the first onStart.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private boolean delayedAdLoadPosted;
    private final Runnable delayedAdLoader = new Runnable() {
        @Override public void run() {
            // The post can run after the screen has started finishing; the load is then skipped.
            if (!isFinishing())
                onDelayedAdLoad();
        }
    };

    /**
     * Finds a screen's parent among the class names the screen lists.
     */
    public static class ParentChecker {
        /**
         * True when activity.getParentClassNamesArray() names a class, other than the activity's
         * own, that exists in the app's package. The names are relative to the package, like those
         * of activity_000_classes. The flavor is the look the caller is built with; parents are
         * shared by every look, so it does not narrow the search.
         */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            // The trailing dot joins package and relative name, so package a.b and name Detail
            // give a.b.Detail.
            String packageName = activity.getPackageName() + ".";
            String ownName = activity.getClass().getName();
            for (String className : activity.getParentClassNamesArray()) {
                String fullName = packageName + className;
                // A screen that lists itself is not counted as its own parent.
                if (fullName.equals(ownName))
                    continue;
                try {
                    // Passing false keeps the class from being initialised; only its presence is
                    // tested.
                    Class.forName(fullName, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException ex) {
                    // Not in this build; try the next name.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs right after super.onCreate, so the layout is set before the action bar is
        // configured and before the subclass's onCreate continues.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The arrow follows isParentReachable(), the same check onOptionsItemSelected
                // uses, so an override changes both together.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first start posts the delayed load; it runs once the start has finished.
        if (!delayedAdLoadPosted) {
            // The flag belongs to this instance, so a recreated activity posts the load again.
            delayedAdLoadPosted = true;
            handler.post(delayedAdLoader);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running after the screen is
        // destroyed.
        handler.removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout. Called from onCreate, before the subclass looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Called once, posted after the first onStart, to load the ad a second time when the screen is
     * up. The base screen has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the given string as the screen's title in the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Completes a subclass's options menu, inflated with inflater, and returns true so the menu is
     * shown. detail tells whether the menu belongs to a detail screen (see isDetailActivity); the
     * base screen adds no items for either kind.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only when a parent is reachable; it leaves this screen for it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // finish() only closes this screen, so whatever screen lies beneath it in the task
            // comes back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True for a screen that shows one item in detail rather than a list.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The class names, relative to the package, of the screens that can be this screen's parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * True when a parent screen can be reached, so the action bar shows the up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * True when the screen shows its action bar; otherwise onCreate hides it.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the screen colours its window itself rather than keeping the theme's colours.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the colour picked for the toolbar and the id of the text style to use on it.
     */
    protected void onToolbarSwatchReady(int argb, int bodyTextId) {
    }
}
