/*
 * Tests the debug viewer's config screen for one placement "a", seeded in ShadowDebugViewerApi
 * with request {"q":1} and response {"r":[true]}. Setup opens the list with handles 11 and 12 and
 * clicks Config, so each test starts on the request view. Text is read only after lines() lets the
 * background formatting finish. Screen helpers come from DebugViewerPlacementsFragmentTest.
 */
package com.king.abm.internal.debugviewer;

import static com.king.abm.internal.debugviewer.DebugViewerPlacementsFragmentTest.click;
import static com.king.abm.internal.debugviewer.DebugViewerPlacementsFragmentTest.content;
import static com.king.abm.internal.debugviewer.DebugViewerPlacementsFragmentTest.shown;
import static com.king.abm.internal.debugviewer.DebugViewerPlacementsFragmentTest.start;
import static com.king.abm.internal.debugviewer.ShadowDebugViewerApi.putPlacement;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugViewerPlacementConfigFragmentTest {

    private DebugViewerActivity mActivity;

    @Before
    public void openConfigOfA() {
        ShadowDebugViewerApi.reset();
        putPlacement("1", "a", false, 3, null, "{\"q\":1}", "{\"r\":[true]}");
        mActivity = start(11, 12);
        click(content(mActivity), "Config");
    }

    @Test
    public void configShowsTheRequestPrettyPrinted() throws Exception {
        assertEquals("a", mActivity.getSupportActionBar().getTitle());
        assertEquals(asList("{", "  \"q\": 1", "}"), lines());
        // The "↻" reload button that the placements list offers is absent on this screen.
        assertFalse(shown(mActivity.getWindow().getDecorView()).contains("↻"));
    }

    @Test
    public void responseTabSwitchesPrettyRawAndCopies() throws Exception {
        click(content(mActivity), "Response");
        // The response is pretty-printed with two-space indentation, one line per row.
        assertEquals(asList("{", "  \"r\": [", "    true", "  ]", "}"), lines());
        click(content(mActivity), "Copy");
        assertEquals("{\n  \"r\": [\n    true\n  ]\n}", clipboard());

        // The "Pretty" toggle switches to the raw text on one line, and Copy then copies that raw
        // form.
        click(content(mActivity), "Pretty");
        assertEquals(asList("{\"r\":[true]}"), lines());
        click(content(mActivity), "Copy");
        assertEquals("{\"r\":[true]}", clipboard());
    }

    // Lines on screen once the background formatting has finished.
    private List<String> lines() throws Exception {
        // Blocks until an empty task on TEXT_EXECUTOR has run, so the formatting submitted before
        // it has had its turn. It then idles the main looper so that results posted back reach the
        // RecyclerView.
        DebugViewerJsonFragment.TEXT_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(find(content(mActivity)));
    }

    /**
     * Depth-first search that returns the first RecyclerView found, or null when there is none.
     */
    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView rv = find(((ViewGroup) v).getChildAt(i));
                if (rv != null) return rv;
            }
        }
        return null;
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so Copy must have been clicked first.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
