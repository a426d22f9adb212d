package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat's obfuscated alert dialog, which is not on the class path: a framework
 * AlertDialog, built by its nested builder a_2.
 */
public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final Context context;
        private String message;
        private View view;
        private boolean cancelable = true;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Makes the dialog cancelable, as it is unless told otherwise. */
        public a_2 a() {
            cancelable = true;
            return this;
        }

        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** The positive button, OK. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a_2 b(String message) {
            this.message = message;
            return this;
        }

        /** The negative button, Cancel. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
