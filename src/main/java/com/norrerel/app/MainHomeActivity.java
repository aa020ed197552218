package com.norrerel.app;

import android.os.Bundle;

import com.norrerel.app.web.ADFilterTool;
import com.norrerel.app.web.WebViewActivity;

/**
 * The launcher: the browser screen on the home page, with the edge swipes for back and forward.
 */
public class MainHomeActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ADFilterTool.reloadAdUrls(this);
    }

    @Override
    protected String startUrl() {
        return HomeSettingActivity.getHomeUrl(this);
    }
}
