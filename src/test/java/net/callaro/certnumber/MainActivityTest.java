/*
 * Checks MainActivity's settings screen and activation flow under Robolectric. Each control writes
 * its value to the shared settings file at once, and opening the screen writes back the theme and
 * font-size defaults. The button walks a fixed sequence: an overlay-permission dialog and settings
 * screen (request code 1), then an SMS-permission dialog and runtime request (request code 1000),
 * then activation with a snackbar. When already active, the button deactivates and stops
 * FloatingViewService instead. Refusing a dialog quits, and resuming without a permission
 * deactivates.
 */
package net.callaro.certnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The same preferences file the activity, the service and the receiver use.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
      .getSharedPreferences("com.example.certnumber", 0);

  private static void grant(boolean overlay, boolean sms) {
    // Overlay permission is a global shadow setting. The SMS permission is granted on the
    // application and is never revoked by this helper.
    ShadowSettings.setCanDrawOverlays(overlay);
    if (sms) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }
  }

  private static MainActivity open() {
    // setup() runs create, start, postCreate, resume and visible, so checks made on resume have
    // already run.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static int fabIcon(MainActivity activity) {
    FloatingActionButton fab = activity.findViewById(R.id.fab);
    // The drawable's source resource tells play (inactive) from pause (active).
    return shadowOf(fab.getDrawable()).getCreatedFromResId();
  }

  private static String snackbar(MainActivity activity) {
    // The snackbar is shown through the main looper, so the looper is idled before its text is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    return text.getText().toString();
  }

  private static void click(int which) {
    // Idling after the click lets the dialog's handler, and anything it posts, run before the
    // assertions.
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String dialogMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void opensWithDefaultsAndWritesThemBack() {
    MainActivity activity = open();

    assertEquals("CertNumber", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    assertFalse(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    assertEquals(R.id.radioButtonWhiteTheme, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    assertEquals(R.id.radioButtonDefaultFontSize, ((RadioGroup) activity.findViewById(R.id.radioGroupFontSize)).getCheckedRadioButtonId());
    // With nothing stored, the button shows play, meaning inactive.
    assertEquals(android.R.drawable.ic_media_play, fabIcon(activity));
    // The default theme and font size are written back on open, not only shown.
    assertEquals("white", prefs.getString("theme", null));
    assertEquals("default", prefs.getString("fontSize", null));
  }

  @Test
  public void opensWithStoredValues() {
    // Both permissions are granted so that the stored active state survives the resume check,
    // which the last test shows would otherwise clear it.
    grant(true, true);
    prefs.edit().putBoolean("isCopyToClipboard", true).putString("theme", "dark")
        .putString("fontSize", "large").putBoolean("isActive", true).commit();
    MainActivity activity = open();

    assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    assertEquals(R.id.radioButtonDarkTheme, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
    assertEquals(R.id.radioButtonLargeFontSize, ((RadioGroup) activity.findViewById(R.id.radioGroupFontSize)).getCheckedRadioButtonId());
    assertEquals(android.R.drawable.ic_media_pause, fabIcon(activity));
  }

  @Test
  public void checkboxStoresCopyToClipboard() {
    MainActivity activity = open();
    CheckBox checkBox = activity.findViewById(R.id.checkBox);

    // Each click toggles the box and stores the new state at once.
    checkBox.performClick();
    assertTrue(prefs.getBoolean("isCopyToClipboard", false));
    checkBox.performClick();
    assertFalse(prefs.getBoolean("isCopyToClipboard", true));
  }

  @Test
  public void themeRadioGroupStoresTheme() {
    MainActivity activity = open();

    activity.findViewById(R.id.radioButtonDarkTheme).performClick();
    assertEquals("dark", prefs.getString("theme", null));
    activity.findViewById(R.id.radioButtonWhiteTheme).performClick();
    assertEquals("white", prefs.getString("theme", null));
  }

  @Test
  public void fontSizeRadioGroupStoresFontSize() {
    MainActivity activity = open();

    activity.findViewById(R.id.radioButtonLargeFontSize).performClick();
    assertEquals("large", prefs.getString("fontSize", null));
    activity.findViewById(R.id.radioButtonDefaultFontSize).performClick();
    assertEquals("default", prefs.getString("fontSize", null));
  }

  @Test
  public void buttonAsksForEachPermissionThenActivates() {
    MainActivity activity = open();

    // No permission is granted, so the first click asks for the overlay permission before anything
    // else.
    activity.findViewById(R.id.fab).performClick();
    assertEquals(activity.getString(R.string.overlay_permission_is_needed), dialogMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
    // The overlay settings screen is started for result with request code 1 and a package URI
    // naming this app.
    assertEquals(1, overlay.requestCode);
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
    assertEquals("package:net.callaro.certnumber", overlay.intent.getDataString());

    grant(true, false);
    // A cancelled result code (0) still advances, because the overlay permission is now granted.
    // The next step is the SMS dialog.
    shadowOf(activity).receiveResult(overlay.intent, 0, null);
    assertEquals(activity.getString(R.string.message_permission_is_needed), dialogMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The SMS request uses code 1000, kept apart from the overlay request's 1.
    assertEquals(1000, request.requestCode);
    assertEquals(Manifest.permission.RECEIVE_SMS, request.requestedPermissions[0]);

    grant(true, true);
    // Robolectric does not deliver the permission result itself, so the test grants the permission
    // and then calls the callback directly.
    activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(prefs.getBoolean("isActive", false));
    assertEquals("Activated", snackbar(activity));
    assertEquals(android.R.drawable.ic_media_pause, fabIcon(activity));
  }

  @Test
  public void answeringNoQuitsWithAToast() {
    MainActivity activity = open();

    activity.findViewById(R.id.fab).performClick();
    // Refusing the first dialog shows a toast and finishes the activity, leaving the active flag
    // false.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(activity.getString(R.string.quit_the_app_because_it_does_not_have_permissions), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    assertFalse(prefs.getBoolean("isActive", false));
  }

  @Test
  public void buttonDeactivatesAndStopsTheOverlay() {
    grant(true, true);
    prefs.edit().putBoolean("isActive", true).commit();
    MainActivity activity = open();

    // Already active with both permissions, so the click deactivates without showing any dialog.
    activity.findViewById(R.id.fab).performClick();
    assertFalse(prefs.getBoolean("isActive", true));
    assertEquals("Deactivated", snackbar(activity));
    assertEquals(android.R.drawable.ic_media_play, fabIcon(activity));
    // Deactivating stops the overlay service.
    Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
    assertEquals(FloatingViewService.class.getName(), stopped.getComponent().getClassName());
  }

  @Test
  public void aboutShowsThePageAndGoOpensIt() {
    MainActivity activity = open();

    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
    // The about dialog's message is the page address, and its neutral button opens that address
    // with ACTION_VIEW.
    assertEquals("https://certnumber.example/verification_code_popup", dialogMessage());
    click(DialogInterface.BUTTON_NEUTRAL);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://certnumber.example/verification_code_popup", view.getDataString());

    shadowOf(activity).clickMenuItem(R.id.action_about);
    // The positive button only dismisses the dialog.
    click(DialogInterface.BUTTON_POSITIVE);
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void resumeWithARevokedPermissionDeactivates() {
    grant(true, true);
    prefs.edit().putBoolean("isActive", true).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    // The overlay permission is revoked while the activity is paused. On resume the activity
    // notices, clears the active flag, resets the icon and stops the service.
    ShadowSettings.setCanDrawOverlays(false);
    controller.pause().resume();
    assertFalse(prefs.getBoolean("isActive", true));
    assertEquals(android.R.drawable.ic_media_play, fabIcon(controller.get()));
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
  }
}
