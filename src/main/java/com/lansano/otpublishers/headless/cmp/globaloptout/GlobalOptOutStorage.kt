/*
 * Global opt-out state kept in the SDK's default user store. GlobalOptOutDialog.show() calls
 * initialize(context, false) as the prompt opens, so the should-show flag that the DSAR session
 * reads (OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI) is off once the prompt has been shown; a new
 * session turns it back on while a linked category is still consented.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context

object GlobalOptOutStorage {
    private const val PREFS_NAME = "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER"
    private const val SHOULD_SHOW_UI_KEY = "OT_CMP_SHOULD_SHOW_GLOBAL_OPT_OUT_UI"

    @JvmStatic
    fun initialize(context: Context, shouldShowUi: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(SHOULD_SHOW_UI_KEY, shouldShowUi)
            .apply()
    }
}
