/*
 * Feeds GcMonitor made-up G1 and ZGC notifications with pool sizes before and after each
 * collection, and checks the windowed Stats that snapshot computes. The helpers build a two-pool
 * heap map for each event: one young pool, plus the old pool under the name the monitor reports.
 * They stamp each event with the current JVM uptime, so snapshots taken at wall-clock times line
 * up with the events.
 */
package com.garrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** GC statistics from notifications as the JDK's G1 beans name them. */
class GcMonitorTest {
    private static final long MB = 1024 * 1024;
    /**
     * Notifications carry uptime, so subtracting the JVM start time converts the current wall
     * clock into it.
     */
    private static final long JVM_START = ManagementFactory.getRuntimeMXBean().getStartTime();
    private final GcMonitor monitor = new GcMonitor();

    /**
     * Sizes are in MB. The eden pool has no max (-1), and the old pool is capped at 1 GB.
     */
    private Map<String, MemoryUsage> heap(long youngMb, long oldMb) {
        return Map.of("G1 Eden Space", new MemoryUsage(0, youngMb * MB, 512 * MB, -1),
                monitor.oldPoolName(), new MemoryUsage(0, oldMb * MB, 512 * MB, 1024 * MB));
    }

    private void gc(String collector, String action, String cause, long ms, long[] before, long[] after) {
        monitor.onGcNotification(collector, action, cause, System.currentTimeMillis() - JVM_START, ms,
                heap(before[0], before[1]), heap(after[0], after[1]));
    }

    /**
     * A young pause empties the young pool and leaves oldAfter MB in the old pool.
     */
    private void youngPause(long ms, long youngBefore, long oldBefore, long oldAfter) {
        gc("G1 Young Generation", "end of minor GC", "G1 Evacuation Pause", ms,
                new long[] {youngBefore, oldBefore}, new long[] {0, oldAfter});
    }

    @Test
    void pausesInTheWindowGiveMaxP95AndLongPauses() {
        // Pauses of 1 to 40 ms give a max of 40 and a 95th percentile of 39. The eleven pauses of
        // 30 ms and up are long at threshold 30, and 1 + 2 + ... + 40 = 820 ms of GC time feeds
        // the overhead.
        for (int ms = 1; ms <= 40; ms++) {
            youngPause(ms, 10, 100, 100);
        }
        long now = System.currentTimeMillis();
        GcMonitor.Stats s = monitor.snapshot(now + 30_000, 60_000, 30);
        assertEquals(40, s.pauses);
        assertEquals(40, s.maxPauseMs);
        assertEquals(39, s.p95PauseMs);
        assertEquals(11, s.longPauses);
        assertEquals(820 * 100.0 / s.windowMs, s.gcOverheadPercent, 1e-9);
        // At 61 s later, every pause lies outside the 60 s window.
        assertEquals(0, monitor.snapshot(now + 61_000, 60_000, 30).pauses);
    }

    @Test
    void ownCollectionsAreLeftOutOfThePausesButGiveTheLiveSizeAndFloor() {
        // A full GC inside the monitor's own window is neither a pause nor an external full GC.
        // Its 80 MB left in the old pool still gives the exact live size and both floors.
        long token = monitor.beginOwnWindow();
        gc("G1 Old Generation", "end of major GC", "System.gc()", 500, new long[] {100, 300}, new long[] {0, 80});
        monitor.endOwnWindow(token);
        GcMonitor.Stats s = monitor.snapshot(System.currentTimeMillis(), 60_000, 30);
        assertEquals(0, s.pauses);
        assertEquals(0, s.externalFullGcs120s);
        assertEquals(80 * MB, s.exactLiveBytes);
        assertEquals(80 * MB, s.heapFloorBytes);
        assertEquals(80 * MB, s.oldFloorBytes);
        // An outside compaction pause counts as a pause and as a full GC and moves the live size
        // to 90 MB. The floors keep the lower 80 MB.
        gc("G1 Old Generation", "end of major GC", "G1 Compaction Pause", 300, new long[] {100, 300}, new long[] {0, 90});
        s = monitor.snapshot(System.currentTimeMillis(), 60_000, 30);
        assertEquals(1, s.pauses);
        assertEquals(300, s.maxPauseMs);
        assertEquals(1, s.externalFullGcs120s);
        assertEquals(90 * MB, s.exactLiveBytes);
        assertEquals(80 * MB, s.heapFloorBytes);
    }

    @Test
    void allocationIsMeasuredBetweenPausesAndConcurrentCollectorsAreNeverFull() {
        // Allocation is the heap before a pause minus the heap after the previous one. Here that
        // is 300 + 210 - 210 = 300 MB, then 150 + 220 - 220 = 150 MB; the first pause has no
        // predecessor to measure from.
        youngPause(5, 100, 200, 210);
        youngPause(5, 300, 210, 220);
        youngPause(5, 150, 220, 230);
        // Less in use than after the last pause: no allocation can be told.
        youngPause(5, 0, 100, 100);
        GcMonitor.Stats s = monitor.snapshot(System.currentTimeMillis() + 10_000, 60_000, 30);
        // 450 MB in total, which the assertion expects as about 45 MB/s for a snapshot 10 s ahead.
        // The floor is the lowest heap after a GC: 100 MB, from the last pause.
        assertEquals(45.0, s.allocRateMBps, 0.5);
        assertEquals(100 * MB, s.heapFloorBytes);
        // Only the ZGC pauses bean counts as a pause, and neither bean is a full GC. That gives 4
        // young pauses + 1 = 5, and the 900 ms cycle does not set the max.
        gc("ZGC Major Pauses", "end of major GC", "Allocation Stall", 5, new long[] {0, 500}, new long[] {0, 100});
        gc("ZGC Major Cycles", "end of major GC", "Allocation Stall", 900, new long[] {0, 500}, new long[] {0, 100});
        s = monitor.snapshot(System.currentTimeMillis(), 60_000, 30);
        assertEquals(0, s.externalFullGcs120s);
        assertEquals(5, s.pauses);
        assertEquals(5, s.maxPauseMs);
    }
}
