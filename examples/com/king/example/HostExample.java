package com.king.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.king.abm.internal.AbmMixedChapterContent;
import com.king.abm.internal.debugviewer.DebugViewerActivity;
import com.king.abm.internal.debugviewer.ShadowDebugViewerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game's native engine under Robolectric: one method a module creates the module's classes as the
 * engine does and prints what comes back. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void mixedChapterContent() {
        AbmMixedChapterContent video = new AbmMixedChapterContent("/ads/clip.mp4", "15", null, null);
        AbmMixedChapterContent gif = new AbmMixedChapterContent("/ads/loop.gif", "5", null, true, "fit", null);
        System.out.println("mixed chapter: " + video.getMediaPath() + " is " + video.getType()
                + ", " + gif.getMediaPath() + " is " + gif.getType() + " (" + gif.getAspectMode() + ")");
    }

    @Test
    public void debugViewerPlacements() throws Exception {
        // The engine's debug data, then its intent with the DebugManager and DebugService handles.
        ShadowDebugViewerApi.reset();
        ShadowDebugViewerApi.putPlacement("10", "interstitial", false, 3, new String[]{"2", "timeout"},
                "{\"placement\":\"interstitial\",\"floor\":[0.5,1]}", "{\"fill\":true}");
        ShadowDebugViewerApi.putPlacement("20", "banner", true, 1, null, "{\"slots\":2}", null);
        ShadowDebugViewerApi.putPlacement("21", "banner_1", false, 0, null, null, null);
        ShadowDebugViewerApi.putPlacement("30", "rewarded", false, 0, null, null, null);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                DebugViewerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_HANDLE, 0x7001L)
                .putExtra(DebugViewerActivity.EXTRA_DEBUG_SERVICE_HANDLE, 0x7002L));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DebugViewerActivity activity = Robolectric.buildActivity(DebugViewerActivity.class, started).setup().get();
        View root = activity.findViewById(activity.getFragmentContainerViewId());
        System.out.println("debug viewer: " + activity.getSupportActionBar().getTitle() + " " + shownTexts(root));
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && "Config".equals(((TextView) v).getText().toString())) v.performClick();
        }
        // The JSON screen formats off the main thread: wait for its lines.
        for (int i = 0; i < 100 && !shownTexts(root).contains("}"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("debug viewer: " + activity.getSupportActionBar().getTitle() + " " + shownTexts(root));
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
