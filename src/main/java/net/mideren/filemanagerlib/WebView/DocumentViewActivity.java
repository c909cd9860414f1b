/*
 * Shows one web page whose address and title come from the launching intent's URL and Title
 * extras, and hides the page behind a progress bar while each load runs. The home button walks
 * back through the WebView's history and finishes the activity only when there is nothing to go
 * back to.
 */
package net.mideren.filemanagerlib.WebView;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.mideren.filemanagerlib.R;

public class DocumentViewActivity extends AppCompatActivity {

    private void initWebView() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final WebView webview = (WebView) findViewById(R.id.webView1);
        // Every page start hides the WebView and shows the bar, and every finish reverses that, so
        // links followed inside the page bring the bar back too.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webview.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        String url = getIntent().getStringExtra("URL");
        webview.loadUrl(url);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getIntent().getStringExtra("Title"));
        // Needs the progress bar and WebView that setContentView above inflated.
        initWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            WebView webview = (WebView) findViewById(R.id.webView1);
            // Back navigation stays inside the WebView until its history runs out.
            if(webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
