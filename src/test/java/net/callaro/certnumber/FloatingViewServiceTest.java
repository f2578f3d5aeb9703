/*
 * Runs FloatingViewService under Robolectric against the preferences it reads on create and the
 * touches it handles. The stored code, theme, font size and last position shape the overlay. A
 * drag moves it by the finger's offset, and a quick tap closes it, copying the code first when
 * copying is enabled. The position is written back when the service stops, and the shadow window
 * manager shows whether the overlay view is still attached.
 */
package net.callaro.certnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {

  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Same file name and mode 0 (private) as the app's settings helper, so values written here are
   * the ones the service reads.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("com.example.certnumber", 0);

  private static void touch(View view, int action, float x, float y) {
    // Down time and event time are both 0, and the last 0 is the meta state. The event goes
    // straight to the view, not through the window.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private static WindowManager.LayoutParams params(FloatingViewService service) {
    // The overlay's params are WindowManager params, whose x and y are its position on screen.
    return (WindowManager.LayoutParams) service.floatingView.getLayoutParams();
  }

  private static List<View> views(FloatingViewService service) {
    return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
  }

  /**
   * Checks the overlay as built from preferences: the code text, the background and text colors
   * from the theme, and the text size from the font-size setting.
   */
  private void assertShows(FloatingViewService service, int background, int text, float sp) {
    TextView tv = service.floatingView.findViewById(R.id.fTextView);
    assertEquals("123456", tv.getText().toString());
    assertEquals(background, ((ColorDrawable) service.floatingView.getBackground()).getColor());
    assertEquals(text, tv.getCurrentTextColor());
    // getTextSize() is in pixels, so the expected sp value is converted with the same display
    // metrics; 0.01 absorbs float rounding.
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, app.getResources().getDisplayMetrics());
    assertEquals(px, tv.getTextSize(), 0.01f);
    // Exactly one attached view means the service added the overlay once.
    assertEquals(1, views(service).size());
  }

  @Test
  public void showsTheCodeInTheStoredThemeAndSizeAtTheSavedPosition() {
    prefs.edit().putString("code", "123456").putString("theme", "dark").putString("fontSize", "large")
        .putFloat("lastX", 10).putFloat("lastY", 20).commit();
    FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();

    // "dark" gives a black background with white text, and "large" gives 50sp.
    assertShows(service, Color.BLACK, Color.WHITE, 50);
    assertEquals(10, params(service).x);
    assertEquals(20, params(service).y);
  }

  @Test
  public void defaultsToWhiteThemeAndDefaultSize() {
    prefs.edit().putString("code", "123456").commit();
    FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();

    // With no theme or size stored, the overlay falls back to a white background, black text and
    // 30sp.
    assertShows(service, Color.WHITE, Color.BLACK, 30);
  }

  @Test
  public void dragMovesItAndStoppingSavesThePosition() {
    ServiceController<FloatingViewService> controller = Robolectric.buildService(FloatingViewService.class).create();
    FloatingViewService service = controller.get();
    View view = service.floatingView;

    // No lastX/lastY is stored, so the overlay starts at 0,0. Down at (100,100) and move to
    // (130,150) shifts it by the offset, to (30,50).
    touch(view, MotionEvent.ACTION_DOWN, 100, 100);
    touch(view, MotionEvent.ACTION_MOVE, 130, 150);
    assertEquals(30, params(service).x);
    assertEquals(50, params(service).y);

    // Destroying the service is what triggers the save and the view removal checked below.
    controller.destroy();
    assertEquals(30f, prefs.getFloat("lastX", 0), 0);
    assertEquals(50f, prefs.getFloat("lastY", 0), 0);
    assertTrue(views(service).isEmpty());
  }

  @Test
  public void dragThenTapToCloseSavesThePosition() throws InterruptedException {
    FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();
    View view = service.floatingView;

    touch(view, MotionEvent.ACTION_DOWN, 100, 100);
    touch(view, MotionEvent.ACTION_MOVE, 130, 150);
    // Pause before releasing the drag. The quick down/up that follows is the tap that stops the
    // service, and the dragged position (30,50) must still be saved on that close path.
    Thread.sleep(250);
    touch(view, MotionEvent.ACTION_UP, 130, 150);
    touch(view, MotionEvent.ACTION_DOWN, 140, 160);
    touch(view, MotionEvent.ACTION_UP, 140, 160);
    // A tap close goes through stopSelf, and the position is saved on that path too.
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(30f, prefs.getFloat("lastX", 0), 0);
    assertEquals(50f, prefs.getFloat("lastY", 0), 0);
  }

  @Test
  public void quickTapCopiesTheCodeAndCloses() {
    // Copying is on, so the tap must both fill the clipboard and show the toast.
    prefs.edit().putString("code", "123456").putBoolean("isCopyToClipboard", true).commit();
    FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();
    View view = service.floatingView;

    touch(view, MotionEvent.ACTION_DOWN, 100, 100);
    touch(view, MotionEvent.ACTION_UP, 100, 100);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    // After a tap close, the field is null and the view is detached from the window.
    assertNull(service.floatingView);
    assertTrue(views(service).isEmpty());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void quickTapWithoutCopyOnlyCloses() {
    // No code and no copy flag are stored. The flag's default is off, so the clipboard stays empty
    // while the service still stops.
    FloatingViewService service = Robolectric.buildService(FloatingViewService.class).create().get();

    touch(service.floatingView, MotionEvent.ACTION_DOWN, 100, 100);
    touch(service.floatingView, MotionEvent.ACTION_UP, 100, 100);
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertFalse(clipboard.hasPrimaryClip());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
