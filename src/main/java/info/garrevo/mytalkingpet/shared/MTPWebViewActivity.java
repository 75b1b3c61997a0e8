/*
 * Shows the page given as the launching intent's data Uri in a title-less WebView, with text
 * scaled by the percentage in the intent_text_zoom_pct extra, 100 by default. Links open inside
 * the same view. Back walks that view's history before closing the activity.
 */
package info.garrevo.mytalkingpet.shared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.garrevo.mytalkingpet.plus.R;

public class MTPWebViewActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView, or Android throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_mtpweb_view);

        Intent intent = this.getIntent();
        // The intent must carry this Uri, since the page loads from it.
        Uri dataUri = intent.getData();
        int textZoom = intent.getIntExtra("intent_text_zoom_pct", 100);

        this.webView = this.findViewById(R.id.webView);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setTextZoom(textZoom);
        this.webView.loadUrl(dataUri.toString());
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button: go back in the page history, or close when there is none
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                finish();
            }
            // Consumed, so the default Back handling doesn't also run.
            return true;
        }
        // Any other key goes to the default handling
        return super.onKeyDown(keyCode, event);
    }

}
