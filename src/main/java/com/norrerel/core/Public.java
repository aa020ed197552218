/*
 * Holds the process-wide settings and flags that screens share, and the helpers they all use: a
 * SharedPreferences wrapper, Gson parsing into plain maps and lists, and OkHttp GET and POST calls
 * whose callbacks are delivered on the main thread. Requests share one client and one Gson, and
 * each response body is read off the main thread before the callback runs. The remaining methods
 * are small stateless utilities for hosts, connectivity, installed packages, screenshots and
 * density.
 */
package com.norrerel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * App-wide state and helpers: the server address, stored settings, JSON and HTTP.
 */
public class Public {
    /**
     * The app's server. A setting: the start and the tests point it at the server stand-in.
     */
    public static String HOST = "http://www.app-home.example";
    /**
     * Computed once when the class initializes, from HOST's initial value; assigning HOST later
     * does not change it.
     */
    public static String HOST_H5 = HOST + "/pages";
    public static boolean homeKeyDown = false;
    /**
     * Set by LockMask when a password matches, true for the guest password; new favourites record
     * it.
     */
    public static boolean isGuest = false;
    public static boolean ir = false;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Gives an eight-digit day stamp; LockMask appends it to its clear-count key so the count is
     * per day.
     */
    public static final SimpleDateFormat dateFormatStrDate = new SimpleDateFormat("yyyyMMdd");

    private static final Gson gson = new Gson();
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper so enqueue can hand callbacks to the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each call wraps the same private "app" preferences file, so wrappers are cheap to create and
     * all of them see the same values.
     */
    public static Sp getSp(Context context) {
        return new Sp(context.getSharedPreferences("app", Context.MODE_PRIVATE));
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * Under this map type Gson parses JSON numbers as Double, so callers read booleans with a cast
     * and numbers as doubles.
     */
    public static Map<String, Object> jsonToMap(String json) {
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static List<Map<String, Object>> jsonToList(String json) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    /**
     * params (may be null) go as query fields.
     */
    public static void doGet(String url, Map<String, ?> params, Callback callback) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url before any request is
        // sent; each value goes through String.valueOf, so a null value is sent as the text null.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callback);
    }

    /**
     * params (may be null) go as form fields.
     */
    public static void doPost(String url, Map<String, ?> params, Callback callback) {
        // Values are converted with String.valueOf as in doGet, and FormBody sends them
        // url-encoded as application/x-www-form-urlencoded.
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    /**
     * Every caller touches views in its callback, so the callback runs on the main thread, with
     * the body already read.
     */
    private static void enqueue(Request request, final Callback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // bytes() reads the whole body here on OkHttp's worker thread and closes it; the
                // copy lets the main-thread callback call body().string() without network access.
                ResponseBody body = response.body();
                final Response read = response.newBuilder()
                        .body(ResponseBody.create(body.contentType(), body.bytes())).build();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An IOException thrown by the caller's onResponse becomes a call to
                            // its onFailure.
                            callback.onResponse(call, read);
                        } catch (IOException e) {
                            callback.onFailure(call, e);
                        }
                    }
                });
            }
        });
    }

    /**
     * The last two labels of the url's host, e.g. "news.example.com" gives "example.com"; null
     * where there is no host.
     */
    public static String getRootHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        // Trace: "localhost" has one label and is returned whole; "a.b.example.com" splits into
        // four labels, and the last two give example.com.
        String[] labels = host.split("\\.");
        if (labels.length < 2) {
            return host;
        }
        return labels[labels.length - 2] + "." + labels[labels.length - 1];
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isPkgInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Bitmap getScreenShot(View view) {
        // The view must already be laid out, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The app's stored settings.
     */
    public static class Sp {
        private final SharedPreferences preferences;

        Sp(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void put(String key, String value) {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a get right after sees the new value.
            preferences.edit().putString(key, value).apply();
        }

        public void put(String key, int value) {
            preferences.edit().putInt(key, value).apply();
        }

        public void put(String key, boolean value) {
            preferences.edit().putBoolean(key, value).apply();
        }

        public String get(String key, String defaultValue) {
            return preferences.getString(key, defaultValue);
        }

        public int get(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        public boolean get(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }

        public boolean getBoolean(String key) {
            return preferences.getBoolean(key, false);
        }

        public void remove(String key) {
            preferences.edit().remove(key).apply();
        }
    }
}
