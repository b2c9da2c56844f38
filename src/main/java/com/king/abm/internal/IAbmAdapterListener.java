package com.king.abm.internal;

/**
 * Callbacks from your platform-specific {@link IAbmAdapter} instances
 */
public interface IAbmAdapterListener
{
	/**
	 * Indicates that the {@link IAbmAdapter} has initialized successfully
	 */
	void onSDKInitSucceeded();
	
	/**
	 * Indicates that the {@link IAbmAdapter} has failed to initialize
	 * @param reason the reason for the failure
	 */
	void onSDKInitFailed(String reason);

	/**
	 * Intended to forward any non-critical errors not related to adapter initialization as Breadcrumb logs
	 * @param errorType the kind of error triggered
	 * @param reason the reason for the error
	 */
	void logBreadcrumb(String errorType, String reason);
}
