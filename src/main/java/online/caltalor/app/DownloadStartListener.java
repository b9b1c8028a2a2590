package online.caltalor.app;

import android.webkit.DownloadListener;

import runtime.NullChecks;

/**
 * Sends every WebView download to MainActivity.startDownload. The mime type and length are
 * ignored.
 */
public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        MainActivity mainActivity = this.activity;
        NullChecks.checkParameter("this$0", mainActivity);
        NullChecks.checkNotNull(str);
        mainActivity.startDownload(str);
    }
}
