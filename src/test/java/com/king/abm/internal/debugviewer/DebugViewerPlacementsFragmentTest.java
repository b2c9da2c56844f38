/*
 * Tests the debug viewer's placement list against six placements seeded in ShadowDebugViewerApi
 * before each test. The tests cover the created/uncreated split, the MRV slot list, reload, zero
 * handles and the empty state. Its static helpers start the activity, find the fragment container,
 * list visible texts and click by text; the config screen test reuses them.
 */
package com.king.abm.internal.debugviewer;

import static com.king.abm.internal.debugviewer.ShadowDebugViewerApi.putPlacement;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugViewerPlacementsFragmentTest {

    @Before
    public void engineData() {
        ShadowDebugViewerApi.reset();
        // In these tests status 3 shows as "Ready", 1 as "Loading…" and 5 as "Completed". "a" also
        // shows "Timeout", and only p, flagged true, gets an MRV button.
        putPlacement("1", "a", false, 3, new String[]{"2", "timeout"}, "{\"q\":1}", "{\"r\":[true]}");
        putPlacement("2", "b", false, 3, null, null, null);
        putPlacement("3", "p", true, 3, null, "{}", null);
        putPlacement("4", "p_1", false, 1, null, "{}", null);
        putPlacement("5", "p_2", false, 0, null, null, null);
        putPlacement("6", "placement_1", false, 0, null, null, null);
    }

    @Test
    public void listShowsCreatedPlacementsAndTogglesUncreated() {
        DebugViewerActivity act = start(11, 12);
        assertEquals("Placements", act.getSupportActionBar().getTitle());
        // Calls are logged as strings: the list is fetched with debug handle 11 and a status with
        // service handle 12.
        assertTrue(ShadowDebugViewerApi.calls.containsAll(
                asList("getMediationPlacements(11, true)", "getPlacementStatus(12, a)")));
        // b and placement_1 stay hidden until toggled, and p_1 and p_2 appear only in p's MRV
        // list.
        assertEquals(asList("CREATED", "Show Uncreated", "a", "Ready", "Timeout", "Config", "p", "Ready", "MRV"),
                shown(content(act)));

        click(content(act), "Show Uncreated");
        assertEquals(asList("CREATED", "Hide Uncreated", "a", "Ready", "Timeout", "Config", "p", "Ready", "MRV",
                "UNCREATED", "b", "placement_1"), shown(content(act)));
    }

    @Test
    public void mrvOpensSlotListTitledWithParent() {
        DebugViewerActivity act = start(11, 12);
        // The MRV view lists p and its slots, split into created and uncreated like the main list.
        click(content(act), "MRV");
        assertEquals("p", act.getSupportActionBar().getTitle());
        assertEquals(asList("CREATED", "p", "Ready", "Config", "p_1", "Loading…", "Config", "UNCREATED", "p_2"),
                shown(content(act)));
    }

    @Test
    public void toolbarReloadQueriesTheEngineAgain() {
        DebugViewerActivity act = start(11, 12);
        // Seeded after the first load, so c can only appear through the reload.
        putPlacement("7", "c", false, 5, null, "{}", null);
        click(act.getWindow().getDecorView(), "↻");
        assertTrue(shown(content(act)).containsAll(asList("c", "Completed")));
    }

    @Test
    public void zeroHandlesGiveNoView() {
        // With a zero debug handle the fragment builds no view, yet the toolbar reload is still
        // there and makes no engine call.
        DebugViewerActivity act = start(0, 12);
        assertNull(act.getSupportFragmentManager().findFragmentById(act.getFragmentContainerViewId()).getView());
        click(act.getWindow().getDecorView(), "↻");
        assertEquals(new ArrayList<String>(), ShadowDebugViewerApi.calls);
    }

    @Test
    public void noPlacementsShowEmptyState() {
        // Clearing the seeded data leaves the engine with no placements.
        ShadowDebugViewerApi.reset();
        List<String> shown = shown(content(start(11, 12)));
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("No placements available."));
    }

    // Starts the activity from the engine's intent, as the engine does.
    static DebugViewerActivity start(long debugHandle, long debugServiceHandle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugViewerActivity.class)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_HANDLE, debugHandle)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_SERVICE_HANDLE, debugServiceHandle);
        // setup() takes the activity through create, start and resume so its views exist before
        // the caller inspects them.
        return Robolectric.buildActivity(DebugViewerActivity.class, intent).setup().get();
    }

    static View content(DebugViewerActivity act) {
        return act.findViewById(act.getFragmentContainerViewId());
    }

    /** Texts of the TextViews (buttons too) that are on screen, in layout order. */
    static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also needs every ancestor visible, so hidden sections are left out.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void click(View root, String text) {
        // Only touchable views are searched, and the first whose text matches exactly is clicked.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                // Idling the main looper runs the work the click posted before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " on screen");
    }
}
