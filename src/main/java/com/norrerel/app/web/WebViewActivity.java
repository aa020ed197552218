/*
 * Hosts one FragmentWebView and wires the browser controls around it: a title line, back, forward,
 * home and refresh buttons, and a pop-up menu for history, favourites, reports, ad settings and
 * settings. onCreate configures the fragment from the intent before attaching it. The fragment
 * reports page events back through the listener methods. onActivityResult turns results from child
 * screens into a page load, a reload or a JavaScript call into the page. Subclasses change only
 * the first page, by overriding startUrl.
 */
package com.norrerel.app.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norrerel.app.HomeSettingActivity;
import com.norrerel.app.R;
import com.norrerel.app.SettingsActivity;
import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.app.bookmark.BookmarkActivity;
import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A browser screen: FragmentWebView on the extras url, title, extras and requestCode, with the
 * bottom bar and the browser menu (layoutMenu).
 */
public class WebViewActivity extends BaseAppCompatActivity implements FragmentWebView.FragmentWebViewListener {
    public View layoutMenu;
    public FragmentWebView fragmentWebView;
    private FavEditDialog favEditDialog;
    private ReportDialog reportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        layoutMenu = viewById(R.id.layoutMenu);
        if (getIntent().hasExtra("title"))
            setTitle(getIntent().getStringExtra("title"));

        // Every field is set before the fragment is added; commitNow attaches it synchronously, so
        // fragmentWebView is usable as soon as onCreate returns.
        fragmentWebView = new FragmentWebView();
        fragmentWebView.url = startUrl();
        fragmentWebView.extras = getIntent().getStringExtra("extras");
        fragmentWebView.requestCode = getIntent().getStringExtra("requestCode");
        fragmentWebView.listener = this;
        getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragmentWebView).commitNow();
    }

    /**
     * Defaults to the url extra, which is null when the caller sent none; MainHomeActivity
     * overrides it with the home page.
     */
    protected String startUrl() {
        return getIntent().getStringExtra("url");
    }

    public void refresh() {
        fragmentWebView.refresh();
    }

    public void hideMenuLayout() {
        layoutMenu.setVisibility(View.GONE);
    }

    /**
     * Reads the current home setting on each press, so a change made in HomeSettingActivity
     * applies next time; LockMask also calls this with null on MainHomeActivity when switching
     * into guest mode.
     */
    public void buttonHome(View view) {
        hideMenuLayout();
        fragmentWebView.loadUrl(HomeSettingActivity.getHomeUrl(this));
    }

    /**
     * Does nothing at the start of history rather than leaving the screen.
     */
    public void buttonBack(View view) {
        if (fragmentWebView.canGoBack())
            fragmentWebView.goBack();
    }

    public void buttonForward(View view) {
        if (fragmentWebView.canGoForward())
            fragmentWebView.goForward();
    }

    public void buttonRefresh(View view) {
        refresh();
    }

    /**
     * Toggles the menu; page loads, the home button and each menu item hide it again.
     */
    public void buttonMenu(View view) {
        layoutMenu.setVisibility(layoutMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void buttonMenuItem(View view) {
        hideMenuLayout();
        int id = view.getId();
        if (id == R.id.action_history) {
            startActivityForResult(new Intent(this, BookmarkActivity.class), 0);
        } else if (id == R.id.action_fav) {
            showFavEditDialog();
        } else if (id == R.id.action_report) {
            showReportDialog();
        } else if (id == R.id.action_adsetting) {
            Intent intent = new Intent(this, ADSettingActivity.class);
            // The hosts this page has seen go as a JSON array of hostMap keys, with the current
            // page's root host, such as example.com, for the ad settings screen to list.
            intent.putExtra(ADSettingActivity.EXTRA_HOSTS, Public.getGson().toJson(new ArrayList<>(fragmentWebView.hostMap.keySet())));
            intent.putExtra(ADSettingActivity.EXTRA_HOST_MAIN, Public.getRootHost(fragmentWebView.currentUrl));
            startActivityForResult(intent, 0);
        } else if (id == R.id.action_setting) {
            toActivity(SettingsActivity.class);
        }
    }

    private void showFavEditDialog() {
        favEditDialog = new FavEditDialog(this, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite is saved locally with the guest flag and user id current at that
                // moment, taking name and url from the dialog so the user's edits are kept.
                Bookmark bookmark = new Bookmark();
                bookmark.setName(favEditDialog.text_name.getText().toString());
                bookmark.setUrl(favEditDialog.text_address.getText().toString());
                bookmark.setGuest(Public.isGuest ? 1 : 0);
                bookmark.setCreateTime(new Date());
                bookmark.setUserId(UserManager.getInstance(self()).getUserId());
                bookmark.save();
                favEditDialog.dismiss();
                Toast.makeText(self(), "已收藏", Toast.LENGTH_SHORT).show();
            }
        });
        // The fields are filled after show() with the current title and url as editable defaults.
        favEditDialog.show();
        favEditDialog.text_name.setText(fragmentWebView.currentTitle);
        favEditDialog.text_address.setText(fragmentWebView.currentUrl);
    }

    private void showReportDialog() {
        reportDialog = new ReportDialog(this, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", reportDialog.textViewName.getText().toString());
                map.put("content", reportDialog.textContent.getText().toString());
                map.put("url", fragmentWebView.currentUrl);
                String token = UserManager.getInstance(self()).getToken();
                // A missing token is left out rather than sent, so a signed-out user's report goes
                // without one.
                if (token != null) map.put("token", token);
                Public.doPost(Public.HOST + "/report/save", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Toast.makeText(self(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Map<String, Object> result = Public.jsonToMap(response.body().string());
                        Toast.makeText(self(), result.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        reportDialog.dismiss();
                    }
                });
            }
        });
        reportDialog.show();
        reportDialog.textViewName.setText(fragmentWebView.currentTitle);
    }

    /**
     * 20002 loads the url sent back, 20001 (ad settings saved) reloads, and a page's
     * setPageResult is handed to this screen's page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The checks run in this order, so a 20002 result is never taken for a page result; for a
        // page result the requestCode and data extras are placed inside single quotes in the
        // JavaScript call.
        if (resultCode == 20002 && data != null) {
            fragmentWebView.loadUrl(data.getStringExtra("url"));
        } else if (resultCode == 20001) {
            refresh();
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("data")) {
            fragmentWebView.webView.loadUrl("javascript:onPageResult('" + data.getStringExtra("requestCode") + "','" + data.getStringExtra("data") + "');");
        }
    }

    @Override
    public void onPageLoadStart() {
        hideMenuLayout();
    }

    @Override
    public void onPageLoadFinish() {
        String title = fragmentWebView.currentTitle;
        // Pages without a title show their url instead.
        textViewById(R.id.textViewTitle).setText(QLStringUtils.isEmpty(title) ? fragmentWebView.currentUrl : title);
    }

    @Override
    public void setCurrentUrl() {
        // Shows the bare url, replacing any title shown so far.
        textViewById(R.id.textViewTitle).setText(fragmentWebView.currentUrl);
    }
}
