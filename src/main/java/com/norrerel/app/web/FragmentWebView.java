/*
 * Hosts a WebView in a fragment that loads a start URL, follows the current page and reacts to
 * navigation, page events and touch gestures. Every page load passes through the WebViewClient
 * built in initWebView. Links are either sent to JSHandler as commands, handed to another app, or
 * loaded in the same view, while the refresh spinner, progress text and a night overlay follow the
 * load. Finished pages are stored as Bookmark rows and posted to a history endpoint. Sub-resource
 * requests go through interceptRequest, which may block them and records foreign root hosts. Page
 * scripts reach native code through the "qlweb" object, whose calls are posted to the handler and
 * run by JSHandler.
 */
package com.norrerel.app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrerel.app.MainHomeActivity;
import com.norrerel.app.R;
import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.core.BaseFragment;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;
import com.norrerel.core.utils.QLSystemParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

public class FragmentWebView extends BaseFragment {
    /****************************** xWebView **********************/
    public MyWebView webView;
    /**
     * Start address loaded by onCreateView; interceptRequest also takes the host and root host
     * from it, so it must be set before the view is created.
     */
    public String url;
    /**
     * Optional Base64 text holding JSON; loadUrl decodes it and applies its "cookies" list to
     * "cookieHost" before loading.
     */
    public String extras;
    public String requestCode;
    /**
     * Only changed through setCurrentUrl, so that hostMap is emptied whenever the page address
     * changes.
     */
    public String currentUrl;        // 当前页url
    public String currentTitle;
    private JSHandler jsHandler;
    private WebViewClient webViewClient;
    public FragmentWebViewListener listener;
    public Bitmap bitmapCover = null;  // 页面快照
    /**
     * Web views popped off layoutWebView by goBack; emptied whenever shouldOverrideUrlLoading
     * handles a new link.
     */
    private ArrayList<MyWebView> webViewHidden = new ArrayList<>();
    public X5WebViewSwipeRefreshLayout swipeRefreshLayout;
    public FrameLayout layoutWebView;

