/*
 * Contract for an adapter that is set up from name/value settings and the current activity, and
 * reports whether it started through a listener.
 */
package com.king.abm.internal;

import android.app.Activity;

public interface IAbmAdapter {
	/**
	 * Initializes an {@linkplain IAbmAdapter} instance
	 * @param adapterNameValuePairs the name value pairs used to initialize the adapter
	 * @param activity the currently running activity
	 * @param listener intended to report to the {@linkplain IAbmAdapterListener} whether or not the {@linkplain IAbmAdapter} has initialized successfully
	 */
	public void init(AbmAdapterNameValuePairs adapterNameValuePairs, Activity activity, IAbmAdapterListener listener);
}
