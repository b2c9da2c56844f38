/*
 * Plays timed vibration schedules in step with media progress. The caller builds the controller
 * with one global schedule and one schedule per content item, calls start for the active item,
 * then feeds onProgress ticks that carry a content time and a global time. Each tick walks two
 * forward-only cursors and passes every entry whose trigger time has been reached to fireEntry.
 * fireEntry cancels the running vibration and hands the entry to impact or pattern playback, which
 * pick a predefined effect, a primitive composition or an amplitude waveform, depending on device
 * support and API level, and all send it through vibrateWithMediaUsage. Pause, stop and a Do Not
 * Disturb check made at start gate the ticks, and an optional debug listener hears of each fired
 * entry.
 */
package com.king.abm.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Time-based haptic playback controller.
 * <p>
 * Receives pre-parsed {@link Schedule} objects and plays them back on progress
 * ticks. Uses two cursors (global and per-content) to avoid scanning
 * already-fired entries.
 *
 * <h3>DND awareness</h3>
 * When {@code enableHapticsInDoNotDisturb} is {@code false}, all haptic playback
 * is suppressed if Android DND is active when playback starts.
 */
public class HapticPlaybackController {
    private static final String TAG = "ABM-Haptics";

    /** Pre-parsed haptic schedule. */
    public static class Schedule {
        /**
         * Entries must be sorted by ascending triggerTimeMs, because the cursor stops at the first
         * entry still in the future and never looks past it.
         */
        public final HapticEntry[] entries;
        public Schedule(HapticEntry[] entries) { this.entries = entries; }
    }

    /** Base class for haptic entries. */
    public static abstract class HapticEntry {
        /**
         * Compared against the global time for entries in the global schedule and against the
         * content time for entries in a content schedule.
         */
        public final int triggerTimeMs;
        protected HapticEntry(int triggerTimeMs) { this.triggerTimeMs = triggerTimeMs; }
    }

    /**
     * The arrays are parallel, one slot per event. timings.length sets the event count, so the
     * other arrays must be at least that long, or the index error is caught and logged in
     * firePattern.
     */
    public static class PatternEntry extends HapticEntry {
        public final float[] timings;     // seconds from pattern start
        public final float[] intensities; // 0-1
        public final float[] sharpnesses; // 0-1
        public final int[] eventTypes;    // 0=transient, 1=continuous
        public final float[] durations;   // seconds
        public PatternEntry(int triggerTimeMs, float[] timings, float[] intensities,
                            float[] sharpnesses, int[] eventTypes, float[] durations) {
            super(triggerTimeMs);
            this.timings = timings;
            this.intensities = intensities;
            this.sharpnesses = sharpnesses;
            this.eventTypes = eventTypes;
            this.durations = durations;
        }
    }

    /**
     * Any style other than 0 or 2 is played and reported as medium.
     */
    public static class ImpactEntry extends HapticEntry {
        public final int style; // 0=LIGHT, 1=MEDIUM, 2=HEAVY
        public ImpactEntry(int triggerTimeMs, int style) {
            super(triggerTimeMs);
            this.style = style;
        }
    }

    // ---- Debug listener ----

    /** Callback for debug UI updates. */
    public interface DebugListener {
        /**
         * Called whenever a haptic entry is dispatched to the {@link Vibrator}.
         *
         * @param fireCount 1-based ordinal of this haptic in the lifetime of this controller.
         * @param intensity Resolved intensity in {@code [0, 1]} (peak of a
         *                  {@link PatternEntry} or the mapped impact style).
         */
        void onHapticFired(int fireCount, float intensity);
    }

    // ---- State ----
    private final Vibrator mVibrator;
    private final Schedule mGlobalSchedule;
    /**
     * Indexed by the content index passed to start. An index at or past the array length fires
     * only global entries.
     */
    private final Schedule[] mContentSchedules;

    private final Context mContext;
    private final boolean mEnableHapticInDoNotDisturb;
    /**
     * A negative value makes onProgress do nothing. stop sets it to -1.
     */
    private int mCurrentContentIndex = -1;    // -1 = no content active
    /**
     * Only ever moves forward. start does not reset it, so global entries that have fired are not
     * replayed when a new content item starts.
     */
    private int mGlobalNextIdx = 0;
    private int mContentNextIdx = 0;
    private boolean mIsPaused = false;

