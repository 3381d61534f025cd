package com.garrerio;

import java.lang.management.MemoryUsage;
import java.util.Locale;

/**
 * Turns the raw GC statistics into one plain-language verdict. This is the part that
 * tells a player "your heap is too small, raise -Xmx to X" or "a mod is leaking"
 * instead of showing them numbers they cannot interpret.
 */
public final class HealthAssessor {

    public enum Verdict {
        HEALTHY,
        HEAP_TOO_SMALL,
        LONG_PAUSES,
        GC_OVERHEAD,
        LEAK_SUSPECTED
    }

    public static final class Health {
        public final Verdict verdict;
        public final int severity; // 0 healthy, 1 warning, 2 critical
        /** Full sentence with the actual numbers, used for the chat report. */
        public final String summary;
        /** What the player should actually do about it. */
        public final String advice;

        Health(Verdict verdict, int severity, String summary, String advice) {
            this.verdict = verdict;
            this.severity = severity;
            this.summary = summary;
            this.advice = advice;
        }

        /** Short label for the HUD. */
        public String label() {
            switch (verdict) {
                case HEAP_TOO_SMALL: return "Heap too small";
                case LONG_PAUSES: return "Long GC pauses";
                case GC_OVERHEAD: return "GC busy";
                case LEAK_SUSPECTED: return "Possible leak";
                default: return "Healthy";
            }
        }

        /**
         * HEALTHY passes "" as advice, so only the summary is returned.
         */
        public String full() {
            return advice == null || advice.isEmpty() ? summary : summary + " " + advice;
        }
    }

    // An exact live size is only trusted for this long after it was measured.
    private static final long EXACT_LIVE_MAX_AGE_MS = 20 * 60_000L;

    // The pause and overhead checks wait until the stats window covers at least this long.
    private static final long WARMUP_MS = 45_000L;

    private HealthAssessor() {
    }

