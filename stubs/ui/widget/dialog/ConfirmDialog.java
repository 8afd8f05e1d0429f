/*
 * Stand-in for the ConfirmDialog of the ui.widget.dialog dialog library (no registry serves it):
 * the same dialog as MessageDialog.
 */
package ui.widget.dialog;

import android.content.Context;

public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