    /** Cached DND state — queried at playback start. */
    private boolean mSuppressedByDnd = false;

    // ---- Debug instrumentation ----
    private DebugListener mDebugListener;
    /** Number of haptics fired so far in this lifetime of the controller. */
    private int mDebugFireCount = 0;

    /**
     * @param globalSchedule    schedule containing the global-scope entries
     * @param contentSchedules  one schedule per content item
     * @param context           context used for the DND and permission queries.
     * @param enableHapticInDND If {@code true}, skip DND check.
     */
    public HapticPlaybackController(Vibrator vibrator,
                                    Schedule globalSchedule,
                                    Schedule[] contentSchedules,
                                    Context context,
                                    boolean enableHapticInDND) {
        mVibrator = vibrator;
        mGlobalSchedule = globalSchedule;
        mContentSchedules = contentSchedules;
        mContext = context;
        mEnableHapticInDoNotDisturb = enableHapticInDND;
        // Durations are only queried on API 31+, where compositions are possible. Otherwise the
        // map stays empty and every lookup falls back to DEFAULT_PRIMITIVE_DURATION_MS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibrator != null) {
            mPrimitiveDurations = queryPrimitiveDurations(vibrator);
        } else {
            mPrimitiveDurations = new SparseIntArray();
        }
    }

    /**
     * Start playback for a given content index.
     * Resets the content cursor and begins processing global + current content entries.
     * @param contentIndex the content item that just started
     */
    public void start(int contentIndex) {
        mCurrentContentIndex = contentIndex;
        // Each content item plays its own schedule from its first entry.
        mContentNextIdx = 0;
        mIsPaused = false;

        // Init DND state at playback start
        if (!mEnableHapticInDoNotDisturb) {
            mSuppressedByDnd = isDndActive();
            if (mSuppressedByDnd) {
                Log.d(TAG, "DND active at playback start, suppressing haptics");
            }
        }
    }

    /**
     * Queries the current DND interruption filter via {@link NotificationManager}.
     * Returns {@code true} if DND is active (any filter other than ALL).
     */
    private boolean isDndActive() {
        // With no context the DND state cannot be read, so playback is never suppressed.
        if (mContext == null) return false;
        try {
            NotificationManager nm =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int filter = nm.getCurrentInterruptionFilter();
                // Every filter other than ALL counts as DND, including priority-only, alarms-only,
                // none and unknown. A thrown exception falls through to false.
                return filter != NotificationManager.INTERRUPTION_FILTER_ALL;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Called on every progress tick.
     * Walks global and content cursors, firing any entries whose triggerTimeMs <= globalTimeMs / contentTimeMs.
     */
    public void onProgress(int contentTimeMs, int globalTimeMs) {
        // Cursors do not move while paused. After resume, the first tick fires at once every entry
        // whose time passed during the pause.
        if (mIsPaused || mCurrentContentIndex < 0) return;
        if (mSuppressedByDnd) return;

        // Advance global cursor
        while (mGlobalNextIdx < mGlobalSchedule.entries.length) {
            HapticEntry entry = mGlobalSchedule.entries[mGlobalNextIdx];
            if (entry.triggerTimeMs <= globalTimeMs) {
                fireEntry(entry);
                mGlobalNextIdx++;
            } else {
                break;
            }
        }

        // Advance content cursor
        if (mCurrentContentIndex < mContentSchedules.length) {
            Schedule contentSchedule = mContentSchedules[mCurrentContentIndex];
            while (mContentNextIdx < contentSchedule.entries.length) {
                HapticEntry entry = contentSchedule.entries[mContentNextIdx];
                if (entry.triggerTimeMs <= contentTimeMs) {
                    fireEntry(entry);
                    mContentNextIdx++;
                } else {
                    break;
                }
            }
        }
    }

    /** Pause processing (no new haptics until resume). */
    public void pause() {
        mIsPaused = true;
        if (mVibrator != null) {
            // Stops any vibration already running, so a long pattern does not keep going after
            // pause.
            mVibrator.cancel();
        }
    }

    /** Resume processing. */
    public void resume() {
        // The DND state is not checked again here, only in start.
        mIsPaused = false;
    }

    /** Stop playback and move both cursors past their schedules. */
    public void stop() {
        mCurrentContentIndex = -1;
        mIsPaused = true;
        // Putting both cursors at or past their ends makes both onProgress loops exit at once,
        // even if later calls clear the pause.
        mGlobalNextIdx = mGlobalSchedule.entries.length;
        // start sets this back to 0.
        mContentNextIdx = Integer.MAX_VALUE;
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /** Register a debug listener for haptic fire events. */
    public void setDebugListener(DebugListener listener) {
        mDebugListener = listener;
    }

    /**
     * Common entry point for all haptic dispatch. If {@code VIBRATE} is not held,
     * the haptic is skipped. Tags all vibrations with
     * {@link VibrationAttributes#USAGE_MEDIA} on API 33+.
     */
    private void vibrateWithMediaUsage(VibrationEffect effect) {
        // The permission is only checked when a context exists. Without one, the vibrate call goes
        // ahead.
        if (mContext != null) {
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.VIBRATE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "VIBRATE permission not granted, skipping haptic");
                return;
            }
        }
        // VibrationAttributes exists from API 33, so older levels use the single-argument vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes attrs = VibrationAttributes.createForUsage(
                    VibrationAttributes.USAGE_MEDIA);
            // mVibrator is non-null here, since fireEntry returns early when it is null.
            mVibrator.vibrate(effect, attrs);
        } else {
            mVibrator.vibrate(effect);
        }
    }

    /**
     * Collects the set of unique haptic primitives needed by the given per-event
     * sharpness array.
     */
    static int[] collectNeededPrimitives(float[] sharpnesses, int[] eventTypes, int len) {
        // Only the sharpness of each event decides its primitive, and the set removes duplicates.
        // Several events sharing a primitive add a single id, and the order of the output does not
        // matter to the support check.
        HashSet<Integer> needed = new HashSet<>();
        for (int i = 0; i < len; i++) {
            needed.add(selectPrimitive(sharpnesses[i], false));
        }
        int[] out = new int[needed.size()];
        int idx = 0;
        for (int primitive : needed) out[idx++] = primitive;
        return out;
    }

    static boolean hasContinuousEvents(int[] eventTypes) {
        // Type 1 marks a continuous event. Any such event rules out the composition path.
        for (int t : eventTypes) if (t == 1) return true;
        return false;
    }

    /** Fires a single continuous event as a one-shot, duration clamped to 10ms–5s. */
    private void fireContinuousOneShot(float intensity, float duration) {
        // The duration is in seconds and clamped to 0.01 to 5 before conversion. For example,
        // 0.005 gives 10 ms and 7 gives 5000 ms.
        long durationMs = (long) (Math.max(0.01f, Math.min(5.0f, duration)) * 1000f);
        // The amplitude floor is 50, so faint events still register. For example, intensity 0.1
        // gives 25, which is raised to 50, and 1.2 gives 306, which is cut to 255.
        int amplitude = Math.max(50, Math.min(255, (int) (intensity * 255f)));
        vibrateWithMediaUsage(VibrationEffect.createOneShot(durationMs, amplitude));
    }

    /**
     * Resolves a single intensity value (0-1) for a given entry.
     * Used only for debug listener feedback.
     */
    static float intensityFor(HapticEntry entry) {
        if (entry instanceof ImpactEntry) {
            // Fixed values stand for the styles: light 0.33, heavy 1.0, anything else 0.66.
            switch (((ImpactEntry) entry).style) {
                case 0: return 0.33f;
                case 2: return 1.0f;
                default: return 0.66f;
            }
        }
        if (entry instanceof PatternEntry) {
            float[] intensities = ((PatternEntry) entry).intensities;
            if (intensities == null || intensities.length == 0) return 0.66f;
            // Reports the peak intensity clamped to [0, 1]. Since the peak starts at 0, negative
            // intensities give 0.
            float peak = 0f;
            for (float i : intensities) if (i > peak) peak = i;
            if (peak < 0f) return 0f;
            if (peak > 1f) return 1f;
            return peak;
        }
        // A HapticEntry of some other subclass gets the medium value.
        return 0.66f;
    }

    /** Returns a VibrationEffect.createOneShot() fallback for the given impact style. */
    private static VibrationEffect oneShotForStyle(int style) {
        long duration;
        int amplitude;
        // Strength and length grow together: light 50 ms at 50, medium 100 ms at 128, heavy 150 ms
        // at 255.
        switch (style) {
            case 0: duration = 50;  amplitude = 50;  break;
            case 2: duration = 150; amplitude = 255; break;
            default: duration = 100; amplitude = 128; break;
        }
        return VibrationEffect.createOneShot(duration, amplitude);
    }

    private void fireImpact(int style) {
        try {
            // Falls back in steps, best first: a predefined effect if the hardware reports it
            // supported, then a single composed primitive on API 31+, then a plain one-shot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int predefinedId;
                switch (style) {
                    case 0: predefinedId = VibrationEffect.EFFECT_TICK; break;
                    case 2: predefinedId = VibrationEffect.EFFECT_HEAVY_CLICK; break;
                    default: predefinedId = VibrationEffect.EFFECT_CLICK; break;
                }
                int supported = mVibrator.areAllEffectsSupported(predefinedId);
                // Only a definite YES is accepted. NO and UNKNOWN both go to the fallbacks.
                if (supported == Vibrator.VIBRATION_EFFECT_SUPPORT_YES) {
                    vibrateWithMediaUsage(VibrationEffect.createPredefined(predefinedId));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Try primitive composition fallback via impactPrimitive(style)
                    int primitive = impactPrimitive(style);
                    int[] needed = new int[]{ primitive };
                    if (mVibrator.areAllPrimitivesSupported(needed)) {
                        // Primitive scale per style: light 0.4, heavy 1.0, medium 0.7.
                        float intensity = (style == 0) ? 0.4f : (style == 2 ? 1.0f : 0.7f);
                        VibrationEffect comp = VibrationEffect.startComposition()
                                .addPrimitive(primitive, intensity, 0)
                                .compose();
                        vibrateWithMediaUsage(comp);
                    } else {
                        vibrateWithMediaUsage(oneShotForStyle(style));
                    }
                } else {
                    vibrateWithMediaUsage(oneShotForStyle(style));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int predefinedId;
                switch (style) {
                    case 0: predefinedId = VibrationEffect.EFFECT_TICK; break;
                    case 2: predefinedId = VibrationEffect.EFFECT_HEAVY_CLICK; break;
                    default: predefinedId = VibrationEffect.EFFECT_CLICK; break;
                }
                vibrateWithMediaUsage(VibrationEffect.createPredefined(predefinedId));
            } else {
                vibrateWithMediaUsage(oneShotForStyle(style));
            }
        } catch (Exception e) {
            Log.e(TAG, "fireImpact error: " + e.getMessage());
        }
    }

    /** Default primitive duration, used when the hardware reports none. */
    static final int DEFAULT_PRIMITIVE_DURATION_MS = 10;

    /**
     * Per-primitive composition durations, queried from the hardware in the
     * constructor on API 31+. Keyed by primitive id → duration in ms.
     */
    private final SparseIntArray mPrimitiveDurations;

    /**
     * Queries primitive durations from the hardware (API 31+).
     * Returns an empty array on error.
     */
    private static SparseIntArray queryPrimitiveDurations(Vibrator vibrator) {
        // Returns an empty map when the query throws. Lookups then fall back to the default
        // duration.
        SparseIntArray durations = new SparseIntArray();
        final int[] primitiveIds = {
                VibrationEffect.Composition.PRIMITIVE_TICK,        // 7
                VibrationEffect.Composition.PRIMITIVE_CLICK,       // 1
                VibrationEffect.Composition.PRIMITIVE_THUD,        // 2
                VibrationEffect.Composition.PRIMITIVE_LOW_TICK,    // 8
                VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,   // 5
                VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,  // 6
        };
        try {
            int[] values = vibrator.getPrimitiveDurations(primitiveIds);
            // Limited by both lengths, so a short result array leaves the remaining primitives
            // unmapped.
            for (int i = 0; i < primitiveIds.length && i < values.length; i++) {
                durations.put(primitiveIds[i], values[i]);
            }
        } catch (Exception e) {
            Log.w(TAG, "getPrimitiveDurations failed, using defaults: " + e.getMessage());
        }
        return durations;
    }

    /** Returns the cached duration for a primitive, with fallback to default. */
    static int getPrimitiveDurationMs(SparseIntArray durations, int primitiveId) {
        // A missing key or a reported zero both give the 10 ms default.
        int d = durations.get(primitiveId, 0);
        return (d > 0) ? d : DEFAULT_PRIMITIVE_DURATION_MS;
    }

    /**
     * API 31+ path: single Composition call for the full pattern, with
     * per-event intensity, sharpness and timing.
     */
    private void firePatternComposition(PatternEntry pattern) {
        float[] timings = pattern.timings;
        float[] intensities = pattern.intensities;
        float[] sharpnesses = pattern.sharpnesses;

        // The sharpness mapping here must match collectNeededPrimitives, so the primitives being
        // played are the ones checked for support.
        VibrationEffect.Composition comp = VibrationEffect.startComposition();
        for (int i = 0; i < timings.length; i++) {
            // Delay is measured from the previous primitive's end, not its start.
            int gapMs;
            if (i == 0) {
                // Negative start times are treated as 0. The first event waits its whole start
                // offset.
                gapMs = (int) (Math.max(0f, timings[0]) * 1000f);
            } else {
                // Example: events at 0.0 s and 0.1 s, where the first has sharpness 0.5 (CLICK)
                // and CLICK reports 20 ms, give a gap of 100 − 20 = 80 ms. This keeps the second
                // click at about 100 ms from the start.
                float intervalToNext = Math.max(0f, timings[i]) - Math.max(0f, timings[i - 1]);
                int prevDurationMs = getPrimitiveDurationMs(mPrimitiveDurations,
                        selectPrimitive(sharpnesses[i - 1], false));
                gapMs = (int) (intervalToNext * 1000f) - prevDurationMs;
                gapMs = Math.max(0, gapMs);
            }
            // Gaps are held to 0–5000 ms, so a long silence between events is shortened.
            gapMs = Math.max(0, Math.min(5000, gapMs));
            // Intensity becomes the primitive scale, clamped to [0, 1].
            float amplitude = Math.max(0f, Math.min(1f, intensities[i]));

            int clickPrimitive = selectPrimitive(sharpnesses[i], false);
            comp.addPrimitive(clickPrimitive, amplitude, gapMs);
        }
        vibrateWithMediaUsage(comp.compose());
    }

    private void fireEntry(HapticEntry entry) {
        // With no vibrator or no motor, nothing plays and the debug listener is not told, but the
        // caller's cursor still moves past the entry.
        if (mVibrator == null || !mVibrator.hasVibrator()) {
            // No Vibrator or no motor — skip
            return;
        }

        // Cancel whatever is still playing before firing the next entry.
        mVibrator.cancel();
        if (entry instanceof ImpactEntry) {
            fireImpact(((ImpactEntry) entry).style);
            // Reports the resolved intensity even if fireImpact caught an error and played
            // nothing.
            notifyDebugListener(intensityFor(entry));
        } else if (entry instanceof PatternEntry) {
            firePattern((PatternEntry) entry);
            notifyDebugListener(intensityFor(entry));
        }
    }

    /** Increments the fire counter and notifies the debug listener (if any). */
    private void notifyDebugListener(float intensity) {
        if (mDebugListener == null) return;
        // The count only grows while a listener is set, so it numbers the haptics reported, not
        // every haptic fired.
        mDebugFireCount++;
        mDebugListener.onHapticFired(mDebugFireCount, intensity);
    }

    /**
     * Fires a pattern: a single continuous event as a one-shot, otherwise a
     * composition on API 31+ when all primitives are supported and there are no
     * continuous events, else a waveform of alternating off/on steps.
     */
    private void firePattern(PatternEntry pattern) {
        try {
            float[] timings = pattern.timings;
            float[] intensities = pattern.intensities;
            float[] sharpnesses = pattern.sharpnesses;
            int[] eventTypes = pattern.eventTypes;
            float[] durations = pattern.durations;
            // An empty or null pattern plays nothing, and the caller still reports it to the debug
            // listener.
            if (timings == null || timings.length == 0) {
                return;
            }
            // A lone continuous event is played as one one-shot of its own duration, and its start
            // time is ignored.
            if (timings.length == 1 && eventTypes[0] == 1) {
                fireContinuousOneShot(intensities[0], durations[0]);
                return;
            }
            // Compositions hold only short primitives, so patterns with continuous events always
            // use the waveform below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasContinuousEvents(eventTypes)) {
                int[] needed = collectNeededPrimitives(sharpnesses, eventTypes, timings.length);
                // If the hardware lacks any needed primitive, the waveform is used instead.
                if (mVibrator.areAllPrimitivesSupported(needed)) {
                    firePatternComposition(pattern);
                    return;
                }
            }

            // The waveform is built as alternating silent gaps and on-steps. Example: a transient
            // at 0.0 s with intensity 0.5, then a continuous event at 0.2 s lasting 0.3 s with
            // intensity 1, gives timings [50, 150, 300] and amplitudes [127, 0, 255].
            ArrayList<Long> stepTimings = new ArrayList<>();
            ArrayList<Integer> stepAmplitudes = new ArrayList<>();
            long elapsedMs = 0L;
            for (int i = 0; i < timings.length; i++) {
                long startMs = (long) (Math.max(0f, timings[i]) * 1000f);
                // Intensity is clamped to [0, 1], then scaled, with a floor of 50 so every event
                // can be felt.
                int amplitude = Math.max(50, Math.min(255,
                        (int) (Math.max(0f, Math.min(1f, intensities[i])) * 255f)));
                boolean continuous = eventTypes[i] == 1;

                // Silent step up to the event's start
                long gap = startMs - elapsedMs;
                // If an event starts before the previous step has ended, no gap is added. It plays
                // right after that step, and every later event is pushed later.
                if (gap > 0L) {
                    stepTimings.add(gap);
                    stepAmplitudes.add(0);
                    elapsedMs += gap;
                }

                long stepMs;
                if (continuous) {
                    stepMs = (long) (Math.max(0.01f, Math.min(5.0f, durations[i])) * 1000f);
                } else {
                    // Transient events become fixed 50 ms pulses.
                    stepMs = 50L;
                }
                stepTimings.add(stepMs);
                stepAmplitudes.add(amplitude);
                elapsedMs += stepMs;
            }

            if (!stepTimings.isEmpty()) {
                long[] waveform = new long[stepTimings.size()];
                int[] waveformAmplitudes = new int[stepAmplitudes.size()];
                for (int i = 0; i < stepTimings.size(); i++) {
                    waveform[i] = stepTimings.get(i);
                    waveformAmplitudes[i] = stepAmplitudes.get(i);
                }
                vibrateWithMediaUsage(VibrationEffect.createWaveform(
                        waveform, waveformAmplitudes, -1));
            }
        } catch (Exception e) {
            Log.e(TAG, "firePattern error: " + e.getMessage());
        }
    }

    /**
     * Impact style mapped to a composition primitive: light is TICK, heavy is THUD, anything else
     * is CLICK.
     */
    static int impactPrimitive(int style) {
        switch (style) {
            case 0: return VibrationEffect.Composition.PRIMITIVE_TICK;
            case 2: return VibrationEffect.Composition.PRIMITIVE_THUD;
            default: return VibrationEffect.Composition.PRIMITIVE_CLICK;
        }
    }

    /** Map sharpness to a Composition primitive.
     *  @param useAlternateMapping selects the alternate low/mid primitives
     *         (LOW_TICK / SLOW_RISE instead of THUD / CLICK). */
    static int selectPrimitive(float sharpness, boolean useAlternateMapping) {
        // No caller in this class passes true. Both pattern paths use the default mapping below.
        if (useAlternateMapping) {
            if (sharpness > 0.7f) return VibrationEffect.Composition.PRIMITIVE_TICK;
            if (sharpness < 0.3f) return VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
            return VibrationEffect.Composition.PRIMITIVE_SLOW_RISE;
        }
        // The bounds are strict, so sharpness of exactly 0.7 or 0.3 maps to CLICK.
        if (sharpness > 0.7f) return VibrationEffect.Composition.PRIMITIVE_TICK;
        if (sharpness < 0.3f) return VibrationEffect.Composition.PRIMITIVE_THUD;
        return VibrationEffect.Composition.PRIMITIVE_CLICK;
    }

}
