/*
 * Shows the stored switches, the two lock passwords and the sign-in button, and writes each switch
 * change straight to the shared "app" preferences. The password buttons need a signed-in user and
 * otherwise open the login flow. The login button's label is refreshed in onResume because signing
 * in happens in another screen that returns here.
 */
package com.norrerel.app;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;

/**
 * The switches that the browser reads, the app and guest passwords, and signing in or out.
 */
public class SettingsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // "night" true is the day look: the browser darkens pages while it is false.
        bindSwitch(R.id.checkBoxNight, "night", true);
        bindSwitch(R.id.checkBoxSampleJs, "sampleJs", false);
        bindSwitch(R.id.checkBoxOtherPlayer, "otherPlayer", false);
        bindListener(R.id.buttonAppPassword, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword(false);
            }
        });
        bindListener(R.id.buttonGuestPassword, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPassword(true);
            }
        });
        bindListener(R.id.buttonLogin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager userManager = UserManager.getInstance(self());
                if (userManager.isLoginUser()) {
                    // Logging out stays on this screen, so the label is updated here; a sign-in is
                    // picked up by onResume instead.
                    userManager.logout();
                    updateLoginButton();
                } else {
                    UserManager.getInstance(self()).toLogin();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginButton();
    }

    /**
     * Shows the stored value, or defaultValue when the key was never written, and persists every
     * toggle at once, so other screens see it on their next read.
     */
    private void bindSwitch(int id, final String key, boolean defaultValue) {
        CheckBox checkBox = viewById(id);
        checkBox.setChecked(Public.getSp(this).get(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Public.getSp(self()).put(key, isChecked);
            }
        });
    }

    /**
     * lockMask comes from the base activity; guestMode picks which of the two passwords
     * resetAppPassword asks about and which server endpoint the new one is sent to.
     */
    private void setPassword(boolean guest) {
        if (!UserManager.getInstance(this).isLoginUser()) {
            UserManager.getInstance(self()).toLogin();
            return;
        }
        lockMask.guestMode = guest;
        lockMask.resetAppPassword();
    }

    private void updateLoginButton() {
        buttonById(R.id.buttonLogin).setText(UserManager.getInstance(this).isLoginUser() ? "退出登录" : "登录");
    }
}
