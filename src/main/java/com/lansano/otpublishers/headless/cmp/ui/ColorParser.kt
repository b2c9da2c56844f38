/*
 * Parses the SDK's colour strings ("#RRGGBB", "#AARRGGBB" or a colour name) into colour ints.
 */
package com.lansano.otpublishers.headless.cmp.ui

import android.graphics.Color

object ColorParser {
    /**
     * Returns defaultColor when hex is null, blank or not a colour.
     */
    @JvmStatic
    fun parseColor(defaultColor: Int, hex: String?): Int {
        if (hex.isNullOrBlank()) return defaultColor
        return try {
            Color.parseColor(hex.trim())
        } catch (e: IllegalArgumentException) {
            defaultColor
        }
    }
}
