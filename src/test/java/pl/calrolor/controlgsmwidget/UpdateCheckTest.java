/*
 * Tests the update check that the configuration screen runs, against a local HTTP server.
 * startWithVersionServer serves the given bytes at PATH on a free port and points UpdateWatcher's
 * system property at that address. It then starts the configurator with the SMS and contacts
 * permissions and polls the log until the check reports its comparison. After each test,
 * stopServer stops the server and writes back the property value captured when the test instance
 * was built. One test expects a download dialog whose button opens a view intent; the other serves
 * "1.0" and expects no dialog.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J8: a newer version on the version server is offered for download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static final String PATH = "/firmware/control_widget_version.txt";
    /**
     * JUnit builds a new instance for each test, so this holds the value from before the test
     * changed it.
     */
    private final String configuredUrl = System.getProperty(UpdateWatcher.VERSION_URL_PROPERTY);
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
        System.setProperty(UpdateWatcher.VERSION_URL_PROPERTY, configuredUrl);
    }

    /** Serves the version on 127.0.0.1, starts the screen with both permissions, waits for the check. */
    private WidgetConfiguratorActivity startWithVersionServer(byte[] version) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            // The declared length equals the body length, so the client reads exactly the version
            // bytes.
            exchange.sendResponseHeaders(200, version.length);
            exchange.getResponseBody().write(version);
            exchange.close();
        });
        server.start();
        System.setProperty(UpdateWatcher.VERSION_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS[0], SMS_PERMISSIONS[1],
                SMS_PERMISSIONS[2], Manifest.permission.READ_CONTACTS).get();
        // The check ends with a log line after the comparison on the main thread.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("test").stream().noneMatch(l -> l.msg.startsWith("Biezaca")); i++) {
            // At most 100 rounds of 50 ms, about 5 seconds: the sleep gives the fetch time to
            // finish, and idle runs what it posted to the main looper.
            Thread.sleep(50);
            idle();
        }
        return activity;
    }

    @Test
    public void newerVersionIsOfferedForDownload() throws Exception {
        // The served version comes from the stubs directory, resolved against the working
        // directory of the test run.
        WidgetConfiguratorActivity activity = startWithVersionServer(
                Files.readAllBytes(Paths.get("stubs/update-server" + PATH)));

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_confirmation");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.update_info_label), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.update_header), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.download_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button should start an ACTION_VIEW intent for the download page; idle lets
        // the click's work finish before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.app.vendor.example/widget", opened.getDataString());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        WidgetConfiguratorActivity activity = startWithVersionServer("1.0".getBytes());

        // This proves the check finished, so the missing fragment means no offer was made rather
        // than a check still running.
        assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.startsWith("Biezaca")));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_confirmation"));
    }
}
