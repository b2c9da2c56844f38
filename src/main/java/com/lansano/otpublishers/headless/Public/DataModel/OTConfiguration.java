/*
 * The app's SDK configuration. The opt-out dialogs carry it in their config and hand it on to
 * applyTextStyle; nothing here reads a member of it yet.
 */
package com.lansano.otpublishers.headless.Public.DataModel;

public class OTConfiguration {
}
