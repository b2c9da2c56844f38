/*
 * Text styling the SDK's UI data gives for one text: its font, alignment ("left", "center",
 * "right", "start", "end") and colour string. Null fields leave the view as it is.
 */
package com.lansano.otpublishers.headless.cmp.ui.uiproperty

data class TextProperty(
    val fontProperty: FontProperty = FontProperty(),
    val textAlign: String? = null,
    val textColor: String? = null
)

/**
 * fontStyle is "normal", "bold", "italic" or "bold|italic".
 */
data class FontProperty(
    val fontFamily: String? = null,
    val fontStyle: String? = null
)
