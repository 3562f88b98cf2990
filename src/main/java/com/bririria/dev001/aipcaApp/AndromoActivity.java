package com.bririria.dev001.aipcaApp;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook, so the screen can
 * look up its views right after super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown only when a parent screen of this app can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    public void onDelayedAdLoad() {
    }

    public static class ParentChecker {
        /**
         * True when one of the activity's parent class names is a screen of this app.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, activity.getPackageName() + "." + className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }
}
