package com.garrerio;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

/**
 * Collects garbage-collector data via the JDK's "com.sun.management.gc.notification" feed:
 *   exact live heap after every full collection (System.gc() included)
 *   heap-used deltas per collection, so allocation rate is measured, not guessed
 *   stop-the-world pause durations, with pauses from our own cleanup excluded
 *   old-generation occupancy, external full-collection frequency
 *   baseline samples that separate legitimate growth from a leak
 *
 * The notification classes are referenced only from NotificationBridge, a nested class that
 * resolves when start() first touches it. If that fails, start() leaves the feed off and
 * pollFallback() derives coarser events from the plain collector MXBeans instead.
 */
final class GcMonitor {
    /**
     * Read once at class load. It converts the JVM-relative GC end times to wall-clock time.
     */
    private static final long JVM_START_WALL_MS = ManagementFactory.getRuntimeMXBean().getStartTime();

    static final class Stats {
        boolean feedActive; // notification feed installed (start() succeeded)
        long windowMs; // actual monitored span backing the window figures (may be shorter than requested right after startup)
        // GC load over the window
        int pauses;
        long pauseTotalMs;
        long maxPauseMs;
        long p95PauseMs;
        int longPauses; // pauses at or above the configured long threshold
        double gcOverheadPercent; // total pause ms divided by window ms times 100
        int externalFullGcs120s; // full collections not requested explicitly, last 120 seconds
        // allocation
        double allocRateMBps; // measured from heap-used deltas between collections
        // exact live heap
        long exactLiveBytes = -1; // heap used right after the most recent full or explicit collection
        long exactLiveWallMs;
        long peakLiveBytes = -1; // highest exact sample in the last two hours
        long heapFloorBytes = -1; // lowest heap after-GC level in the last 15 minutes
        long oldFloorBytes = -1; // same floor, old generation only
        // responsiveness
        double fullGcMsPerMb = -1; // fitted full-collection cost per MB live; -1 = no data yet
        // slow averages, only meaningful after enough samples
        int baselineSamples;
        long baselineFirstBytes = -1;
        long baselineLastBytes = -1;
        long baselineSpanMs;
        boolean baselineMonotonic; // no sample fell more than 5% below the one before it
    }

    /** One garbage collection as reported by the JMX feed. */
    record GcEvent(long wallMs, String collector, String cause, boolean pause, boolean full,
                   boolean explicit, long durationMs, long heapBefore, long heapAfter,
                   long oldBefore, long oldAfter) {}

    /**
     * Events are dropped once older than 30 minutes or past 4000 entries, whichever comes first.
     */
    private static final long HISTORY_MS = 30 * 60_000L;
    private static final int MAX_EVENTS = 4000;

    private final Set<String> heapPoolNames = new HashSet<>();
    private final String oldPoolName;

    private final Deque<GcEvent> events = new ArrayDeque<>();
    private final Deque<long[]> allocSamples = new ArrayDeque<>(); // {wallMs, bytes allocated since prior pause}
    private final List<long[]> liveSamples = new ArrayList<>(); // {wallMs, heapUsedAfterFullGc}
    private final List<long[]> baselineSamples = new ArrayList<>(); // {wallMs, live bytes}
    private final List<long[]> ownWindows = new ArrayList<>(); // {startWallMs, endWallMs}; pauses inside are our own cleanup
    private long lastHeapAfter = -1;
    private double fullGcMsPerMb = -1;
    /**
     * Volatile because pollFallback and start read and write it without the monitor lock.
     */
    private volatile boolean feedActive;
    private final long startWallMs = System.currentTimeMillis();

    private final Map<String, long[]> fallbackLast = new HashMap<>();

