/*
 * On each incoming SMS broadcast, checks whether the feature is active and, if so, rebuilds the
 * message text from its PDUs. Messages containing either keyword are searched for a 4 to 10 digit
 * code. A found code is stored under "code" through a_2.b, and FloatingViewService is restarted so
 * its onCreate shows the new value. Each step logs an analytics event, and the finally blocks make
 * sure the validity and extraction events are logged even when a step throws.
 */
package net.callaro.certnumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import b.b.a.a.d.q.a_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Read straight from the preferences file. The default of false means nothing is done until
    // the feature has been turned on.
    boolean isActive = context.getSharedPreferences("com.example.certnumber", Context.MODE_PRIVATE).getBoolean("isActive", false);
    Bundle bundle = new Bundle();
    bundle.putBoolean("IS_ACTIVE", isActive);
    FirebaseAnalytics.getInstance(context).logEvent("SMS_RECEIVER_ON_RECEIVE", bundle);
    if (!isActive) {
      return;
    }
    Bundle bundleBase = intent.getExtras();
    // One byte array per message part. The SmsMessage array has the same length, so zero parts
    // skip all further work.
    Object[] objs = (Object[]) bundleBase.get("pdus");
    SmsMessage[] msgs = new SmsMessage[objs.length];
    for (int i = 0; i < objs.length; i++) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The PDU format extra, such as 3gpp or 3gpp2, is passed so parsing matches the network
        // encoding.
        String format = bundleBase.getString("format");
        msgs[i] = SmsMessage.createFromPdu((byte[]) objs[i], format);
      } else {
        msgs[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
      }
    }
    if (msgs.length > 0) {
      // A long message arrives as several PDUs; their bodies are joined in order.
      String text = msgs[0].getMessageBody();
      for (int i = 1; i < msgs.length; i++) {
        text += msgs[i].getMessageBody();
      }
      // Digits directly followed by any number of '[' and then a ']', with the brackets left out
      // of the match. For example, "[123456]" gives "123456".
      Pattern stdPattern = Pattern.compile("\\d{4,10}(?=\\[*\\])");
      // The first run of 4 to 10 digits, taken possessively. "code 98765" gives "98765", a
      // 12-digit run gives its first 10 digits, and three digits give no match.
      Pattern fallbackPattern = Pattern.compile("(\\d{4,10}+)");
      boolean isValidMessage = false;
      FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
      Bundle bundleIsValid = new Bundle();
      try {
        boolean isEmpty = TextUtils.isEmpty(text);
        bundleIsValid.putBoolean("IS_EMPTY", isEmpty);
        if (!isEmpty) {
          // The check is case-sensitive, so "Code" alone does not make a message valid.
          isValidMessage = text.contains("인증") || text.contains("code");
          bundleIsValid.putBoolean("IS_VALID", isValidMessage);
        }
      } finally {
        analytics.logEvent("IS_VALID", bundleIsValid);
      }
      if (isValidMessage) {
        String code = null;
        Bundle bundleExtract = new Bundle();
        try {
          boolean isEmpty = TextUtils.isEmpty(text);
          bundleExtract.putBoolean("IS_EMPTY", isEmpty);
          if (!isEmpty) {
            Matcher stdMatcher = stdPattern.matcher(text);
            if (stdMatcher.find()) {
              // MATCHER records which pattern found the code: 1 for the bracket pattern, 2 for the
              // fallback, 0 for none.
              bundleExtract.putInt("MATCHER", 1);
              code = stdMatcher.group(0);
            } else {
              Matcher fallbackMatcher = fallbackPattern.matcher(text);
              if (fallbackMatcher.find()) {
                bundleExtract.putInt("MATCHER", 2);
                code = fallbackMatcher.group(1);
              } else {
                bundleExtract.putInt("MATCHER", 0);
              }
            }
          }
        } finally {
          analytics.logEvent("EXTRACT", bundleExtract);
        }
        if (code != null) {
          a_2.b(context, "code", code);
          // Stopping first makes an already running overlay go through onDestroy, which saves its
          // position. The following start then runs onCreate again, which reads the new code. A
          // start alone on a running service would not run onCreate again.
          context.stopService(new Intent(context, FloatingViewService.class));
          context.startService(new Intent(context, FloatingViewService.class));
          FirebaseAnalytics.getInstance(context).logEvent("SMS_RECEIVER_START_SERVICE", new Bundle());
        }
      }
    }
  }
}
