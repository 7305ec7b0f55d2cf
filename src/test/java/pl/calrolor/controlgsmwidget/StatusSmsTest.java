/*
 * Checks, under Robolectric, that an SMS from the controller reaches the status widgets of the
 * number that sent it. The test stores four widgets through saveWidget and marks one of them as
 * admin in shared preferences. It then broadcasts an SMS_RECEIVED intent built by smsReceived and
 * runs the service that the broadcast started by hand, because Robolectric only records started
 * services. The assertions compare each widget's stored WidgetConfigData with the icon the host
 * shows, read through imageShown.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.ControlWidgetTest.saveWidget;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J6: status widgets show the state the controller reports by SMS. */
@RunWith(RobolectricTestRunner.class)
public class StatusSmsTest {

    /**
     * Reads the host's current view for the widget and returns the resource its button drawable
     * was created from, so tests compare mipmap ids rather than bitmaps.
     */
    private static int imageShown(int widgetId) {
        ImageView button = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(R.id.button);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusReplyUpdatesTheStatusWidgetsOfItsNumber() {
        Context context = app();
        String number = "+48600100200";
        // The admin flag is set by loading this widget's stored data, flagging it and saving it
        // back; the next widget, otherwise equal, stays a plain user.
        int admin = saveWidget("Door", number, "IN1", "status");
        WidgetConfigData adminData = WidgetConfiguratorActivity.loadWidgetDataFromShared(context, admin);
        adminData.isAdmin = true;
        WidgetConfiguratorActivity.saveWidgetDataInShared(context, admin, adminData);
        int user = saveWidget("Door", number, "IN1", "status");
        // These two are controls: one has the same number but an "on" action, the other is a
        // status widget of another number, so both must keep state 0.
        int command = saveWidget("Gate", number, "IN1", "on");
        int otherNumber = saveWidget("Door", "+48600999999", "IN1", "status");

        app().sendBroadcast(smsReceived(number, "Status:\nDoor (IN1=ON)"));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ReadSmsAndUpdateWidgetsService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; the service runs synchronously here with the intent the
        // broadcast recorded.
        Robolectric.buildService(ReadSmsAndUpdateWidgetsService.class, started).create().startCommand(0, 1);

        // Both status widgets of the number show the state at once; 12 s later the user's falls back.
        assertTrue(WidgetConfiguratorActivity.loadWidgetDataFromShared(context, user).isActive);
        assertEquals(R.mipmap.turnonorange, imageShown(user));
        // Advancing the main looper by 12 seconds runs the delayed fall-back posted for the user
        // widget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        WidgetConfigData shown = WidgetConfiguratorActivity.loadWidgetDataFromShared(context, admin);
        assertEquals(1, shown.state);
        assertTrue(shown.isActive);
        assertEquals(R.mipmap.turnonorange, imageShown(admin));
        WidgetConfigData fellBack = WidgetConfiguratorActivity.loadWidgetDataFromShared(context, user);
        assertEquals(1, fellBack.state);
        // The state from the SMS stays 1 and only isActive drops, which switches the icon to
        // unknownorange.
        assertFalse(fellBack.isActive);
        assertEquals(R.mipmap.unknownorange, imageShown(user));
        assertEquals(0, WidgetConfiguratorActivity.loadWidgetDataFromShared(context, command).state);
        assertEquals(0, WidgetConfiguratorActivity.loadWidgetDataFromShared(context, otherNumber).state);
    }
}
