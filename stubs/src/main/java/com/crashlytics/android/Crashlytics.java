package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves. The app only hands an
 * instance to Fabric.with; it reports nothing.
 */
public class Crashlytics {
}
