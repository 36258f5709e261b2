/*
 * Keeps a static list of live activities and the most recently added one, so the app can find the
 * current activity or finish all of them at once. exit finishes each listed activity and then
 * clears the list. Any exception, including a list that was never created, ends the process with
 * System.exit(0).
 */
package com.prinono.biochemical;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

    private static List<Activity> activitys;
    private static MyApplication instance;
    /**
     * volatile so a read from another thread sees the last activity passed to addActivity.
     */
    private static volatile Activity currentActivity;

    private MyApplication() {
        activitys = new LinkedList<>();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    /**
     * Also records the activity as current, and drops the destroyed ones from the list. An
     * activity already in the list is not added twice.
     */
    public void addActivity(Activity activity) {
        currentActivity = activity;
        // Runs before the membership check, so destroyed activities are pruned on every add.
        activitys.removeIf(Activity::isDestroyed);
        if (activitys != null && activitys.size() > 0) {
            if (!activitys.contains(activity)) {
                activitys.add(activity);
            }
        } else {
            activitys.add(activity);
        }
    }

    //遍历所有Activity，并finish来退出整个应用程序
    public static void exit() {
        try {
            if (activitys != null && activitys.size() > 0) {
                for (Activity activity : activitys) {
                    activity.finish();
                }
            }
            activitys.clear();
        } catch (Exception e) {
            System.exit(0);
        }

    }
}
