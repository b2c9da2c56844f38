package com.king.abm.internal;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The ad's WebView. It tells its visibility listener whenever it becomes shown on a visible window
 * or stops being shown.
 */
public class AbmWebView extends WebView {

    public interface AbmWebviewVisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    private AbmWebviewVisibilityListener mVisibilityListener;
    private boolean mVisible;

    public AbmWebView(Context context) {
        super(context);
    }

    public void setVisibilityListener(AbmWebviewVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        reportVisibility(visibility == View.VISIBLE && isShown());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reportVisibility(getWindowVisibility() == View.VISIBLE && isShown());
    }

    private void reportVisibility(boolean visible) {
        if (visible == mVisible) return;
        mVisible = visible;
        if (mVisibilityListener != null) mVisibilityListener.onVisibilityChanged(visible);
    }
}
