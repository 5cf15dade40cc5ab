package com.velterel.mizucall;

import android.app.Application;
import android.content.Context;

/** The Application: keeps the application context for code that has no other. */
public class MyApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
