package b.b.a.a.d.q;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and stores the app's settings in the preferences file that FloatingViewService and
 * SMSReceiver also read directly.
 */
public class a_2 {

  private static SharedPreferences c(Context context) {
    return context.getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE);
  }

  public static boolean a(Context context, String key, boolean defaultValue) {
    return c(context).getBoolean(key, defaultValue);
  }

  public static String a(Context context, String key, String defaultValue) {
    return c(context).getString(key, defaultValue);
  }

  public static void b(Context context, String key, boolean value) {
    c(context).edit().putBoolean(key, value).apply();
  }

  public static void b(Context context, String key, String value) {
    c(context).edit().putString(key, value).apply();
  }
}