    public View layoutNight;
    public FrameLayout flVideoContainer;
    public boolean updateTitleEnable = true;
    /**
     * Root hosts of sub-resources that differ from the start URL's root host; key and value are
     * the same string, so the map works as a set. It is written from shouldInterceptRequest, which
     * WebView calls off the main thread, while setCurrentUrl clears it on the main thread.
     */
    public Map<String, String> hostMap = new ConcurrentHashMap<>();
    public ADFilterTool filterTool = new ADFilterTool();
    /**
     * Visited URLs, seeded with the start URL; later entries come only from addToUrlList after a
     * user touch.
     */
    public ArrayList<String> urlList = new ArrayList<>();

    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Offline taps do nothing, so the error mask stays up.
            if (!Public.isNetworkConnected(getActivity())) {
                return;
            }
            refresh();
        }
    };

    /**
     * Feeds the page title, console output, load progress and full-screen video back into the
     * fragment.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        CustomViewCallback mCallback;

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d("ANDROID_LAB", "TITLE=" + title);
            currentTitle = title;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("JavaScript", consoleMessage.message());
            // Returning true marks the message as handled, so it is logged only under the
            // "JavaScript" tag here.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0–100 and is shown as text, e.g. 42 becomes "42%".
            textViewById(R.id.textView_loading_msg_sub).setText(newProgress + "%");
            super.onProgressChanged(view, newProgress);
        }

        /**
         * 全屏播放配置
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            Log.i("ToVmp", "onShowCustomView");
            // fullScreen flips the orientation, so entering video from portrait requests
            // landscape; the view then goes into flVideoContainer while the web layout and the
            // activity's top and bottom bars are hidden.
            fullScreen();
            layoutWebView.setVisibility(View.GONE);
            flVideoContainer.setVisibility(View.VISIBLE);
            flVideoContainer.addView(view);

            getActivity().findViewById(R.id.layoutTop).setVisibility(View.GONE);
            getActivity().findViewById(R.id.layoutBottom).setVisibility(View.GONE);

            mCallback = customViewCallback;
            super.onShowCustomView(view, customViewCallback);

        }

        @Override
        public void onHideCustomView() {
            Log.i("ToVmp", "onHideCustomView");
            // The same toggle runs again, so a landscape screen returns to portrait; every step of
            // onShowCustomView is undone below.
            fullScreen();

            layoutWebView.setVisibility(View.VISIBLE);
            flVideoContainer.setVisibility(View.GONE);
            flVideoContainer.removeAllViews();

            getActivity().findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);

            super.onHideCustomView();

        }


    };
    /**
     * Runs commands that JSObject posts from the JavaScript bridge thread, moving them onto the
     * looper of the thread that built the fragment before JSHandler sees them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String s = msg.getData().getString("msg");
            jsHandler.execute(s);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView creates webView, jsHandler and both clients, so it must run before loadUrl uses
        // them.
        setContentView(inflater.inflate(R.layout.fragment_webview, container, false));
        initView();
        urlList.add(url);
        loadUrl(url);
        return contentView;
    }

    public void makeCover() {
        // Stores a snapshot of the active web view in bitmapCover.
        bitmapCover = Public.getScreenShot(this.webView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait drops the full-screen window flag and landscape sets it, so rotating for video
        // also hides or restores the status bar.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: //竖屏收起全屏
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE: //横屏全屏
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is forwarded only when the picker succeeded and returned data.
        if (requestCode == JSHandler.REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            jsHandler.uploadPickedImage(data.getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls a global onResume() the page may define, then resumes the WebView itself.
        webView.loadUrl("javascript:onResume();");
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("webView", "onPause");
        // The page is told first, while the WebView can still run its script, then the view is
        // paused.
        webView.loadUrl("javascript:onPause();");
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the fragment's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(Activity context, WebView webView) {
        //启用savedInstance
        webView.setSaveEnabled(true);

        //设置滚动条
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        //消除阴影，滚动条就是一条线
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setJavaScriptEnabled(true);//打开js，网页需要多功能，就必须用到它
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //支持js脚本打开窗口
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        //下面这句解决有的app需要缩放
        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存模式-不使用缓存
        // Downloads are not saved in-app; MyWebViewDownLoadListener hands each URL to another app.
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // From Lollipop onwards
            // From Lollipop on, http content inside https pages is blocked.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        JSObject jsObject = new JSObject();
        // Page scripts reach JSObject as window.qlweb, e.g. qlweb.openNativeAction(data).
        webView.addJavascriptInterface(jsObject, "qlweb"); // js获取本地对象
        String ua = webView.getSettings().getUserAgentString();
        // The marker is added only once, so configuring the same view again does not grow the
        // string. Both flags set yield "...-ql_android_ql_ir__guest_"; with only the guest flag
        // set the result is "...-ql_android_ql__guest_".
        if (ua.indexOf("ql_android_ql") == -1) {
            ua = ua + "-ql_android_ql_";
            if (Public.ir) ua = ua + "ir_";
            if (Public.isGuest) ua = ua + "_guest_";
            webView.getSettings().setUserAgentString(ua);
        }
        webView.setOnTouchListener(onTouchListener);
    }


    private boolean isHttpUrl(String url) {
        // A case-sensitive prefix test, so both http and https URLs pass.
        return url.startsWith("http");
    }

    @SuppressLint({"SetJavaScriptEnabled", "Deprecated"})
    private void initWebView() {
        webView = contentView.findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This static switch enables remote debugging for every WebView in the app process.
            MyWebView.setWebContentsDebuggingEnabled(true);
        }
        // jsHandler starts bound to this first web view; switchWebView later points it at another.
        jsHandler = new JSHandler(this, webView);
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                webViewHidden.clear();
                // The text after the header's length is passed to execute, so the header is
                // expected at the very start: for header H and url "H" + "cmd", execute receives
                // "cmd".
                if (url != null && url.indexOf(JSHandler.URL_HEADER) != -1) {
                    jsHandler.execute(url.substring(JSHandler.URL_HEADER.length()));
                    return true;
                }
                // Returning true with no load means other non-http schemes are silently ignored.
                if (!isHttpUrl(url) && url.indexOf("thunder://") == -1) return true;
                if (url.indexOf("thunder://") != -1) {
                    // thunder links open through ACTION_VIEW when the named package is installed;
                    // otherwise a dialog offers a store search for it.
                    boolean installed = Public.isPkgInstalled(getActivity(), "com.xunlei.downloadprovider");
                    if (installed) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("请先安装手机迅雷")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNeutralButton("下载", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Starting the market URI throws when no store app handles
                                        // it, and a toast is shown instead.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("market://search?q=com.xunlei.downloadprovider"));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), "您的手机上没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }).show();
                    }
                } else {
                    // http(s) links load in the same view; only navigations that follow a user
                    // touch enter urlList.
                    setCurrentUrl(url);
                    if (isTouchByUser()) {
                        addToUrlList(url);
                    }
                    setCurrentUrl(url);
                    webView.loadUrl(url);
                }
                // Also reached for thunder links, so the listener and spinner fire even though
                // nothing loads here.
                if (listener != null) listener.onPageLoadStart();
                swipeRefreshLayout.setRefreshing(true);
                return true;
            }

            /**
             * 处理https请求
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so such pages are not shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefreshLayout.setRefreshing(false);
                setCurrentUrl(url);
                if (listener != null) {
                    listener.onPageLoadFinish();
                }
                // The overlay added in onPageStarted is removed 500 ms after the page finishes.
                if (layoutNight != null) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.removeView(layoutNight);
                        }
                    }, 500);
                }
                // Night styling applies when the stored "night" flag is false; its default of true
                // means no styling.
                if (!Public.getSp(getActivity()).get("night", true)) {
                    toNightMode(view);
                }
                if (!url.contains("norrerel") && !url.contains("sq1k.cc")) {
                    // At most 501 rows are kept: with 501 rows the first found row is deleted
                    // first, leaving 500, then the new row brings it back to 501; with 500 rows
                    // nothing is deleted.
                    if (LitePal.count(Bookmark.class) > 500) {
                        Bookmark bookmarkMin = LitePal.findFirst(Bookmark.class);
                        LitePal.delete(Bookmark.class, bookmarkMin.getId());
                    }
                    Bookmark bookmark = new Bookmark();
                    bookmark.setName(view.getTitle());
                    bookmark.setUrl(url);
                    bookmark.setGuest(Public.isGuest ? 1 : 0);
                    bookmark.setCreateTime(new Date());
                    bookmark.setUserId(UserManager.getInstance(getActivity()).getUserId());
                    bookmark.save();
                }
                // Runs for every finished page, including the two hosts skipped by the Bookmark
                // step.
                saveLog(view.getTitle(), url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                setCurrentUrl(url);
                ADFilterTool.resetAdMapMe();
                TextView textView = textViewById(R.id.textView_loading_msg_sub);
                textView.setVisibility(View.VISIBLE);
                textView.setText("0%");

                // Any old overlay is taken off first, so pages never stack several masks; a new
                // one is inflated for each page while the flag is false.
                boolean night = Public.getSp(getActivity()).get("night", true);
                if (layoutNight != null) {
                    webView.removeView(layoutNight);
                }
                if (!night) {
                    layoutNight = View.inflate(getActivity(), R.layout.mask_night, null);
                    webView.addView(layoutNight, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }


            // 以下方法用于替换web 资源
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebResourceRequest exists only from Lollipop; a non-null result from
                // interceptRequest answers the request instead of the network.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    WebResourceResponse response = interceptRequest(url);
                    if (response != null) {
                        return response;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }


            // Returns an empty response to block a request or null to let WebView load it. The
            // request URL is lowercased, so all contains() tests below are case-sensitive against
            // that lowered text.
            public WebResourceResponse interceptRequest(String orgUrl) {
                String url = orgUrl.toLowerCase();
                String host = null;
                try {
                    // Host of the start URL; it stays null when that URL cannot be parsed.
                    host = new URL(FragmentWebView.this.url).getHost();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With the "sampleJs" preference on, any URL containing ".js" that does not
                // contain the start host is blocked.
                if (Public.getSp(getContext()).get("sampleJs", false) && url.contains(".js") && !url.contains(host)) {
                    return new WebResourceResponse(null, null, null);
                }
//                加到列表中
                String requestRootHost = Public.getRootHost(url);
                String rootHost = Public.getRootHost(FragmentWebView.this.url);
                // Only root hosts that differ from the start page's are recorded.
                if (requestRootHost != null && !requestRootHost.equals(rootHost)) {
                    hostMap.put(requestRootHost, requestRootHost);
                }
                //忽略内部请求
                if (host != null && url.contains(host)) {
                    return null;
                }

                //过滤广告策略
                if (filterTool.hasAd(getContext(), rootHost, url)) {
                    return new WebResourceResponse(null, null, null);
                }
                return null;
            }
        };

        setupWebView(getActivity(), webView);

    }

    /**
     * Reads the night.js asset into a string and passes the whole file text to loadUrl on the
     * given view.
     */
    public void toNightMode(WebView view) {
        String jsString = null;
        try {
            InputStream inputStream = getResources().getAssets().open("night.js");
            if (inputStream != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];

                int len;
                // Copies in 1024-byte chunks until read reports no more bytes.
                while ((len = inputStream.read(buf)) > 0) {
                    byteArrayOutputStream.write(buf, 0, len);
                }
                inputStream.close();

                // Bytes are decoded with the platform default charset.
                jsString = byteArrayOutputStream.toString();
            } else {
                Toast.makeText(getActivity(), "夜间模式加载失败", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        view.loadUrl(jsString);
    }

    private void showErrorView() {
        // Blanks the page body before the no-data mask with its reload targets is shown.
        webView.loadUrl("javascript:document.body.innerHTML=''");
        swipeRefreshLayout.setRefreshing(false);
        // Removes any touch handler from the mask before the click targets are set.
        viewById(R.id.maskNodata).setOnTouchListener(null);
        viewById(R.id.maskNodata).findViewById(R.id.textView).setOnClickListener(reloadClickListener);
        viewById(R.id.maskNodata).findViewById(R.id.imageView).setOnClickListener(reloadClickListener);
        showMaskNodata("加载失败！可能是网络异常，点击重新加载！");
    }

    public boolean isFullScreen() {
        // Any orientation other than portrait counts as full screen.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Toggles by the current orientation: landscape requests portrait, portrait requests
     * landscape.
     */
    private void fullScreen() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            // 非全屏
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");
        } else {
            // 全屏
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");
        }
    }

    private void initView() {
        swipeRefreshLayout = (X5WebViewSwipeRefreshLayout) viewById(R.id.swipeRefreshLayout);
        layoutWebView = (FrameLayout) viewById(R.id.layoutWebView);
        flVideoContainer = (FrameLayout) viewById(R.id.flVideoContainer);
        initWebView();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (!Public.isNetworkConnected(getActivity())) {
                    showErrorView();
                } else {
                    refresh();
                }
            }
        });
        // Pull-to-refresh starts disabled, so its listener fires only once something enables the
        // layout.
        swipeRefreshLayout.setEnabled(false);
    }

    ////////////////  WEBVIEW //////////////////////
    public void loadUrl(String url) {
        if (!QLStringUtils.isEmpty(extras)) {
            // Decoded extras look like {"cookieHost":"h","cookies":[{"a":1,"b":"x"}]}, which sets
            // "a=1" and "b=x" for host h.
            Map map = Public.jsonToMap(new String(Base64.decode(extras.getBytes(), Base64.DEFAULT)));
            if (map.containsKey("cookies")) {
                ArrayList<Map> list = (ArrayList<Map>) map.get("cookies");
                for (Map m : list) {
                    Set set = m.keySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        String value = m.get(key).toString();
                        jsHandler.setCookie(getActivity(), map.get("cookieHost").toString(), key + "=" + value);
                    }
                }
            }
        }
        swipeRefreshLayout.setRefreshing(true);
        webView.loadUrl(url);
        setCurrentUrl(url);
        // When offline, the load is still started, but the error view replaces the page.
        if (!Public.isNetworkConnected(getActivity())) {
            showErrorView();
        }
        // Clears touchByUser unless the view reports a javascript: URL, so only later touches
        // count as user navigation.
        resetAllStateInternal(webView.getUrl());
    }

    public void setCurrentUrl(String _url) {
        // hostMap survives only when the address is unchanged, as with refresh passing currentUrl.
        if (!TextUtils.equals(_url, currentUrl)) hostMap.clear();
        currentUrl = _url;
        if (listener != null) listener.setCurrentUrl();
    }

    public void addToUrlList(String url) {
        // Skips a URL that is already the last entry: with [a,b], adding b does nothing and adding
        // a gives [a,b,a]. On an empty list lastIndexOf gives -1, which equals size - 1, so
        // nothing is added.
        if (urlList.lastIndexOf(url) != urlList.size() - 1) {
            urlList.add(url);
        }
    }

    public void refresh() {
        // Resets touch state, keeps hostMap, turns on the spinner and hides the error mask before
        // reloading.
        resetAllStateInternal(webView.getUrl());
        setCurrentUrl(currentUrl);
        swipeRefreshLayout.setRefreshing(true);
        hideMaskNodata();
        webView.reload();
    }

    private void saveLog(String title, String url) {
        Map data = new HashMap();
        data.put("name", title);
        data.put("url", url);
        data.put("host", Public.getRootHost(url));
        // Pages whose root host is null are not posted; otherwise name, url, host and the token,
        // if present, are sent, and the response is ignored.
        if (Public.getRootHost(url) == null) return;
        String token = UserManager.getInstance(getActivity()).getToken();
        if (token != null) data.put("token", token);
        Public.doPost(Public.HOST + "/history/save", data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });

    }

    public void goBack() {
        int childCount = layoutWebView.getChildCount();
        // With stacked web views, the top one is removed and kept in webViewHidden, the one below
        // becomes active and the listener is told it has finished; with one view, normal history
        // back is used.
        if (childCount > 1) {
            webViewHidden.add((MyWebView) layoutWebView.getChildAt(childCount - 1));
            layoutWebView.removeViewAt(childCount - 1);
            MyWebView webView2 = (MyWebView) layoutWebView.getChildAt(layoutWebView.getChildCount() - 1);
            switchWebView(webView2);
            setCurrentUrl(webView2.getUrl());
            if (listener != null) listener.onPageLoadFinish();
        } else {
            webView.goBack();
        }

    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void pauseWebView(MyWebView wv) {
        wv.onPause();
        // pauseTimers acts on all WebViews in the process, not only wv.
        wv.pauseTimers();
    }

    public void resumeWebView(WebView wv) {
        wv.resumeTimers();
        wv.onResume();
    }

    public void switchWebView(MyWebView wv) {
        // Pausing comes before resuming, so the shared timers end up running for the new view.
        pauseWebView(webView);
        resumeWebView(wv);
        webView = wv;
        // JSHandler is retargeted so its commands act on the view now shown.
        jsHandler.webView = wv;
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void goForward() {
        webView.goForward();
    }

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Any press marks navigation as user-driven for shouldOverrideUrlLoading.
                touchByUser = true;
            }
            if (getActivity() instanceof MainHomeActivity) {
                MainHomeActivity mainHomeActivity = (MainHomeActivity) getActivity();
                // While the menu is open, a touch only closes it and is consumed, so the page does
                // not get it.
                if (mainHomeActivity.layoutMenu.getVisibility() == View.VISIBLE) {
                    mainHomeActivity.hideMenuLayout();
                    return true;
                }
                // The swipe threshold of 54 dp is computed lazily because it needs an attached
                // activity.
                if (maxOffset == 0) {
                    maxOffset = Public.dip2px(getActivity(), 54);
                }
                int vw = QLSystemParams.getInstance(getActivity()).deviceScreenWidth;
                // A press counts as an edge swipe only within 30 dp of the left or right screen
                // edge; -1 marks no edge start.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollX1 = -1;
                    scrollX2 = -1;
                    scrollDX1 = 0;
                    scrollDX2 = 0;
                    if (event.getX() < Public.dip2px(getActivity(), 30)) scrollX1 = (int) event.getX();
                    else if (event.getX() > vw - Public.dip2px(getActivity(), 30))
                        scrollX2 = (int) event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging from the left edge more than the threshold shows layout_scroll_1;
                    // the right edge mirrors this with layout_scroll_2.
                    if (scrollX1 >= 0) scrollDX1 = (int) event.getX() - scrollX1;
                    if (scrollDX1 > maxOffset)
                        mainHomeActivity.viewShowById(R.id.layout_scroll_1);
                    else mainHomeActivity.viewHideById(R.id.layout_scroll_1);

                    if (scrollX2 >= 0) scrollDX2 = scrollX2 - (int) event.getX();
                    if (scrollDX2 > maxOffset)
                        mainHomeActivity.viewShowById(R.id.layout_scroll_2);
                    else mainHomeActivity.viewHideById(R.id.layout_scroll_2);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mainHomeActivity.viewHideById(R.id.layout_scroll_1);
                    mainHomeActivity.viewHideById(R.id.layout_scroll_2);
                    // At density 3 the threshold is 162 px: a press at x=40 (under 90 px) released
                    // at x=250 gives 210 and goes back if the view can.
                    if (scrollDX1 > maxOffset && canGoBack()) {
                        goBack();
                    } else if (scrollDX2 > maxOffset && canGoForward()) {
                        goForward();
                    }
                }
            }
            // Returning false lets the WebView handle the touch as well.
            swipeRefreshLayout.setRefreshing(false);
            return false;
        }
    };

    /**
     * Start x of an edge press and drag distance for the left (1) and right (2) edges, used by
     * onTouchListener.
     */
    int scrollX1 = 0, scrollX2 = 0, scrollDX1 = 0, scrollDX2 = 0; // 水平偏移量
    int maxOffset = 0; //最大偏移量
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Each download URL is opened with ACTION_VIEW, leaving the choice of handler to the
            // system.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public boolean isTouchByUser() {
        return touchByUser;
    }

    /**
     * Set by any press on the web view, cleared by resetAllState on loads and refreshes.
     */
    private boolean touchByUser;

    private void resetAllStateInternal(String url) {
        // javascript: URLs are not real navigations, so they leave the touch state alone.
        if (!TextUtils.isEmpty(url) && url.startsWith("javascript:")) return;
        resetAllState();
    }

    private void resetAllState() {
        touchByUser = false;
    }

    /**
     * 所有web页面JavaScript操作接口
     */
    class JSObject {

        /**
         * web页面打开APP原生界面
         */
        @JavascriptInterface
        public void openNativeAction(String data) {
            // Bridge calls run on a WebView thread; the data is posted to handler so JSHandler
            // runs it on the handler's looper.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", data);
            message.setData(bundle);
            handler.sendMessage(message);
        }

    }

    /**
     * 事件监听接口
     */
    public interface FragmentWebViewListener {
        /**
         * Called once a page finishes or goBack switches to a stacked view.
         */
        void onPageLoadFinish();

        /**
         * Called when a link is handled by shouldOverrideUrlLoading.
         */
        void onPageLoadStart();

        /**
         * Called after every setCurrentUrl, including repeats with the same address.
         */
        void setCurrentUrl();
    }
}
