/*
 * Checks that picking a contact fills in the controller's number and the contact's name on the
 * configuration screen. A content provider registered under the contacts authority answers every
 * query with two fixed rows. The test opens the contact list from contact_button, taps the second
 * row and then reads both text fields.
 */
package pl.calrolor.controlgsmwidget;

import static org.junit.Assert.assertEquals;
import static pl.calrolor.controlgsmwidget.TestSupport.*;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J4: the controller's number taken from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ChooseContactTest {

    /** The phone's contacts, with the columns of ContactsContract.CommonDataKinds.Phone. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns the same two contacts in a fixed order, Anna then Gate controller, whatever the
         * URI, selection or sort order. List position 1 is therefore always Gate controller.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : new String[][]{{"Anna", "+48600100200"}, {"Gate controller", "+48600300400"}}) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    // Each requested column is filled by its name: the NUMBER column gets the
                    // number and any other column, such as DISPLAY_NAME, gets the name. The rows
                    // therefore fit whatever projection the dialog asks for.
                    row.add(column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? contact[1] : contact[0]);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenContactFillsTheNumber() {
        // Registering under ContactsContract.AUTHORITY routes the dialog's query on the Phone
        // content URI to this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // READ_CONTACTS is granted along with the three SMS permissions, which makes the screen
        // show contact_button.
        WidgetConfiguratorActivity activity = startConfigurator(placeWidget(), SMS_PERMISSIONS[0], SMS_PERMISSIONS[1],
                SMS_PERMISSIONS[2], Manifest.permission.READ_CONTACTS).get();

        click(activity, R.id.contact_button);
        ListView contacts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second row, "Gate controller" with number +48600300400, and the
        // assertions below expect exactly that pair.
        contacts.performItemClick(null, 1, 1);
        idle();

        assertEquals("+48600300400", ((TextView) activity.findViewById(R.id.phone_number_box)).getText().toString());
        assertEquals("Gate controller", ((TextView) activity.findViewById(R.id.contact_name_text)).getText().toString());
    }
}
