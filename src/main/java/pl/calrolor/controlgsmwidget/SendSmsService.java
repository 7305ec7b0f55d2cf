/*
 * Turns a widget tap into a command SMS. The service goes foreground when created, using a silent
 * channel-backed notification on O and later. It reads the widget's phone, password, function and
 * channel from the intent, builds the command text, vibrates briefly, sends it through
 * DataRequestSender and then stops itself.
 */
package pl.calrolor.controlgsmwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class SendSmsService extends Service {

    String phoneNumber;
    String password;
    String funct;
    String channel;

    int appWidgetId;

    DataRequestSender smsSender;
    List<String> parameters;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ControlWidget starts this service with getForegroundService on O and later, which
        // requires startForeground to be called soon after start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String channelId = "pl.calrolor.controlgsmwidget";
        String channelName = "Control GSM Widget";
        // IMPORTANCE_NONE together with PRIORITY_MIN keeps the required notification from making
        // sound or showing prominently.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.icon_input)
                .setContentTitle("Control GSM Widget")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Any Throwable is swallowed, so stopForeground and stopSelf run whether or not sending
        // succeeded.
        parameters = new ArrayList<>();
        try {
            appWidgetId = intent.getIntExtra("appWidgetId", 0);
            phoneNumber = intent.getStringExtra("phone");
            password = intent.getStringExtra("password");
            funct = intent.getStringExtra("function");
            channel = intent.getStringExtra("channel");

            smsSender = new DataRequestSender();

            String message = createMessage(password, funct, channel);

            // Without a phone extra, the message is built but there is no vibration and no send.
            if(phoneNumber!=null) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(200);

                smsSender.sendDataToDevice(phoneNumber, message);
            }
        }catch (Throwable throwable){}

        stopForeground(true);
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A non-empty password becomes a prefix followed by a dot. "status" is sent as is, and other
     * functions become "out" plus the channel's last character plus the function. For example,
     * password "1234", function "on" and channel "OUT3" give "1234.out3on", and an empty password
     * with "status" gives "status". Password and function must be non-null, and the channel must
     * be non-empty for non-status functions.
     */
    private String createMessage(String password, String funct, String channel){
        String message = "";

        if(!password.equals("")){
            message += password + ".";
        }

        if(funct.equals("status")){
            message += funct;
        }else{
            message += "out";
            message += channel.substring(channel.length()-1);
            message += funct;
        }

        return message;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
