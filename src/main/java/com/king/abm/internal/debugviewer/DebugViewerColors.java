/*
 * Palette of the debug viewer screens: a light and a dark set picked by the context's night mode,
 * and one accent shared by both.
 */
package com.king.abm.internal.debugviewer;

import android.content.Context;
import android.content.res.Configuration;

public final class DebugViewerColors {

    /** Selected tabs, buttons and the toolbar action, in both palettes. */
    public static final int accent = 0xFF007AFF;

    private static final DebugViewerColors LIGHT = new DebugViewerColors(
            0xFFFFFFFF, 0xFF1C1C1E, 0xFF636366, 0xFFE5E5EA, 0xFFF2F2F7, 0xFFC6C6C8, 0xFFCCE4FF);
    private static final DebugViewerColors DARK = new DebugViewerColors(
            0xFF000000, 0xFFFFFFFF, 0xFFAEAEB2, 0xFF3A3A3C, 0xFF1C1C1E, 0xFF38383A, 0xFF0A3D70);

    public final int background;
    public final int textPrimary;
    public final int textTertiary;
    public final int pill;
    public final int surface;
    public final int rowDivider;
    public final int flashHighlight;

    private DebugViewerColors(int background, int textPrimary, int textTertiary, int pill, int surface,
                              int rowDivider, int flashHighlight) {
        this.background = background;
        this.textPrimary = textPrimary;
        this.textTertiary = textTertiary;
        this.pill = pill;
        this.surface = surface;
        this.rowDivider = rowDivider;
        this.flashHighlight = flashHighlight;
    }

    public static DebugViewerColors from(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
    }
}
