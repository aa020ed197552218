/*
 * Covers sign-in and sign-out, the settings switches, and the dot-and-dash lock: setting app and
 * guest passwords by tapping keys, the lock shown after the home key, guest mode with its own
 * history, and the daily limit on wrong tries. Passwords are XXTEA-encrypted with KEY and
 * base64-encoded, both when the test seeds them on the server and when it checks what the app
 * saved. Each lock test calls userWithPasswords, then lockedHome, then presses keys through tap,
 * which settles after every key so each check has finished before the next press.
 */
package com.norrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrerel.app.bookmark.Bookmark;
import com.norrerel.app.user.LoginActivity;
import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xxtea.XXTEA;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends AppTest {
    /**
     * The tests encrypt seeded passwords and decrypt the app's stored ones with this key, so it
     * must be the key the app itself uses or the comparisons below fail.
     */
    private static final String KEY = "XXTEA_KEY_PLACEHOLDER";

    /**
     * Returns the UserManager instance for the application context, which both the tests and the
     * app read and write.
     */
    private static UserManager users() {
        return UserManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Taps the lock's keys: '.' is the dot, '-' the dash, 'c' clear, 's' save. */
    private static void tap(BaseAppCompatActivity activity, String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // Any character other than '.', '-' and 'c', not just 's', falls through to the save
            // key.
            int id = key == '.' ? R.id.button2 : key == '-' ? R.id.button3 : key == 'c' ? R.id.buttonClear : R.id.buttonSave;
            activity.maskLock.findViewById(id).performClick();
            // Settles after each key so the lock has finished handling one press before the next.
            settle();
        }
    }

    private static String tip(BaseAppCompatActivity activity) {
        return ((TextView) activity.maskLock.findViewById(R.id.textViewTip)).getText().toString();
    }

    /** Signs in and sets the app password ".-" and the guest password "--" on the server. */
    private static void userWithPasswords(String username, String password) throws Exception {
        String token = login(username, password).get("token").toString();
        // A tapped dot is stored as "- " and a dash as "—— ". So ".-" becomes "- —— " and "--"
        // becomes "—— —— ", the forms the assertions below decrypt.
        String app = XXTEA.encryptToBase64String("- —— ", KEY), guest = XXTEA.encryptToBase64String("—— —— ", KEY);
        get("/user/psw/app/guest?token=" + token + "&appPassword=" + java.net.URLEncoder.encode(guest, "UTF-8"));
        // The guest password is set first. The reply to setting the app password carries the user
        // record, which is then saved locally as the signed-in user.
        users().saveUser((Map<String, Object>) Public.jsonToMap(get("/user/psw/app?token=" + token
                + "&appPassword=" + java.net.URLEncoder.encode(app, "UTF-8"))).get("data"));
    }

    private static String get(String path) throws Exception {
        // Makes a blocking GET straight to the test server; the try closes the response once its
        // body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).build()).execute()) {
            return response.body().string();
        }
    }

    /** The launcher, back after the home key: the lock shows. */
    private static MainHomeActivity lockedHome() throws Exception {
        ActivityController<MainHomeActivity> controller = Robolectric.buildActivity(MainHomeActivity.class).setup();
        // The home-key broadcast is delivered and the looper idled before the activity stops, so
        // the restart already sees it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the screen and coming back is what brings up the lock; settle lets anything
        // started along the way finish.
        controller.pause().stop().restart().start().resume();
        settle();
        return controller.get();
    }

    @Test
    public void signInStoresTheUserAndSignOutRemovesIt() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // While signed out, the button reads 登录 and opens the sign-in screen.
        assertEquals("登录", settings.buttonById(R.id.buttonLogin).getText().toString());
        settings.findViewById(R.id.buttonLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        login.editTextById(R.id.editTextName).setText("admin");
        login.editTextById(R.id.editTextPassword).setText("wrong");
        // A wrong password gives a toast and leaves the sign-in screen open.
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        login.editTextById(R.id.editTextPassword).setText("admin123");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        // admin/admin123 is user 1, an admin, and a token is kept.
        assertEquals(1, users().getUserId());
        assertTrue(users().isAdmin());
        assertNotNull(users().getToken());

        // This settings screen is built after sign-in, and the same button now signs out, clearing
        // both user and token.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.buttonLogin).performClick();
        assertNull(users().getUser());
        assertNull(users().getToken());
    }

    @Test
    public void userFieldsReadGsonNumbers() {
        // With no user saved, the app password counts as enabled, the id is 0 and the user is not
        // an admin.
        assertTrue(users().isEnableAppPassword());
        assertEquals(0, users().getUserId());
        assertFalse(users().isAdmin());
        Map<String, Object> user = new HashMap<>();
        // The numbers are Doubles, as Gson parses them, and 12345678.0 reads back as 12345678.
        user.put("id", 12345678.0);
        user.put("accountType", 1.0);
        users().saveUser(user);
        // Once a user is saved, a missing enableAppPassword reads as off, and accountType 1 is not
        // an admin.
        assertFalse(users().isEnableAppPassword());
        assertEquals(12345678, users().getUserId());
        assertFalse(users().isAdmin());
        // accountType 8 makes the user an admin, and enableAppPassword 1.0 turns the password on.
        user.put("accountType", 8.0);
        user.put("enableAppPassword", 1.0);
        users().saveUser(user);
        assertTrue(users().isEnableAppPassword());
        assertTrue(users().isAdmin());
    }

    @Test
    public void settingsSwitchesKeepTheirValues() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox night = settings.findViewById(R.id.checkBoxNight), sampleJs = settings.findViewById(R.id.checkBoxSampleJs);
        CheckBox otherPlayer = settings.findViewById(R.id.checkBoxOtherPlayer);
        // The defaults are night on, with sampleJs and otherPlayer off.
        assertEquals("true false false", night.isChecked() + " " + sampleJs.isChecked() + " " + otherPlayer.isChecked());
        night.performClick();
        sampleJs.performClick();
        otherPlayer.performClick();
        Public.Sp sp = Public.getSp(settings);
        // Each click is written to preferences at once; night is read with true as its default.
        assertEquals("false true true", sp.get("night", true) + " " + sp.getBoolean("sampleJs") + " " + sp.getBoolean("otherPlayer"));

        // With nobody signed in, the app password button starts the sign-in screen instead of
        // showing the lock.
        settings.findViewById(R.id.buttonAppPassword).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordsAreAskedTwiceAndSavedEncrypted() throws Exception {
        login("lily", "lily123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonAppPassword).performClick();
        settle();
        assertEquals("请输入新密码", tip(settings));
        // Entering ".-" then save takes the first entry and asks for the second.
        tap(settings, ".-s");
        assertEquals("请再次输入新密码", tip(settings));
        // A different second entry ("..") gives a toast and starts over from the first prompt.
        tap(settings, "..s");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals("请输入新密码", tip(settings));
        // The same entry twice closes the lock, enables the password and stores "- —— " encrypted.
        tap(settings, ".-s.-s");
        assertEquals(View.GONE, settings.maskLock.getVisibility());
        assertTrue(users().isEnableAppPassword());
        assertEquals("- —— ", XXTEA.decryptBase64StringToString(users().getAppPassword(), KEY));

        settings.findViewById(R.id.buttonGuestPassword).performClick();
        settle();
        assertEquals("请输入新密码", tip(settings));
        // The guest password is set the same way, with "--" entered twice and stored as "—— —— ".
        tap(settings, "--s--s");
        assertEquals("—— —— ", XXTEA.decryptBase64StringToString(users().getAppPasswordGuest(), KEY));

        settings.findViewById(R.id.buttonAppPassword).performClick();
        // Once a password is set, the old one is asked for first, and the right one moves on
        // without a save tap.
        assertEquals("请输入原密码", tip(settings));
        tap(settings, ".-");
        assertEquals("请输入新密码", tip(settings));
    }

    @Test
    public void theLockShowsAfterTheHomeKeyAndTheRightPasswordOpensIt() throws Exception {
        userWithPasswords("lily", "lily123");
        MainHomeActivity home = lockedHome();
        assertEquals(View.VISIBLE, home.maskLock.getVisibility());
        // A wrong entry keeps the lock shown. "c" clears it, and the right ".-" then opens the
        // lock with no save tap.
        tap(home, "..");
        assertEquals(View.VISIBLE, home.maskLock.getVisibility());
        tap(home, "c.-");
        assertEquals(View.GONE, home.maskLock.getVisibility());
        // Opening the lock with the app password leaves guest mode off and clears the home-key
        // flag.
        assertFalse(Public.homeKeyDown);
        assertFalse(Public.isGuest);

        // When the lock is shown again, its button starts an activity whose url extra is the fixed
        // page below.
        home.lockMask.show();
        home.maskLock.findViewById(R.id.buttonMores).performClick();
        assertEquals("http://www.app-home.example/pages/morse.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void theGuestPasswordOpensGuestModeWithItsOwnHistory() throws Exception {
        userWithPasswords("lily", "lily123");
        MainHomeActivity home = lockedHome();
        home.fragmentWebView.loadUrl("https://news.example.com/");
        // The guest password "--" switches to guest mode and loads the home URL in place of the
        // open news page.
        tap(home, "--");
        assertTrue(Public.isGuest);
        assertEquals(HomeSettingActivity.getHomeUrl(home), web(home).getLastLoadedUrl());
        finishPage(home, "https://secret.example.com/");
        // Pages seen as a guest are saved with guest = 1.
        assertEquals(1, LitePal.where("guest = ?", "1").find(Bookmark.class).size());
        WebViewActivity page = openPage("https://news.example.com/");
        // Pages opened in guest mode carry _guest_ in their user agent.
        assertTrue(page.fragmentWebView.webView.getSettings().getUserAgentString().contains("_guest_"));
    }

    @Test
    public void pastFiveClearsADayTheKeysAreDisabled() throws Exception {
        userWithPasswords("lily", "lily123");
        MainHomeActivity home = lockedHome();
        // Six rounds of a wrong dot followed by clear still leave the keys enabled.
        tap(home, ".c.c.c.c.c.c");
        assertTrue(home.maskLock.findViewById(R.id.button2).isEnabled());
        // The seventh round shows the daily-limit toast and disables both the dot and dash keys.
        tap(home, ".c");
        assertEquals("今天密码输入错误次数大于5次，请明天再试！！！", ShadowToast.getTextOfLatestToast());
        assertFalse(home.maskLock.findViewById(R.id.button2).isEnabled());
        assertFalse(home.maskLock.findViewById(R.id.button3).isEnabled());
    }
}
