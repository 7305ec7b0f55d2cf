/*
 * Handles an incoming SMS reply and refreshes the matching status widgets. onStartCommand rebuilds
 * the widget id list from the "AppWidgetIds" preferences, takes the sender and body passed by
 * SmsBroadcastReceiver and runs updateWidgets on the calling thread. For each status widget whose
 * stored number equals the sender, a line of the form NAME=VALUE whose NAME equals the widget's
 * channel sets its state and active flag and redraws it through ControlWidget.updateAppWidget. A
 * delayed task then clears the active flag on most of those widgets.
 */
package pl.calrolor.controlgsmwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ReadSmsAndUpdateWidgetsService extends Service {

    /**
     * Channel names compared with a widget's stored channel in the delayed fall-back.
     */
    private static final String IN1 = "IN1";
    private static final String IN2 = "IN2";
    private static final String IN3 = "IN3";
    private static final String OUT1 = "OUT1";
    private static final String OUT2 = "OUT2";
    private static final String OUT3 = "OUT3";
    private static final String OUT4 = "OUT4";
    private static final String OK = "OK";

    String number, text;
    AppWidgetManager appWidgetManager;

    /**
     * Rebuilt on every start from widgetCnt and widgetId_0 to widgetId_(widgetCnt-1); a missing
     * count gives an empty array and nothing is updated.
     */
    int[] widgetIds;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences settings = getSharedPreferences("AppWidgetIds", MODE_PRIVATE);
        int count = settings.getInt("widgetCnt", 0);

        widgetIds = new int[count];
        for (int i = 0; i < count; i++) {
            widgetIds[i] = settings.getInt("widgetId_" + i, 0);
        }


        number = intent.getStringExtra("PHONE_NUMBER");
        text = intent.getStringExtra("SMS_CONTENT");

        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        updateWidgets(number, text);

        // updateWidgets posts its 12 s fall-back to the main looper and returns, so stopSelf is
        // reached at once.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private void updateWidgets(String number, String text) {

        List<Integer> updatedWidgetIds = new ArrayList<>();

        try {
            // Declared outside the widget loop, so once a header line is seen while parsing for
            // one widget, the flag stays set for all later lines and widgets. A line with
            // "AutoStatus:" sets only autoStatusSeen because of the else.
            boolean autoStatusSeen = false;
            boolean statusSeen = false;
            for (int appWidgetId : widgetIds) {

                // The sender must equal the stored number exactly, so different formats of the
                // same number do not match.
                if ((WidgetConfiguratorActivity.loadPhoneNumPref(this, appWidgetId).equals(number)) && (WidgetConfiguratorActivity.loadFunctionPref(this, appWidgetId).equals("status"))) {
                    String channel = WidgetConfiguratorActivity.loadChannelPref(this, appWidgetId);
                    for (String line : text.split("\n")) {
                        boolean skipLine = false;
                        if (line.contains("AutoStatus:")) {
                            autoStatusSeen = true;
                        } else if (line.contains("Status:")) {
                            statusSeen = true;
                        }
                        // An IN line is kept only if a "#" stands next to a space or a "Status:"
                        // header was seen. It is cut from just after the last "(" to one character
                        // before the end. For example, "# Door (IN1=ON)" becomes "IN1=ON". Other
                        // IN lines are skipped.
                        if ((line.contains("(IN")) && ((line.contains(" #") || line.contains("# "))||(statusSeen==true))){
                            line = line.substring(line.lastIndexOf("(IN") + 1, line.length() - 1);
                        }else if (line.contains("(IN"))
                        {
                            skipLine = true;
                        }
                        // OUT lines follow the same rule, but either header lets them through. A
                        // line already cut to "IN1=ON" no longer contains "(OUT", so it is not cut
                        // twice.
                        if ((line.contains("(OUT")) && ((line.contains(" #") || line.contains("# ")) || ((autoStatusSeen == true) || (statusSeen == true)))) {
                            line = line.substring(line.lastIndexOf("(OUT") + 1, line.length() - 1);
                        }else if (line.contains("(OUT"))
                        {
                            skipLine = true;
                        }
                        if(!skipLine) {
                            // The line splits at the first "=". The value "ON" gives state 1 and
                            // any other value gives 0. For example, "OUT2=ON" for a widget on
                            // channel "OUT2" saves state 1 and active true.
                            if (line.contains("=")) {
                                int ind = line.indexOf("=");
                                String in_out = line.substring(0, ind);
                                String value = line.substring(ind + 1);
                                if (in_out.equals(channel)) {
                                    int newState = value.equals("ON") ? 1 : 0;
                                    WidgetConfiguratorActivity.saveStatePref(this, appWidgetId, newState);
                                    WidgetConfiguratorActivity.saveActivePref(this, appWidgetId, true);
                                    ControlWidget.updateAppWidget(this, appWidgetManager, appWidgetId);
                                    // A widget matched by several lines is added once per match,
                                    // so the delayed task just redraws it more than once.
                                    updatedWidgetIds.add(appWidgetId);
                                }
                            }
                        }
                    }
                }
            }

            // After 12 s, each widget updated from this SMS stays active only for admins on
            // IN1..IN3. All others fall back to the "unknown" image. The wait is posted to the
            // main looper, so the main thread is not blocked meanwhile.
            if (updatedWidgetIds.size()>0) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    for (int appWidgetId : updatedWidgetIds) {
                        boolean isAdmin = WidgetConfiguratorActivity.loadAdminPref(this, appWidgetId);
                        String channel = WidgetConfiguratorActivity.loadChannelPref(this, appWidgetId);
                        boolean isInput = channel.equals(IN1) || channel.equals(IN2) || channel.equals(IN3);

                        WidgetConfiguratorActivity.saveActivePref(this, appWidgetId, isAdmin && isInput);
                        ControlWidget.updateAppWidget(this, appWidgetManager, appWidgetId);

                    }
                }, 12000);
            }
        } catch (Throwable throwable) {
        }
    }
}
