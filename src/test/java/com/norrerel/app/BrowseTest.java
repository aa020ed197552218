/*
 * Drives the browser page through its WebView callbacks and buttons: opening sites and URLs,
 * progress and link handling, history buttons and edge swipes, the offline error view, full-screen
 * video, handing downloads and special links to other apps, and cookies passed in the launch
 * extras. The WebView is a Robolectric shadow, so each check reads what the page asked of it, such
 * as the last loaded URL or counts of back, forward and reload calls.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norrerel.app.web.FragmentWebView;
import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.ActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    @Test
    public void openUrlShowsThePageAndLinksLoadInPlace() {
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        // openSite builds a detail URL from the id, so 42 becomes detail_42.html under the site
        // host, passed on as the url extra.
        ActionManager.openSite(home, "42");
        assertEquals("https://www.site.example/detail_42.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        ActionManager.openUrl(home, "新闻", "https://news.example.com/a");
        // The started intent is replayed into a real WebViewActivity: the given title becomes the
        // activity title, while the title bar text shows the URL.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("新闻", page.getTitle());
        assertEquals("https://news.example.com/a", ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString());

        ShadowWebView web = web(page);
        WebView webView = page.fragmentWebView.webView;
        // Progress 40 is shown as the text 40%.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals("40%", ((TextView) page.findViewById(R.id.textView_loading_msg_sub)).getText().toString());
        // Pages are set never to load http content inside https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WebViewClient client = web.getWebViewClient();
        String before = web.getLastLoadedUrl();
        // A mailto link is reported as handled without loading anything, so the last loaded URL
        // stays the same.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        assertEquals(before, web.getLastLoadedUrl());
        // An ordinary https link is loaded in the same WebView and recorded as the fragment's
        // current URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example.com/b"));
        assertEquals("https://news.example.com/b", web.getLastLoadedUrl());
        assertEquals("https://news.example.com/b", page.fragmentWebView.currentUrl);

        // Two history entries let both back and forward act; each button then calls the WebView
        // exactly once.
        web.pushEntryToHistory("https://news.example.com/a");
        web.pushEntryToHistory("https://news.example.com/b");
        page.buttonBack(null);
        page.buttonForward(null);
        page.buttonRefresh(null);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void edgeSwipesGoBackAndATouchClosesTheMenu() {
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        FragmentWebView fragment = home.fragmentWebView;
        web(home).pushEntryToHistory("https://news.example.com/a");
        web(home).pushEntryToHistory("https://news.example.com/b");
        // With the menu open, a touch down away from the edge is consumed and only closes the
        // menu.
        home.buttonMenu(null);
        assertTrue(fragment.onTouchListener.onTouch(fragment.webView, touch(MotionEvent.ACTION_DOWN, 300)));
        assertEquals(View.GONE, home.layoutMenu.getVisibility());

        // Distances go through dip2px so the swipe is the same in dp on any density: it starts 10
        // dp from the left edge and moves 80 dp right.
        int x = Public.dip2px(home, 10);
        fragment.onTouchListener.onTouch(fragment.webView, touch(MotionEvent.ACTION_DOWN, x));
        fragment.onTouchListener.onTouch(fragment.webView, touch(MotionEvent.ACTION_MOVE, x + Public.dip2px(home, 80)));
        // layout_scroll_1 shows while dragging; lifting the finger hides it and triggers one
        // go-back.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_scroll_1).getVisibility());
        fragment.onTouchListener.onTouch(fragment.webView, touch(MotionEvent.ACTION_UP, x + Public.dip2px(home, 80)));
        assertEquals(View.GONE, home.findViewById(R.id.layout_scroll_1).getVisibility());
        assertEquals(1, web(home).getGoBackInvocations());
    }

    private static MotionEvent touch(int action, float x) {
        // Builds an event at y 100 with zero down and event times and no meta state; only the
        // action and x vary.
        return MotionEvent.obtain(0, 0, action, x, 100, 0);
    }

    @Test
    public void noNetworkShowsTheErrorViewWhoseTextReloads() {
        WebViewActivity page = openPage("https://news.example.com/a");
        ConnectivityManager manager = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Clearing the active network makes the next load show the error mask instead; the
        // original network info is kept so it can be restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        page.fragmentWebView.loadUrl("https://news.example.com/b");
        View mask = page.findViewById(R.id.maskNodata);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals("加载失败！可能是网络异常，点击重新加载！", ((TextView) mask.findViewById(R.id.textView)).getText().toString());

        // Tapping the text while still offline does not reload; after the network is restored,
        // tapping the image hides the mask and reloads once.
        mask.findViewById(R.id.textView).performClick();
        assertEquals(0, web(page).getReloadInvocations());
        shadowOf(manager).setActiveNetworkInfo(network);
        mask.findViewById(R.id.imageView).performClick();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(1, web(page).getReloadInvocations());
    }

    @Test
    public void fullScreenVideoHidesTheBarsAndRestoresThem() {
        WebViewActivity page = openPage("https://video.example.com/");
        WebChromeClient chrome = web(page).getWebChromeClient();
        // An empty callback is enough because only layout visibility is checked: both bars hide
        // and the video container shows, then hiding the custom view reverses all three.
        chrome.onShowCustomView(new View(page), () -> { });
        assertEquals(View.GONE, page.findViewById(R.id.layoutTop).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layoutBottom).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.flVideoContainer).getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutTop).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutBottom).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.flVideoContainer).getVisibility());
    }

    @Test
    public void downloadsThunderLinksAndTheSystemBrowserGoToOtherApps() {
        WebViewActivity page = openPage("https://files.example.com/");
        // A download is not fetched by the app but handed on as a VIEW intent for the file URL.
        web(page).getDownloadListener().onDownloadStart("https://files.example.com/a.zip", "", "", "application/zip", 10);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://files.example.com/a.zip", view.getDataString());

        String thunder = "thunder://QUFodHRw";
        // A thunder link brings up a prompt while the package it needs is missing; once that
        // package is installed, the same link is started as an intent carrying the link as its
        // data.
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.fragmentWebView.webView, thunder);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先安装手机迅雷", shadowOf(prompt).getMessage().toString());
        PackageInfo xunlei = new PackageInfo();
        xunlei.packageName = "com.xunlei.downloadprovider";
        shadowOf(page.getPackageManager()).installPackage(xunlei);
        web(page).getWebViewClient().shouldOverrideUrlLoading(page.fragmentWebView.webView, thunder);
        assertEquals(thunder, shadowOf(page).getNextStartedActivity().getDataString());

        // openUrlWithSystem wraps a VIEW intent for the URL in a chooser, so the user picks which
        // app opens it.
        ActionManager.openUrlWithSystem(page, "https://files.example.com/");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://files.example.com/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void cookiesFromTheExtrasAreSetBeforeLoading() {
        // The extras are Base64 JSON: cookieHost names the site, and every name-value pair in
        // every object of cookies is set for that host, three here across two objects.
        String json = "{\"cookieHost\":\"https://shop.example.com\",\"cookies\":[{\"member\":\"m-7731\",\"theme\":\"dark\"},{\"region\":\"eu-west\"}]}";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://shop.example.com/cart")
                .putExtra("extras", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // CookieManager returns all pairs joined in one string, so each is checked by containment
        // rather than by order.
        String cookies = CookieManager.getInstance().getCookie("https://shop.example.com");
        for (String cookie : new String[]{"member=m-7731", "theme=dark", "region=eu-west"}) {
            assertTrue(cookies, cookies.contains(cookie));
        }
    }
}
