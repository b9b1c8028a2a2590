/*
 * Hands WebView download requests to the activity. Only the URL reaches
 * MainActivity.startDownload; the user agent, content disposition, MIME type and length are not
 * passed on.
 */
package online.caltalor.app;

import android.webkit.DownloadListener;

import runtime.NullChecks;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity mainActivity = this.activity;
        NullChecks.checkParameter("this$0", mainActivity);
        // A null URL fails here, before startDownload is reached.
        NullChecks.checkNotNull(url);
        mainActivity.startDownload(url);
    }
}
