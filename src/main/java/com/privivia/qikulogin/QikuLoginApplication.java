package com.privivia.qikulogin;

import android.app.Activity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's shared state inside the game's app: the screens it opened and the floating window's
 * layout parameters.
 */
public class QikuLoginApplication {
    private static final QikuLoginApplication instance = new QikuLoginApplication();

    private final List<Activity> activityList = new ArrayList<Activity>();

    private final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    private QikuLoginApplication() {
    }

    public static QikuLoginApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Finishes every SDK screen added.
     */
    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    public WindowManager.LayoutParams getWmParams() {
        return wmParams;
    }
}
