package com.meizu.gamesdk.utils;

import android.app.Activity;

/** Whether the game bar may take a screenshot: mode 0 (none) without an activity, else 1. */
public class SnapshotUtils {
    public static int getSnapshotMode(Activity activity) {
        return activity == null ? 0 : 1;
    }
}
