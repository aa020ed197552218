/*
 * Initializes the LitePal database once as the application process starts.
 */
package com.norrerel.app;

import android.app.Application;

import org.litepal.LitePal;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
