package online.caltalor.app;

import android.webkit.JavascriptInterface;

/**
 * IPC JavaScript interface for communication between JavaScript and native code.
 */
public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  /**
   * Create a new IPC interface.
   *
   * @param webView The WebView instance.
   * @param webViewClient The WebViewClient instance.
   */
  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  /**
   * Receive and process IPC messages from JavaScript.
   *
   * @param message The message string sent from JavaScript.
   */
  @JavascriptInterface
  @SuppressWarnings("unused")
  public void postMessage(String message) {
    // Null messages are dropped instead of being passed to native code.
    if (message != null) {
      // The current URL goes along so the native side knows which page sent the message.
      Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
    }
  }
}
