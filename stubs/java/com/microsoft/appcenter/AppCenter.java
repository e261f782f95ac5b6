package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for AppCenter (not served here): keeps the app secret and the services it was started with.
 */
public class AppCenter {

    public static String appSecret;
    public static List<Class<?>> services;

    /**
     * Any classes are accepted here, while the library takes only its service classes.
     */
    public static void start(Application application, String secret, Class<?>... started) {
        appSecret = secret;
        services = Arrays.asList(started);
        Log.i("AppCenter", "started " + services);
    }
}
