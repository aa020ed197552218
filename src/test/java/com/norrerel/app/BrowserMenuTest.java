/*
 * Exercises the browser's menu actions on a page: saving a bookmark, sending a report to the test
 * server, choosing a home page through the in-page qlweb link, and the overlay and script run
 * around page loads once the night preference is written. Dialogs are read back through
 * ShadowDialog, and saved data through LitePal or the server's record of reports.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.app.web.FavEditDialog;
import com.norrerel.app.web.ReportDialog;
import com.norrerel.app.web.WebViewActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest extends AppTest {

    @Test
    public void addBookmarkSavesTheEditedValues() {
        WebViewActivity page = openPage("https://news.example.com/");
        // The received title and the page URL prefill the bookmark dialog; the edited name is what
        // gets saved, so the lookup is by that name.
        web(page).getWebChromeClient().onReceivedTitle(page.fragmentWebView.webView, "新闻首页");
        page.findViewById(R.id.action_fav).performClick();
        FavEditDialog dialog = (FavEditDialog) ShadowDialog.getLatestDialog();
        assertEquals("新闻首页", dialog.text_name.getText().toString());
        assertEquals("https://news.example.com/", dialog.text_address.getText().toString());
        dialog.text_name.setText("我的新闻");
        dialog.btn_save.performClick();
        List<Bookmark> saved = LitePal.where("name = ?", "我的新闻").find(Bookmark.class);
        assertEquals("https://news.example.com/", saved.get(0).getUrl());
    }

    @Test
    public void reportPostsNameContentAndUrl() throws Exception {
        WebViewActivity page = openPage("https://news.example.com/");
        web(page).getWebChromeClient().onReceivedTitle(page.fragmentWebView.webView, "新闻首页");
        page.findViewById(R.id.action_report).performClick();
        ReportDialog dialog = (ReportDialog) ShadowDialog.getLatestDialog();
        assertEquals("新闻首页", dialog.textViewName.getText().toString());
        dialog.textContent.setText("广告太多");
        // The report count is taken first so the new report is found at that index, whatever
        // earlier requests posted.
        int before = server.reports.size();
        dialog.btnSubmit.performClick();
        // The post is asynchronous; the confirmation toast marks when the server has the report.
        waitFor(() -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> report = server.reports.get(before);
        assertEquals("新闻首页|广告太多|https://news.example.com/", report.get("name") + "|" + report.get("content") + "|" + report.get("url"));
    }

    @Test
    public void homeSettingSetsTheHomeThatTheCallerLoads() {
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        // The qlweb link carries Base64 JSON whose method toHomeSetting opens the home setting
        // screen for a result.
        String data = Base64.encodeToString("{\"method\":\"toHomeSetting\"}".getBytes(), Base64.NO_WRAP);
        web(home).getWebViewClient().shouldOverrideUrlLoading(home.fragmentWebView.webView, "qlweb://core?data=" + data);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        HomeSettingActivity setting = Robolectric.buildActivity(HomeSettingActivity.class, request.intent).setup().get();
        setting.editTextById(R.id.editTextUrl).setText("https://start.example.com/");
        setting.findViewById(R.id.buttonSave).performClick();
        // Feeding the saved result back makes the page load the new home at once, and the home
        // button later returns to it from another page.
        shadowOf(home).receiveResult(request.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertEquals("https://start.example.com/", web(home).getLastLoadedUrl());

        home.fragmentWebView.loadUrl("https://news.example.com/");
        home.buttonHome(null);
        assertEquals("https://start.example.com/", web(home).getLastLoadedUrl());
    }

    @Test
    public void nightModeMasksLoadingPagesAndDarkensFinishedOnes() throws Exception {
        WebViewActivity page = openPage("https://news.example.com/");
        WebView webView = page.fragmentWebView.webView;
        WebViewClient client = web(page).getWebViewClient();
        // With no night value stored, a page start adds no child view to the WebView.
        client.onPageStarted(webView, "https://news.example.com/", null);
        assertEquals(0, webView.getChildCount());

        page.getSharedPreferences("app", 0).edit().putBoolean("night", false).commit();
        // After night is written as false, a page start adds one child view; finishing the load
        // runs night.js as a javascript: URL, and the child is gone within 500 ms of looper time.
        client.onPageStarted(webView, "https://news.example.com/", null);
        assertEquals(1, webView.getChildCount());
        client.onPageFinished(webView, "https://news.example.com/");
        try (InputStream nightJs = page.getAssets().open("night.js")) {
            assertEquals(new String(nightJs.readAllBytes()), web(page).getLastLoadedUrl());
        }
        assertTrue(web(page).getLastLoadedUrl().startsWith("javascript:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, webView.getChildCount());
    }
}
