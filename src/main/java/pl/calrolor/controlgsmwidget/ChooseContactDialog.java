/*
 * Reads every phone-number row from the contacts provider, sorted by display name, into two
 * parallel lists and shows them as a tap list in an AlertDialog. The caller must set the
 * ChooseContactResult before a row is tapped. The tapped row's index picks the number and the name
 * from the same position in both lists.
 */
package pl.calrolor.controlgsmwidget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts that have a number. A tap hands the number and the contact's name to
 * the ChooseContactResult and closes the list.
 */
public class ChooseContactDialog extends DialogFragment {

    public interface ChooseContactResult {
        void finish(String phoneNumber, String contactName);
    }

    /**
     * onClick calls this with no null check, so it must be set before the list is shown.
     */
    private ChooseContactResult chooseContactResult;

    public void setChooseContactResult(ChooseContactResult chooseContactResult) {
        this.chooseContactResult = chooseContactResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> names = new ArrayList<>();
        final List<String> numbers = new ArrayList<>();
        // Indexes 0 and 1 below follow the order of this projection: name first, then number.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // A null cursor leaves both lists empty, so the dialog shows its title and no rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
                numbers.add(cursor.getString(1));
            }
            cursor.close();
        }
        String[] rows = new String[names.size()];
        for (int i = 0; i < rows.length; i++) {
            // Each row shows the name over the number, for example "Anna\n+48600100200". Both
            // lists were filled in the same loop, so index i matches in each.
            rows[i] = names.get(i) + "\n" + numbers.get(i);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_contact_title)
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        chooseContactResult.finish(numbers.get(which), names.get(which));
                    }
                })
                .create();
    }
}
