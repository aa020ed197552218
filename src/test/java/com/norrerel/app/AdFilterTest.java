/*
 * Checks ad blocking end to end against the local test server: which web requests get intercepted,
 * how the server list, the user's own picks and the two switches choose the active list, and how
 * the settings screens store picks locally for ordinary users but send them to the server for the
 * admin. Each test starts from the statics AppTest resets, and asynchronous results are awaited
 * with waitFor.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ListView;

import com.norrerel.app.bookmark.ADBlockItem;
import com.norrerel.app.web.ADAllActivity;
import com.norrerel.app.web.ADFilterTool;
import com.norrerel.app.web.ADSettingActivity;
import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.Public;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdFilterTest extends AppTest {

    /**
     * Feeds one GET through the page's WebViewClient as a subresource request that is not a
     * redirect and has no user gesture; a non-null response means the request was intercepted,
     * null means it loads normally.
     */
    private static WebResourceResponse request(WebViewActivity page, String url) {
        return web(page).getWebViewClient().shouldInterceptRequest(page.fragmentWebView.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void requestsOnTheBlockListAreBlockedAndThirdPartyHostsCollected() throws Exception {
        WebViewActivity page = startWithBlockList();
        // ads.example.net is on the loaded list, so it is intercepted; a host under the page's own
        // root example.com passes and is not recorded.
        assertNotNull(request(page, "https://ads.example.net/banner.png"));
        assertNull(request(page, "https://news.example.com/logo.png"));
        assertNull(request(page, "https://cdn.other.com/lib.js"));
        // Only third-party root hosts are kept: ads.example.net reduces to example.net and
        // cdn.other.com to other.com; a TreeSet sorts the keys so the comparison does not depend
        // on map order.
        assertEquals("[example.net, other.com]", new java.util.TreeSet<>(page.fragmentWebView.hostMap.keySet()).toString());

        // With the sampleJs flag on, the same other.com script that passed above is now
        // intercepted; commit writes the flag synchronously so the very next request sees it.
        page.getSharedPreferences("app", 0).edit().putBoolean("sampleJs", true).commit();
        assertNotNull(request(page, "https://cdn.other.com/lib.js"));
    }

    @Test
    public void hasAdFollowsTheModeAndTheSwitch() {
        Context context = RuntimeEnvironment.getApplication();
        // The two lists differ on purpose: the server list names ads.example.net and the saved
        // pick names other.com, so each mode's answers show which list it used.
        ADFilterTool.adUrls = Public.jsonToList("[{\"url\":\"ads.example.net\"}]");
        ADBlockItem picked = new ADBlockItem();
        picked.setUrl("other.com");
        picked.save();
        ADFilterTool.resetAdMapMe();
        ADFilterTool tool = new ADFilterTool();
        // With the stored defaults only the server list applies: the ads host matches and the
        // picked host does not.
        assertTrue(tool.hasAd(context, "news.example.com", "https://ads.example.net/a.png"));
        assertFalse(tool.hasAd(context, "news.example.com", "https://cdn.other.com/a.png"));

        // Turning on custom filtering swaps to the user's picks, reversing both answers.
        Public.getSp(context).put("blockAdCustom", true);
        assertFalse(tool.hasAd(context, "news.example.com", "https://ads.example.net/a.png"));
        assertTrue(tool.hasAd(context, "news.example.com", "https://cdn.other.com/a.png"));

        // With blockAd off nothing is blocked, not even a picked host.
        Public.getSp(context).put("blockAd", false);
        assertFalse(tool.hasAd(context, "news.example.com", "https://cdn.other.com/a.png"));
    }

    @Test
    public void rootHostIsTheLastTwoLabels() {
        // a.b.example.com keeps its last two labels, example.com; a URL with no host, or a null
        // URL, gives null.
        assertEquals("example.com", Public.getRootHost("https://a.b.example.com/x?y=1"));
        assertEquals("example.com", Public.getRootHost("http://example.com"));
        assertNull(Public.getRootHost("about:blank"));
        assertNull(Public.getRootHost(null));
    }

    /** The launcher loads the server's block list; then a page is opened. */
    private static WebViewActivity startWithBlockList() throws Exception {
        Robolectric.buildActivity(MainHomeActivity.class).setup();
        // waitFor stops after about 500 rounds of 10 ms even if the list never arrives, so a
        // failed download shows up as a later assertion failure rather than a hang.
        waitFor(() -> !ADFilterTool.adMap.isEmpty());
        return openPage("https://news.example.com/");
    }

    /** Opens the ad settings from the browser menu of a page that asked for other.com and ads.example.net while loading. */
    private ADSettingActivity openAdSettings(WebViewActivity home) throws Exception {
        // Requests made between onPageStarted and onPageFinished give the settings screen the
        // hosts it offers for picking.
        web(home).getWebViewClient().onPageStarted(home.fragmentWebView.webView, "https://news.example.com/", null);
        request(home, "https://cdn.other.com/a.png");
        request(home, "https://ads.example.net/b.png");
        web(home).getWebViewClient().onPageFinished(home.fragmentWebView.webView, "https://news.example.com/");
        home.findViewById(R.id.action_adsetting).performClick();
        // The settings screen is started for a result, and its main host extra is the page's root
        // host: example.com for news.example.com.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("example.com", intent.getStringExtra(ADSettingActivity.EXTRA_HOST_MAIN));
        ADSettingActivity settings = Robolectric.buildActivity(ADSettingActivity.class, intent).setup().get();
        // Idling the main looper runs the work the screen posted during setup, so it has finished
        // before the caller reads the list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void userPicksAreStoredLocallyAndTheBrowserReloads() throws Exception {
        // An ordinary user, whose submitted picks are stored only in the local database.
        login("lily", "lily123");
        WebViewActivity home = startWithBlockList();
        ADSettingActivity settings = openAdSettings(home);
        ListView list = settings.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter order is not fixed, so the index of other.com is looked up rather than
        // assumed.
        int other = ((ADBlockItem) list.getAdapter().getItem(0)).getUrl().equals("other.com") ? 0 : 1;
        shadowOf(list).performItemClick(other);
        // While custom filtering is off, a click only shows this toast and the item stays
        // unchecked, with check 0.
        assertEquals("启用过滤且开启自定义过滤才能编辑", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ADBlockItem) list.getAdapter().getItem(other)).getCheck());

        // Turning custom filtering on first makes the same click select the item.
        settings.findViewById(R.id.layoutBlockCustom).performClick();
        shadowOf(list).performItemClick(other);
        shadowOf(settings).clickMenuItem(R.id.action_submit);
        assertEquals(1, LitePal.where("url = ?", "other.com").find(ADBlockItem.class).size());
        // Submit ends with result code 20001, and handing that code back to the page makes it
        // reload exactly once.
        assertEquals(20001, shadowOf(settings).getResultCode());
        // The result is delivered by hand because the settings activity was built separately from
        // the page.
        shadowOf(home).receiveResult(new Intent(home, ADSettingActivity.class), 20001, null);
        assertEquals(1, web(home).getReloadInvocations());
    }

    @Test
    public void adminPicksAlsoGoToTheServerAndTheAdminListDeletes() throws Exception {
        // The admin account, whose picks are also sent to the server and who can open the full
        // list.
        login("admin", "admin123");
        WebViewActivity home = startWithBlockList();
        ADSettingActivity settings = openAdSettings(home);
        settings.findViewById(R.id.layoutBlockCustom).performClick();
        ListView list = settings.findViewById(R.id.listView);
        int other = ((ADBlockItem) list.getAdapter().getItem(0)).getUrl().equals("other.com") ? 0 : 1;
        shadowOf(list).performItemClick(other);
        // Reset clears the selection, shown by check returning to 0, so the item is picked again
        // before submitting.
        settings.findViewById(R.id.textViewReset).performClick();
        assertEquals(0, ((ADBlockItem) list.getAdapter().getItem(other)).getCheck());
        shadowOf(list).performItemClick(other);
        shadowOf(settings).clickMenuItem(R.id.action_submit);
        // The admin's submit reaches the server, and the refreshed block list gains other.com
        // while keeping the existing ads.example.net.
        waitFor(() -> ADFilterTool.adMap.containsKey("other.com"));
        assertTrue(ADFilterTool.adMap.containsKey("ads.example.net"));

        // A page that asked for no other host: the admin has nothing to send and the screen closes.
        WebViewActivity plain = openPage("https://plain.example.com/");
        plain.findViewById(R.id.action_adsetting).performClick();
        ADSettingActivity empty = Robolectric.buildActivity(ADSettingActivity.class, shadowOf(plain).getNextStartedActivityForResult().intent).setup().get();
        // With no third-party host recorded there is nothing to send, yet submit still sets 20001
        // and closes the screen.
        shadowOf(empty).clickMenuItem(R.id.action_submit);
        assertEquals(20001, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.buttonAllAd).getVisibility());
        settings.findViewById(R.id.buttonAllAd).performClick();
        ADAllActivity all = Robolectric.buildActivity(ADAllActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView allList = all.findViewById(R.id.listView);
        // The full list loads from the server asynchronously; three entries are expected once it
        // arrives, each a map with a url key.
        waitFor(() -> allList.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            if (((Map<?, ?>) allList.getAdapter().getItem(i)).get("url").equals("other.com")) {
                shadowOf(allList).performItemClick(i);
            }
        }
        // Submitting with other.com selected deletes it on the server, leaving two entries and
        // dropping it from the block list.
        shadowOf(all).clickMenuItem(R.id.action_submit);
        waitFor(() -> allList.getAdapter().getCount() == 2 && !ADFilterTool.adMap.containsKey("other.com"));
        // Repeated because waitFor returns even when its condition never held.
        assertEquals(2, allList.getAdapter().getCount());
        assertFalse(ADFilterTool.adMap.containsKey("other.com"));
    }
}
