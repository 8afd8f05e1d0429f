/*
 * Stand-in for the MaterialDialog of the lib.material.dialog dialog library (no registry serves
 * it): the same dialog as ui.widget.dialog.MessageDialog.
 */
package lib.material.dialog;

import android.content.Context;

import ui.widget.dialog.MessageDialog;

public class MaterialDialog extends MessageDialog {

    public MaterialDialog(Context context) {
        super(context);
    }
}
