/*
 * Runs a full-screen lock overlay on which the user taps two symbol buttons to type a dot-and-dash
 * password, checked against the normal and guest passwords held by UserManager. It can also set or
 * change either password through the server. show() binds the views and refreshes the user data.
 * Every symbol tap runs doInput, which either closes the overlay, moves on to new-password entry,
 * or waits; buttonSave confirms a new password twice before sending it. A per-day count of clears,
 * kept in the shared preferences, locks input for the rest of the day once it passes five.
 */
package com.norrerel.app.lock;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerel.app.MainHomeActivity;
import com.norrerel.app.R;
import com.norrerel.app.bookmark.BookmarkActivity;
import com.norrerel.app.web.WebViewActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;
import com.norrerel.core.utils.QLStringUtils;
import org.xxtea.XXTEA;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LockMask {
    private Context context;
    private View viewContent;
    private Button buttonClear, button2, button3, buttonSave;
    private Button buttonMores;
    private TextView textViewMessage, textViewTip;
    private WindowManager windowManager;
    private boolean showing;
    /**
     * setupPassword means the entry is a new password awaiting save; resetPassword means the old
     * password must be typed first. doInput moves from resetPassword to setupPassword once the old
     * password matches.
     */
    private boolean setupPassword, resetPassword;
    /**
     * The first of the two new-password entries; it stays null until buttonSave takes it.
     */
    private String passwordTmp;
    private static LockMask instance;
    private WebView webView;
    /**
     * Name of a JavaScript function that close() calls on webView with 'true' once the lock is
     * passed.
     */
    private String callback;
    private View viewMask;
    /**
     * Chooses which password resetAppPassword asks about and which endpoint buttonSave sends the
     * new one to.
     */
    public boolean guestMode;

    public LockMask(Context context, View viewContent) {
        this.context = context;
        this.viewContent = viewContent;

        // Consuming every touch keeps taps from reaching the views under the overlay while it is
        // shown.
        viewContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void show() {
        show(null, null);
    }

    /**
     * Views are looked up and listeners rebound on every call, so show() must run before anything
     * else touches them; resetAppPassword calls it before setting textViewTip.
     */
    public void show(WebView webView, String callback) {
        this.webView = webView;
        this.callback = callback;
        showing = true;
        textViewMessage = viewContent.findViewById(R.id.textViewMessage);
        textViewTip = viewContent.findViewById(R.id.textViewTip);

        button2 = viewContent.findViewById(R.id.button2);
        button3 = viewContent.findViewById(R.id.button3);
        buttonSave = viewContent.findViewById(R.id.buttonSave);
        buttonClear = viewContent.findViewById(R.id.buttonClear);
        buttonMores = viewContent.findViewById(R.id.buttonMores);
        viewMask = viewContent.findViewById(R.id.maskLoading);
        initButtons();

        buttonSave.setVisibility(View.INVISIBLE);
        textViewTip.setText("请输入密码");
        textViewMessage.setText("");

        viewContent.setVisibility(View.VISIBLE);

        updateAppPassword();

        // The key carries an eight-digit day stamp, so the count starts again from zero each day;
        // a count of six or more disables both symbol buttons.
        String clearTimeKey = "clearTime-" + Public.dateFormatStrDate.format(new Date());
        int clearTime = Public.getSp(context).get(clearTimeKey, 0);
        if (clearTime > 5) {
            Toast.makeText(context, "今天密码输入错误次数大于5次，请明天再试！！！", Toast.LENGTH_SHORT).show();
            button2.setEnabled(false);
            button3.setEnabled(false);
        }
    }

    public void close() {
        showing = false;
        viewContent.setVisibility(View.GONE);
        Public.homeKeyDown = false;
        // Only a show() call that passed both a WebView and a callback name reports back to the
        // page.
        if (callback != null && webView != null)
            webView.loadUrl("javascript:" + callback + "('true');");
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    private void initButtons() {
        buttonClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing an entry that is already empty neither resets nor counts.
                if (QLStringUtils.isEmpty(textViewMessage.getText().toString()))
                    return;
                String clearTimeKey = "clearTime-" + Public.dateFormatStrDate.format(new Date());
                int clearTime = Public.getSp(context).get(clearTimeKey, 0);
                // Trace: stored counts 0 through 5 each clear and re-enable input, so six clears
                // are allowed, and the seventh finds 6 and disables input. The count is stored
                // after either branch.
                if (clearTime <= 5) {//每天前5次尽可能允许输入，后面就禁止
                    textViewMessage.setText("");
                    button2.setEnabled(true);
                    button3.setEnabled(true);
                } else {
                    Toast.makeText(context, "今天密码输入错误次数大于5次，请明天再试！！！", Toast.LENGTH_SHORT).show();
                    button2.setEnabled(false);
                    button3.setEnabled(false);
                }
                Public.getSp(context).put(clearTimeKey, clearTime + 1);
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap adds a symbol and a space and tests the whole entry at once, so a
                // password matches as soon as its last symbol is typed, with no confirm step.
                textViewMessage.setText(textViewMessage.getText().toString() + "· ");
                doInput();
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textViewMessage.setText(textViewMessage.getText().toString() + "─ ");
                doInput();
            }
        });
        buttonMores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", "http://www.app-home.example/pages/morse.html");
                context.startActivity(intent);
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press while setting up stores the entry and asks for it again; the
                // second press compares the two entries.
                if (setupPassword && QLStringUtils.isEmpty(passwordTmp)) {
                    passwordTmp = textViewMessage.getText().toString();
                    textViewTip.setText("请再次输入新密码");
                    textViewMessage.setText("");
                } else {
                    if (passwordTmp.equals(textViewMessage.getText().toString())) {
                        String token = UserManager.getInstance(context).getToken();
                        String url = Public.HOST + "/user/psw/app";
                        if (guestMode)
                            url = Public.HOST + "/user/psw/app/guest";
                        // The glyphs are rewritten the same way testPassword rewrites a typed
                        // entry before the value is encrypted, so a stored password decrypts to
                        // exactly what testPassword builds.
                        passwordTmp = passwordTmp.replace("·", "-");
                        passwordTmp = passwordTmp.replace("─", "——");
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("appPassword", XXTEA.encryptToBase64String(passwordTmp, "XXTEA_KEY_PLACEHOLDER"));
                        map.put("token", token);
                        // The encrypted password and the token go out as query fields. The loading
                        // mask is shown just after enqueueing and hidden in both callbacks, which
                        // Public runs on the main thread.
                        Public.doGet(url, map, new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                viewMask.setVisibility(View.GONE);
                                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                viewMask.setVisibility(View.GONE);
                                Map<String, Object> result = Public.jsonToMap(response.body().string());
                                // Any non-success answer restarts the whole set-or-change flow
                                // through resetAppPassword and shows the server's msg.
                                if (result.containsKey("success") && (Boolean) result.get("success")) {
                                    Map data = (Map) result.get("data");
                                    UserManager.getInstance(context).saveUser(data);
                                    setupPassword = false;
                                    close();
                                } else {
                                    resetAppPassword();
                                    Toast.makeText(context, result.get("msg").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        viewMask.setVisibility(View.VISIBLE);
                    } else {
                        resetAppPassword();
                        Toast.makeText(context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * A match on either the normal or the guest password counts. On a match the overlay switches
     * from the old-password check to new-password entry, stays put while a new password is being
     * typed, or closes.
     */
    private void doInput() {
        if (testPassword(false)) {//正常模式
        } else if (testPassword(true)) {//访客模式
        } else {
            return;
        }

        if (resetPassword) {
            textViewTip.setText("请输入新密码");
            textViewMessage.setText("");
            buttonSave.setVisibility(View.VISIBLE);
            resetPassword = false;
            setupPassword = true;
        } else if (!setupPassword)
            close();
    }

    /**
     * Compares the typed symbols, after the glyph rewrite also used when saving, with the
     * decrypted stored password for the chosen mode; a missing or empty stored password never
     * matches. A match resets today's clear count and sets Public.isGuest to the mode that
     * matched.
     */
    private boolean testPassword(boolean guest) {
        UserManager userManager = UserManager.getInstance(context);
        String password = null;
        if (guest)
            password = userManager.getAppPasswordGuest();
        else
            password = userManager.getAppPassword();
        String inputPassword = textViewMessage.getText().toString();
        inputPassword = inputPassword.replace("·", "-");
        inputPassword = inputPassword.replace("─", "——");

        if (password == null || password.length() < 1)
            return false;
        String storedPassword = XXTEA.decryptBase64StringToString(password, "XXTEA_KEY_PLACEHOLDER");
        if (storedPassword != null && storedPassword.equals(inputPassword)) {
            String clearTimeKey = "clearTime-" + Public.dateFormatStrDate.format(new Date());
            Public.getSp(context).put(clearTimeKey, 0);

            //访客模式
            if (guest) {//切换到访客模式
                if (!Public.isGuest) {
                    Public.isGuest = true;
                    // MainHomeActivity is tested before WebViewActivity because it is a subclass;
                    // the other order would refresh instead of going home. The screen is reloaded
                    // only when guest mode actually changes.
                    if (context instanceof MainHomeActivity)
                        ((MainHomeActivity) context).buttonHome(null);
                    else if (context instanceof WebViewActivity)
                        ((WebViewActivity) context).refresh();
                    else if (context instanceof BookmarkActivity)
                        ((BookmarkActivity) context).refresh();
                }
                Public.isGuest = true;
            } else
                Public.isGuest = false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the overlay and starts over. With no password stored for the current mode it goes
     * straight to typing a new one; otherwise it first asks for the current password, which
     * doInput then checks.
     */
    public void resetAppPassword() {
        this.show();
        setupPassword = false;
        resetPassword = false;
        passwordTmp = null;

        String appPassword = UserManager.getInstance(context).getAppPassword();
        if (QLStringUtils.isEmpty(guestMode == false ? appPassword : UserManager.getInstance(context).getAppPasswordGuest())) {
            textViewTip.setText("请输入新密码");
            setupPassword = true;
            buttonSave.setVisibility(View.VISIBLE);
        } else {
            textViewTip.setText("请输入原密码");
            resetPassword = true;
        }
    }

    //更新token和密码
    public void updateAppPassword() {
        // Fetches the user's data with the token and passes it to UserManager.saveUser; a failure
        // only shows a toast and leaves what is stored as it was.
        String token = UserManager.getInstance(context).getToken();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("token", token);
        Public.doGet(Public.HOST + "/user/psw/app/get", map, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, Object> result = Public.jsonToMap(response.body().string());
                if (result.containsKey("success") && (Boolean) result.get("success")) {
                    // data holds whatever Gson made of the nested object; writing it back to JSON
                    // and parsing again yields the Map<String, Object> that saveUser takes.
                    String jsonData = Public.getGson().toJson(result.get("data"));
                    Map<String, Object> data = Public.jsonToMap(jsonData);
                    UserManager.getInstance(context).saveUser(data);
                } else {
                    Toast.makeText(context, result.get("msg").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
