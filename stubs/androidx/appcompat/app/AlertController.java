/*
 * Stand-in for AndroidX AppCompat's alert controller, which no registry here serves: only its
 * alert parameters, class b, with the fields that MainActivity fills.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertController {

    public static class b {

        /** The dialog's context. */
        public final Context a;

        /** Title. */
        public CharSequence f;

        /** Message. */
        public CharSequence h;

        /** Positive button text. */
        public CharSequence i;

        /** Positive button listener. */
        public DialogInterface.OnClickListener k;

        public b(Context context) {
            a = context;
        }
    }
}
