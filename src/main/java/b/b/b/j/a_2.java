/*
 * Decides once, at construction, whether data collection is on by default and holds the answer in
 * an AtomicBoolean. The preferences file named from a fixed prefix plus the given name is checked
 * first. If that file lacks the key, the app's manifest meta-data is checked. If neither has the
 * key, the value is true.
 */
package b.b.b.j;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import b.b.b.g.c_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class a_2 {

  public final Context a_5;
  public final SharedPreferences b;
  public final AtomicBoolean c;

  public a_2(Context context, String name, c_2 dependency) {
    // On N and above, a context not already on device-protected storage is replaced by its
    // device-protected counterpart. Below N, or when the context is already protected, the given
    // context is kept.
    a_5 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !ContextCompat.isDeviceProtectedStorage(context)
            ? context.createDeviceProtectedStorageContext()
            : context;
    b = context.getSharedPreferences("com.google.firebase.common.prefs:" + name, Context.MODE_PRIVATE);

    // Stored preference wins; otherwise fall back to the manifest meta-data, default true
    boolean enabled = true;
    if (b.contains("firebase_data_collection_default_enabled")) {
      enabled = b.getBoolean("firebase_data_collection_default_enabled", true);
    } else {
      // A NameNotFoundException from the package lookup is swallowed, so enabled stays true.
      try {
        PackageManager packageManager = a_5.getPackageManager();
        if (packageManager != null) {
          ApplicationInfo appInfo = packageManager.getApplicationInfo(a_5.getPackageName(), PackageManager.GET_META_DATA);
          if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
            enabled = appInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    c = new AtomicBoolean(enabled);
  }
}
