/*
 * Holds one process-wide list of activities that callers add and later remove; remove drops only
 * the first equal entry, so an activity added twice still has one copy after a single remove.
 */
package com.norrerel.core.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, added on create and removed on destroy.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
