/*
 * Dialog button listener that dismisses the dialog reporting the click, whichever button index it
 * is given.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK button of the info dialog: closes the dialog.
 */
public class InfoDialogOkListener implements DialogInterface.OnClickListener {

    public Activity activity;

    public InfoDialogOkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
