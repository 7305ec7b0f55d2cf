/*
 * Fetches the text of a version file and returns it, or returns null if opening or reading fails.
 * The System property named by VERSION_URL_PROPERTY, when set, replaces the default URL.
 */
package pl.calrolor.controlgsmwidget;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateWatcher {

    static final String VERSION_URL = "https://vendor.example/firmware/control_widget_version.txt";
    /** A system property that points the version check at another server, such as a local one. */
    static final String VERSION_URL_PROPERTY = "pl.calrolor.controlgsmwidget.versionUrl";

    public static String getAvailableVersion(){
        String version = "";
        URL updateURL;
        try {
            updateURL = new URL(System.getProperty(VERSION_URL_PROPERTY, VERSION_URL));
            URLConnection conn = updateURL.openConnection();
            // Connecting and each read give up after 5 seconds, which ends in the null return.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream is = conn.getInputStream()) {

                int c = 0;
                // Each byte is cast to a char on its own, so only single-byte text comes through
                // intact; the loop ends when read returns -1.
                do{
                    c = is.read();
                    Log.i("test", " " + c);
                    if(c!=-1) {
                        version += (char) c;
                    }
                }while (c>=0);
            }
            Log.i("test", "Wersja: " + version);

            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means failure, while an empty file gives "".
        return null;
    }
}
