/*
 * Forwards WebView events to a single WebPageListener. Page start, page finish, HTTP auth requests
 * and SSL errors each call the matching notify method with the same arguments, leaving the
 * handling of the auth and SSL handlers entirely to the listener.
 */
package app.print2;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrintWebViewClient extends WebViewClient {
    private final WebPageListener listener;

    public PrintWebViewClient(WebPageListener webPageListener) {
        this.listener = webPageListener;
        // Failing at construction exposes a missing listener at once, not on the first page event.
        checkListener();
    }

    protected void checkListener() {
        if (this.listener == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String url) {
        this.listener.notifyPageFinished(webView, url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        this.listener.notifyPageStarted(webView, url, favicon);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        // The base-class handling is not called, so the listener alone decides whether the auth
        // request proceeds or is cancelled.
        this.listener.notifyHttpAuth(webView, httpAuthHandler, host, realm);
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // As with auth, the superclass is skipped, so the listener alone decides whether to
        // proceed or cancel on this handler.
        this.listener.notifySslError(webView, sslErrorHandler, sslError);
    }

    public interface WebPageListener {
        void notifyPageStarted(WebView view, String url, Bitmap favicon);

        void notifySslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError);

        void notifyPageFinished(WebView view, String url);

        void notifyHttpAuth(WebView view, HttpAuthHandler httpAuthHandler, String host, String realm);
    }
}
