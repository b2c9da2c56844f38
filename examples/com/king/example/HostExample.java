package com.king.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Vibrator;

import com.king.abm.internal.AbmMixedChapterContent;
import com.king.abm.internal.HapticPlaybackController;
import com.king.abm.internal.HapticPlaybackController.HapticEntry;
import com.king.abm.internal.HapticPlaybackController.ImpactEntry;
import com.king.abm.internal.HapticPlaybackController.PatternEntry;
import com.king.abm.internal.HapticPlaybackController.Schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Plays the game's native engine under Robolectric: one method a module creates the module's classes as the
 * engine does and prints what comes back. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void haptics() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        Schedule global = new Schedule(new HapticEntry[] {new ImpactEntry(0, 0), new ImpactEntry(1500, 2)});
        Schedule video = new Schedule(new HapticEntry[] {new PatternEntry(500, new float[] {0f, 0.2f},
                new float[] {0.5f, 1f}, new float[] {0.5f, 0.5f}, new int[] {0, 1}, new float[] {0f, 0.3f})});
        HapticPlaybackController haptics = new HapticPlaybackController(vibrator, global,
                new Schedule[] {video}, app, false);
        haptics.setDebugListener((count, intensity) -> System.out.println("haptic " + count + " fired, intensity "
                + intensity + ", vibrator: " + shadowOf(vibrator).getMilliseconds() + " ms "
                + Arrays.toString(shadowOf(vibrator).getPattern())));
        haptics.start(0);
        for (int ms = 0; ms <= 2000; ms += 250) {
            haptics.onProgress(ms, ms);
        }
        haptics.stop();
    }

    @Test
    public void mixedChapterContent() {
        AbmMixedChapterContent video = new AbmMixedChapterContent("/ads/clip.mp4", "15", null, null);
        AbmMixedChapterContent gif = new AbmMixedChapterContent("/ads/loop.gif", "5", null, true, "fit", null);
        System.out.println("mixed chapter: " + video.getMediaPath() + " is " + video.getType()
                + ", " + gif.getMediaPath() + " is " + gif.getType() + " (" + gif.getAspectMode() + ")");
    }
}
