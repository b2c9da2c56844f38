/*
 * Contract for an adapter set up from name/value settings without an activity. It reports its
 * version, can be released, and can be handed the current activity later.
 */
package com.king.abm.internal;

import android.app.Activity;

public interface IAbmAdapterAndroid {
	/**
	 * Initializes an {@linkplain IAbmAdapterAndroid} instance
	 * @param adapterNameValuePairs the name value pairs used to initialize the adapter
	 * @param listener intended to report to the {@linkplain IAbmAdapterListener} whether or not the {@linkplain IAbmAdapterAndroid} has initialized successfully
	 */
	public void init(AbmAdapterNameValuePairs adapterNameValuePairs, IAbmAdapterListener listener);

	/**
	 * Returns the adapter version
	 */
	public abstract String getVersion();

	/**
	 * Releases the adapter
	 */
	public void destroy();

	/**
	 * Gives the adapter the currently-running Activity.
	 * The default implementation does nothing.
	 */
	public default void setActivity(Activity activity) {
	}
}
