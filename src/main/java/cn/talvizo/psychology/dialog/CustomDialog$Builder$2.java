package cn.talvizo.psychology.dialog;

import android.view.View;

class CustomDialog$Builder$2 implements View.OnClickListener {
    CustomDialog.Builder builder;
    @Override
    public void onClick(View v) {
        builder.dialog.dismiss();
        builder.negativeListener.onClick(v);
    }
}
