package com.microsoft.appcenter.crashes;

/**
 * Stand-in for the AppCenter Crashes service; only named when AppCenter starts.
 */
public class Crashes {
}
