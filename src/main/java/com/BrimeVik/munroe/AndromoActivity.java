package com.BrimeVik.munroe;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of the app's screens. onCreate lets the screen set its layout, puts the layout's toolbar in
 * place as the action bar (with Up when a parent screen is reachable) and hands the toolbar colour
 * to the screen once its layout is built. Screens answer the abstract hooks below.
 */
public abstract class AndromoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so that findViewById below can find the toolbar in it.
        setContentView();
        if (isToolbarEnabled()) {
            View view = findViewById(R.id.toolbar);
            // A layout without a toolbar, or with another kind of view under that id, keeps the
            // window's own action bar.
            if (view instanceof Toolbar) {
                setActionBar((Toolbar) view);
                ActionBar actionBar = getActionBar();
                // getActionBar can be null when the theme gives no action bar. Up is shown only
                // when a parent screen exists.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // Posted so the screen gets the colour after its own onCreate has built the views
                // it colours (the music controls are inflated from a stub there).
                final int toolbarColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can run after the screen has been closed. A finishing or
                        // destroyed screen is not coloured.
                        if (!isFinishing() && !isDestroyed()) {
                            // -1 as colorBlend: the text colour comes from the theme.
                            onToolbarSwatchReady(toolbarColor, -1);
                        }
                    }
                });
            }
        }
    }

    /** Shows the title in the action bar (the toolbar when one is in place). */
    protected void setToolbarTitle(int titleId) {
        // The window title is set as well, so it still holds the title when no action bar is
        // shown.
        setTitle(titleId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Finishes a screen's menu set-up; the screen has already inflated its items.
     *
     * @param inflater the inflater the screen used
     * @param menu     the options menu
     * @param detail   true when the screen shows one item of a list
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Defers to Activity with the menu the screen has already filled.
        return super.onCreateOptionsMenu(menu);
    }

    /** Keeps the screen's own object across a configuration change. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so screens have a single hook: they override
        // onRetainCustomNonConfigurationInstance instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object a screen keeps across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Called when ads may be loaded after the screen is shown; screens that show ads load them. */
    public void onDelayedAdLoad() {
        // The base screen shows no ads of its own.
    }

    /** The screen's title as reported to analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen as reported to analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen sets its window colours itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of a list. */
    protected abstract boolean isDetailActivity();

    /** Whether a parent screen exists for Up navigation. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar is used as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Gives the screen the toolbar colour.
     *
     * @param indicatorColor the toolbar colour, or -1 when none was found
     * @param colorBlend     the colour for the toolbar's text, or -1 to take it from the theme
     */
    protected abstract void onToolbarSwatchReady(int indicatorColor, int colorBlend);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Finds out whether a screen's parent can be reached. */
    public static class ParentResolver {
        /**
         * True when one of the screen's parent class names names an existing class.
         *
         * @param activity the screen
         * @param style    the navigation style asking; reachability is the same for every style
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            // A screen without parent names has no parent to reach.
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // Blank names are skipped rather than looked up.
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                try {
                    // false: the class is only looked up, not initialised, so no static code of
                    // the parent runs. The screen's class loader finds the app's own classes.
                    Class.forName(name.trim(), false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
            // No name resolved. This includes an empty array.
            return false;
        }
    }
}
