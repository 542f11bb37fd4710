/*
 * Stand-in for AndroidX AppCompat's alert dialog and its builder, which no registry here serves.
 * The builder a holds the alert parameters in its field a; a() builds the dialog with Android's
 * own android.app.AlertDialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.app.AlertController;

public class x extends AlertDialog {

    public x(Context context) {
        super(context);
    }

    public static class a {

        public final AlertController.b a;

        public a(Context context) {
            a = new AlertController.b(context);
        }

        /** Builds the dialog from the parameters: title, message and positive button. */
        public x a() {
            x dialog = new x(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            dialog.setButton(BUTTON_POSITIVE, a.i, a.k);
            return dialog;
        }
    }
}
