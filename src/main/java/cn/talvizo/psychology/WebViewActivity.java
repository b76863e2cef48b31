/*
 * Shows the page named by the "linkUrl" extra in a WebView with JavaScript and DOM storage
 * enabled, under a toolbar titled "相关说明". Page scripts can call talvizoJS.quit() to close the
 * screen, and any link followed inside the page loads in the same WebView.
 */
package cn.talvizo.psychology;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import cn.talvizo.psychology.base.BaseActivity;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class WebViewActivity extends BaseActivity {
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.web_view)
    WebView webView;

    @InjectExtra("linkUrl")
    String linkUrl;

    /**
     * Exposed to page scripts as "talvizoJS". Calling quit() closes this screen.
     */
    class TalvizoJS {
        private WebViewActivity activity;
        public TalvizoJS(WebViewActivity activity) {
            this.activity = activity;
        }
        /**
         * Without this annotation the method cannot be called from page JavaScript on current
         * Android versions.
         */
        @JavascriptInterface
        public void quit() {
            activity.finish();
            Log.d("WebViewActivity", "do TalvizoJS.quit() ");
        }
    }

    class TalvizoWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every navigation inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
    class TalvizoChromeClient extends WebChromeClient {

    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new TalvizoWebViewClient());
        webView.addJavascriptInterface(new TalvizoJS(this), "talvizoJS");

        // The load is posted to the view's queue, so it runs after onCreate returns rather than
        // during it.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(linkUrl);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setupWebView();
        toolbar.setTitle("相关说明");
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        int l = 0, r = 150, t = 0, b = 46;
        // setTitleMargin takes start, top, end and bottom in pixels: 150 at the end and 46 at the
        // bottom, none at the start or top.
        toolbar.setTitleMargin(l, t, r, b);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
