/*
 * Drives HapticPlaybackController under Robolectric against the shadow vibrator and checks two
 * things: what the motor was asked to play, and what the debug listener heard. Each controller
 * gets a global schedule plus content schedules picked by the index passed to start. onProgress
 * takes a content time, then a global time, in milliseconds, and each entry whose time has passed
 * fires once, global before content when both are due. Listener strings read as a running fire
 * count and an intensity, so they show order and how impact styles map to 0.33, 0.66 or 1.0.
 */
package com.king.abm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.king.abm.internal.HapticPlaybackController.HapticEntry;
import com.king.abm.internal.HapticPlaybackController.ImpactEntry;
import com.king.abm.internal.HapticPlaybackController.PatternEntry;
import com.king.abm.internal.HapticPlaybackController.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HapticPlaybackControllerTest {
    private Application app;
    private Vibrator vibrator;
    private ShadowVibrator shadowVibrator;
    /**
     * Collects "count:intensity" from every controller built in one test, so a later assertion
     * sees fires from earlier controllers too.
     */
    private final List<String> fired = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE); // granted at install, as the manifest asks
        vibrator = app.getSystemService(Vibrator.class);
        shadowVibrator = shadowOf(vibrator);
    }

    /**
     * Builds a controller with the given DnD flag, global schedule and content schedules, and
     * hooks the listener so each reported fire lands in fired.
     */
    private HapticPlaybackController controller(boolean enableInDnd, Schedule global, Schedule... content) {
        HapticPlaybackController c = new HapticPlaybackController(vibrator, global, content, app, enableInDnd);
        c.setDebugListener((count, intensity) -> fired.add(count + ":" + intensity));
        return c;
    }

    private static Schedule schedule(HapticEntry... entries) {
        return new Schedule(entries);
    }

    /** A transient at 0 s (intensity 0.5) and a continuous event at 0.2 s lasting 0.3 s (intensity 1). */
    private static PatternEntry mixedPattern(int triggerMs) {
        // Each array holds one slot per event: type 0 marks the transient and 1 the continuous
        // event, and the last array is the duration in seconds.
        return new PatternEntry(triggerMs, new float[] {0f, 0.2f}, new float[] {0.5f, 1f},
                new float[] {0.5f, 0.5f}, new int[] {0, 1}, new float[] {0f, 0.3f});
    }

    @Test
    public void progressTicksFireDueGlobalAndContentEntriesAsMediaVibrations() {
        HapticPlaybackController c = controller(false, schedule(new ImpactEntry(100, 2)),
                schedule(mixedPattern(50), new ImpactEntry(900, 0)));
        c.start(0);

        // 40 ms is before the pattern at 50 on the content clock and before the global impact at
        // 100, so nothing is due yet.
        c.onProgress(40, 40);
        assertTrue(fired.isEmpty());

        // 60 passes the content pattern at 50 and 120 passes the global impact at 100; both report
        // intensity 1.0.
        c.onProgress(60, 120);
        assertEquals(Arrays.asList("1:1.0", "2:1.0"), fired);
        // The pattern has a continuous event, so it plays as a waveform of off/on steps.
        assertArrayEquals(new long[] {50, 150, 300}, shadowVibrator.getPattern());
        // Read against the pattern, the steps are 50 ms for the transient, 150 ms more to reach
        // the 0.2 s start, then 300 ms for the 0.3 s event; the vibration is sent with media
        // usage.
        assertEquals(VibrationAttributes.USAGE_MEDIA,
                ((VibrationAttributes) shadowVibrator.getVibrationAttributesFromLastVibration()).getUsage());

        c.onProgress(1000, 1000);
        // Style 0 reports 0.33.
        assertEquals("3:0.33", fired.get(2));
        // Light impact, no primitive support: the 50 ms one-shot fallback.
        assertEquals(50, shadowVibrator.getMilliseconds());
    }

    @Test
    public void pauseHoldsTheCursorsAndStopEndsPlayback() {
        HapticPlaybackController c = controller(false, schedule(new ImpactEntry(100, 1), new ImpactEntry(200, 1)),
                schedule(new ImpactEntry(100, 1)));
        c.start(0);
        c.pause();
        // Pausing cancels what the vibrator is playing, and ticks while paused fire nothing.
        assertTrue(shadowVibrator.isCancelled());
        c.onProgress(150, 150);
        assertTrue(fired.isEmpty());

        // After resume the first tick fires every entry whose time passed during the pause.
        c.resume();
        // 150 passes the content impact at 100 and 250 passes both global impacts at 100 and 200,
        // so all three fire in this one tick.
        c.onProgress(150, 250);
        assertEquals(3, fired.size());

        // After stop, resume does not bring playback back: even a tick past every entry adds no
        // fire.
        c.stop();
        c.resume();
        c.onProgress(5000, 5000);
        assertEquals(3, fired.size());
    }

    @Test
    public void aNewContentItemReplaysItsOwnScheduleButNotTheGlobalOne() {
        HapticPlaybackController c = controller(false, schedule(new ImpactEntry(0, 1)),
                schedule(new ImpactEntry(0, 0)), schedule(new ImpactEntry(0, 2)));
        c.start(0);
        c.onProgress(10, 10);
        // Switching to content index 1 plays that schedule from its start, so its entry at 0 fires
        // at 1.0 while the global entry that already fired is not repeated.
        c.start(1);
        c.onProgress(10, 20);
        // An index past the content schedules fires global entries only.
        c.start(5);
        c.onProgress(10, 30);
        assertEquals(Arrays.asList("1:0.66", "2:0.33", "3:1.0"), fired);
    }

    @Test
    public void doNotDisturbAtStartSuppressesHapticsUnlessEnabledInDnd() {
        // Do Not Disturb is set before start, the point at which the test name says it is checked.
        app.getSystemService(NotificationManager.class)
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        HapticPlaybackController suppressed = controller(false, schedule(new ImpactEntry(0, 1)), schedule());
        suppressed.start(0);
        suppressed.onProgress(10, 10);
        assertTrue(fired.isEmpty());

        HapticPlaybackController allowed = controller(true, schedule(new ImpactEntry(0, 1)), schedule());
        allowed.start(0);
        allowed.onProgress(10, 10);
        // fired is shared by both controllers, so this single entry can only come from the allowed
        // one.
        assertEquals(1, fired.size());
    }

    @Test
    public void nothingPlaysWithoutAMotorOrWithoutThePermission() {
        HapticPlaybackController c = controller(false, schedule(new ImpactEntry(0, 2), new ImpactEntry(100, 2)),
                schedule());
        c.start(0);
        // The motor is removed after start, so only the tick sees it missing.
        shadowVibrator.setHasVibrator(false);
        c.onProgress(0, 0);
        // The cursor still moves past the entry, and the listener is not told.
        assertTrue(fired.isEmpty());

        shadowVibrator.setHasVibrator(true);
        shadowOf(app).denyPermissions(Manifest.permission.VIBRATE);
        // This entry is reported as fire 1, so the skipped one was not counted. With VIBRATE
        // denied the listener still hears it, but no vibration is recorded.
        c.onProgress(0, 100);
        assertEquals(Arrays.asList("1:1.0"), fired);
        assertNull(shadowVibrator.getVibrationAttributesFromLastVibration());
    }

    @Test
    public void patternsPickOneShotCompositionOrWaveform() {
        shadowVibrator.setSupportedPrimitives(Arrays.asList(VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_TICK, VibrationEffect.Composition.PRIMITIVE_THUD));
        shadowVibrator.setPrimitiveDurations(VibrationEffect.Composition.PRIMITIVE_CLICK, 20);
        // A single continuous event (type 1) lasting 7 s.
        PatternEntry lone = new PatternEntry(0, new float[] {3f}, new float[] {0.1f}, new float[] {0f},
                new int[] {1}, new float[] {7f});
        PatternEntry transients = new PatternEntry(100, new float[] {0.05f, 0.15f}, new float[] {0.5f, 1.5f},
                new float[] {0.5f, 0.9f}, new int[] {0, 0}, new float[] {0f, 0f});
        HapticPlaybackController c = controller(false, schedule(lone, transients, mixedPattern(200)), schedule());
        c.start(0);

        // A lone continuous event is a one-shot of its own duration, clamped to 5 s.
        c.onProgress(0, 0);
        assertEquals(5000, shadowVibrator.getMilliseconds());

        // Transients only, all primitives supported: one composition; the gap after the 20 ms CLICK is 80 ms.
        c.onProgress(0, 100);
        // The first delay is the 0.05 s start; the second is 150 − 50 − 20 = 80 ms. The 1.5
        // intensity plays at scale 1.
        assertEquals(Arrays.asList(
                new PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.5f, 50),
                new PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_TICK, 1f, 80)),
                shadowVibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // A continuous event rules the composition out.
        c.onProgress(0, 200);
        assertArrayEquals(new long[] {50, 150, 300}, shadowVibrator.getPattern());
        // Here each pattern reports its largest intensity capped at 1: 0.1 for the lone event, and
        // 1.0 for both the 1.5 transients and the mixed pattern.
        assertEquals(Arrays.asList("1:0.1", "2:1.0", "3:1.0"), fired);
    }

    @Test
    public void impactsUseAComposedPrimitiveWhenSupported() {
        // Only THUD is supported, so the style-2 impact can be composed while the style-7 one
        // falls back.
        shadowVibrator.setSupportedPrimitives(Arrays.asList(VibrationEffect.Composition.PRIMITIVE_THUD));
        HapticPlaybackController c = controller(false, schedule(new ImpactEntry(0, 2), new ImpactEntry(10, 7)),
                schedule());
        c.start(0);
        c.onProgress(0, 0);
        // One THUD at full scale with no delay.
        assertEquals(Arrays.asList(new PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_THUD, 1f, 0)),
                shadowVibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // Any other style is medium: CLICK is not supported, so the 100 ms one-shot plays.
        c.onProgress(0, 10);
        assertEquals(100, shadowVibrator.getMilliseconds());
        assertFalse(fired.isEmpty());
        assertEquals("2:0.66", fired.get(1));
    }
}
