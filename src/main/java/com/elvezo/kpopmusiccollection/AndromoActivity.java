package com.elvezo.kpopmusiccollection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Arrays;

/** Base of the screens: lays out the content, sets the toolbar as action bar and handles Up. */
public abstract class AndromoActivity extends Activity {

    /** Top-level screens are those listed in the activity's parent class names. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && !Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /** Gives the toolbar's colours before a bound service can connect, so what it draws stays on top. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            int titleColor = -1;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof TextView) {
                    titleColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
                    break;
                }
            }
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, titleColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getActionBar() != null) {
            getActionBar().setTitle(resId);
        }
    }

    /** Called once the screen is created, with the toolbar's background and title colours (-1 when none is known). */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once the screen shows, so ads load after the content. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Plain activities have no custom retained object; the hook still marks a configuration change. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
