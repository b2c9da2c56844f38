package com.king.abm.internal;

/**
 * Adapter specific value pairs
 */
public class AbmAdapterNameValuePairs extends NameValuePairs {
}
