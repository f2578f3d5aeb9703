/*
 * Drives two parts of b.b.b from outside. The first is the data-collection flag of b.b.b.j.a_2,
 * whose source order is stored preference first, then manifest meta-data, then true. The second is
 * the factory b_2.a, which turns the e instances in a container into a c_2.
 */
package b.b.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import b.b.b.k.b_2;
import b.b.b.k.c_2;
import b.b.b.k.d;
import b.b.b.k.e;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

  private static final String KEY = "firebase_data_collection_default_enabled";

  /**
   * Builds a new instance on every call, so each assertion reflects the meta-data and preferences
   * set up just before it.
   */
  private static boolean dataCollection(Context context) {
    return new b.b.b.j.a_2(context, "app", null).c.get();
  }

  @Test
  public void dataCollectionFlagPrefersStoredValueThenManifestThenTrue() {
    Context context = RuntimeEnvironment.getApplication();
    assertTrue(dataCollection(context));

    Bundle metaData = new Bundle();
    metaData.putBoolean(KEY, false);
    // Robolectric's mutable package info lets the test inject manifest meta-data after the app has
    // started.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.metaData = metaData;
    assertFalse(dataCollection(context));

    // The file name is the prefix plus the "app" name passed above. The stored true overrides the
    // manifest's false, and commit() writes synchronously so the next read sees it.
    context.getSharedPreferences("com.google.firebase.common.prefs:app", 0).edit().putBoolean(KEY, true).commit();
    assertTrue(dataCollection(context));
  }

  /**
   * The stub container returns the given set for e and an empty set for any other type.
   */
  private static c_2 userAgent(Set<e> libraries) {
    return (c_2) b_2.a.a(new b.b.b.f.a_2() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> Set<T> c(Class<T> type) {
        return type == e.class ? (Set<T>) libraries : Collections.emptySet();
      }
    });
  }

  @Test
  public void userAgentJoinsLibraryVersions() {
    // LinkedHashSet keeps insertion order, so the joined string "x/1 y/2" is deterministic.
    c_2 result = userAgent(new LinkedHashSet<>(List.of(new b.b.b.k.a_2("x", "1"), new b.b.b.k.a_2("y", "2"))));
    assertEquals("x/1 y/2", result.a);
    assertSame(d.b(), result.b);
    // No libraries gives an empty string, not null.
    assertEquals("", userAgent(Collections.emptySet()).a);
  }
}
