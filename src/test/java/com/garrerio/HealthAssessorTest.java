/*
 * Checks the verdict, severity and wording that HealthAssessor.assess gives for hand-filled
 * GcMonitor.Stats on a 1 GB heap with the default config. Each test starts from warm stats and
 * changes one field at a time to step past a threshold. Which verdict wins at each step shows
 * their priority.
 */
package com.garrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garrerio.HealthAssessor.Health;
import com.garrerio.HealthAssessor.Verdict;

import java.lang.management.MemoryUsage;

import org.junit.jupiter.api.Test;

/** The verdicts, on a 1 GB heap (the tests run with -Xmx1g) and the default thresholds. */
class HealthAssessorTest {
    private static final long MB = 1024 * 1024;
    private final GarreRioConfig config = new GarreRioConfig();
    private final JvmTuner.JvmInfo jvm = new JvmTuner.JvmInfo();
    private final long now = System.currentTimeMillis();

    /**
     * An active feed and a full minute of window: the state the other thresholds need before they
     * apply.
     */
    private static GcMonitor.Stats warmStats() {
        GcMonitor.Stats s = new GcMonitor.Stats();
        s.feedActive = true;
        s.windowMs = 60_000;
        return s;
    }

    /**
     * Current heap use of usedMb against a committed and max heap of 1 GB.
     */
    private Health assess(GcMonitor.Stats s, long usedMb) {
        return HealthAssessor.assess(s, new MemoryUsage(0, usedMb * MB, 1024 * MB, 1024 * MB), config, jvm, now);
    }

    @Test
    void verdictsComeInTheirPriorityEachFromItsThreshold() {
        GcMonitor.Stats s = warmStats();
        // 717 MB live is 70.0% of 1024 MB, enough for HEAP_TOO_SMALL. That outranks the long
        // pauses, leak and overhead also set below, and the advice suggests 2048 MB.
        s.exactLiveBytes = 717 * MB;
        // A live size stamped at the current time counts as fresh.
        s.exactLiveWallMs = now;
        s.longPauses = 2;
        s.maxPauseMs = 749;
        s.baselineSamples = 3;
        s.baselineSpanMs = 600_000;
        s.baselineMonotonic = true;
        s.baselineFirstBytes = 400 * MB;
        s.baselineLastBytes = 600 * MB;
        s.gcOverheadPercent = 5.0;
        s.pauses = 5;
        Health h = assess(s, 300);
        assertEquals(Verdict.HEAP_TOO_SMALL, h.verdict);
        assertEquals(2, h.severity);
        assertEquals("Heap too small: 717 MB is still live after GC (70% of your 1.00 GB max heap), so the JVM keeps"
                + " falling back to full GCs. Raise -Xmx to about 2048 MB (/memoryfreeze advice has the full launcher line).", h.full());
        // At 716 MB (69.9%) the heap is not too small, so two long pauses of up to 749 ms win.
        s.exactLiveBytes = 716 * MB;
        assertEquals(Verdict.LONG_PAUSES, assess(s, 300).verdict);
        // One long pause under 750 ms is not enough, so the leak wins: 3 samples over 10 minutes
        // rising steadily from 400 to 600 MB.
        s.longPauses = 1;
        assertEquals(Verdict.LEAK_SUSPECTED, assess(s, 300).verdict);
        // A rise to only 599 MB is not a leak, which leaves 5.0% overhead from 5 pauses.
        s.baselineLastBytes = 599 * MB;
        h = assess(s, 300);
        assertEquals(Verdict.GC_OVERHEAD, h.verdict);
        assertEquals("GC busy", h.label());
        // With 4 pauses the same overhead is no longer flagged.
        s.pauses = 4;
        assertEquals(Verdict.HEALTHY, assess(s, 300).verdict);
    }

    @Test
    void withoutAFreshLiveSizeRepeatedFullGcsOnAFullHeapMeanTooSmall() {
        GcMonitor.Stats s = warmStats();
        s.exactLiveBytes = 900 * MB;
        // The live size is just over 20 minutes old, so it is ignored and the full GCs decide
        // instead.
        s.exactLiveWallMs = now - 20 * 60_000L - 1;
        s.externalFullGcs120s = 2;
        // 818 MB is 79.9% of 1 GB and stays healthy. 820 MB is 80.1%, which with 2 full GCs in 2
        // minutes means too small; without a live size the advice is 4096 MB.
        assertEquals(Verdict.HEALTHY, assess(s, 818).verdict);
        Health h = assess(s, 820);
        assertEquals("Heap too small: the JVM ran 2 full GCs in the last 2 minutes at 80% heap use."
                + " Raise -Xmx to about 4096 MB (/memoryfreeze advice has the full launcher line).", h.full());
    }

    @Test
    void longPausesWaitForAWarmWindowAndTheAdviceFollowsTheCause() {
        GcMonitor.Stats s = warmStats();
        s.maxPauseMs = 750;
        s.longPauses = 1;
        // A window under 45 s is too short to report a single 750 ms pause.
        s.windowMs = 44_999;
        assertEquals(Verdict.HEALTHY, assess(s, 300).verdict);
        s.windowMs = 45_000;
        assertEquals("Try -XX:MaxGCPauseMillis=50 or Generational ZGC (see /memoryfreeze advice).", assess(s, 300).advice);
        // 461 MB is 45.0% of the heap, enough for the live-data advice. Adding a full GC in the
        // window then changes the advice again.
        s.exactLiveBytes = 461 * MB;
        s.exactLiveWallMs = now;
        assertEquals("A lot of live data makes every pause longer. A bigger -Xmx should help.", assess(s, 300).advice);
        s.externalFullGcs120s = 1;
        assertEquals("Some of them were full GCs, so the heap is short on room. A bigger -Xmx or fewer loaded chunks should help.",
                assess(s, 300).advice);
    }

    @Test
    void overheadAdviceAndTheHealthySummaries() {
        GcMonitor.Stats s = warmStats();
        s.gcOverheadPercent = 6.0;
        s.pauses = 8;
        // At 300 MB/s the overhead is blamed on allocation; at 299 MB/s it is blamed on heap size.
        s.allocRateMBps = 300;
        assertEquals("GC took 6.0% of the last minute (8 pauses, allocating about 300 MB/s). Something is allocating a lot."
                + " Shaders, particles and entity-heavy mods are the usual cause.", assess(s, 300).full());
        s.allocRateMBps = 299;
        assertEquals("A bigger -Xmx usually helps.", assess(s, 300).advice);
        // With 0 pauses, 6% overhead alone is reported as healthy, along with its figures.
        s.pauses = 0;
        assertEquals("Healthy: GC overhead 6.0%, longest pause 0 ms, allocating about 299 MB/s.", assess(s, 300).full());
        // Before any GC event has been seen, the summary says so instead of giving figures.
        s.feedActive = false;
        assertEquals("Healthy (no GC activity seen yet).", assess(s, 300).full());
    }
}
