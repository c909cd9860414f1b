package net.mideren.filemanagerlib.WebView;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.mideren.filemanagerlib.R;
import net.mideren.filemanagerlib.Providers.IProvider;
import net.mideren.filemanagerlib.Providers.ProviderAccount;
import net.mideren.filemanagerlib.Providers.ProviderList;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Created in onCreate on the main thread, so work posted to it runs there.
     */
    private Handler handler;
    private boolean pageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // -1 is the default when no ProviderId extra is present, and it means a new account.
        if (getIntent().getIntExtra("ProviderId", -1) == -1) {
            setTitle("Add Account");
        } else {
            setTitle("Reauthenticate");
        }
        // The callback form of removeAllCookies exists from API 21 on, and the permission check
        // waits for its callback; older versions call removeAllCookie and go on at once.
        if(Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    // The Boolean result is ignored, so the permission check runs whether or not
                    // any cookies were removed.
                    onCookiesCleared((Boolean)value);
                }

                public void onCookiesCleared(Boolean value) {
                    checkContactsPermission();
                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
            checkContactsPermission();
        }
    }

    private void checkContactsPermission() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            loadAuthPage();
        } else {
            // 1111 is matched in onRequestPermissionsResult; the page is not loaded until the user
            // answers.
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 1111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1111:
                // An empty result array, as when the request is interrupted, counts as a refusal
                // and finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadAuthPage();
                } else {
                    finish();
                }
                break;
        }
    }

    private void loadAuthPage() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final WebView webview = (WebView) findViewById(R.id.webView1);
        webview.getSettings().setJavaScriptEnabled(true);
        final WebViewActivity activity = this;
        // getRootPath runs off the main thread. Its result and any error are posted back through
        // handler, since views and toasts are touched only on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = getIntent().getStringExtra("ProviderName");
                    IProvider provider = ProviderList.getInstance().createProvider(name, null);
                    final String url = provider.getRootPath(activity);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl(url);
                        }
                    });
                } catch (final Exception e) {
                    WebViewActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            WebViewActivity.this.finish();
                        }
                    });
                }
            }
        }).start();
        // The client is installed after the thread starts. When this method runs on the main
        // thread, the posted loadUrl cannot run until the method returns, so the client is in
        // place for the first load.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!url.startsWith("http://localhost")) {
                    progressBar.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
                pageLoaded = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation creates a new provider and passes it the address, along with the
                // stored account when ProviderId is above -1, or null otherwise.
                boolean result = false;
                try {
                    String name = getIntent().getStringExtra("ProviderName");
                    IProvider provider = ProviderList.getInstance().createProvider(name, null);
                    int id = getIntent().getIntExtra("ProviderId", -1);
                    ProviderAccount account = null;
                    if (id > -1)
                        account = ProviderList.getInstance().getProviderById(id).getAccount();
                    provider.authenticate(activity, url, account);
                    // Returning true for localhost addresses stops the WebView from loading them;
                    // other addresses load normally, and false is also returned after an
                    // exception.
                    result = url.startsWith("http://localhost");
                } catch (Exception e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    WebViewActivity.this.finish();
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webview.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes at once, while home first steps back through the page history.
        if (item.getItemId() == R.id.action_cancel) {
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            WebView webview = (WebView) findViewById(R.id.webView1);
            if(webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
