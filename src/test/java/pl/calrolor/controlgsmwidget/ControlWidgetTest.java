/*
 * Checks the widget from its saved data onward. A tap on a drawn widget starts SendSmsService,
 * which sends the command SMS, and the provider's onReceive handles the host's update, deleted and
 * disabled broadcasts. saveWidget writes a widget's data and its id through the two save methods
 * of WidgetConfiguratorActivity. nameShown reads the label drawn for a widget id.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** J5 and J7: a tap on a widget sends its command; the host refreshes and removes widgets. */
@RunWith(RobolectricTestRunner.class)
public class ControlWidgetTest {

    /**
     * Each call takes a fresh widget id. The password is always "1234", with colour 4 and the
     * onorange icon, so tests vary only the name, number, channel and function.
     */
    static int saveWidget(String name, String number, String channel, String function) {
        int widgetId = placeWidget();
        WidgetConfigData data = new WidgetConfigData();
        data.friendlyName = name;
        data.phoneNumber = number;
        data.password = "1234";
        data.channel = channel;
        data.techFunction = function;
        data.colorId = 4;
        data.iconId = R.mipmap.onorange;
        WidgetConfiguratorActivity.saveWidgetDataInShared(app(), widgetId, data);
        // Records the id in AppWidgetIds: the first widget saved in a test lands in widgetId_0 and
        // the next in widgetId_1, as hostUpdatesDeletesAndDisablesWidgets asserts.
        WidgetConfiguratorActivity.saveWidgetInfoPref(app(), widgetId);
        return widgetId;
    }

    static TextView nameShown(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(R.id.buttonName);
    }

    @Test
    public void tapOnAWidgetSendsItsCommand() {
        int widgetId = saveWidget("Gate", "+48600100200", "OUT2", "on");
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ControlWidget.updateAppWidget(app(), manager, widgetId);

        // The click fires the widget button's intent, which starts a service instead of sending at
        // once. The test then creates and starts that service by hand.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.button).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SendSmsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SendSmsService.class, started).create().startCommand(0, 1);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+48600100200", sent.getDestinationAddress());
        // The command is the password, a dot, the lowercased channel and the function: "1234" +
        // "." + "out2" + "on" gives "1234.out2on".
        assertEquals("1234.out2on", sent.getText());
    }

    @Test
    public void hostUpdatesDeletesAndDisablesWidgets() {
        int first = saveWidget("Gate", "+48600100200", "OUT1", "on");
        int second = saveWidget("Door", "+48600100200", "IN1", "status");
        ControlWidget provider = new ControlWidget();
        Context context = app();

        // One update broadcast carrying both ids draws both widgets' names.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{first, second}));
        assertEquals("Gate", nameShown(first).getText().toString());
        assertEquals("Door", nameShown(second).getText().toString());

        // Deleting the first widget empties its stored number to "" and removes its slot
        // widgetId_0. The second widget's number and widgetId_1 stay.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        SharedPreferences ids = context.getSharedPreferences("AppWidgetIds", 0);
        assertEquals("", WidgetConfiguratorActivity.loadPhoneNumPref(context, first));
        assertEquals("+48600100200", WidgetConfiguratorActivity.loadPhoneNumPref(context, second));
        assertFalse(ids.contains("widgetId_0"));
        assertEquals(second, ids.getInt("widgetId_1", -1));

        // The host sends the disabled broadcast when the last widget is removed, and it empties
        // the whole AppWidgetIds store.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, ids.getAll().size());
    }
}
