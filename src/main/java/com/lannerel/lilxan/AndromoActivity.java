package com.lannerel.lilxan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate checks the startup requirements, then sets the
 * subclass's layout; once the subclass has built its views, the controls take the theme's
 * colorPrimary and their icons the toolbar's icon colour.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Checks what an activity needs before it starts. "none" needs nothing, so it passes; a
     * requirement this helper does not know does not pass.
     */
    public static class ActivityHelper {
        public boolean check(Activity activity, String requirement) {
            return "none".equals(requirement);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkStartup()) {
            finish();
            return;
        }
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 derives the icon colour from the toolbar theme.
        applyControlColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setupToolbar(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This build shows no ads, so there is nothing to reload here.
     */
    public void reloadAds() {
    }

    protected abstract boolean checkStartup();

    protected abstract void setContentLayout();

    protected abstract void applyControlColors(int musicControlsColor, int primaryIconColor);

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    public abstract String[] getActivityClassNames();
}
