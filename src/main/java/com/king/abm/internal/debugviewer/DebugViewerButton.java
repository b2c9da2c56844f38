/*
 * The debug viewer's button: a MaterialButton in the accent colour with white text, greyed out in the
 * palette's pill and tertiary text colours while disabled, with no top or bottom insets so that its
 * background is as tall as the button.
 */
package com.king.abm.internal.debugviewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.google.android.material.button.MaterialButton;

public class DebugViewerButton extends MaterialButton {

    public DebugViewerButton(Context context) {
        super(context);
        DebugViewerColors colors = DebugViewerColors.from(context);
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        setBackgroundTintList(new ColorStateList(states, new int[]{colors.pill, DebugViewerColors.accent}));
        setTextColor(new ColorStateList(states, new int[]{colors.textTertiary, Color.WHITE}));
        setAllCaps(false);
        setInsetTop(0);
        setInsetBottom(0);
    }
}
