/*
 * onCreateView inflates the layout, reads the page URL from the arguments and hands it to
 * loadWebView. loadWebView first resets the views so the WebView shows and the error text hides.
 * It then turns on JavaScript and DOM storage, installs a client that switches to the error text
 * on failure and hides the progress bar when a page finishes, and loads the URL.
 */
package si.elsaza.rtv;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A web page of the dynamic menu (drawer slots 15 to 19). The page is loaded from the argument
 * arg_web_fragment_url; NavigationDrawer's Back walks the history of webFragmentIframe.
 */
public class WebFragment extends Fragment {

    private static final String TAG = "WebFragment";
    public static final String ARG_WEB_FRAGMENT_URL = "arg_web_fragment_url";

    /**
     * Kept so that loadWebView can look up the progress bar, error text and WebView after
     * inflation.
     */
    View myFragmentView;
    /**
     * A field rather than a local, package-visible, so code outside this fragment can reach the
     * WebView.
     */
    WebView webFragmentIframe;

    public WebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.web_fragment, container, false);

        // A missing argument bundle or key gives the empty string, and that is what loadUrl
        // receives.
        String url = "";
        if (getArguments() != null) {
            url = getArguments().getString(ARG_WEB_FRAGMENT_URL, "");
        }
        loadWebView(url);
        return myFragmentView;
    }

    /**
     * Errors hide the WebView and show the error text; the progress bar hides when the page is
     * finished.
     */
    private void loadWebView(String url) {
        final ProgressBar progressBar = (ProgressBar) myFragmentView.findViewById(R.id.webFragmentProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        final TextView webFragmentError = (TextView) myFragmentView.findViewById(R.id.webFragmentError);
        webFragmentIframe = (WebView) myFragmentView.findViewById(R.id.webFragmentIframe);
        // Both visibilities are reset on each load so the page shows again after an earlier error.
        webFragmentIframe.setVisibility(View.VISIBLE);
        webFragmentError.setVisibility(View.GONE);

        WebSettings settings = webFragmentIframe.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // With a WebViewClient set, the links followed inside the page load in this WebView
        // instead of another app.
        webFragmentIframe.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "WebView error code:" + errorCode);
                webFragmentError.setVisibility(View.VISIBLE);
                // Only the WebView hides; the progress bar is left to onPageFinished.
                view.setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        webFragmentIframe.loadUrl(url);
    }
}
