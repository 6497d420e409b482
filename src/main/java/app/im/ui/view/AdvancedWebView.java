/*
 * Extends WebView so that a host activity receives page lifecycle, error, download and non-web
 * link events through one Listener, whatever WebViewClient is installed. setWebViewClient wraps
 * the given client, calling it first and then the Listener. setListener also installs a download
 * listener. The page's file callback is parked by selfDefineImageChoose and answered when the host
 * forwards its onActivityResult.
 */
package app.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports page events and download requests to a Listener, hands an image
 * picked by its host (request code REQUEST_CODE_FILE_PICKER) back to the page, and shows a
 * page's video full screen through VideoChromeClient.
 */
public class AdvancedWebView extends WebView {

    /**
     * The host must launch its picker with this request code and forward the result to
     * onActivityResult; results with any other code are ignored.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                                 String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public interface FullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private Listener listener;
    /**
     * This is the page's pending file callback. It is null when none is waiting and is reset after
     * each answer, so the page gets one answer per request.
     */
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
        // The suggested file name is derived by URLUtil.guessFileName from the URL, the
        // Content-Disposition and the MIME type before the Listener sees the request.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent));
    }

    /** Keeps the page's file callback until the host's picker answers through onActivityResult. */
    public void selfDefineImageChoose(ValueCallback<Uri> single, ValueCallback<Uri[]> multiple) {
        this.fileCallback = multiple;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled pick or an Intent without data leaves result null, which tells the page no
        // file was chosen; a successful pick yields a one-element array.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(result);
        // Cleared so that a late or repeated result cannot answer the same request twice.
        fileCallback = null;
    }

    /** Passes the page events to the Listener as well as to client. */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        // client must not be null, because every callback below calls it without a check.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The wrapped client decides first. Only if it declines are URLs that are neither
                // network nor javascript URLs handed to the Listener and kept out of the view; for
                // example, tel:123 goes to onExternalPageRequest and the method returns true.
                if (client.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                if (listener != null && !URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
                    listener.onExternalPageRequest(url);
                    return true;
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return client.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(view, url, favicon);
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
                if (listener != null) {
                    listener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors go only to client; the Listener hears nothing of them.
                client.onReceivedSslError(view, handler, error);
            }
        });
    }

    /**
     * Shows a page's full-screen view (a video) in videoLayout in place of nonVideoLayout, and
     * tells the FullscreenCallback.
     */
    public class VideoChromeClient extends WebChromeClient {
        private final View nonVideoLayout;
        private final ViewGroup videoLayout;
        private FullscreenCallback fullscreenCallback;
        /**
         * customView is non-null exactly while a full-screen view is shown, and customViewCallback
         * is kept so that view can be released when it is hidden.
         */
        private View customView;
        private CustomViewCallback customViewCallback;

        public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout) {
            this.nonVideoLayout = nonVideoLayout;
            this.videoLayout = videoLayout;
        }

        public void setOnToggledFullscreen(FullscreenCallback callback) {
            this.fullscreenCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is already shown is refused by telling its callback
            // at once that it was hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // INVISIBLE rather than GONE keeps the page layout's place in its parent while the
            // video layout is shown.
            nonVideoLayout.setVisibility(View.INVISIBLE);
            videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            videoLayout.setVisibility(View.VISIBLE);
            if (fullscreenCallback != null) {
                fullscreenCallback.toggledFullscreen(true);
            }
        }

        @Override
        public void onHideCustomView() {
            // Hiding when nothing is shown does nothing, so repeated hide calls change nothing.
            if (customView == null) {
                return;
            }
            videoLayout.removeView(customView);
            videoLayout.setVisibility(View.GONE);
            nonVideoLayout.setVisibility(View.VISIBLE);
            customView = null;
            if (customViewCallback != null) {
                // The page is told the view is gone only after the layouts are restored, and the
                // callback is then dropped so it fires once.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (fullscreenCallback != null) {
                fullscreenCallback.toggledFullscreen(false);
            }
        }
    }
}
