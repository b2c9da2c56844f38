/*
 * Global opt-out state kept in the SDK's default user store. GlobalOptOutDialog.show() calls
 * initialize(context, false) as the prompt opens, so the should-show flag that the DSAR session
 * reads is off once the prompt has been shown; a new session turns it back on while a linked
 * category is still consented.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout

import android.content.Context

object GlobalOptOutStorage {
    @JvmStatic
    fun initialize(context: Context, shouldShowUi: Boolean) {
        GlobalOptOutDsarManager.DsarHelper.setShouldShowGlobalOptOutUi(context, shouldShowUi)
    }
}
