/*
 * Lets the user edit the stored home page url and hands the resulting url back to the screen that
 * started it. getHomeUrl reads the stored value and falls back to the index page under HOST_H5.
 * The save button writes or clears that value before returning.
 */
package com.norrerel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norrerel.core.BaseAppCompatActivity;
import com.norrerel.core.Public;
import com.norrerel.core.utils.QLStringUtils;

/**
 * Sets the home page. It returns 20002 with the new home's url, which the caller loads.
 */
public class HomeSettingActivity extends BaseAppCompatActivity {

    public static String getHomeUrl(Context context) {
        return Public.getSp(context).get("homeUrl", Public.HOST_H5 + "/index.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_setting);

        final EditText editTextUrl = editTextById(R.id.editTextUrl);
        editTextUrl.setText(getHomeUrl(this));
        bindListener(R.id.buttonSave, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry removes the key rather than storing blank text, so getHomeUrl
                // falls back to the default and the url sent back is that default.
                String url = editTextUrl.getText().toString().trim();
                if (QLStringUtils.isEmpty(url))
                    Public.getSp(self()).remove("homeUrl");
                else
                    Public.getSp(self()).put("homeUrl", url);
                Intent intent = new Intent();
                intent.putExtra("url", getHomeUrl(self()));
                setResult(20002, intent);
                finish();
            }
        });
    }
}
