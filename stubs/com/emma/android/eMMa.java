// Stand-in for the eMMa marketing, push and analytics SDK: every call does nothing.
package com.emma.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class eMMa {

    /**
     * Empty here, so no session is started for the key and no data is sent, unlike the eMMa SDK,
     * which starts its session with this key before the other calls take effect.
     */
    public static void starteMMaSession(Context context, String key) {
    }

    public static void startPushSystem(Context context, Class<?> activityClass, boolean flag) {
    }

    public static void setDebuggerOutput(boolean debug) {
    }

    public static void continuePushSystem(Activity activity) {
    }

    public static void onNewNotification(Activity activity, Intent intent) {
    }

    public static void setUrlSchemeForWebView(String scheme) {
    }

    public static void checkForStrip(Activity activity) {
    }

    public static void checkForBanner(Activity activity) {
    }

    public static void checkForAdBall(Activity activity) {
    }

    public static void checkForWebview(Activity activity, String label) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void loginUserID(Activity activity, String userId, String mail) {
    }

    public static void registerUserID(Activity activity, String userId, String mail) {
    }

    public static void trackEvent(String token) {
    }

    public static void trackOrder(Activity activity) {
    }

    public static void startOrder(Activity activity, String orderId, String customerId, float total, Map<String, String> extras) {
    }

    public static void addProduct(String productId, String name, float qty, float price) {
    }
}
