/*
 * onCreate reads the saved position, theme, code and font size from the "com.example.certnumber"
 * preferences, inflates the layout and adds it as an overlay window. A touch listener moves that
 * window by rewriting the same LayoutParams object and re-applying it through the WindowManager.
 * The floatingView field is the shared state between the listener and onDestroy: non-null means
 * the overlay is still attached and its position has not been saved yet. Analytics events are
 * logged on creation, on each touch phase and on destruction.
 */
package net.callaro.certnumber;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import b.b.a.a.d.q.a_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * Shows the stored code in a draggable overlay window. A quick tap closes it, copying the code
 * first if that option is on. The last dragged position is saved on that tap or when the service
 * is destroyed.
 */
public class FloatingViewService extends Service {
    /**
     * Assigned in onCreate after the touch listener is registered. The listener only reads it when
     * an event arrives, after onCreate has finished.
     */
    public WindowManager windowManager;
    /**
     * Null once the overlay has been removed, either by a tap or in onDestroy, so the view is
     * never removed twice.
     */
    public View floatingView;
    public FirebaseAnalytics analytics;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below O the older phone window type is used, because TYPE_APPLICATION_OVERLAY only
        // exists from O onward.
        final int floatingViewType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input stays with the app underneath. Not touch-modal, so touches
        // outside the overlay pass to the windows behind it. The window wraps its content.
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, floatingViewType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        // With START|TOP gravity, x and y are offsets from the top-left corner, so a saved
        // position restores the same spot. With no saved position, the defaults of 0 and 0 put the
        // overlay at the very corner.
        mParams.gravity = Gravity.START | Gravity.TOP;
        final float lastX = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getFloat("lastX", 0);
        final float lastY = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getFloat("lastY", 0);
        // Positions are stored as floats and truncated to int here. A saved 120.0 gives x = 120.
        mParams.x = (int) lastX;
        mParams.y = (int) lastY;
        // Defaults are used when nothing is stored: theme "white", an empty code and font size
        // "default".
        final String theme = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getString("theme", "white");
        final String code = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getString("code", "");
        final String fontSize = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getString("fontSize", "default");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the window's layout comes only from mParams when addView
        // runs.
        floatingView = inflater.inflate(R.layout.floating_layout, null);
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            // Drag state captured on ACTION_DOWN and used by later MOVE and UP events of the same
            // gesture.
            public int initialX;
            public int initialY;
            public float initialTouchX;
            public float initialTouchY;
            public long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = mParams.x;
                        initialY = mParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // The press start time in milliseconds; ACTION_UP compares against it to
                        // tell a tap from a drag.
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        Bundle bundle = new Bundle();
                        bundle.putInt("INITIAL_X", initialX);
                        bundle.putInt("INITIAL_Y", initialY);
                        bundle.putFloat("INITIAL_TOUCH_X", initialTouchX);
                        bundle.putFloat("INITIAL_TOUCH_Y", initialTouchY);
                        bundle.putLong("START_CLICK_TIME", startClickTime);
                        analytics.logEvent("FLOATING_VIEW_ACTION_DOWN", bundle);

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position = start position + finger travel. For example, x = 100 with
                        // the press at rawX 300 and the finger now at 350 gives diffX 50, so x
                        // becomes 150.
                        int diffX = Math.round(event.getRawX() - initialTouchX);
                        int diffY = Math.round(event.getRawY() - initialTouchY);
                        mParams.x = initialX + diffX;
                        mParams.y = initialY + diffY;
                        // mParams is the same object passed to addView, so changing it and calling
                        // updateViewLayout moves the window.
                        windowManager.updateViewLayout(v, mParams);
                        return true;
                    case MotionEvent.ACTION_UP:
                        long endClickTime = Calendar.getInstance().getTimeInMillis();
                        // Measured from the last ACTION_DOWN. A press of 150 ms counts as a tap;
                        // one of 250 ms only ends a drag.
                        long duration = endClickTime - startClickTime;
                        Bundle bundleUp = new Bundle();
                        bundleUp.putFloat("X", mParams.x);
                        bundleUp.putFloat("Y", mParams.y);
                        bundleUp.putLong("END_CLICK_TIME", Calendar.getInstance().getTimeInMillis());
                        bundleUp.putLong("CLICK_DURATION", duration);
                        analytics.logEvent("FLOATING_VIEW_ACTION_UP", bundleUp);
                        // A short press counts as a tap: copy the code if enabled and close the overlay
                        if (duration < 200) {
                            v.performClick();
                            boolean isCopyToClipboard = a_2.a(getApplicationContext(), "isCopyToClipboard", false);
                            if (isCopyToClipboard) {
                                // Reads the code again at tap time instead of using the value
                                // captured when onCreate ran.
                                String currentCode = getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getString("code", "");
                                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("CertNumber", currentCode);
                                cm.setPrimaryClip(clipData);
                                Toast.makeText(getApplicationContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            }
                            Bundle bundleCopy = new Bundle();
                            bundleCopy.putBoolean("IS_COPY_TO_CLIPBOARD", isCopyToClipboard);
                            analytics.logEvent("FLOATING_VIEW_COPY_TO_CLIPBOARD", bundleCopy);
                            // floatingView is removed and nulled before stopSelf, so onDestroy
                            // neither removes it a second time nor saves the position; the
                            // position is saved here instead.
                            getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).edit().putFloat("lastX", mParams.x).putFloat("lastY", mParams.y).apply();
                            windowManager.removeView(floatingView);
                            floatingView = null;
                            stopSelf();
                        }
                        // Every ACTION_UP is consumed. A press of 200 ms or more only leaves the
                        // window where it was dropped.
                        return true;
                }
                // Any other action, such as ACTION_CANCEL, is not handled and returns false.
                return false;
            }
        });
        // Only the exact value "white" gives a white background with black text. Any other theme
        // value gives a black background with white text.
        floatingView.setBackgroundColor(theme.equals("white") ? Color.WHITE : Color.BLACK);

        TextView tv = floatingView.findViewById(R.id.fTextView);
        tv.setText(code);
        tv.setTextColor(theme.equals("white") ? Color.BLACK : Color.WHITE);
        // Only "default" gives 30sp text; any other stored value, such as "large", gives 50sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.equals("default") ? 30 : 50);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Showing the window depends on overlay permission, which MainActivity checks before
        // turning the feature on.
        windowManager.addView(floatingView, mParams);
        // Assigned after the listener that uses it. This holds because touch events are handled
        // only after onCreate returns.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putFloat("LAST_X", lastX);
        bundle.putFloat("LAST_Y", lastY);
        bundle.putString("THEME", theme);
        bundle.putString("FONT_SIZE", fontSize);
        analytics.logEvent("FLOATING_VIEW_ON_CREATE", bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when a tap already removed the overlay and saved the position.
        if (floatingView != null) {
            // These are the params attached to the window, so they hold the last dragged position.
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingView.getLayoutParams();
            getApplicationContext().getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).edit().putFloat("lastX", layoutParams.x).apply();
            getApplicationContext().getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).edit().putFloat("lastY", layoutParams.y).apply();
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        // Logged whether or not a tap already removed the overlay.
        analytics.logEvent("FLOATING_VIEW_ON_DESTROY", new Bundle());
    }
}
