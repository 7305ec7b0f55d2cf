/*
 * Draws each home-screen widget from its stored settings and makes its button send an SMS command.
 * updateAppWidget loads a WidgetConfigData through WidgetConfiguratorActivity, puts the phone,
 * password, function and channel into an intent for SendSmsService, picks the button image and
 * pushes the RemoteViews to the launcher. Status widgets choose their image from colour, isActive
 * and state; ReadSmsAndUpdateWidgetsService saves those two values through
 * WidgetConfiguratorActivity and then calls updateAppWidget again. Other widgets show their stored
 * icon. Deleting a widget removes its stored data and list entry, and removing the last one clears
 * all stored widget info.
 */
package pl.calrolor.controlgsmwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class ControlWidget extends AppWidgetProvider {

    /**
     * Values of data.colorId matched by the switches below; any other value, such as the default
     * 0, matches no case, so the button keeps the layout's own image.
     */
    private static final int YELLOW_COLOR = 3;
    private static final int BLUE_COLOR = 1;
    private static final int AQUA_COLOR = 2;
    private static final int PINK_COLOR = 5;
    private static final int ORANGE_COLOR = 4;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        WidgetConfigData data = WidgetConfiguratorActivity.loadWidgetDataFromShared(context, appWidgetId);
        // With an empty phone number, as in a fresh WidgetConfigData, nothing is built or pushed
        // and the widget keeps whatever it showed before.
        if(!data.phoneNumber.equals("")) {
            Intent i = new Intent(context, SendSmsService.class);
            i.putExtra("appWidgetId", appWidgetId);
            i.putExtra("phone", data.phoneNumber);
            i.putExtra("password", data.password);
            i.putExtra("function", data.techFunction);
            i.putExtra("channel", data.channel);

            PendingIntent service_intent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The widget id is the request code, so each widget gets its own PendingIntent;
                // extras do not make intents distinct, so with a shared code FLAG_UPDATE_CURRENT
                // would overwrite another widget's phone and channel. From O on the service must
                // be started as a foreground service, which SendSmsService does in onCreate.
                service_intent = PendingIntent.getForegroundService(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                service_intent = PendingIntent.getService(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Set the text
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.control_sender);
            views.setTextViewText(R.id.buttonName, data.friendlyName);

            // Status image rule: not active gives the "unknown" image, active with state 0 gives
            // the off image, any other state gives the on image. For example, colorId 2
            // (AQUA_COLOR) with isActive true and state 1 gives turnonturq.
            if (data.techFunction.equals("status")) {
                if(!data.isActive){
                    switch (data.colorId) {
                        case BLUE_COLOR:
                            views.setInt(R.id.button, "setImageResource", R.mipmap.unknownblue);
                            break;
                        case AQUA_COLOR:
                            views.setInt(R.id.button, "setImageResource", R.mipmap.unknownturq);
                            break;
                        case YELLOW_COLOR:
                            views.setInt(R.id.button, "setImageResource", R.mipmap.unknownyellow);
                            break;
                        case ORANGE_COLOR:
                            views.setInt(R.id.button, "setImageResource", R.mipmap.unknownorange);
                            break;
                        case PINK_COLOR:
                            views.setInt(R.id.button, "setImageResource", R.mipmap.unknownviolet);
                            break;
                    }
                }else{
                    if(data.state==0) {
                        switch (data.colorId) {
                            case BLUE_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnofftblue);
                                break;
                            case AQUA_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnoffturq);
                                break;
                            case YELLOW_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnoffyellow);
                                break;
                            case ORANGE_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnofforange);
                                break;
                            case PINK_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnoffviolet);
                                break;
                        }
                    }else{
                        switch (data.colorId) {
                            case BLUE_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnonblue);
                                break;
                            case AQUA_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnonturq);
                                break;
                            case YELLOW_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnonyellow);
                                break;
                            case ORANGE_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnonorange);
                                break;
                            case PINK_COLOR:
                                views.setInt(R.id.button, "setImageResource", R.mipmap.turnonviolet);
                                break;
                        }
                    }
                }
            }else{
                // For non-status widgets, iconId is used directly as a drawable resource id.
                views.setInt(R.id.button, "setImageResource", data.iconId);
            }

            // Tapping the button fires the service intent built above, which sends the command
            // SMS.
            views.setOnClickPendingIntent(R.id.button, service_intent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // The stored settings are removed first, then the widget's position in the stored
            // widget list is looked up by id and that entry is deleted.
            WidgetConfiguratorActivity.deleteWidgetDataFromShared(context, appWidgetId);
            int index = WidgetConfiguratorActivity.getWidgetIndex(context, appWidgetId);
            WidgetConfiguratorActivity.deleteWidgetInfo(context, index);
        }

    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget was removed, so drop all stored widget info
        WidgetConfiguratorActivity.clearWidgetInfo(context);
    }

}
