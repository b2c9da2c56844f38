/*
 * Moves an AbmHtmlPage's WebView into this fragment's container when the view is created, and
 * takes it out again when the view is destroyed, so the WebView stays with the page rather than
 * the view. On creation it binds the page to the activity, creates the OM wrapper for that WebView
 * and registers itself with the page.
 */
package com.king.abm.internal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.king.abm.R;

/**
 * Shows an AbmHtmlPage: puts the page's WebView on screen, owns the page's OM session and shows a
 * spinner until the page has loaded.
 */
public class AbmHtmlFragment extends Fragment {

    private final AbmHtmlPage mPage;
    private OmSdkWrapper mOmSdkWrapper;
    private View mLoadSpinner;

    public AbmHtmlFragment(AbmHtmlPage page) {
        super(R.layout.abm_html_fragment);
        mPage = page;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadSpinner = view.findViewById(R.id.load_spinner);
        final AbmWebView webView = mPage.getWebView();
        if (webView != null) {
            mPage.bindToContext(requireActivity());
            // A View can have only one parent, so addView would throw if the WebView were still
            // attached elsewhere.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            ((ViewGroup) view.findViewById(R.id.webview_container)).addView(webView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mOmSdkWrapper = new OmSdkWrapper(requireContext(), webView);
        }
        // Covers a page that finished before this view existed: states declared at or after
        // PAGEFINISHED hide the spinner at once.
        if (mPage.getAdState().compareTo(AbmHtmlPage.EWebViewState.PAGEFINISHED) >= 0) {
            onWebviewLoadCompleted();
        }
        mPage.setFragment(this);
    }

    @Override
    public void onDestroyView() {
        final AbmWebView webView = mPage.getWebView();
        // Detaching here lets the page's WebView outlive this view and be added to a later one.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        super.onDestroyView();
    }

    public OmSdkWrapper getOmSdkWrapper() {
        return mOmSdkWrapper;
    }

    /** Called by the page once its content has loaded. */
    public void onWebviewLoadCompleted() {
        if (mLoadSpinner != null) mLoadSpinner.setVisibility(View.GONE);
    }
}
