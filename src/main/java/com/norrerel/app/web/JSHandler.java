/*
 * Decodes commands that the web page sends and carries them out natively. execute takes a Base64
 * payload, Base64-decodes it, URL-decodes it as UTF-8 and parses it as JSON, then dispatches on
 * the "method" key. Results go back to the page by loading "javascript:callback(...)" URLs on the
 * held WebView, so each callback name from the payload becomes a function name in script.
 * uploadImage stores its flag and callback in fields that uploadPickedImage reads later, so the
 * picker must be started before the picked image is handled. The activity is taken from the
 * fragment at construction, and every handler depends on it.
 */
package com.norrerel.app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.norrerel.app.HomeSettingActivity;
import com.norrerel.app.MainHomeActivity;
import com.norrerel.app.SettingsActivity;
import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.app.bookmark.BookmarkActivity;
import com.norrerel.app.user.LoginActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.ActionManager;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.DataCleanManager;
import com.norrerel.core.utils.QLStringUtils;
import com.norrerel.core.utils.QLSystemParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class JSHandler {

    public static final String URL_HEADER = "qlweb://core?data=";
    /**
     * Request code for the image picker that uploadImage starts on the fragment; a result carrying
     * this code belongs to that pick.
     */
    public static final int REQUEST_IMAGE = 30001;
    private Activity activity;
    private FragmentWebView fragment;
    public WebView webView;
    /**
     * Set by uploadImage and read by uploadPickedImage, so only one upload is pending at a time;
     * calling uploadImage again before the result arrives overwrites both values.
     */
    private boolean uploadEncryption;
    private String uploadCallback;

    public JSHandler(FragmentWebView fragment, WebView webView) {
        // Fragment.getActivity() returns null when the fragment is not attached, and every handler
        // below uses this value.
        activity = fragment.getActivity();
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * Example: the page sends Base64 of
     * "%7B%22method%22%3A%22toastTip%22%2C%22msg%22%3A%22Hi%22%7D", which decodes to
     * {"method":"toastTip","msg":"Hi"} and shows a toast. An unknown method does nothing, while a
     * missing key that a branch needs throws NullPointerException from toString.
     */
    public void execute(String data) {
        byte[] base64bytes = data.getBytes();
        // new String(byte[]) uses the platform default charset; the URL-decode step below then
        // reads the text as UTF-8.
        String jsonData = new String(Base64.decode(base64bytes, Base64.DEFAULT));
        try {
            // If decoding fails, the Base64-decoded text is used as it is.
            jsonData = URLDecoder.decode(jsonData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.e("webview",jsonData);
        Map<String, Object> dataMap = Public.jsonToMap(jsonData);
        String method = dataMap.get("method").toString();
        if ("toastTip".equals(method)) {
            toastTip(dataMap.get("msg").toString());
        }
        else if ("toastError".equals(method)) {
            toastError(dataMap.get("msg").toString());
        }
        else if ("toastSuccess".equals(method)) {
            toastSuccess(dataMap.get("msg").toString());
        }
        else if ("alert".equals(method)) {
            // Only the first three entries of "buttons" are used; see alert.
            alert(dataMap.get("title").toString(), dataMap.get("msg").toString(), (ArrayList<String>) dataMap.get("buttons"), dataMap.get("callback").toString());
        }
        else if ("showMashLoading".equals(method)) {
            showMaskLoading();
        }
        else if ("hideMashLoading".equals(method)) {
            hideMaskLoading();
        }
        else if ("saveValueByKey".equals(method)) {
            saveValueByKey(dataMap.get("key").toString(), dataMap.get("value").toString());
        }
        else if ("getValueByKey".equals(method)) {
            getValueByKey(dataMap.get("key").toString(), dataMap.get("callback").toString());
        }
        else if ("openPage".equals(method)) {
            // "extras" is optional and becomes "" when absent.
            openPage(dataMap.get("url").toString(), dataMap.get("title").toString(), dataMap.get("requestCode").toString(), dataMap.containsKey("extras") ? dataMap.get("extras").toString() : "");
        }
        else if ("setPageResult".equals(method)) {
            // Parsing as a double and truncating lets "5" and "5.0" both become the string "5".
            setPageResult(((int)Double.parseDouble(dataMap.get("requestCode").toString())) + "", dataMap.get("data").toString());
        }
        else if ("closePage".equals(method)) {
            closePage();
        }
        else if ("toRootPage".equals(method)) {
            toRootPage();
        }
        else if ("clearCache".equals(method)) {
            clearCache();
        }
        else if ("uploadImage".equals(method)) {
            // Boolean.parseBoolean is true only for "true", ignoring case; any other text gives
            // false.
            uploadImage(Boolean.parseBoolean(dataMap.get("encryption").toString()), dataMap.get("callback").toString());
        }
        else if ("getDevVersion".equals(method)) {
            getDevVersion(dataMap.get("callback").toString());
        }
        else if ("getDevStrVersion".equals(method)) {
            getDevStrVersion(dataMap.get("callback").toString());
        }
        else if ("connectHttp".equals(method)) {
            // "cookie" is optional and stays null when the key is absent or its value is null.
            String cookie = dataMap.get("cookie") == null ? null : dataMap.get("cookie").toString();
            connectHttp(dataMap.get("url").toString(), cookie, dataMap.get("params").toString(), dataMap.get("callback").toString());
        }
        else if ("openPhotos".equals(method)) {
            // "index" is truncated the same way as requestCode, so 2.0 becomes 2.
            openPhotos(dataMap.get("title").toString(), dataMap.get("urls").toString(), (int)Double.parseDouble(dataMap.get("index").toString()), Boolean.parseBoolean(dataMap.get("encryption").toString()), dataMap.get("encryption").toString());
        }
        else if ("sendText".equals(method)) {
            sendText(dataMap.get("str").toString(), dataMap.get("callback").toString());
        }
        else if ("playVideo".equals(method)) {
            playVideo(dataMap.get("url").toString(), dataMap.get("title").toString());
        }
        else if ("setCookie".equals(method)) {
            setCookie(activity, dataMap.get("url").toString(), dataMap.get("cookie").toString());
        }else if("toHistory".equals(method)){
            // This screen and HomeSetting below are started for a result with request code 0;
            // Settings and Login are started without a result.
            Intent intent= new Intent(activity, BookmarkActivity.class);
            activity.startActivityForResult(intent,0);
        }
        else if("toSetting".equals(method)){
            Intent intent= new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
        }else if("toLogin".equals(method)){
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        }
        else if("getHistory".equals(method)){
            getHistory(dataMap.get("callback").toString());
        }else if ("toHomeSetting".equals(method)){
            Intent intent= new Intent(activity, HomeSettingActivity.class);
            activity.startActivityForResult(intent,0);
        }

    }

    private void toastTip(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void toastError(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void toastSuccess(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Buttons map by position, not by meaning: the first becomes the negative button, the second
     * the neutral one, and the third the positive one. The callback receives 0, 1 or 2 to match.
     * Any further entries are skipped, and an empty list shows a dialog with no buttons.
     */
    private void alert(String title, String msg, ArrayList<String> buttons, final String callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg);
        int position = 0;
        for (String button : buttons) {
            if (position == 0) {
                builder.setNegativeButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback name is pasted verbatim into a javascript: URL, so it must
                        // be a callable expression in the page.
                        webView.loadUrl("javascript:" + callback + "(0)");
                    }
                });
            } else if (position == 1) {
                builder.setNeutralButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl("javascript:" + callback + "(1)");
                    }
                });
            } else if (position == 2) {
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl("javascript:" + callback + "(2)");
                    }
                });
            }
            position++;
        }
        builder.show();
    }

    public void saveValueByKey(String key, String value) {
        Public.getSp(activity).put(key, value);
    }

    public void getValueByKey(String key, String callback) {
        // Example: a stored value abc is sent through Gson as the quoted literal, giving
        // callback("abc"); an empty "userInfo" becomes the string "{}", not an object.
        String value = Public.getSp(activity).get(key, "");
        if(QLStringUtils.isEmpty(value) && "userInfo".equals(key)) {
            value = "{}";
        }
        webView.loadUrl("javascript:" + callback + "(" + Public.getGson().toJson(value) + ");");
    }

    /**
     * There are three paths. A URL without Public.HOST_H5 goes to an external browser chooser when
     * the "otherPlayer" flag is set. The exact string "-1" hands the URL back to the caller with
     * result code 20002 and closes this page. Any other requestCode opens WebViewActivity and
     * waits for its result.
     */
    public void openPage(String url, String title, String requestCode, String extras) {
        if (!url.contains(Public.HOST_H5) && Public.getSp(activity).getBoolean("otherPlayer")) {
            Intent intent = new Intent();
            //Intent 的 action 是打开浏览器的动作
            intent.setAction(Intent.ACTION_VIEW);
            //设置打开的地址
            intent.setData(Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, "请选择一款浏览器"));
        } else {
            if (requestCode.equals("-1")) {
                Intent intent = new Intent();
                intent.putExtra("url", url);
                activity.setResult(20002, intent);
                activity.finish();
            } else {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.putExtra("extras", extras);
                intent.putExtra("requestCode", requestCode);
                // A non-numeric requestCode throws NumberFormatException here; "3.0" becomes 3.
                int rc = (int) Double.parseDouble(requestCode);
                activity.startActivityForResult(intent, rc);
            }
        }
    }

    /**
     * This only records the result; the caller receives it when the page finishes, for example
     * through closePage.
     */
    public void setPageResult(String requestCode, String data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        intent.putExtra("requestCode", requestCode);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    public void closePage() {
        activity.finish();
    }

    public void showMaskLoading() {
        fragment.showMaskLoading();
    }

    public void hideMaskLoading() {
        fragment.hideMaskLoading();
    }

    /**
     * Clears the external cache and the app's internal cache directory, then shows a completion
     * toast.
     */
    public void clearCache() {
        DataCleanManager.cleanExternalCache(activity);
        DataCleanManager.cleanCustomCache(activity.getCacheDir().getAbsolutePath());
        toastTip("清理完成");
    }

    public void playVideo(String url, String title) {
        // Delegates with a null first argument.
        playVideo(null,url,title);
    }

    public void playVideo(String param,String url,String title){
        if(Public.getSp(activity).get("otherPlayer",false)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri pathUrl = Uri.parse(url);
            intent.setDataAndType(pathUrl,"video/*");
            activity.startActivity(intent);
        } else {
            ActionManager.openUrl(activity, title, url);
        }
    }

    public void uploadImage(boolean encryption, String callback) {
        uploadEncryption = encryption;
        uploadCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The result is started from the fragment, so it is delivered to the fragment's
        // onActivityResult, not the activity's.
        fragment.startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * The image picked for uploadImage goes to the server; its answer goes to the callback.
     */
    public void uploadPickedImage(Uri uri) {
        // Request body: the whole image as unwrapped Base64, the stored encryption flag, and the
        // user token when there is one.
        Map<String, Object> map = new HashMap<>();
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // The whole image is buffered in memory, and the Base64 text is about a third larger
            // than the raw bytes.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            map.put("image", Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A read failure is reported like a network failure: the callback receives an empty
            // string.
            webView.loadUrl("javascript:" + uploadCallback + "('');");
            return;
        }
        map.put("encryption", uploadEncryption);
        String token = UserManager.getInstance(activity).getToken();
        if (token != null) map.put("token", token);
        Public.doPost(Public.HOST + "/upload/image", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                webView.loadUrl("javascript:" + uploadCallback + "('');");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // response.body().string() reads and consumes the body, so it can be read only
                // once.
                webView.loadUrl("javascript:" + uploadCallback + "('" + response.body().string() + "');");
            }
        });
    }

    public void getDevVersion(String callback) {
        // The numeric version code is passed to the page as a quoted string.
        webView.loadUrl("javascript:" + callback + "('" + QLSystemParams.getInstance(activity).getAppVersionCode() + "');");
    }

    public void getDevStrVersion(String callback) {
        String version = QLSystemParams.getInstance(activity).getAppVersion();
        System.out.print(version);
        webView.loadUrl("javascript:" + callback + "('" + version + "');");
    }

    public void getHistory(String callback){
        // When nobody is logged in, no callback is made at all.
        if(UserManager.getInstance(activity).isLoginUser()){
            // Returns the current user's 20 bookmarks with the highest ids, newest first,
            // serialized by Gson.
            List<Bookmark> result= LitePal.where("userId = ?",UserManager.getInstance(activity).getUserId()+"").order("id desc").limit(20).find(Bookmark.class);
            webView.loadUrl("javascript:" + callback + "('" + Public.getGson().toJson(result) + "');");
        }
    }

    /**
     * "params" and "callback" travel as arguments to Public.doGet. The response body is sent back
     * as UTF-8 Base64 without line breaks, so only Base64 characters appear inside the
     * single-quoted argument; the page must decode it. A failure or an exception while reading
     * gives ''.
     */
    public void connectHttp(String requrl,String cookie,String params, final String callback) {
        System.out.println(requrl);
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        args.put("callback", callback);
        Public.doGet(requrl, args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                webView.loadUrl("javascript:" + callback + "('');");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    byte[] urlbyte = result.getBytes("UTF-8");
                    String str = new String(Base64.encode(urlbyte, Base64.NO_WRAP));
                    String data = callback + "('" + str + "');";
                    doCallback(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:" + callback + "('');");
                }
            }
        });
    }

    /**
     * data is a bare statement such as cb('...'); and needs no "javascript:" prefix. From KitKat
     * on it runs through evaluateJavascript, whose result is ignored; older versions fall back to
     * loadUrl.
     */
    public void doCallback(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(data, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + data);
        }
    }

    public void openPhotos(String title, String urls, int index, boolean encryption, String extra) {
        // urls is a comma-separated list, and only the entry at index is opened, in an external
        // image viewer; an index outside the list throws IndexOutOfBoundsException.
        String[] imgs = urls.split(",");
        ArrayList<String> resultUrls = new ArrayList<>();
        for (String url : imgs) {
            resultUrls.add(url);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(resultUrls.get(index)), "image/*");
        activity.startActivity(intent);
    }

    public void sendText(String str, String callback) {
        // Opens the system share flow with the text as plain text.
        Intent send = new Intent();
        send.setAction(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, str);
        send.setType("text/plain");
        activity.startActivity(send);
    }

    public void setCookie(Context context, String url, String cookie) {
        try {
            com.github.snowdream.android.util.Log.d("Nat: webView.syncCookie.url", url);
            // createInstance must run before CookieSyncManager.getInstance() below, which throws
            // IllegalStateException otherwise.
            CookieSyncManager.createInstance(context);  // create webkit init
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String oldCookie = cookieManager.getCookie(url);
            // Only cookie lengths are logged, never their contents.
            if (oldCookie != null) {
                // 只记录长度，不输出 cookie 内容
                com.github.snowdream.android.util.Log.d("Nat: webView.syncCookieOutter.oldCookie", "length=" + oldCookie.length());
            }
            // Concatenating with "" turns a null cookie into the text "null".
            cookieManager.setCookie(url, "" + cookie);
            // save
            CookieSyncManager.getInstance().sync();
            String newCookie = cookieManager.getCookie(url);
            if (newCookie != null) {
                com.github.snowdream.android.util.Log.d("Nat: webView.syncCookie.newCookie", "length=" + newCookie.length());
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the page gets no signal that it failed.
            com.github.snowdream.android.util.Log.e("Nat: webView.syncCookie failed", e.toString());
        }
    }

    public void toRootPage(){
        Intent intent = new Intent(activity, MainHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainHomeActivity and
        // delivers the intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