    GcMonitor() {
        String old = null;
        for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
            if (p.getType() != MemoryType.HEAP) continue;
            heapPoolNames.add(p.getName());
            String n = p.getName().toLowerCase(Locale.ROOT);
            // Takes the first heap pool whose name contains "old" or "tenured".
            if (old == null && (n.contains("old") || n.contains("tenured"))) old = p.getName();
        }
        oldPoolName = old; // null on collectors without a distinct old space (ZGC)
    }

    String oldPoolName() { return oldPoolName; }

    boolean isFeedActive() { return feedActive; }

    /**
     * Catching Throwable also covers linkage errors when the com.sun.management classes cannot be
     * loaded.
     */
    boolean start() {
        try {
            feedActive = NotificationBridge.install(this);
        } catch (Throwable t) {
            feedActive = false;
        }
        return feedActive;
    }

    /** Called from NotificationBridge on a JMX dispatcher thread. */
    void onGcNotification(String collector, String action, String cause,
                          long endTimeSinceJvmStartMs, long durationMs,
                          Map<String, MemoryUsage> before, Map<String, MemoryUsage> after) {
        // ZGC and Shenandoah collections never count as full, even when the action says "major".
        boolean concurrent = collector.startsWith("ZGC") || collector.startsWith("Shenandoah");
        boolean pause = !collector.endsWith("Cycles"); // "Cycles" beans report concurrent cycles, not pauses
        boolean full = !concurrent && action != null && action.contains("major");
        boolean explicit = "System.gc()".equals(cause) || "Diagnostic Command".equals(cause);
        // The notification reports the end time relative to JVM start; convert it to wall clock
        // and fall back to now when the result is implausible.
        long wall = JVM_START_WALL_MS + endTimeSinceJvmStartMs;
        // Accepts times from 60 s in the past to 5 s in the future. Example: a time 2 minutes old
        // is replaced by now.
        if (wall > System.currentTimeMillis() + 5000 || wall < System.currentTimeMillis() - 60_000) wall = System.currentTimeMillis();
        appendEvent(new GcEvent(wall, collector, cause, pause, full, explicit,
                durationMs, sumHeap(before), sumHeap(after), oldPoolUsed(before), oldPoolUsed(after)));
    }

    private long sumHeap(Map<String, MemoryUsage> usage) {
        long total = 0;
        boolean any = false;
        for (Map.Entry<String, MemoryUsage> e : usage.entrySet()) {
            if (heapPoolNames.contains(e.getKey())) {
                total += e.getValue().getUsed();
                any = true;
            }
        }
        // Returns -1, not 0, when no heap pool is present, so callers skip the value instead of
        // reading an empty heap.
        return any ? total : -1;
    }

    private long oldPoolUsed(Map<String, MemoryUsage> usage) {
        if (oldPoolName == null) return -1;
        MemoryUsage u = usage.get(oldPoolName);
        return u == null ? -1 : u.getUsed();
    }

    /**
     * Synchronized because the JMX dispatcher thread, pollFallback and snapshot all reach this
     * state.
     */
    private synchronized void appendEvent(GcEvent e) {
        events.addLast(e);
        long cutoff = e.wallMs() - HISTORY_MS;
        while (!events.isEmpty() && (events.peekFirst().wallMs() < cutoff || events.size() > MAX_EVENTS)) {
            events.pollFirst();
        }
        // Allocation = heap used now minus heap used after the previous pause; deltas where
        // usage shrank are skipped, not counted.
        if (e.pause() && e.heapBefore() >= 0 && e.heapAfter() >= 0) {
            // The first pause only seeds lastHeapAfter. Example: 400 MB after the last pause and
            // 900 MB before this one records 500 MB allocated.
            if (lastHeapAfter >= 0 && e.heapBefore() >= lastHeapAfter) {
                allocSamples.addLast(new long[]{ e.wallMs(), e.heapBefore() - lastHeapAfter });
            }
            lastHeapAfter = e.heapAfter();
            while (!allocSamples.isEmpty() && allocSamples.peekFirst()[0] < cutoff) allocSamples.pollFirst();
        }
        // Heap used after a full or explicit collection is taken as the live heap.
        if ((e.full() || e.explicit()) && e.heapAfter() >= 0) {
            liveSamples.add(new long[]{ e.wallMs(), e.heapAfter() });
            while (liveSamples.size() > 64) liveSamples.remove(0);
            // Only full collections with more than 64 MB live feed the cost fit. Example: 800 ms
            // at 2048 MB gives 0.39 ms/MB. Blended 60/40 with a prior 0.5, that becomes 0.456.
            if (e.full() && e.durationMs() > 0 && e.heapAfter() > 64 * 1024 * 1024) {
                double msPerMb = e.durationMs() / (e.heapAfter() / (1024.0 * 1024.0));
                fullGcMsPerMb = fullGcMsPerMb < 0 ? msPerMb : fullGcMsPerMb * 0.6 + msPerMb * 0.4;
            }
        }
    }

    /** Marks the start of MemoryFreeze Fix-owned explicit collections whose notifications must be
     *  excluded from window stats/diagnosis. Pair with endOwnWindow in a finally block. */
    synchronized long beginOwnWindow() {
        // The end stays Long.MAX_VALUE until endOwnWindow, so an unclosed window covers every
        // later explicit collection. Only the 16 newest windows are kept, open or not.
        long[] w = { System.currentTimeMillis(), Long.MAX_VALUE };
        ownWindows.add(w);
        while (ownWindows.size() > 16) ownWindows.remove(0);
        // The start time doubles as the token. Windows begun in the same millisecond are all
        // closed by one endOwnWindow call.
        return w[0];
    }

    synchronized void endOwnWindow(long token) {
        // Slack extends the end, so notifications delivered shortly after the window still match.
        for (long[] w : ownWindows) if (w[0] == token) w[1] = System.currentTimeMillis() + OWN_WINDOW_SLACK_MS;
    }

    private static final long OWN_WINDOW_SLACK_MS = 1500; // tolerance around each own collection window

    private boolean isOwn(GcEvent e) {
        // Only explicit collections can be our own. The window start is also widened backwards by
        // the slack.
        if (!e.explicit()) return false;
        for (long[] w : ownWindows) {
            if (e.wallMs() >= w[0] - OWN_WINDOW_SLACK_MS && e.wallMs() <= w[1]) return true;
        }
        return false;
    }

    /** Records one baseline sample and keeps only the most recent 24. */
    synchronized void addBaseline(long wallMs, long liveBytes) {
        baselineSamples.add(new long[]{ wallMs, liveBytes });
        while (baselineSamples.size() > 24) baselineSamples.remove(0);
    }

    /** Polls plain MXBeans when (and only when) the notification feed is unavailable. */
    void pollFallback() {
        // Returns early so events are never counted from both the feed and polling.
        if (feedActive) return;
        long now = System.currentTimeMillis();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();
            long time = gc.getCollectionTime();
            if (count < 0 || time < 0) continue;
            // The first poll of each collector only stores its counters, and deltas begin on the
            // next poll.
            long[] last = fallbackLast.put(gc.getName(), new long[]{ count, time });
            if (last == null) continue;
            long dCount = count - last[0];
            long dTime = time - last[1];
            if (dCount <= 0) continue;
            String name = gc.getName();
            // With no cause or action available, full is inferred from the bean name.
            boolean full = name.contains("Old") || name.contains("MarkSweep") || name.contains("Tenured");
            // Uses integer division: 3 collections totalling 100 ms give 33 ms each.
            long avg = dTime / dCount; // average per collection; individual durations are not available in this mode
            // At most 50 events per poll, all stamped now. Their heap values are -1, so they feed
            // pause stats but not allocation, live heap or floors.
            for (int i = 0; i < Math.min(dCount, 50); i++) {
                appendEvent(new GcEvent(now, name, "unknown", true, full, false, avg, -1, -1, -1, -1));
            }
        }
    }

    synchronized Stats snapshot(long now, long windowMs, long longPauseMs) {
        Stats s = new Stats();
        s.feedActive = feedActive;
        // The divisor is clamped between 1 s and the time since construction, but winStart still
        // uses the requested span. Example: 10 s after start with 60 s requested gives windowMs
        // 10000.
        s.windowMs = Math.max(1000, Math.min(windowMs, now - startWallMs));
        long winStart = now - windowMs;
        long fullWinStart = now - 120_000L;
        long floorStart = now - 15 * 60_000L;

        List<Long> pauseDurations = new ArrayList<>();
        for (GcEvent e : events) {
            if (e.wallMs() >= winStart && e.pause() && !isOwn(e)) {
                pauseDurations.add(e.durationMs());
                s.pauseTotalMs += e.durationMs();
                s.maxPauseMs = Math.max(s.maxPauseMs, e.durationMs());
                if (e.durationMs() >= longPauseMs) s.longPauses++;
            }
            if (e.wallMs() >= fullWinStart && e.full() && !e.explicit()) s.externalFullGcs120s++;
            // Floors consider every pause in the last 15 minutes, including our own explicit
            // collections.
            if (e.wallMs() >= floorStart && e.pause()) {
                if (e.heapAfter() >= 0) s.heapFloorBytes = s.heapFloorBytes < 0 ? e.heapAfter() : Math.min(s.heapFloorBytes, e.heapAfter());
                if (e.oldAfter() >= 0) s.oldFloorBytes = s.oldFloorBytes < 0 ? e.oldAfter() : Math.min(s.oldFloorBytes, e.oldAfter());
            }
        }
        s.pauses = pauseDurations.size();
        if (!pauseDurations.isEmpty()) {
            long[] sorted = pauseDurations.stream().mapToLong(Long::longValue).toArray();
            Arrays.sort(sorted);
            // The index is floor(n * 0.95), capped at n - 1. For 10 or 20 pauses this is the
            // maximum; for 40 pauses it is index 38.
            s.p95PauseMs = sorted[(int) Math.min(sorted.length - 1, Math.floor(sorted.length * 0.95))];
        }
        // Example: 600 ms of pauses over a 60000 ms window is 1%.
        s.gcOverheadPercent = s.pauseTotalMs * 100.0 / s.windowMs;

        // Allocation rate over the recent half minute.
        long allocBytes = 0;
        long allocStart = now - 30_000;
        long firstAlloc = Long.MAX_VALUE;
        for (long[] a : allocSamples) {
            if (a[0] >= allocStart) {
                allocBytes += a[1];
                firstAlloc = Math.min(firstAlloc, a[0]);
            }
        }
        if (allocBytes > 0) {
            // The span runs from the oldest sample in the last 30 s to now, held between 1 and 30
            // s. Example: 150 MB with the oldest sample 10 s back gives 15 MB/s.
            long span = Math.max(1000, Math.min(30_000, now - Math.min(firstAlloc, now - 1000)));
            s.allocRateMBps = (allocBytes / (1024.0 * 1024.0)) / (span / 1000.0);
        }

        if (!liveSamples.isEmpty()) {
            long[] last = liveSamples.get(liveSamples.size() - 1);
            s.exactLiveWallMs = last[0];
            s.exactLiveBytes = last[1];
            long peakStart = now - 2 * 3_600_000L;
            // The peak only covers the 64 retained live samples.
            for (long[] l : liveSamples) if (l[0] >= peakStart) s.peakLiveBytes = Math.max(s.peakLiveBytes, l[1]);
        }
        s.fullGcMsPerMb = fullGcMsPerMb;

        s.baselineSamples = baselineSamples.size();
        if (!baselineSamples.isEmpty()) {
            long[] first = baselineSamples.get(0);
            long[] last = baselineSamples.get(baselineSamples.size() - 1);
            s.baselineFirstBytes = first[1];
            s.baselineLastBytes = last[1];
            s.baselineSpanMs = last[0] - first[0];
            boolean mono = true;
            for (int i = 1; i < baselineSamples.size(); i++) {
                // Dips up to 5% are tolerated. After 1000 MB, 960 MB keeps the flag true, while
                // 940 MB clears it.
                if (baselineSamples.get(i)[1] < baselineSamples.get(i - 1)[1] * 0.95) mono = false;
            }
            s.baselineMonotonic = mono;
        }
        return s;
    }

    /** Everything that touches the JDK-only notification classes is down here. */
    private static final class NotificationBridge {
        static boolean install(GcMonitor monitor) {
            int registered = 0;
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (gc instanceof NotificationEmitter emitter) {
                    emitter.addNotificationListener((notification, handback) -> {
                        try {
                            // Other notification types are ignored. Every Throwable is swallowed
                            // so none reaches the JMX dispatcher thread.
                            if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION
                                    .equals(notification.getType())) return;
                            GarbageCollectionNotificationInfo info =
                                    GarbageCollectionNotificationInfo
                                            .from((CompositeData) notification.getUserData());
                            GcInfo gcInfo = info.getGcInfo();
                            monitor.onGcNotification(info.getGcName(), info.getGcAction(), info.getGcCause(),
                                    gcInfo.getEndTime(), gcInfo.getDuration(),
                                    gcInfo.getMemoryUsageBeforeGc(), gcInfo.getMemoryUsageAfterGc());
                        } catch (Throwable ignored) {
                        }
                    }, null, null);
                    registered++;
                }
            }
            // True when at least one collector bean accepted a listener.
            return registered > 0;
        }
    }
}
