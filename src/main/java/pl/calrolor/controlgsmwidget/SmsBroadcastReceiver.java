/*
 * Turns SMS_RECEIVED broadcasts into one sender and one body string. From KitKat on the parts come
 * from the Telephony helper; before that they are decoded from the "pdus" extra. The result goes
 * to a set listener or else to a freshly started ReadSmsAndUpdateWidgetsService.
 */
package pl.calrolor.controlgsmwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Listens for SMS_RECEIVED, joins multipart bodies, and hands the sender and text to the listener
 * when one is set, else to ReadSmsAndUpdateWidgetsService.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set only by the constructors; the no-argument one, which the platform needs to create a
     * receiver declared in the manifest, stores "0".
     */
    private final String serviceProviderNumber;
    private Listener listener;

    public SmsBroadcastReceiver(String serviceProviderNumber) {
        this.serviceProviderNumber = serviceProviderNumber;
    }

    public SmsBroadcastReceiver() {
        this.serviceProviderNumber = "0";
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            String smsSender = "";
            String smsBody = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    // Parts of a multipart message are joined in order, and the sender is taken
                    // from the last part.
                    smsSender = smsMessage.getDisplayOriginatingAddress();
                    smsBody += smsMessage.getMessageBody();
                }
            } else {
                Bundle smsBundle = intent.getExtras();
                if (smsBundle != null) {
                    Object[] pdus = (Object[]) smsBundle.get("pdus");
                    // With no "pdus", nothing is passed on. With no extras at all, the empty
                    // sender and body are still passed on.
                    if (pdus == null) {
                        return;
                    }
                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        smsBody += messages[i].getMessageBody();
                    }
                    smsSender = messages[0].getOriginatingAddress();
                }
            }

            // A listener takes precedence, and then the service is not started.
            if (listener != null) {
                listener.onTextReceived(smsSender, smsBody);
                return;
            }
            Intent serviceIntent = new Intent(context.getApplicationContext(), ReadSmsAndUpdateWidgetsService.class);
            serviceIntent.putExtra("PHONE_NUMBER", smsSender);
            serviceIntent.putExtra("SMS_CONTENT", smsBody);
            context.startService(serviceIntent);
        }

    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        /**
         * The first argument receives the SMS sender's address.
         */
        void onTextReceived(String serviceProviderNumber, String text);
    }

}
