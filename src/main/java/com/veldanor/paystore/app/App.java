package com.veldanor.paystore.app;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

/**
 * Keeps the application context for code that has no activity at hand, such as PrefUtil and the
 * list rows.
 */
public class App extends Application {

    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        Timber.plant(new Timber.DebugTree());
    }
}
