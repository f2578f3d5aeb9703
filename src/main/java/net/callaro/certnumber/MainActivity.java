/*
 * A settings screen that writes the copy-to-clipboard flag, theme, font size and isActive through
 * a_2.b. These keys match the ones FloatingViewService and SMSReceiver read. The floating button
 * toggles isActive through startOverlay and stopOverlay. startOverlay checks overlay permission
 * first, then SMS permission. For a missing one it shows a dialog whose Yes opens the system
 * settings or the runtime permission request. Both result callbacks call startOverlay again, so
 * the checks repeat until both pass or the user picks No, which closes the activity. onResume
 * turns the feature off if a permission was revoked while the app was away.
 */
package net.callaro.certnumber;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.task.Task;

import b.b.a.a.d.q.a_2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {

  public FirebaseAnalytics analytics;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    analytics = FirebaseAnalytics.getInstance(this);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    CheckBox checkBox = findViewById(R.id.checkBox);
    boolean isCopyToClipboard = a_2.a(getApplicationContext(), "isCopyToClipboard", false);
    // The state is restored before the listener is attached, so restoring it neither writes nor
    // logs anything.
    checkBox.setChecked(isCopyToClipboard);
    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      a_2.b(getApplicationContext(), "isCopyToClipboard", isChecked);
      Bundle bundle = new Bundle();
      bundle.putBoolean("IS_COPY_TO_CLIPBOARD", isChecked);
      analytics.logEvent("ON_CLICK_COPY_TO_CLIPBOARD", bundle);
    });

    RadioGroup radioGroup = findViewById(R.id.radioGroup);
    // This listener is attached before radioGroup.check below, so restoring the saved theme can
    // trigger it and write and log the theme at startup.
    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
      Bundle bundle = new Bundle();
      switch (checkedId) {
        case R.id.radioButtonDarkTheme:
          a_2.b(getApplicationContext(), "theme", "dark");
          bundle.putString("THEME", "dark");
          break;
        // Any checked id other than the dark button, including the white one, stores "white".
        default:
          a_2.b(getApplicationContext(), "theme", "white");
          bundle.putString("THEME", "white");
          break;
      }
      analytics.logEvent("ON_CLICK_THEME", bundle);
    });
    String theme = a_2.a(getApplicationContext(), "theme", "white");
    // Any stored value other than "dark" selects the white button.
    switch (theme) {
      case "dark":
        radioGroup.check(R.id.radioButtonDarkTheme);
        break;
      default:
        radioGroup.check(R.id.radioButtonWhiteTheme);
        break;
    }
    a_2.b(getApplicationContext(), "theme", theme);

    RadioGroup radioGroupFontSize = findViewById(R.id.radioGroupFontSize);
    // Same order as the theme group: the listener is in place before the saved size is restored
    // below.
    radioGroupFontSize.setOnCheckedChangeListener((group, checkedId) -> {
      Bundle bundle = new Bundle();
      String value;
      switch (checkedId) {
        case R.id.radioButtonLargeFontSize:
          value = "large";
          break;
        // Any id other than the large button stores "default", which the overlay shows at 30sp.
        default:
          value = "default";
          break;
      }
      a_2.b(getApplicationContext(), "fontSize", value);
      bundle.putString("FONT_SIZE", value);
      analytics.logEvent("ON_CLICK_FONT_SIZE", bundle);
    });

    String fontSize = a_2.a( getApplicationContext(), "fontSize", "default");

    switch(fontSize) {
      case "large":
        radioGroupFontSize.check(R.id.radioButtonLargeFontSize);
        break;
      default:
        radioGroupFontSize.check(R.id.radioButtonDefaultFontSize);
        break;
    }

    a_2.b(getApplicationContext(), "fontSize", fontSize);

    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setOnClickListener(v -> {
      // Read at click time, so the button always flips the current state; the logged IS_ACTIVE is
      // the state before the click.
      boolean isActive = a_2.a(getApplicationContext(), "isActive", false);
      if (isActive) {
        stopOverlay();
      } else {
        startOverlay();
      }
      Bundle bundle = new Bundle();
      bundle.putBoolean("IS_ACTIVE", isActive);
      analytics.logEvent("ON_CLICK_FLOATING_ACTION_BUTTON", bundle);
    });

    boolean isActive = a_2.a(getApplicationContext(), "isActive", false);
    // Only the icon is restored here. The overlay itself is shown by the service when an SMS code
    // arrives.
    updateFabIcon(isActive);
    Bundle bundle = new Bundle();
    bundle.putBoolean("IS_COPY_TO_CLIPBOARD", isCopyToClipboard);
    bundle.putString("THEME", theme);
    bundle.putString("FONT_SIZE", fontSize);
    bundle.putBoolean("IS_ACTIVE", isActive);
    analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_main, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.action_about) {
          AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
          alert.setTitle("About");
          alert.setMessage("https://certnumber.example/verification_code_popup");
          alert.setNeutralButton("GO", (dialog, which) -> {
            // GO opens the same address shown in the message with whatever app handles
            // ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://certnumber.example/verification_code_popup"));
            startActivity(intent);
          });
          alert.setPositiveButton("OK", (dialog, whichButton) -> {
            if (dialog != null) {
              dialog.dismiss();
            }
          });
          alert.create().show();
          analytics.logEvent("SHOW_ABOUT_POPUP", new Bundle());
          return true;
      }
    return super.onOptionsItemSelected(item);
    }

  /**
   * A pause icon while active and a play icon while inactive, so the icon shows the action the
   * next tap takes.
   */
  public final void updateFabIcon(boolean newState) {
    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setImageResource(newState
      ? android.R.drawable.ic_media_pause
      : android.R.drawable.ic_media_play
    );
  }

  /**
   * Clears isActive so SMSReceiver returns early on later messages. Then it stops the service,
   * whose onDestroy saves the position and removes any overlay still showing.
   */
  public final void stopOverlay() {
    a_2.b(getApplicationContext(), "isActive", false);
    showActivationSnackbar(false);
    updateFabIcon(false);
    stopService(new Intent(getApplicationContext(), FloatingViewService.class));
    analytics.logEvent("STOP", new Bundle());
  }

  /**
   * Order matters: overlay permission is checked before SMS permission, and only when both are
   * present is isActive set. The service is not started here; SMSReceiver starts it when a code
   * arrives.
   */
  public final void startOverlay() {
    if (!Settings.canDrawOverlays(this)) {
      showPermissionDialog(
        () -> openOverlaySettings(),
        R.string.overlay_permission_is_needed
      );
    } else if (!hasSmsPermission()) {
      showPermissionDialog(
        () -> {
          // Request code 1000. onRequestPermissionsResult ignores the code and simply calls
          // startOverlay again.
          ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 1000);
        },
        R.string.message_permission_is_needed
      );
    } else {
      a_2.b(getApplicationContext(), "isActive", true);
      showActivationSnackbar(true);
      updateFabIcon(true);
      analytics.logEvent("START", new Bundle());
    }
  }

  public final boolean hasSmsPermission() {
    // Below M, permissions are granted at install time, so there is nothing to check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    // Compared against PERMISSION_DENIED, so any other result counts as granted.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
      != PackageManager.PERMISSION_DENIED;
  }

  /**
   * onResult may be null, in which case Yes only logs. No always shows a toast and finishes the
   * activity.
   */
  public final void showPermissionDialog(Task onResult, int id) {
    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
    alert.setMessage(getString(id));
    alert.setPositiveButton(getString(R.string.Yes), (dialog, which) -> {
      Bundle bundle = new Bundle();
      bundle.putString("BUTTON", "YES");
      analytics.logEvent("SHOW_PERMISSION_POPUP", bundle);
      if (onResult != null) {
        onResult.run();
      }
    });
    alert.setNegativeButton(getString(R.string.No), (dialog, which) -> {
      Bundle bundle = new Bundle();
      bundle.putString("BUTTON", "NO");
      analytics.logEvent("SHOW_PERMISSION_POPUP", bundle);
      Toast.makeText(
        getApplicationContext(),
        R.string.quit_the_app_because_it_does_not_have_permissions,
        Toast.LENGTH_LONG
      ).show();
      finish();
    });
    alert.create().show();
    // Logged when the dialog is shown with an empty bundle, and again with a BUTTON value when the
    // user picks an answer.
    analytics.logEvent("SHOW_PERMISSION_POPUP", new Bundle());
  }

  public final void showActivationSnackbar(boolean newState) {
    FloatingActionButton fab = findViewById(R.id.fab);
    Snackbar snackbar = Snackbar
      .make(fab,
        getString(newState ? R.string.Activated : R.string.Deactivated),
        Snackbar.LENGTH_SHORT);
    snackbar.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Bundle bundle = new Bundle();
    bundle.putInt("REQUEST_CODE", requestCode);
    bundle.putInt("RESULT_CODE", resultCode);
    if (data != null && data.getExtras() != null) {
      // All result extras are copied into the analytics bundle next to the two codes.
      bundle.putAll(data.getExtras());
    }
    analytics.logEvent("ON_ACTIVITY_RESULT", bundle);
    // Request code 1 is the overlay settings screen opened by openOverlaySettings. startOverlay
    // re-checks, and if permission is still missing it shows the dialog again.
    if (requestCode == 1) {
      startOverlay();
    }
  }

  public void openOverlaySettings() {
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + getPackageName()));
    // Request code 1 routes the return to onActivityResult and into startOverlay.
    startActivityForResult(intent, 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
    grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Bundle bundle = new Bundle();
    bundle.putInt("REQUEST_CODE", requestCode);
    bundle.putStringArray("PERMISSIONS", permissions);
    bundle.putIntArray("GRANT_RESULTS", grantResults);
    analytics.logEvent("ON_REQUEST_PERMISSIONS_RESULT", bundle);
    // Runs whether or not the permission was granted. If denied, startOverlay shows the SMS dialog
    // again.
    startOverlay();
  }

  @Override
  public void onResume() {
    super.onResume();
    boolean isActive = a_2.a(getApplicationContext(), "isActive", false);
    if (isActive) {
      // If either permission was revoked while the feature was on, it is switched off, which also
      // stops the overlay service.
      if (!Settings.canDrawOverlays(this) || !hasSmsPermission()) {
        stopOverlay();
      }
    }
    Bundle bundle = new Bundle();
    bundle.putBoolean("IS_ACTIVE", isActive);
    bundle.putBoolean("CAN_DRAW_OVERLAYS", Settings.canDrawOverlays(this));
    bundle.putBoolean("SMS_PERMISSION", hasSmsPermission());
    analytics.logEvent("ON_RESUME", bundle);
  }
}
