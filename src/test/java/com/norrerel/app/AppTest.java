package com.norrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import com.norrerel.app.web.ADFilterTool;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the server stand-in on a free port, with the app's statics reset.
 */
public abstract class AppTest {
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new AppServer("stubs/data.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() throws Exception {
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

    /** Runs the main looper until the condition holds, as the app's network callbacks come in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
