/*
 * Shows a fixed help page from the app's assets in a WebView, under a toolbar whose back arrow
 * closes the screen.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;

import roboguice.inject.InjectView;

/**
 * Shows a help page from assets/help. The int extra "from" picks the page from helpPages.
 */
public class HelpActivity extends BaseActivity {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.web_view)
    WebView helpView;

    String[] helpPages = new String[]{"help.html"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // from indexes helpPages. With its single entry, only 0 is in range, and 0 is also the
        // default.
        int from = getIntent().getIntExtra("from", 0);
        toolbar.setTitle("相关说明");
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setSupportActionBar(toolbar);
        // The navigation arrow only finishes this screen; nothing is returned to the caller.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        helpView.loadUrl("file:///android_asset/help/" + helpPages[from]);
    }
}
