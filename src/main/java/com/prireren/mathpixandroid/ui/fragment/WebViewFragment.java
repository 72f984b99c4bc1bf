/*
 * Shows one equation source in a WebView nested inside an EquationFragment. newInstance packs the
 * source's enum name and an optional detection result into arguments, and onCreate registers with
 * the parent and unpacks them. onCreateView turns the name back into an EquationSource, records
 * its view in ScreenState and configures the WebView. The WebView loads either bundled HTML for
 * offline sources or a URL built from the result. showDetectionResult later pushes a new result
 * into the page, after the view exists.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.screen.ScreenState;
import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.ui.component.equation.EquationSource;

import org.apache.commons.lang3.StringEscapeUtils;

public class WebViewFragment extends BaseFragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    /*
        Bundle args
     */
    private static final String ARG_SCREEN = "arg0";
    /**
     * The keys are short opaque strings; only newInstance and onCreate read or write them, so they
     * must stay in step with each other.
     */
    private static final String ARG_RESULT = "arg1";

    /**
     * Holds the enum constant's name as a string because arguments carry strings; onCreateView
     * converts it back.
     */
    private String screen;
    private DetectionResult detectionResult = null;
    private EquationSource equationType;

    private WebView webView;

    public WebViewFragment() {
    }

    /**
     * screen must be non-null because its name() is taken; a null result simply leaves the
     * ARG_RESULT key out of the bundle.
     */
    public static WebViewFragment newInstance(EquationSource screen, DetectionResult result) {
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN, screen.name());
        if (result != null)
            args.putString(ARG_RESULT, result.toParcelableString());
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super, the fragment registers itself with its parent, so it must be created as a
        // child of an EquationFragment, or the cast fails.
        super.onCreate(savedInstanceState);
        ((EquationFragment) getParentFragment()).addWebViewFragment(this);
        if (getArguments() != null) {
            screen = getArguments().getString(ARG_SCREEN);
            detectionResult = DetectionResult.fromParcelableString(getArguments().getString(ARG_RESULT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreateView screen = " + screen);
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, view);
        // equationType must be set before setupWebView, which branches on its offline flag;
        // valueOf throws if screen is not a constant name, which cannot happen when the fragment
        // is built through newInstance.
        equationType = EquationSource.valueOf(screen);
        setupWebView(view);
        ScreenState.getInstance(getContext()).setScreen(equationType.view);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View v) {

        webView = (WebView) v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // An HTTPS page loaded here will not fetch HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // The file-URL access switches only exist from API 16, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //Create html
        if (equationType.offline) {
            loadEquationContent();
        } else {
            String link = equationType.createUrl(getContext(), detectionResult);
            Log.d("Request url:", link);
            webView.loadUrl(link);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d(TAG, cmsg.message());
                return super.onConsoleMessage(cmsg);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigated link inside this WebView instead of
                // passing it to another app.
                return false;
            }
        });
    }


    private void loadEquationContent() {

        // The base URL gives relative references in the bundled HTML something to resolve against
        // and sets the page's origin.
        String baseUrl = equationType.getUserUrl(getContext());
        String html = equationType.loadDesmosHtml(getContext());
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    public void showDetectionResult(DetectionResult detectionResult) {
        this.detectionResult = detectionResult;
        // Both branches first make the WebView visible, in case the layout or earlier code hid it.
        webView.setVisibility(View.VISIBLE);
        // Sources are told apart by title; only the WOLFRAM source reloads a freshly built URL,
        // and all others hand the LaTeX lines to the already loaded page.
        if (equationType.title.equals(EquationSource.WOLFRAM.title)) {
            String url = equationType.createUrl(getContext(), this.detectionResult);
            Log.d(TAG, "url " + url);
            webView.loadUrl(url);
        } else {
            //latex list
            if (detectionResult != null) {
                // Builds a JavaScript array literal by hand; for example, lines x^2 and y give
                // ["x^2","y"], with each line escaped so quotes or backslashes cannot end the
                // string early.
                String str = "[";
                for (String line : detectionResult.latex_list) {
                    str += "\"" + StringEscapeUtils.escapeEcmaScript(line) + "\"";
                    if (detectionResult.latex_list.indexOf(line) < detectionResult.latex_list.size() - 1) {
                        str += ",";
                    }
                }
                str += "]";
                Log.d(TAG, str);
                // Loading a javascript: URL runs setLatexList inside the current page instead of
                // navigating away, so the page must already define that function.
                String js = "javascript:setLatexList(" + str + ")";
                if (webView != null) {
                    webView.loadUrl(js);
                }
            }
        }
    }
}
