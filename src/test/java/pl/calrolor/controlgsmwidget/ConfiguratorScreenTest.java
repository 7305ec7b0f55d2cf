/*
 * Covers three parts of the configuration screen. The policy text opens a view intent. Back steps
 * from each later screen to the one before it and finally closes the screen. Answers to the
 * permission requests change what the screen allows. The back helper presses Back, calls idle and
 * checks that the expected view is now present.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.ConfigFromControllerTest.receiveConfig;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J9, J10 and J11: the privacy link, Back through the steps, the permission requests. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorScreenTest {

    private static void back(WidgetConfiguratorActivity activity, int expectedViewId) {
        activity.onBackPressed();
        idle();
        assertNotNull(activity.findViewById(expectedViewId));
    }

    @Test
    public void policyTextOpensThePrivacyPage() {
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget()).get();
        click(activity, R.id.policy_text);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // ACTION_VIEW with the page address as its data lets whichever app handles that link open
        // it.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/polityka-prywatnosci/", opened.getDataString());
    }

    @Test
    public void backReturnsThroughEachStep() {
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS).get();
        type(activity, R.id.phone_number_box, "555 0100");
        click(activity, R.id.manualConfigButton);
        // From the manual setup screen, Back returns to the first screen, the one with
        // getConfigButton.
        back(activity, R.id.getConfigButton);

        // Tapping row 0 and confirming it opens the automatic naming screen. Two Backs then lead
        // to the list and then to the first screen.
        receiveConfig(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        click(activity, R.id.choose_config_button);
        assertNotNull(activity.findViewById(R.id.widget_name_auto_box));
        back(activity, R.id.available_configs_list);
        back(activity, R.id.getConfigButton);

        // With a configuration already received, getConfigButton offers loadLastButton, and Back
        // leaves that choice.
        click(activity, R.id.getConfigButton);
        assertNotNull(activity.findViewById(R.id.loadLastButton));
        back(activity, R.id.getConfigButton);

        // On the first screen, a single Back only shows exit_info. After 2.1 seconds a Back again
        // only warns. Only a second Back right after that one closes the screen.
        back(activity, R.id.getConfigButton);
        assertEquals(activity.getString(R.string.exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(activity, R.id.getConfigButton);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedSmsBlocksRequestsAndGrantedContactsShowTheButton() {
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget()).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // With no permissions granted, starting the screen asks for exactly the SMS permissions.
        assertArrayEquals(SMS_PERMISSIONS, asked.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        ShadowToast.reset();
        // Denying all three shows permission_denied, then starts a request for READ_CONTACTS
        // alone.
        activity.onRequestPermissionsResult(asked.requestCode, SMS_PERMISSIONS, new int[]{denied, denied, denied});
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permission_denied)));
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);

        type(activity, R.id.phone_number_box, "555 0100");
        // With SMS refused, getConfigButton shows no_permission_message and no SMS is sent.
        click(activity, R.id.getConfigButton);
        assertEquals(activity.getString(R.string.no_permission_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        assertNull(activity.findViewById(R.id.contact_button));
        // Granting READ_CONTACTS on that later request adds contact_button to the screen.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.findViewById(R.id.contact_button));
    }
}
