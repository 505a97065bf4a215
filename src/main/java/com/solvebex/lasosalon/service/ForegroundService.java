/*
 * Keeps a static running flag for as long as it lives and, when created, asks
 * SynchronizationService to reload all lists. isRunning reads the flag, and unbinding or
 * destruction clears it.
 */
package com.solvebex.lasosalon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundService extends Service {

    private static boolean sIsRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
        SynchronizationService.start(this, SynchronizationService.ACTION_ALL);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sIsRunning = false;
        return false;
    }

    @Override
    public void onDestroy() {
        sIsRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so clients can only start this service.
        return null;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }
}
