/*
 * Sends SMS_RECEIVED broadcasts to SMSReceiver and checks what it stores. When the active flag is
 * set and the text has a keyword and a long enough code, the code is taken from brackets or,
 * failing that, from plain digits. It is stored under "code", and FloatingViewService is stopped
 * and started again. Otherwise nothing is stored or started.
 */
package net.callaro.certnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

  private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
      .getSharedPreferences("com.example.certnumber", 0);
  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

  /** Sends an SMS_RECEIVED broadcast holding one SMS-DELIVER PDU with the text in UCS-2. */
  private void receive(boolean active, String text) {
    prefs.edit().putBoolean("isActive", active).commit();
    // The UCS-2 body is written as UTF-16BE, which matches for these characters. Its single length
    // byte counts octets, so a body must fit in one byte's range.
    byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    // No SMSC, SMS-DELIVER, sender "1234", UCS-2, 2026-12-16 12:00:00, then the body's length.
    pdu.writeBytes(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x21, 0x61, 0x21, 0, 0, 0, (byte) body.length});
    pdu.writeBytes(body);
    Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
        .putExtra("pdus", new Object[] {pdu.toByteArray()})
        .putExtra("format", "3gpp");
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    // Idling the main looper runs the receiver before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bracketedCodeIsStoredAndTheOverlayRestarted() {
    receive(true, "Your code is [123456]. Valid for 3 minutes, 2026");

    assertEquals("123456", prefs.getString("code", null));
    // The service is stopped before it is started, so a showing overlay is replaced by one with
    // the new code.
    assertEquals(FloatingViewService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    assertEquals(FloatingViewService.class.getName(), app.getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void plainDigitsAfterTheKoreanKeywordUseTheFallback() {
    receive(true, "인증번호는 98765 입니다");

    assertEquals("98765", prefs.getString("code", null));
  }

  @Test
  public void nothingHappensWhenInactiveOrWithoutKeywordOrCode() {
    // Three rejected cases: inactive, no keyword, and a three-digit code. None of them stores a
    // code or starts the service.
    receive(false, "code [123456]");
    receive(true, "hello 123456");
    receive(true, "code 123");

    assertNull(prefs.getString("code", null));
    assertNull(app.getNextStartedService());
  }
}
