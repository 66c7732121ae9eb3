package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's content view, its action-bar title and the Up navigation to the
 * parent activity named by {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent activity can be reached with Up. */
    public static class ParentChecker {

        /** The navigation style is "material" for every screen: the parent is reached through the action bar. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Only the first parent name is used, and an empty array means no Up. The parent
            // counts as reachable only when the package manager resolves an activity of that
            // class.
            String[] parents = activity.getParentClassNamesArray();
            return parents.length > 0
                    && activity.getPackageManager().resolveActivity(parentIntent(activity, parents[0]), 0) != null;
        }
    }

    /**
     * CLEAR_TOP finishes the screens above the parent when it is already in the task, so Up does
     * not pile another copy on top.
     */
    static Intent parentIntent(Context context, String className) {
        return new Intent().setClassName(context, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before the action bar is looked up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The Up arrow shows only when the parent is reachable, the same test that
            // onOptionsItemSelected applies.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Always true, so the menu is shown; nothing is inflated here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideOverflowMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent and finishes this screen. When no parent is reachable, the
        // home item falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(parentIntent(this, getParentClassNamesArray()[0]));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
