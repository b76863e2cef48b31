/*
 * A dialog whose builder holds the dialog and a positive and negative click listener; each static
 * click class dismisses the builder's dialog before passing the click on to the matching listener.
 */
package cn.talvizo.psychology.dialog;

import android.app.Dialog;
import android.view.View;

public class CustomDialog extends Dialog {
    protected CustomDialog() {
        super(null);
    }
    public static class Builder {
        CustomDialog dialog;
        View.OnClickListener positiveListener;
        View.OnClickListener negativeListener;

        /**
         * builder, its dialog and its listener must all be set before a click, since none is
         * checked.
         */
        static class PositiveClickListener implements View.OnClickListener {
            CustomDialog.Builder builder;
            @Override
            public void onClick(View v) {
                builder.dialog.dismiss();
                builder.positiveListener.onClick(v);
            }
        }

        static class NegativeClickListener implements View.OnClickListener {
            CustomDialog.Builder builder;
            @Override
            public void onClick(View v) {
                builder.dialog.dismiss();
                builder.negativeListener.onClick(v);
            }
        }
    }
}
