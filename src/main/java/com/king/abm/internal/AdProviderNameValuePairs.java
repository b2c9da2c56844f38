package com.king.abm.internal;

/**
 * Adprovider specific value pairs
 */
public class AdProviderNameValuePairs extends NameValuePairs {
}
