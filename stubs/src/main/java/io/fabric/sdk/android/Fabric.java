package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's kit loader (crash reporting), which no registry serves. It starts no kit and
 * sends nothing anywhere.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
