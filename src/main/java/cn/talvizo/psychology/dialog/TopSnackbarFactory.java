/*
 * Sets a text view's text on the next global layout pass, then unregisters itself so it runs only
 * once.
 */
package cn.talvizo.psychology.dialog;

import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

public class TopSnackbarFactory {

    static class SetTextOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        AppCompatTextView textView;
        String text;
        @Override
        public void onGlobalLayout() {
            textView.setText(text);
            // 取任意一个相对 View 控件进行响应，响应时防止重复回调
            ViewTreeObserver obs = textView.getViewTreeObserver();
            obs.removeOnGlobalLayoutListener(this);
        }
    }
}
