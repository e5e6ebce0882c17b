/*
 * Shows the bundled HTML manual from the app's assets in a WebView with JavaScript and
 * content-provider access turned off and file access turned on. A WebViewClient checks each link
 * the user follows. Links with an http or https scheme go to an external app through ACTION_VIEW
 * and never load in the WebView. Links with any other scheme load inside the WebView.
 */
package me.seltalor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Displays the manual packaged as HTML.
 */
public final class ManualActivity extends Activity {

    private static final String TAG = "SeltalorManual";

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.manual_title);

        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        view.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView ignored,
                            WebResourceRequest request
                    ) {
                        Uri uri = request.getUrl();
                        String scheme = uri.getScheme();
                        // Any other scheme, such as a link to another asset page, returns false so
                        // the WebView loads it itself.
                        if (
                                !"http".equalsIgnoreCase(
                                        scheme
                                )
                                        && !"https".equalsIgnoreCase(
                                                scheme
                                        )
                        ) {
                            return false;
                        }
                        // If no installed app can handle the web link, the failure is only logged
                        // and the tap does nothing.
                        try {
                            startActivity(
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            uri
                                    )
                            );
                        }
                        catch (
                                ActivityNotFoundException exception
                        ) {
                            Log.w(
                                    TAG,
                                    "No browser can open the manual link",
                                    exception
                            );
                        }
                        // Returned whether or not an app opened the link, so web pages never load
                        // inside the manual view.
                        return true;
                    }
                }
        );
        view.loadUrl(
                "file:///android_asset/manual.html"
        );
        setContentView(view);
    }
}
