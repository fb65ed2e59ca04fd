package com.ralledor.pet;

import android.app.Application;

/**
 * The app under Robolectric: NovaApp's crash log, without its main-loop guard and lag watchdog. The guard
 * runs Looper.loop() inside a main-thread message, which never returns under Robolectric's paused looper;
 * the watchdog measures a main thread that only moves when a test idles it.
 */
public class TestNovaApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Crash.install(this);
    }
}
