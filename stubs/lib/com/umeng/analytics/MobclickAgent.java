// Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt): it keeps the page
// sessions it is told of in memory and logs them, and sends nothing anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
    /** "onResume:Name" and "onPause:Name", in the order they came. */
    public static final List<String> events = new ArrayList<>();

    public static void onResume(Context context) {
        record("onResume", context);
    }

    public static void onPause(Context context) {
        record("onPause", context);
    }

    private static void record(String event, Context context) {
        String entry = event + ":" + context.getClass().getSimpleName();
        events.add(entry);
        Log.d("MobclickAgent", entry);
    }
}
