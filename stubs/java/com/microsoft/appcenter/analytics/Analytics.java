package com.microsoft.appcenter.analytics;

/**
 * Stand-in for the AppCenter Analytics service; only named when AppCenter starts.
 */
public class Analytics {
}
