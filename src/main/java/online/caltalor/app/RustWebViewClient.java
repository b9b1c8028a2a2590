package online.caltalor.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the URL of the page being shown, which IPC messages carry to the Rust core.
 */
public class RustWebViewClient extends WebViewClient {

    /**
     * Null until the first page starts loading.
     */
    public String currentUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Updated at the start of each navigation, before the superclass runs.
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }
}
