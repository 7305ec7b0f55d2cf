/*
 * Drives the configuration screen through asking the controller for its setup by SMS, taking the
 * reply as an SMS_RECEIVED broadcast and turning one listed entry into a saved widget.
 * receiveConfig, requestConfig and layOut are also used by ConfiguratorScreenTest. As
 * parserFollowsTheReplyFormat shows, CONFIG_REPLY yields five entries: Gate on, off and status,
 * then Light on, then Door status. Other tests check that a second request after Back leaves only
 * one receiver, that a stored configuration is offered again without an SMS, and the parser's line
 * format.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/** J2 and J3: widgets set up from the configuration the controller sends by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFromControllerTest {

    /**
     * The address the request is expected to go to once "555 0100" is typed, and the sender of the
     * simulated reply.
     */
    private static final String NUMBER = "+15550100";

    /** Asks the controller for its configuration and lets it answer; returns the listed rows. */
    static RecyclerView receiveConfig(WidgetConfiguratorActivity activity) {
        requestConfig(activity);
        app().sendBroadcast(smsReceived(NUMBER, CONFIG_REPLY));
        idle();
        // The list is laid out by hand so that findViewHolderForAdapterPosition can return row
        // views to tap.
        return layOut(activity.findViewById(R.id.available_configs_list));
    }

    static void requestConfig(WidgetConfiguratorActivity activity) {
        type(activity, R.id.phone_number_box, "555 0100");
        type(activity, R.id.pin_value_box, "4321");
        click(activity, R.id.getConfigButton);
    }

    static RecyclerView layOut(RecyclerView list) {
        // Plain ints used as MeasureSpecs carry mode UNSPECIFIED with sizes 1000 and 2000. layout
        // then gives the list a 1000 by 2000 area.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void configurationFromTheControllerBecomesAWidget() {
        int widgetId = placeWidget();
        WidgetConfiguratorActivity activity = startConfigurator(widgetId, SMS_PERMISSIONS).get();
        requestConfig(activity);

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(NUMBER, sent.getDestinationAddress());
        // The request's text is only the PIN typed into pin_value_box, "4321".
        assertEquals("4321", sent.getText());
        Dialog wait = ShadowDialog.getLatestDialog();
        // While the reply is awaited, the screen shows its own progressDialog field; the test
        // expects it to close once the reply is received.
        assertSame(activity.progressDialog, wait);
        assertTrue(wait.isShowing());

        app().sendBroadcast(smsReceived(NUMBER, CONFIG_REPLY));
        idle();
        assertFalse(wait.isShowing());
        RecyclerView list = layOut(activity.findViewById(R.id.available_configs_list));
        // Five rows, one for each entry parsed from CONFIG_REPLY.
        assertEquals(5, list.getAdapter().getItemCount());

        // Row 3 is the fourth entry, Light on (OUT3). The saved widget below carries that channel
        // and function, plus the reply's password 1234 and its admin flag.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        click(activity, R.id.choose_config_button);
        click(activity, R.id.manYellow);
        click(activity, R.id.add_widget_to_screen_button);

        WidgetConfigData saved = WidgetConfiguratorActivity.loadWidgetDataFromShared(activity, widgetId);
        assertEquals(NUMBER, saved.phoneNumber);
        assertEquals("OUT3", saved.channel);
        assertEquals("on", saved.techFunction);
        assertEquals("1234", saved.password);
        assertTrue(saved.isAdmin);
        // manYellow with an "on" function gives colour 3 and the onyellow icon.
        assertEquals(3, saved.colorId);
        assertEquals(R.mipmap.onyellow, saved.iconId);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the extra the host
        // reads from the result.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", -1));
    }

    /**
     * The sequence is request, Back, then request again. After one reply the list still has five
     * rows, and only one receiver for SMS_RECEIVED is left.
     */
    @Test
    public void askingAgainAfterBackLeavesOneReceiverForTheReply() {
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS).get();
        requestConfig(activity);
        activity.onBackPressed();
        requestConfig(activity);

        app().sendBroadcast(smsReceived(NUMBER, CONFIG_REPLY));
        idle();
        assertEquals(5, layOut(activity.findViewById(R.id.available_configs_list)).getAdapter().getItemCount());
        // Only the manifest's receiver is left.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)).size());
    }

    @Test
    public void storedConfigurationIsOfferedAgainWithoutAnSms() {
        WidgetConfiguratorActivity first = startConfigurator(placeWidget(), SMS_PERMISSIONS).get();
        receiveConfig(first);
        first.finish();

        // A new screen, as for the next widget: the number comes back from the last request.
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS).get();
        // The number box is left empty, yet the click offers loadLastButton instead of the
        // empty-number warning, and no SMS is sent.
        click(activity, R.id.getConfigButton);
        assertNotNull(activity.findViewById(R.id.loadLastButton));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // Loading the stored configuration lists the same five rows the reply produced.
        click(activity, R.id.loadLastButton);
        RecyclerView list = layOut(activity.findViewById(R.id.available_configs_list));
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void parserFollowsTheReplyFormat() {
        ConfigSmsDataParser parser = new ConfigSmsDataParser();

        // "noise line" has no "=" and OUT9 is no known channel, so both are skipped and the five
        // entries from CONFIG_REPLY remain.
        assertTrue(parser.parseData(CONFIG_REPLY + "\nnoise line\nOUT9=Nothing"));
        List<WidgetConfigData> entries = parser.getWidgetData();
        String[][] expected = {{"Gate", "on", "OUT1"}, {"Gate", "off", "OUT1"}, {"Gate", "status", "OUT1"},
                {"Light", "on", "OUT3"}, {"Door", "status", "IN2"}};
        assertEquals(expected.length, entries.size());
        for (int i = 0; i < expected.length; i++) {
            WidgetConfigData entry = entries.get(i);
            assertEquals(expected[i][0], entry.friendlyName);
            assertEquals(expected[i][1], entry.techFunction);
            assertEquals(expected[i][2], entry.channel);
            assertEquals("1234", entry.password);
            assertTrue(entry.isAdmin);
        }

        // Without PASSWORD and ADMIN=1 the entries have no password and no admin; a channel's
        // name may be empty.
        assertTrue(parser.parseData("ADMIN=0\nOUT4=\nIN3=Pump"));
        entries = parser.getWidgetData();
        assertEquals(2, entries.size());
        assertEquals("", entries.get(0).friendlyName);
        assertEquals("OUT4", entries.get(0).channel);
        assertEquals("on", entries.get(0).techFunction);
        assertEquals("status", entries.get(1).techFunction);
        assertEquals("", entries.get(1).password);
        assertFalse(entries.get(1).isAdmin);

        // No channel line: false, and the last good parse stays.
        assertFalse(parser.parseData("PASSWORD=1\nADMIN=1"));
        // The 2 is the count from "ADMIN=0\nOUT4=\nIN3=Pump": OUT4 on and IN3 status.
        assertEquals(2, parser.getWidgetData().size());
    }
}
