/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase:firebase-analytics),
 * written for this project: records the logged events in memory and in the device log; nothing
 * is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per process; {@link #logEvent} keeps each event (name and a copy of its
 * parameters).
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, while the SDK uses it to set up its event reporting.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params != null ? new Bundle(params) : new Bundle();
        synchronized (events) {
            events.add(new LoggedEvent(name, copy));
        }
        Log.i(TAG, "event " + name + " " + copy);
    }

    /** Event names. */
    public static class Event {
        public static final String APP_OPEN = "app_open";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";

        protected Event() {
        }
    }

    /** Parameter names. */
    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String CURRENCY = "currency";

        protected Param() {
        }
    }

    private static final class LoggedEvent {
        final String name;
        final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
