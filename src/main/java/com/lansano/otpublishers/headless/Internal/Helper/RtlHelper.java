/*
 * Tells whether the context's configuration lays views out right to left.
 */
package com.lansano.otpublishers.headless.Internal.Helper;

import android.content.Context;
import android.view.View;

public final class RtlHelper {
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
