/*
 * Stand-in for the MessageDialog of the ui.widget.dialog dialog library (no registry serves it):
 * a dialog with a title, a message and a positive and a negative button, built in code on
 * android.app.Dialog. ConfirmDialog and lib.material.dialog.MaterialDialog extend it.
 */
package ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    public MessageDialog(Context context) {
        super(context);

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        layout.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(16);
        messageView.setPadding(0, padding, 0, padding);
        layout.addView(messageView);

        // The buttons only call their listeners; each listener decides whether to dismiss.
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);

        negativeButton = new Button(context);
        negativeButton.setTextColor(Color.BLACK);
        buttonRow.addView(negativeButton);

        positiveButton = new Button(context);
        positiveButton.setTextColor(Color.BLACK);
        buttonRow.addView(positiveButton);

        layout.addView(buttonRow);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

    public void setTitleTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }

    public void setMessageTypeface(Typeface typeface) {
        messageView.setTypeface(typeface);
    }

    public void setButtonTypeface(Typeface typeface) {
        positiveButton.setTypeface(typeface);
        negativeButton.setTypeface(typeface);
    }
}
