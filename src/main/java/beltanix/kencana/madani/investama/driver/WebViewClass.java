/*
 * Shows a page in a WebView. The URL comes from the "url" extra, and the subtitle from the
 * "webviewclass" extra, which SignIn sets for its two policy links. JavaScript is enabled, a
 * progress bar follows page loading and disappears at 100, and HelpClient keeps followed links
 * inside the same view.
 */
package beltanix.kencana.madani.investama.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewClass extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    TextView tv_subtitle;

    Intent intent;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewclass);

        tv_subtitle = findViewById(R.id.tv_subtitle);
        progressBar = findViewById(R.id.progressBarWebview);
        progressBar.setMax(100);

        intent = getIntent();
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(new HelpClient());
        progressBar.setProgress(0);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar is hidden once a load reaches 100 and is not shown again for later
                // pages.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(intent.getStringExtra("url"));

        // Only the two keys SignIn sends set a subtitle; any other value leaves the layout's
        // default text.
        switch (intent.getStringExtra("webviewclass")) {
            case "ketentuan_layanan":
                tv_subtitle.setText("Ketentuan Layanan");
                break;
            case "kebijakan_privasi":
                tv_subtitle.setText("Kebijakan Privasi");
                break;
        }

    }

    private class HelpClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
