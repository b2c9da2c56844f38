/*
 * TextView extensions that apply a TextProperty's font family, alignment and style; a null or
 * blank value leaves the view as it is.
 */
package com.lansano.otpublishers.headless.cmp.ui.extensions

import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import com.lansano.otpublishers.headless.Public.DataModel.OTConfiguration
import com.lansano.otpublishers.headless.cmp.ui.uiproperty.FontProperty

fun TextView.applyFontFamily(fontFamily: String?) {
    if (fontFamily.isNullOrBlank()) return
    typeface = Typeface.create(fontFamily, typeface?.style ?: Typeface.NORMAL)
}

fun TextView.applyTextAlignment(textAlign: String?) {
    val horizontal = when (textAlign?.trim()?.lowercase()) {
        "left", "start" -> Gravity.START
        "center" -> Gravity.CENTER_HORIZONTAL
        "right", "end" -> Gravity.END
        else -> return
    }
    gravity = (gravity and Gravity.VERTICAL_GRAVITY_MASK) or horizontal
}

/**
 * Sets the typeface style from fontProperty. otConfiguration is the app's configuration that the
 * caller hands on; it sets nothing here.
 */
@Suppress("UNUSED_PARAMETER")
fun TextView.applyTextStyle(fontProperty: FontProperty, otConfiguration: OTConfiguration?) {
    val style = fontProperty.fontStyle?.lowercase()
    if (!style.isNullOrBlank()) {
        val bold = "bold" in style
        val italic = "italic" in style
        val typefaceStyle = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        setTypeface(Typeface.create(typeface, typefaceStyle), typefaceStyle)
    }
}
