package com.king.abm.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Code of an ad provider that must run on the main thread: postOnMainThread queues wrappedCode on the
 * main looper, and an exception it throws is logged under the tag instead of ending the app.
 */
public abstract class AdRunnable implements Runnable {
    private final String mTag;

    public AdRunnable(String tag) {
        mTag = tag;
    }

    public abstract void wrappedCode();

    @Override
    public void run() {
        try {
            wrappedCode();
        } catch (Exception e) {
            Log.e(mTag, "ad code failed on the main thread: " + e);
        }
    }

    public void postOnMainThread() {
        new Handler(Looper.getMainLooper()).post(this);
    }
}
