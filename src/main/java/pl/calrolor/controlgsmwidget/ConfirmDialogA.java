/*
 * Builds a two-button AlertDialog from a title, a message and a confirm-button text that
 * newInstance stores in the fragment's arguments. Either button calls sendResult, which casts the
 * host activity to ConfirmationResultListener. Only an activity that implements it may show this
 * dialog. Closing the dialog without pressing a button reports nothing.
 */
package pl.calrolor.controlgsmwidget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to confirm. The answer goes to the activity's ConfirmationResultListener: true for
 * the confirm button, false for cancel.
 */
public class ConfirmDialogA extends DialogFragment {

    private static final String ARG_HEADER = "header";
    private static final String ARG_LABEL = "label";
    private static final String ARG_BUTTON_TEXT = "button_text";

    public interface ConfirmationResultListener {
        void onFinishConfirmRequest(boolean isAgree);
    }

    /**
     * The texts go into the arguments Bundle rather than fields. The system restores arguments
     * when it recreates the fragment, so a rebuilt dialog shows the same texts.
     */
    public static ConfirmDialogA newInstance(String header, String label, String buttonText) {
        ConfirmDialogA dialog = new ConfirmDialogA();
        Bundle args = new Bundle();
        args.putString(ARG_HEADER, header);
        args.putString(ARG_LABEL, label);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_HEADER))
                .setMessage(args.getString(ARG_LABEL))
                .setPositiveButton(args.getString(ARG_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        sendResult(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        sendResult(false);
                    }
                })
                .create();
    }

    /**
     * Throws ClassCastException if the host activity does not implement
     * ConfirmationResultListener.
     */
    private void sendResult(boolean isAgree) {
        ((ConfirmationResultListener) getActivity()).onFinishConfirmRequest(isAgree);
    }
}
