package pl.calrolor.controlgsmwidget;

import android.telephony.SmsManager;

/**
 * Sends a text to the GSM controller by SMS.
 */
public class DataRequestSender {

    public void sendDataToDevice(String phoneNumber, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, text, null, null);
    }
}
