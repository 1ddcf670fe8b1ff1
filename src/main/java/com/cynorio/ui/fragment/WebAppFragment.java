package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web app whose address comes in ARG_URL.
 */
public class WebAppFragment extends BaseFragment {
    public static final String ARG_URL = "arg_url";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        // Off by default in WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the tab rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // ARG_URL must be set; the page reloads whenever the view is recreated.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }

    @Override
    public void onDestroyView() {
        // Each onCreateView builds a new WebView, so the old one is destroyed with its view.
        webView.destroy();
        super.onDestroyView();
    }
}
