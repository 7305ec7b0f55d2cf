package pl.calrolor.controlgsmwidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

/** Shared steps of the tests: the phone's side (permissions, widget host) and the controller's SMS. */
final class TestSupport {

    static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    /** What the controller answers to a configuration request (the format in ConfigSmsDataParser). */
    static final String CONFIG_REPLY = "PASSWORD=1234\nADMIN=1\nOUT1=Gate\nOUT3=Light\nIN2=Door";

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A widget id from the widget host, as when a user places a ControlWidget. */
    static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(ControlWidget.class, R.layout.control_sender);
    }

    /** Starts the configuration screen as the widget host does, with the given permissions held. */
    static ActivityController<WidgetConfiguratorActivity> startConfigurator(int widgetId, String... granted) {
        shadowOf(app()).grantPermissions(granted);
        // SmsManager's default instance outlives a test: start each with nothing recorded.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Intent intent = new Intent(app(), WidgetConfiguratorActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfiguratorActivity.class, intent).setup();
    }

    static void type(WidgetConfiguratorActivity activity, int boxId, String text) {
        ((EditText) activity.findViewById(boxId)).setText(text);
    }

    static void click(WidgetConfiguratorActivity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The controller's SMS as the phone delivers it: SMS_RECEIVED with one 3GPP SMS-DELIVER pdu. */
    static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00}, 0, 7); // time stamp
        pdu.write(text.length());
        // Septets packed low bits first; the characters used here have the same code in GSM 7-bit.
        int bits = 0;
        int count = 0;
        for (char c : text.toCharArray()) {
            bits |= (c & 0x7F) << count;
            count += 7;
            while (count >= 8) {
                pdu.write(bits & 0xFF);
                bits >>= 8;
                count -= 8;
            }
        }
        if (count > 0) pdu.write(bits & 0xFF);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
