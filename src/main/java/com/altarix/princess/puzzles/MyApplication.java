/*
 * Application subclass whose onCreate does nothing beyond calling the superclass.
 */
package com.altarix.princess.puzzles;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
