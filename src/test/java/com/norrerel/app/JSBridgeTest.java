package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;

import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.Public;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest extends AppTest {

    /** A page's qlweb:// link: the JSON, URL-encoded, then base64. */
    private static void link(WebViewActivity page, String json) throws Exception {
        String data = Base64.encodeToString(URLEncoder.encode(json, "utf-8").getBytes(), Base64.NO_WRAP);
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.fragmentWebView.webView, "qlweb://core?data=" + data);
    }

    /** window.qlweb.openNativeAction, as a page's script calls it. */
    private static void bridge(WebViewActivity page, String json) throws Exception {
        Object qlweb = web(page).getJavascriptInterface("qlweb");
        Method method = qlweb.getClass().getMethod("openNativeAction", String.class);
        method.setAccessible(true);
        method.invoke(qlweb, Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last(WebViewActivity page) {
        return web(page).getLastLoadedUrl();
    }

    @Test
    public void toastsAlertsMaskAndStoredValues() throws Exception {
        WebViewActivity page = openPage("https://news.example.com/");
        link(page, "{\"method\":\"toastTip\",\"msg\":\"你好 100%\"}");
        assertEquals("你好 100%", ShadowToast.getTextOfLatestToast());
        bridge(page, "{\"method\":\"alert\",\"title\":\"t\",\"msg\":\"m\",\"buttons\":[\"a\",\"b\",\"c\"],\"callback\":\"cb\"}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:cb(2)", last(page));
        bridge(page, "{\"method\":\"showMashLoading\"}");
        View mask = page.fragmentWebView.contentView.findViewById(R.id.maskLoading);
        assertEquals(View.VISIBLE, mask.getVisibility());
        bridge(page, "{\"method\":\"hideMashLoading\"}");
        assertEquals(View.GONE, mask.getVisibility());

        bridge(page, "{\"method\":\"getValueByKey\",\"key\":\"userInfo\",\"callback\":\"cb\"}");
        assertEquals("javascript:cb(\"{}\");", last(page));
        bridge(page, "{\"method\":\"saveValueByKey\",\"key\":\"city\",\"value\":\"北京's\"}");
        bridge(page, "{\"method\":\"getValueByKey\",\"key\":\"city\",\"callback\":\"cb\"}");
        assertEquals("javascript:cb(\"北京\\u0027s\");", last(page));
    }

    @Test
    public void pagesOpenForResultAndHandTheirResultBack() throws Exception {
        WebViewActivity opener = openPage("https://news.example.com/");
        link(opener, "{\"method\":\"openPage\",\"url\":\"https://news.example.com/pick\",\"title\":\"选择\",\"requestCode\":2}");
        ShadowActivity.IntentForResult request = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        assertEquals("", request.intent.getStringExtra("extras"));
        WebViewActivity picker = Robolectric.buildActivity(WebViewActivity.class, request.intent).setup().get();
        link(picker, "{\"method\":\"setPageResult\",\"requestCode\":2,\"data\":\"ok\"}");
        link(picker, "{\"method\":\"closePage\"}");
        assertTrue(picker.isFinishing());
        shadowOf(opener).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("javascript:onPageResult('2','ok');", last(opener));

        WebViewActivity sender = openPage("https://news.example.com/list");
        link(sender, "{\"method\":\"openPage\",\"url\":\"https://news.example.com/item\",\"title\":\"\",\"requestCode\":\"-1\"}");
        assertEquals(20002, shadowOf(sender).getResultCode());
        shadowOf(opener).receiveResult(request.intent, 20002, shadowOf(sender).getResultIntent());
        assertEquals("https://news.example.com/item", last(opener));

        Public.getSp(opener).put("otherPlayer", true);
        link(opener, "{\"method\":\"openPage\",\"url\":\"https://other.example.com/\",\"title\":\"\",\"requestCode\":1}");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(opener).getNextStartedActivity().getAction());
        link(opener, "{\"method\":\"toRootPage\"}");
        Intent root = shadowOf(opener).getNextStartedActivity();
        assertEquals(MainHomeActivity.class.getName(), root.getComponent().getClassName());
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        for (String screen : new String[]{"toHistory", "toSetting", "toLogin", "toHomeSetting"}) {
            link(opener, "{\"method\":\"" + screen + "\"}");
        }
        String[] started = new String[4];
        for (int i = 0; i < 4; i++) {
            started[i] = shadowOf(opener).getNextStartedActivity().getComponent().getShortClassName();
        }
        assertEquals("[.HomeSettingActivity, .user.LoginActivity, .SettingsActivity, .bookmark.BookmarkActivity]", java.util.Arrays.toString(started));
    }

    @Test
    public void deviceNetworkCacheAndCookies() throws Exception {
        WebViewActivity page = openPage("https://news.example.com/");
        bridge(page, "{\"method\":\"getDevVersion\",\"callback\":\"cb\"}");
        assertEquals("javascript:cb('1');", last(page));
        bridge(page, "{\"method\":\"getDevStrVersion\",\"callback\":\"cb\"}");
        assertEquals("javascript:cb('1.0');", last(page));

        bridge(page, "{\"method\":\"connectHttp\",\"url\":\"" + server.url() + "/block/list\",\"params\":\"\",\"callback\":\"cb\"}");
        settle();
        String body = web(page).getLastEvaluatedJavascript().replaceAll("^cb\\('|'\\);$", "");
        assertTrue(new String(Base64.decode(body, Base64.DEFAULT)).contains("ads.example.net"));
        bridge(page, "{\"method\":\"connectHttp\",\"url\":\"http://127.0.0.1:1/x\",\"params\":\"\",\"callback\":\"cb\"}");
        settle();
        assertEquals("javascript:cb('');", last(page));

        File cached = new File(page.getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[]{1});
        bridge(page, "{\"method\":\"clearCache\"}");
        assertFalse(cached.exists());
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        bridge(page, "{\"method\":\"setCookie\",\"url\":\"https://news.example.com\",\"cookie\":\"uid=9\"}");
        assertEquals("uid=9", CookieManager.getInstance().getCookie("https://news.example.com"));
    }

    @Test
    public void photosSharingVideoUploadAndHistory() throws Exception {
        login("lily", "lily123");
        WebViewActivity page = openPage("https://news.example.com/");
        bridge(page, "{\"method\":\"openPhotos\",\"title\":\"\",\"urls\":\"https://img.example.com/1.jpg,https://img.example.com/2.jpg\",\"index\":1,\"encryption\":false}");
        assertEquals("https://img.example.com/2.jpg", shadowOf(page).getNextStartedActivity().getDataString());
        bridge(page, "{\"method\":\"sendText\",\"str\":\"看看这个\",\"callback\":\"cb\"}");
        assertEquals("看看这个", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        bridge(page, "{\"method\":\"playVideo\",\"url\":\"https://video.example.com/v.mp4\",\"title\":\"视频\"}");
        Intent inApp = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://video.example.com/v.mp4", inApp.getStringExtra("url"));
        Public.getSp(page).put("otherPlayer", true);
        bridge(page, "{\"method\":\"playVideo\",\"url\":\"https://video.example.com/v.mp4\",\"title\":\"视频\"}");
        assertEquals("video/*", shadowOf(page).getNextStartedActivity().getType());

        bridge(page, "{\"method\":\"uploadImage\",\"encryption\":true,\"callback\":\"up\"}");
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        File image = new File(page.getCacheDir(), "photo.jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
        assertTrue(last(page), last(page).matches("javascript:up\\('\\{.*\"encryption\":true.*\"success\":true.*'\\);"));

        finishPage(page, "https://shop.example.com/");
        bridge(page, "{\"method\":\"getHistory\",\"callback\":\"cb\"}");
        assertTrue(last(page).startsWith("javascript:cb('[{") && last(page).contains("https://shop.example.com/"));
    }
}
