/*
 * Subclasses Application to install MultiDex as the base context attaches.
 */
package com.zenvitec.gosusdk;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class GameApplication extends Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);
    }
}
