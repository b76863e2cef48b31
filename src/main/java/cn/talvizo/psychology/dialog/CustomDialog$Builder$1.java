package cn.talvizo.psychology.dialog;

import android.view.View;

class CustomDialog$Builder$1 implements View.OnClickListener {
    CustomDialog.Builder builder;
    @Override
    public void onClick(View v) {
        builder.dialog.dismiss();
        builder.positiveListener.onClick(v);
    }
}
