package com.mivorio.dev137436.app252899;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the theme a launcher hands over, lets the subclass set its
 * layout, and sets up the toolbar with Up navigation to a parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a platform feature is available. "material" is Android 5.0 and later.
     */
    public static class FeatureChecker {
        public FeatureChecker() {}

        public boolean isEnabled(Context context, String feature) {
            return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract void setContentView();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isParentReachable();
    public abstract String[] getParentClassNamesArray();

    /**
     * When true, the status bar takes the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colour is known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {}

    /**
     * Called after the screen is shown, when ads may be loaded. Ads have no service here.
     */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
        // Posted, so that the subclass's onCreate has built its views by then.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isToolbarEnabled()) {
                    onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
                }
                onDelayedAdLoad();
            }
        });
    }

    private int themeColor(int attr) {
        TypedValue value = new TypedValue();
        return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The menu shared by the screens that inflate their own items first. Nothing is added to it
     * in this app, whatever the flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes to the first parent screen, other than this one, that can be started; with none it
     * only closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String prefix = getPackageName() + ".";
        for (String name : getParentClassNamesArray()) {
            if (!getClass().getName().equals(prefix + name)) {
                Intent intent = new Intent().setClassName(this, prefix + name);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    ActivityLauncher.launch(this, intent);
                    break;
                } catch (ActivityNotFoundException e) {
                    // Not part of this build: try the next one.
                }
            }
        }
        finish();
        return true;
    }
}
