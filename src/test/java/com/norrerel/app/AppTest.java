package com.norrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import appserver.AppServer;

import com.norrerel.app.web.ADFilterTool;
import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Shared by the tests: a new server stand-in on a free port for each test, with the app's statics reset.
 */
public abstract class AppTest {
    protected static AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void startServer() throws Exception {
        server = new AppServer("stubs/data.json");
        Public.HOST = server.url();
        Public.HOST_H5 = Public.HOST + "/pages";
        Public.isGuest = false;
        Public.homeKeyDown = false;
        ADFilterTool.adUrls.clear();
        ADFilterTool.adMap.clear();
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static WebViewActivity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    protected static ShadowWebView web(WebViewActivity activity) {
        return shadowOf(activity.fragmentWebView.webView);
    }

    /** A page load as the WebView reports it. */
    protected static void finishPage(WebViewActivity activity, String url) {
        WebViewClient client = web(activity).getWebViewClient();
        client.onPageStarted(activity.fragmentWebView.webView, url, null);
        client.onPageFinished(activity.fragmentWebView.webView, url);
    }

    /** Runs the main looper until the condition holds, as the app's network callbacks come in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's requests in flight, then runs their callbacks. */
    protected static void settle() throws Exception {
        Field client = Public.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(null)).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() == 0);
    }

    /** Signs a user in on the server and stores the user as the app does. */
    protected static Map<String, Object> login(String username, String password) throws IOException {
        Request request = new Request.Builder().url(server.url() + "/user/login")
                .post(new FormBody.Builder().add("username", username).add("password", password).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Map<String, Object> user = (Map<String, Object>) Public.jsonToMap(response.body().string()).get("data");
            UserManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
            return user;
        }
    }
}
