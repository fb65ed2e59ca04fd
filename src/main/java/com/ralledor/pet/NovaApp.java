/*
 * At process start sets up the Crash hooks in a fixed order: install, then guardLoop, then
 * watchLag.
 */
package com.ralledor.pet;

import android.app.Application;

public class NovaApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Crash.install(this);
        Crash.guardLoop(this);
        Crash.watchLag(this);
    }
}
