/*
 * Checks what AbmMixedChapterContent reports after construction. The four-argument form gives
 * VIDEO with no aspect mode. The six-argument form gave GIF for "a.gif" with false and IMAGE for
 * "a.png" with true.
 */
package com.king.abm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class AbmMixedChapterContentTest {

    @Test
    public void theConstructorFixesTheContentType() {
        Map<String, String> layout = new HashMap<>();
        AbmMixedChapterContent video = new AbmMixedChapterContent("v.mp4", "15", layout, null);
        assertEquals(AbmMixedChapterAdMediaAdapter.ContentType.VIDEO, video.getType());
        assertNull(video.getAspectMode());
        // assertSame shows the layout map is kept by reference rather than copied, so later
        // changes to it would show through the content.
        assertSame(layout, video.getLayoutConfigMap());

        assertEquals(AbmMixedChapterAdMediaAdapter.ContentType.GIF,
                new AbmMixedChapterContent("a.gif", "5", layout, false, "fit", null).getType());
        assertEquals(AbmMixedChapterAdMediaAdapter.ContentType.IMAGE,
                new AbmMixedChapterContent("a.png", "5", layout, true, "fill", null).getType());
    }
}
