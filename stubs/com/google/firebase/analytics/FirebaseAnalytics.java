package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it sends nothing anywhere and
 * records each event it is given to the Android log under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {

  public static final class Event {
    public static final String APP_OPEN = "app_open";
  }

  private static FirebaseAnalytics instance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void logEvent(String name, Bundle params) {
    Log.i("FirebaseAnalytics", name + " " + params);
  }
}
