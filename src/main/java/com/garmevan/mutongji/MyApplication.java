package com.garmevan.mutongji;

import android.annotation.SuppressLint;
import android.content.Context;

import config.AppConfig;

import util.AppLogger;

import io.flutter.app.FlutterApplication;

public class MyApplication extends FlutterApplication {
    @SuppressLint("StaticFieldLeak")
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before the init calls, so getAppContext already works inside them.
        instance = this;
        // 1024 * 1024L is 1,048,576, passed as a long.
        AppLogger.init(this, "auto_bill.log", 1024 * 1024L);
        AppConfig.getInstance().init();
    }

    /**
     * This throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
