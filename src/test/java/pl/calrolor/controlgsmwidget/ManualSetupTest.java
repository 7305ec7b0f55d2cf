/*
 * Fills in the manual setup screen step by step, then checks what one tap on
 * add_widget_to_screen_button leaves behind. That is the saved widget data, the id list in
 * AppWidgetIds, the label drawn on the widget and the result handed to the host before the screen
 * finishes. A second test checks that both start buttons refuse an empty number box.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J1: a widget set up by hand on the configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualSetupTest {

    @Test
    public void manualSetupSavesAndDrawsTheWidget() {
        int widgetId = placeWidget();
        WidgetConfiguratorActivity activity = startConfigurator(widgetId, SMS_PERMISSIONS).get();

        // The typed "555 0100" is expected to be saved as "+15550100".
        type(activity, R.id.phone_number_box, "555 0100");
        click(activity, R.id.manualConfigButton);
        // OUT2 with the off icon and the orange colour give the offorange icon. The name, password
        // and admin box go into the saved data as entered.
        click(activity, R.id.out2_radio);
        click(activity, R.id.off_icon);
        click(activity, R.id.manOrange);
        type(activity, R.id.widget_name_manual_box, "Gate");
        type(activity, R.id.password_box, "1234");
        click(activity, R.id.adminBox);
        click(activity, R.id.add_widget_to_screen_button);

        WidgetConfigData saved = WidgetConfiguratorActivity.loadWidgetDataFromShared(activity, widgetId);
        assertEquals("+15550100", saved.phoneNumber);
        assertEquals("OUT2", saved.channel);
        assertEquals("off", saved.techFunction);
        assertEquals(R.mipmap.offorange, saved.iconId);
        assertEquals("Gate", saved.friendlyName);
        assertEquals("1234", saved.password);
        assertTrue(saved.isAdmin);
        SharedPreferences ids = activity.getSharedPreferences("AppWidgetIds", 0);
        // The first saved widget sets the count to 1 and takes slot widgetId_0.
        assertEquals(1, ids.getInt("widgetCnt", 0));
        assertEquals(widgetId, ids.getInt("widgetId_0", -1));
        assertEquals("Gate", ControlWidgetTest.nameShown(widgetId).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // RESULT_OK with the widget id in the result intent tells the host that configuration
        // succeeded.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNumberBoxWarnsOnBothButtons() {
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS).get();
        String warning = activity.getString(R.string.warning_msg);

        // With an empty number box, getConfigButton only shows warning_msg and sends no SMS.
        click(activity, R.id.getConfigButton);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        ShadowToast.reset();
        // manualConfigButton shows the same warning and stays on the first screen, so the add
        // button never appears.
        click(activity, R.id.manualConfigButton);
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.add_widget_to_screen_button));
    }
}
