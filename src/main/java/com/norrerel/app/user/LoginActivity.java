/*
 * Posts the typed user name and password to the server's login endpoint. On success it stores the
 * returned user through UserManager and finishes with RESULT_OK so the caller can react.
 */
package com.norrerel.app.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norrerel.app.R;
import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.manager.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Signs in on the app's server and stores the user it returns.
 */
public class LoginActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindListener(R.id.buttonLogin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The name is trimmed but the password is sent exactly as typed, so leading or trailing
        // spaces stay part of it.
        map.put("username", editTextById(R.id.editTextName).getText().toString().trim());
        map.put("password", editTextById(R.id.editTextPassword).getText().toString());
        Public.doPost(Public.HOST + "/user/login", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing is stored or finished on a network failure, so the user can tap again.
                Toast.makeText(self(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, Object> result = Public.jsonToMap(response.body().string());
                if (result.containsKey("success") && (Boolean) result.get("success")) {
                    UserManager.getInstance(self()).saveUser((Map<String, Object>) result.get("data"));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(self(), result.get("msg").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
