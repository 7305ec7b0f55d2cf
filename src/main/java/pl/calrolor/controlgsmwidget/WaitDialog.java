/*
 * A ProgressDialog that shows its own layout, set in the constructor, and sends title and message
 * text to that layout's TextViews.
 */
package pl.calrolor.controlgsmwidget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class WaitDialog extends ProgressDialog {

    TextView messageView, titleView;

    public WaitDialog(Context context) {
        super(context);
        this.setContentView(R.layout.dialog_wait);
        messageView = findViewById(R.id.waitDialogMessage);
        titleView = findViewById(R.id.waitDialogTitle);
    }

    /**
     * Left empty, so ProgressDialog's own view setup does not run and the layout set in the
     * constructor stays in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