    /**
     * Checks run in a fixed priority and the first match returns: heap too small, then long
     * pauses, then suspected leak, then GC overhead, else healthy.
     */
    static Health assess(GcMonitor.Stats s, MemoryUsage heap, GarreRioConfig cfg, JvmTuner.JvmInfo jvm,
                         long now) {
        // MemoryUsage reports -1 when the max is undefined, so the JVM's max heap is used instead;
        // with neither, usedPercent stays 0 and thrashing can't trigger.
        long max = heap.getMax() > 0 ? heap.getMax() : jvm.maxHeapBytes;
        double usedPercent = max > 0 ? 100.0 * heap.getUsed() / max : 0;

        // An exact, measured live size is only good for this long after it was taken.
        // Past that window it is treated as though no measurement existed.
        boolean exactValid = s.exactLiveBytes > 0 && now - s.exactLiveWallMs <= EXACT_LIVE_MAX_AGE_MS;
        // -1 marks "no fresh exact live size", so every liveRatio threshold below fails. Example:
        // 1.8 GB live of a 4 GB max gives 45.
        double liveRatio = exactValid && max > 0 ? 100.0 * s.exactLiveBytes / max : -1;

        // 1. Heap genuinely undersized: prefer the exact live-set figure when available,
        //    otherwise fall back to "full GCs keep happening while the heap is nearly full".
        boolean undersizedByLive = exactValid && liveRatio >= cfg.undersizedLivePercent;
        // Fallback signal: at least two external full GCs in 120 s while heap use is at 80% or
        // more.
        boolean thrashing = s.externalFullGcs120s >= 2 && usedPercent >= 80;
        if (undersizedByLive || thrashing) {
            // Passing -1 makes the recommender use its no-live-size rule instead of a stale
            // measurement.
            long recMb = JvmTuner.recommendMaxHeapMb(jvm, exactValid ? s.exactLiveBytes : -1);
            long curMb = max / (1024 * 1024);
            String summary;
            if (undersizedByLive) {
                summary = String.format(Locale.ROOT,
                        "Heap too small: %s is still live after GC (%.0f%% of your %s max heap), "
                                + "so the JVM keeps falling back to full GCs.",
                        Fmt.bytes(s.exactLiveBytes), liveRatio, Fmt.bytes(max));
            } else {
                summary = String.format(Locale.ROOT,
                        "Heap too small: the JVM ran %d full GCs in the last 2 minutes at %.0f%% heap use.",
                        s.externalFullGcs120s, usedPercent);
            }
            // The recommendation is capped by physical RAM, so it can come out no higher than the
            // current max. Then raising -Xmx is not offered.
            String advice = recMb > curMb
                    ? "Raise -Xmx to about " + recMb + " MB (/memoryfreeze advice has the full launcher line)."
                    : "Your RAM limits how high -Xmx can go. Lower the render distance or remove some mods.";
            return new Health(Verdict.HEAP_TOO_SMALL, 2, summary, advice);
        }

        // 2. Individual pauses long enough to be a visible freeze.
        boolean warm = s.windowMs >= WARMUP_MS;
        // Both need the warmed-up window. One pause alone triggers at three times the threshold:
        // with longPauseMs 100, a single 300 ms pause is enough.
        if (warm && (s.longPauses >= 2 || s.maxPauseMs >= cfg.longPauseMs * 3L)) {
            String summary = String.format(Locale.ROOT,
                    "GC pauses up to %d ms in the last minute (%d at or above %d ms, 95th percentile %d ms).",
                    s.maxPauseMs, s.longPauses, cfg.longPauseMs, s.p95PauseMs);
            String advice;
            if (s.externalFullGcs120s > 0) {
                advice = "Some of them were full GCs, so the heap is short on room. "
                        + "A bigger -Xmx or fewer loaded chunks should help.";
            } else if (liveRatio >= 45) {
                advice = "A lot of live data makes every pause longer. A bigger -Xmx should help.";
            } else if (jvm.g1) {
                advice = "Try -XX:MaxGCPauseMillis=50 or Generational ZGC (see /memoryfreeze advice).";
            } else {
                advice = "See /memoryfreeze advice for a better collector setup.";
            }
            return new Health(Verdict.LONG_PAUSES, 2, summary, advice);
        }

        // 3. No world loaded, yet the live heap keeps growing.
        if (s.baselineSamples >= 3 && s.baselineSpanMs >= 10 * 60_000L && s.baselineMonotonic
                && s.baselineLastBytes >= s.baselineFirstBytes
                + Math.max(200L * 1024 * 1024, s.baselineFirstBytes / 4)) {
            // Reached after at least 3 checks spanning 10+ minutes that only rose, ending up by at
            // least max(200 MB, a quarter of the first value). A 400 MB start needs 600 MB; a 2 GB
            // start needs 2.5 GB.
            String summary = String.format(Locale.ROOT,
                    "Possible memory leak: with no world loaded, %s was still live at the last check, up from %s %s ago (%d checks).",
                    Fmt.bytes(s.baselineLastBytes), Fmt.bytes(s.baselineFirstBytes),
                    Fmt.duration(s.baselineSpanMs), s.baselineSamples);
            return new Health(Verdict.LEAK_SUSPECTED, 1, summary,
                    "World data doesn't explain this. Run /memoryfreeze diagnose to see "
                            + "which classes and mods hold it.");
        }

        // 4. Healthy heap but the collector eats a noticeable share of the time.
        if (warm && s.gcOverheadPercent >= 5.0 && s.pauses >= 5) {
            // Needs a warm window, overhead of at least 5% and at least 5 pauses. An allocation
            // rate of 300 MB/s or more switches the advice to allocation-heavy content.
            String summary = String.format(Locale.ROOT,
                    "GC took %.1f%% of the last minute (%d pauses, allocating about %.0f MB/s).",
                    s.gcOverheadPercent, s.pauses, s.allocRateMBps);
            return new Health(Verdict.GC_OVERHEAD, 1, summary,
                    s.allocRateMBps >= 300
                            ? "Something is allocating a lot. Shaders, particles and entity-heavy mods are the usual cause."
                            : "A bigger -Xmx usually helps.");
        }

        // "No GC activity" is shown only when the feed is inactive and no pause was counted.
        String summary = !s.feedActive && s.pauses <= 0
                ? "Healthy (no GC activity seen yet)."
                : String.format(Locale.ROOT, "Healthy: GC overhead %.1f%%, longest pause %d ms, allocating about %.0f MB/s.",
                s.gcOverheadPercent, s.maxPauseMs, s.allocRateMBps);
        return new Health(Verdict.HEALTHY, 0, summary, "");
    }
}
