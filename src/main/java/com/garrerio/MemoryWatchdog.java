/*
 * Samples heap usage and GC statistics on a daemon thread, judges memory health from them, and
 * runs System.gc() cleanups or heap diagnoses when the moment suits. Each tick follows a fixed
 * path: read heap usage, take a windowed GC snapshot, assess health, refresh the current safe
 * moment, then consider a cleanup and an automatic diagnose. Results go into volatile snapshot
 * fields that command and HUD callers read from other threads. Cleanups and diagnoses can start
 * from the watchdog thread or from command callers, so they are serialized on one lock. start must
 * run before getInstance returns anything but null.
 */
package com.garrerio;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Background watchdog thread that samples the heap and GC statistics,
 * assesses memory health, and runs cleanups at safe moments (or during
 * gameplay when the predicted pause fits the configured budget).
 */
public class MemoryWatchdog {

    /**
     * Bytes per mebibyte, used to turn configured MB values into bytes and heap sizes into MB for
     * the pause prediction.
     */
    private static final long MB = 1024L * 1024L;

    /** Window the rolling GC statistics are computed over. */
    private static final long STATS_WINDOW_MS = 60_000;
    /** Largest predicted pause a manual trim runs right away outside a safe moment. */
    private static final long QUICK_TRIM_BUDGET_MS = 150;
    /** The exact-live measurement is only trusted within this age; older
     *  ones are treated as missing (prediction falls back to heap heuristics). */
    private static final long EXACT_LIVE_MAX_AGE_MS = 20 * 60 * 1000;

    /**
     * Assigned only inside the synchronized start method; getInstance returns null before that.
     */
    private static MemoryWatchdog instance;

    /**
     * Config fields are read on every tick and every call rather than cached, so changes to this
     * object's fields take effect on the next use.
     */
    private final GarreRioConfig config;
    private final Logger logger;

    // --- measurement -------------------------------------------------------
    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    /**
     * Heap pool whose name matches the monitor's old-pool name, or null when none matches; in that
     * case oldUsed returns -1 and the estimates fall back to whole-heap figures.
     */
    private final MemoryPoolMXBean oldPool;
    /**
     * runCleanup and performDiagnose wrap their own GC work in beginOwnWindow/endOwnWindow on this
     * monitor, and tick reads a windowed snapshot from it.
     */
    private final GcMonitor gcMonitor = new GcMonitor();

    // --- JVM & system facts ------------------------------------------------
    private final JvmTuner.JvmInfo jvm = new JvmTuner.JvmInfo();
    /**
     * Resolved once at construction. It is -1 when the -XX:MaxDirectMemorySize value does not
     * parse, and any value of zero or less turns off the direct-buffer pressure check.
     */
    private final long directLimitBytes;

    // --- wiring ------------------------------------------------------------
    private volatile Consumer<String> notifier;
    /** Client-side safe-moment provider; the server-side provider is used
     *  when it is not set. */
    private volatile Supplier<SafeMoment> clientMoment;
    /**
     * Consulted only while clientMoment is null.
     */
    private volatile Supplier<SafeMoment> serverMoment;

    private volatile Thread thread;
    /**
     * Checked by start so that a second watchdog thread is not launched while one is running, and
     * by loop once per iteration.
     */
    private volatile boolean running;

    // --- state -------------------------------------------------------------
    /** The moment currently available (null = busy gameplay). */
    private volatile SafeMoment moment;
    /** When the current moment became available. */
    private long momentSince;
    /** Reason of the moment currently available, for the status readout. */
    private volatile String momentReason;

    /**
     * Wall-clock time before which automatic cleanups are skipped. Every runCleanup sets it,
     * manual ones included, and a world exit resets it to 0. Queued manual cleanups ignore it.
     */
    private volatile long nextAutoCleanupAt;
    /**
     * Count of consecutive cleanups that freed too little; it doubles the cooldown per step, up to
     * 32 times.
     */
    private int ineffectiveStreak;
    /**
     * noWorld flag from the previous tick, so a world exit is detected only on the change from
     * false to true.
     */
    private boolean prevNoWorld;
    /** A world was just left: clean up promptly (after the grace period). */
    private volatile boolean worldExitPending;

    /**
     * Set in performDiagnose's finally block, so a failed diagnose also starts the
     * automatic-diagnose cooldown.
     */
    private long lastDiagnoseTime;

    /**
     * The verdict seen on the last tick and when it began; verdictSince drives both the 5-second
     * settle time and autoDiagnoseAfterSeconds.
     */
    private HealthAssessor.Verdict trackedVerdict = HealthAssessor.Verdict.HEALTHY;
    private long verdictSince;
    /**
     * Last verdict actually announced and when; together they throttle health messages in
     * updateHealth.
     */
    private HealthAssessor.Verdict lastAnnouncedVerdict = HealthAssessor.Verdict.HEALTHY;
    private long lastHealthAnnounceAt;

    /**
     * Held for the whole of runCleanup and performDiagnose, so a command-thread cleanup and a
     * watchdog cleanup or diagnose never overlap.
     */
    private final Object cleanupLock = new Object();
    /**
     * Raised while GC work runs; considerCleanup reads it without the lock and skips the tick
     * while it is set.
     */
    private volatile boolean cleanupRunning;
    /** Set when a manual cleanup could not run now; it fires at the next
     *  safe moment (after grace). */
    private volatile boolean pendingManualCleanup;

    /**
     * Zero means no cleanup has run yet; the status readout prints "none yet" in that case.
     */
    private volatile long lastCleanupTime;
    private volatile String lastCleanupSummary = "none yet";

    // --- published snapshots for commands and the HUD ----------------------
    private volatile HealthAssessor.Health health =
            new HealthAssessor.Health(HealthAssessor.Verdict.HEALTHY, 0, "Healthy (no GC activity seen yet).", "");

    // --- last sample, for off-thread callers -------------------------------
    private volatile GcMonitor.Stats stats = new GcMonitor.Stats();
    /**
     * Filled at construction so that getHeapPercent and getHeapUsage have a value before the first
     * tick.
     */
    private volatile MemoryUsage lastUsage = memoryBean.getHeapMemoryUsage();
    private volatile String tuningNote;
    private volatile String lastEventMessage = "No memory events yet.";
    /**
     * Zero until the first event is recorded.
     */
    private volatile long lastEventTime = 0;

    // =======================================================================
    // Lifecycle
    // =======================================================================

    private MemoryWatchdog(GarreRioConfig config) {
        this.config = config;
        this.logger = MemoryFreezeFix.LOGGER;
        MemoryPoolMXBean old = null;
        // If several heap pools match the name, the last one listed wins.
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP && pool.getName().equals(gcMonitor.oldPoolName())) {
                old = pool;
            }
        }
        this.oldPool = old;
        // The jvm field initializer has already run at this point, so resolveDirectLimit can read
        // its arguments and max heap.
        this.directLimitBytes = resolveDirectLimit();
    }

    /** Starts the singleton watchdog thread (idempotent). */
    public static synchronized MemoryWatchdog start(GarreRioConfig config) {
        if (instance == null) {
            instance = new MemoryWatchdog(config);
        }
        // Starts a thread only when none is marked running, so repeated calls return the same
        // instance without adding threads.
        if (!instance.running) {
            instance.running = true;
            instance.thread = new Thread(instance::loop, "MemoryFreeze Fix Watchdog");
            // A daemon thread, so it does not keep the JVM alive at shutdown.
            instance.thread.setDaemon(true);
            instance.thread.start();
        }
        return instance;
    }

    public static MemoryWatchdog getInstance() {
        return instance;
    }

    /**
     * Volatile field, so the watchdog thread sees a notifier set later from another thread.
     */
    public void setNotifier(Consumer<String> notifier) {
        this.notifier = notifier;
    }

    public void setClientSafeMomentProvider(Supplier<SafeMoment> provider) {
        this.clientMoment = provider;
    }

    public void setServerSafeMomentProvider(Supplier<SafeMoment> provider) {
        this.serverMoment = provider;
    }

    /** Called after a config reload: re-applies runtime tuning. */
    public void onConfigReloaded() {
        // A null note means nothing to report; the previous tuningNote is then kept.
        String note = JvmTuner.applyRuntimeTuning(config, jvm);
        if (note != null) {
            tuningNote = note;
            logger.info("MemoryFreeze Fix: {}", note);
        }
    }

    private void loop() {
        try {
            // A failing startup is logged, but the sampling loop still runs.
            startup();
        } catch (Throwable t) {
            logger.error("MemoryFreeze Fix startup checks failed", t);
        }
        while (running) {
            // Each tick is guarded on its own, so one failed sample does not end the thread.
            try {
                tick();
            } catch (Throwable t) {
                logger.error("MemoryFreeze Fix watchdog tick failed", t);
            }
            try {
                // Sleeps at least 200 ms; for example, a pollIntervalMillis of 50 still gives a
                // 200 ms period.
                Thread.sleep(Math.max(200, config.pollIntervalMillis));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop; the thread then ends.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void startup() {
        // False means no GC event feed; the log line then reports polling, and status marks the
        // numbers as rough.
        boolean feed = gcMonitor.start();
        logger.info("MemoryFreeze Fix: max heap {} MB, collector [{}], Java {}, explicit GC {}, GC events {}",
                jvm.maxHeapBytes / MB,
                jvm.gcNames,
                jvm.javaFeature,
                jvm.explicitGcDisabled ? "disabled by -XX:+DisableExplicitGC"
                        : (jvm.concurrentExplicitGc() ? "concurrent" : "stop-the-world"),
                feed ? "available" : "not available (polling instead)");

        String note = JvmTuner.applyRuntimeTuning(config, jvm);
        if (note != null) {
            tuningNote = note;
            logger.info("MemoryFreeze Fix: {}", note);
        }

        // Passes -1 as the live size because nothing has been measured yet; getAdviceReport passes
        // a measured figure instead.
        if (config.logJvmAdviceOnStartup && JvmTuner.looksSuboptimal(jvm)) {
            logger.warn("MemoryFreeze Fix: your JVM settings look off.\n{}",
                    JvmTuner.recommendation(jvm, -1L));
            announce("Your JVM settings look off. Run /memoryfreeze advice to see which launcher arguments to use.");
        }
    }

    private void tick() {
        // Each tick works from one timestamp, so stats, health, moment and cleanup decisions all
        // agree on "now".
        final long now = System.currentTimeMillis();
        final MemoryUsage usage = memoryBean.getHeapMemoryUsage();
        lastUsage = usage;

        // Runs before the snapshot on every tick.
        gcMonitor.pollFallback();
        // Published before health is assessed, so off-thread readers and the assessor see the same
        // sample.
        GcMonitor.Stats st = gcMonitor.snapshot(now, STATS_WINDOW_MS, config.longPauseMs);
        stats = st;

        HealthAssessor.Health h = HealthAssessor.assess(st, usage, config, jvm, now);
        updateHealth(now, h);

        // The moment is refreshed before considerCleanup and considerAutoDiagnose, which both read
        // it for the grace check.
        updateMoment(now);

        considerCleanup(now, usage, st);

        considerAutoDiagnose(now);
    }

    // =======================================================================
    // Safe moments
    // =======================================================================

    private void updateMoment(long now) {
        // The client provider takes precedence whenever it is set.
        Supplier<SafeMoment> provider = clientMoment != null ? clientMoment : serverMoment;
        SafeMoment current = null;
        if (provider != null) {
            // A throwing provider is treated as "no safe moment" for this tick.
            try {
                current = provider.get();
            } catch (Throwable t) {
                logger.debug("Safe moment provider threw", t);
            }
        }
        // momentSince is set only on the change from no moment to some moment. Switching between
        // two moments keeps the original start, so the grace period counts from the first one.
        if (current == null) {
            momentSince = 0;
        } else if (moment == null) {
            momentSince = now;
        }
        moment = current;
        momentReason = current == null ? null : current.reason();
        // True only when a moment exists and reports no world loaded.
        boolean noWorld = current != null && current.noWorld();
        // Fires once per world exit, on the tick where noWorld first becomes true.
        if (noWorld && !prevNoWorld) {
            worldExitPending = true;
            // Leaving a world: clean up for it right away instead of
            // waiting out a previous cooldown.
            nextAutoCleanupAt = 0;
            // Clears the backoff as well, so the exit cleanup is not delayed by earlier
            // ineffective ones.
            ineffectiveStreak = 0;
        } else if (!noWorld) {
            // Going back into a world cancels a world-exit cleanup that has not run yet.
            worldExitPending = false;
        }
        prevNoWorld = noWorld;
    }

    // =======================================================================
    // Automatic cleanup (safe moments, or a short budgeted pause under
    // gameplay pressure)
    // =======================================================================

    private void considerCleanup(long now, MemoryUsage usage, GcMonitor.Stats st) {
        // Skips the whole decision while another cleanup or diagnose holds the GC.
        if (cleanupRunning) {
            return;
        }
        final SafeMoment m = moment;
        // The moment must have lasted the grace period. For example, a moment that began at 10000
        // with a grace of 3000 is not ready at 12500 but is at 13000.
        final boolean graceElapsed = m != null && now - momentSince >= config.safeMomentGraceMillis;

        // Deferred manual cleanup: runs when a safe moment finally arrives.
        if (pendingManualCleanup && graceElapsed) {
            // Queued manual cleanups bypass autoCleanupEnabled, the explicit-GC check here and the
            // cooldown; runCleanup still reports a skip when explicit GC is disabled.
            pendingManualCleanup = false;
            runCleanup(Origin.QUEUED, 1, "queued earlier, now " + m.reason(),
                    m.noWorld());
            return;
        }

        // All later automatic paths require cleanup enabled, working explicit GC, and an expired
        // cooldown.
        if (!config.autoCleanupEnabled || jvm.explicitGcDisabled || now < nextAutoCleanupAt) {
            return;
        }

        double usedPercent = percentOf(usage);
        if (graceElapsed) {
            // The world-exit cleanup runs without the worthCleaning test and records a fresh
            // baseline.
            if (worldExitPending) {
                worldExitPending = false;
                runCleanup(Origin.AUTO, 1, "no world loaded", true);
            } else if (worthCleaning(usage, usedPercent, st)) {
                runCleanup(Origin.AUTO, 1, m.reason(), m.noWorld());
            }
            // Returns even when nothing ran, so a safe moment never falls through to the
            // gameplay-pressure path.
            return;
        }

        // Under pressure during gameplay: only when the predicted pause
        // fits the user's budget.
        if (m == null && config.gameplayPauseBudgetMs > 0
                && usedPercent >= config.gameplayPressurePercent) {
            // Only reached with no safe moment, usage at or above the pressure percent and a
            // nonzero budget.
            long predicted = predictPauseMs(usage, st);
            // Both the budget and the worth test must pass, for example a predicted 120 ms against
            // a 150 ms budget.
            if (predicted <= config.gameplayPauseBudgetMs && worthCleaning(usage, usedPercent, st)) {
                runCleanup(Origin.AUTO, 1,
                        "heap at " + Fmt.percent(usedPercent)
                                + ", predicted pause " + predicted + " ms, budget "
                                + config.gameplayPauseBudgetMs + " ms",
                        false);
            }
        }
    }

    /** Whether a cleanup would plausibly free something worth a pause. */
    private boolean worthCleaning(MemoryUsage usage, double usedPercent, GcMonitor.Stats st) {
        // Direct-buffer pressure counts as worth cleaning even when the heap is mostly empty.
        if (directBufferPressure()) {
            return true;
        }
        // Below the minimum used percent, nothing else is checked.
        if (usedPercent < config.cleanupMinUsedPercent) {
            return false;
        }
        // For example, a cleanupMinReclaimMB of 256 requires an estimated 268435456 reclaimable
        // bytes.
        return estimateReclaimableBytes(usage, st) >= config.cleanupMinReclaimMB * MB;
    }

    /**
     * Reclaimable bytes are current usage minus the lowest post-GC level the monitor has seen, per
     * old pool if known, else for the whole heap. A negative floor means unknown.
     */
    private long estimateReclaimableBytes(MemoryUsage usage, GcMonitor.Stats st) {
        if (oldPool != null && st.oldFloorBytes >= 0) {
            // For example, old used 1536 MB against a 1024 MB floor gives 512 MB; usage below the
            // floor gives 0.
            return Math.max(0, oldPool.getUsage().getUsed() - st.oldFloorBytes);
        }
        if (st.heapFloorBytes >= 0) {
            return Math.max(0, usage.getUsed() - st.heapFloorBytes);
        }
        return Long.MAX_VALUE; // no floor known yet: do not block cleanup
    }

    /** Whether direct buffer memory is at 75% or more of its limit. */
    private boolean directBufferPressure() {
        // No usable limit means no pressure is ever reported.
        if (directLimitBytes <= 0) {
            return false;
        }
        try {
            // Any failure reading buffer pools counts as no pressure.
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if ("direct".equals(pool.getName())) {
                    // For example, a 4096 MB limit reports pressure from 3072 MB of direct buffers
                    // in use.
                    return pool.getMemoryUsed() >= directLimitBytes * 0.75;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** -XX:MaxDirectMemorySize if given, otherwise the max heap size. */
    private long resolveDirectLimit() {
        // The first matching argument wins.
        for (String arg : jvm.args) {
            if (arg.startsWith("-XX:MaxDirectMemorySize=")) {
                // May return -1 when the value does not parse.
                return parseSize(arg.substring("-XX:MaxDirectMemorySize=".length()));
            }
        }
        return jvm.maxHeapBytes;
    }

    /**
     * Parses a JVM size string with an optional k, m or g suffix, in either case. For example,
     * "512m" gives 536870912 and "2G" gives 2147483648. A bare number is taken as bytes, and
     * anything else returns -1.
     */
    private static long parseSize(String s) {
        try {
            s = s.trim().toLowerCase(Locale.ROOT);
            long mult = 1;
            if (s.endsWith("k")) {
                mult = 1024;
            } else if (s.endsWith("m")) {
                mult = MB;
            } else if (s.endsWith("g")) {
                mult = 1024L * MB;
            }
            if (mult != 1) {
                s = s.substring(0, s.length() - 1);
            }
            return Long.parseLong(s) * mult;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Predicted single-pause length: a fixed short value when explicit GC
     * runs concurrently, otherwise scaled by the live data to trace.
     */
    private long predictPauseMs(MemoryUsage usage, GcMonitor.Stats st) {
        // A fixed 20 ms, whatever the heap size.
        if (jvm.concurrentExplicitGc()) {
            return 20;
        }
        long now = System.currentTimeMillis();
        long live;
        // A measured live size is used only while it is younger than 20 minutes.
        if (st.exactLiveBytes > 0 && now - st.exactLiveWallMs <= EXACT_LIVE_MAX_AGE_MS) {
            live = st.exactLiveBytes;
        } else {
            long old = oldUsed();
            // Falls back to old-generation usage, or to 70% of heap usage when there is no old
            // pool.
            live = old >= 0 ? old : (long) (usage.getUsed() * 0.7);
        }
        // Uses 0.4 ms per MB until the monitor has measured a full-GC rate.
        double msPerMb = st.fullGcMsPerMb > 0 ? st.fullGcMsPerMb : 0.4;
        // For example, 2048 MB live at 0.4 ms/MB rounds to 819, plus 10 gives 829 ms.
        return Math.round((live / (double) MB) * msPerMb) + 10;
    }

    private void updateHealth(long now, HealthAssessor.Health h) {
        health = h;
        // A new verdict restarts verdictSince, which the settle time and auto-diagnose both
        // measure from.
        if (h.verdict != trackedVerdict) {
            trackedVerdict = h.verdict;
            verdictSince = now;
        }
        // A healthy reading resets the announced verdict, so the next problem counts as a change.
        if (h.severity == 0) {
            lastAnnouncedVerdict = HealthAssessor.Verdict.HEALTHY;
            return;
        }
        // A verdict must hold for 5 seconds before it is announced.
        if (!config.healthAdviceEnabled || now - verdictSince < 5_000) {
            return;
        }
        // A different verdict is announced at most every 2 minutes, and the same one is repeated
        // every 30 minutes. The first problem passes both checks because lastHealthAnnounceAt
        // starts at 0.
        boolean changed = h.verdict != lastAnnouncedVerdict
                && now - lastHealthAnnounceAt >= 2 * 60_000;
        boolean reminder = now - lastHealthAnnounceAt >= 30 * 60_000;
        if (changed || reminder) {
            lastAnnouncedVerdict = h.verdict;
            lastHealthAnnounceAt = now;
            announce(h.full());
        }
    }

    /** Sustained suspicious heap: run one diagnose at a safe moment,
     *  separate from the cleanup cooldown. It also runs when automatic
     *  cleanup is turned off. */
    private void considerAutoDiagnose(long now) {
        if (!config.autoDiagnoseEnabled) {
            return;
        }
        HealthAssessor.Verdict v = health.verdict;
        // Only these two verdicts trigger a diagnose.
        if (v != HealthAssessor.Verdict.HEAP_TOO_SMALL && v != HealthAssessor.Verdict.LEAK_SUSPECTED) {
            return;
        }
        SafeMoment m = moment;
        // Needs a safe moment past its grace period, a verdict held for autoDiagnoseAfterSeconds,
        // and the cooldown since the last diagnose.
        if (m != null
                && now - momentSince >= config.safeMomentGraceMillis
                && now - verdictSince >= config.autoDiagnoseAfterSeconds * 1000L
                && now - lastDiagnoseTime >= config.autoDiagnoseCooldownSeconds * 1000L) {
            // Automatic, so the result is announced rather than only recorded.
            performDiagnose(false);
        }
    }

    // =======================================================================
    // Actions
    // =======================================================================

    /** {@code /memoryfreeze trim}: acts immediately when the expected pause
     *  fits the quick-trim budget or a safe moment exists, otherwise it is
     *  queued for the next safe moment. */
    public String manualTrim() {
        MemoryUsage usage = memoryBean.getHeapMemoryUsage();
        // Predicted from the last published stats, before checking anything else.
        long predicted = predictPauseMs(usage, stats);
        SafeMoment m = moment;
        // Goes straight to runCleanup, which returns its skip message.
        if (jvm.explicitGcDisabled) {
            return runCleanup(Origin.MANUAL, 1, "manual", false);
        }
        // For example, a predicted 400 ms with no safe moment is queued. The same pause during a
        // safe moment runs now, as does any pause up to 150 ms.
        if (predicted > QUICK_TRIM_BUDGET_MS && m == null) {
            pendingManualCleanup = true;
            String msg = "A cleanup now would freeze the game for about " + predicted
                    + " ms, so it's queued for the next loading screen, menu or alt-tab."
                    + " Use /memoryfreeze deepclean to run it right away.";
            recordEvent(msg);
            return msg;
        }
        // Runs on the caller's thread and blocks until the GC passes finish.
        return runCleanup(Origin.MANUAL, 1,
                m != null ? "manual, during " + m.reason() : "manual",
                m != null && m.noWorld());
    }

    /** {@code /memoryfreeze deepclean}: explicitly accepts the long pause. */
    public String manualDeepClean() {
        SafeMoment m = moment;
        // Ignores the prediction and moments; the pass count comes from config.
        return runCleanup(Origin.MANUAL, config.deepCleanMaxPasses,
                "manual deep clean", m != null && m.noWorld());
    }

    /** {@code /memoryfreeze diagnose}. */
    public String manualDiagnose() {
        return performDiagnose(true);
    }

    /**
     * AUTO results are announced only when verbose or slow, MANUAL ones are recorded, and QUEUED
     * ones are force-announced.
     */
    private enum Origin { AUTO, MANUAL, QUEUED }

    private String runCleanup(Origin origin, int passes, String why, boolean noWorld) {
        // QUEUED also counts as manual here, which selects the usage hint over the backoff note.
        boolean manual = origin != Origin.AUTO;
        synchronized (cleanupLock) {
            if (jvm.explicitGcDisabled) {
                String msg = "Cleanup skipped: your launcher passes -XX:+DisableExplicitGC,"
                        + " so System.gc() does nothing. Remove that flag if you want cleanups.";
                // A queued cleanup is answered through chat because its command returned long ago.
                if (origin == Origin.QUEUED) {
                    announceForced(msg);
                } else {
                    recordEvent(msg);
                }
                return msg;
            }
            cleanupRunning = true;
            // The token from beginOwnWindow is passed back to endOwnWindow in the finally block.
            long token = gcMonitor.beginOwnWindow();
            MemoryUsage before = memoryBean.getHeapMemoryUsage();
            long oldBefore = oldUsed();
            // Predicted before any GC runs, so the message can compare expected and actual pause.
            long predicted = predictPauseMs(before, stats);
            long t0 = System.nanoTime();
            int done = 0;
            try {
                long prevOld = oldBefore;
                // At least one pass runs even when passes is 0 or negative.
                for (int i = 0; i < Math.max(1, passes); i++) {
                    System.gc();
                    done++;
                    long oldNow = oldUsed();
                    // Another pass only runs if the previous one measurably
                    // reclaimed a meaningful chunk of the old generation.
                    if (i + 1 < passes && (prevOld < 0 || (prevOld - oldNow) < before.getMax() * 0.02)) {
                        // For example, with a 4096 MB max the cutoff is about 82 MB, so a pass
                        // freeing 50 MB stops the loop. With no old pool (prevOld -1), only one
                        // pass runs. The last pass never breaks.
                        break;
                    }
                    prevOld = oldNow;
                }
            } finally {
                // Runs even if System.gc throws, so the window is closed and the flag cleared.
                gcMonitor.endOwnWindow(token);
                cleanupRunning = false;
            }
            // Covers all passes together.
            long pauseMs = (System.nanoTime() - t0) / 1_000_000;
            long now = System.currentTimeMillis();

            MemoryUsage after = memoryBean.getHeapMemoryUsage();
            long oldAfter = oldUsed();
            long heapFreed = Math.max(0, before.getUsed() - after.getUsed());
            // Uses the heap difference when old-pool figures are unavailable.
            long oldFreed = oldBefore >= 0 && oldAfter >= 0 ? Math.max(0, oldBefore - oldAfter) : heapFreed;
            // The threshold is the larger of 64 MB and half of cleanupMinReclaimMB. For example,
            // 256 gives 128 MB, and 100 gives 64 MB.
            boolean effective = oldFreed >= Math.max(64 * MB, config.cleanupMinReclaimMB * MB / 2);

            if (noWorld) {
                // Fresh disconnect baseline, free of client-side garbage.
                gcMonitor.addBaseline(now, after.getUsed());
            }

            // Manual cleanups also reset this cooldown and the streak, delaying the next automatic
            // one.
            long cooldownMs = config.cleanupCooldownSeconds * 1000L;
            String postponed = "";
            if (effective) {
                ineffectiveStreak = 0;
                nextAutoCleanupAt = now + cooldownMs;
            } else {
                ineffectiveStreak++;
                // The cooldown doubles per ineffective cleanup, capped at 32 times. For example,
                // 300 s at streak 1 gives 600 s, at streak 3 gives 2400 s, and streak 7 is capped
                // at 9600 s.
                long delay = cooldownMs * (1L << Math.min(ineffectiveStreak, 5));
                nextAutoCleanupAt = now + delay;
                postponed = " Not much old garbage to free, so the next automatic cleanup waits "
                        + Fmt.duration(delay) + ".";
            }

            StringBuilder msg = new StringBuilder(String.format(Locale.ROOT,
                    "Cleanup (%s): heap %s to %s, %s still live, freed %s in %d ms (%d pass%s, expected ~%d ms).",
                    why,
                    Fmt.percent(percentOf(before)),
                    Fmt.percent(percentOf(after)),
                    Fmt.bytes(after.getUsed()),
                    Fmt.bytes(heapFreed),
                    pauseMs,
                    done, done == 1 ? "" : "es",
                    predicted));
            // Manual callers get a usage hint; automatic ones get the backoff note instead.
            if (manual && !effective && percentOf(after) >= config.undersizedLivePercent) {
                msg.append(" Most of the heap is really in use, so no GC will change that."
                        + " Try /memoryfreeze reset (client) or a bigger -Xmx.");
            } else if (!manual) {
                msg.append(postponed);
            }

            lastCleanupTime = now;
            lastCleanupSummary = msg.toString();
            logger.info(msg.toString());
            // Queued results are always shown, while automatic ones depend on verbose mode or a
            // long pause.
            if (origin == Origin.QUEUED) {
                announceForced(msg.toString());
            } else if (origin == Origin.AUTO && (config.verboseChat || pauseMs >= config.longPauseMs)) {
                // Automatic cleanups are only announced in verbose mode or
                // when the pause was long.
                announce(msg.toString());
            } else {
                recordEvent(msg.toString());
            }
            return msg.toString();
        }
    }

    private long oldUsed() {
        try {
            // Returns -1 when there is no old pool or reading it throws; callers treat a negative
            // value as unknown.
            return oldPool == null ? -1 : oldPool.getUsage().getUsed();
        } catch (Throwable t) {
            return -1;
        }
    }

    private String performDiagnose(boolean manual) {
        // Shares the cleanup lock, so a diagnose never runs alongside a cleanup.
        synchronized (cleanupLock) {
            MemoryUsage before = memoryBean.getHeapMemoryUsage();
            double beforePercent = percentOf(before);
            cleanupRunning = true;
            long token = gcMonitor.beginOwnWindow();
            HeapDiagnostics.Report report;
            try {
                report = HeapDiagnostics.capture();
            } catch (Throwable t) {
                logger.warn("MemoryFreeze Fix: failed to capture heap histogram", t);
                String msg = "Diagnose failed, couldn't reach the JVM diagnostic MBean ("
                        + t.getClass().getSimpleName()
                        + (t.getMessage() != null ? ": " + t.getMessage() : "") + ").";
                // The return inside catch still runs finally, so the window and flag are cleared
                // and the cooldown starts on failure too.
                if (manual) {
                    recordEvent(msg);
                    return msg;
                }
                // An automatic failure is announced, since nobody asked for it directly.
                announce(msg);
                return msg;
            } finally {
                gcMonitor.endOwnWindow(token);
                cleanupRunning = false;
                // Set on both success and failure, so a failing diagnose is retried only after the
                // full cooldown.
                lastDiagnoseTime = System.currentTimeMillis();
            }
            // Read after capture, so the report can compare usage before and after.
            MemoryUsage after = memoryBean.getHeapMemoryUsage();
            double afterPercent = percentOf(after);

            // Builds the full report for disk; chat receives only the owner summary.
            String reportText = "MemoryFreeze Fix heap report, " + java.time.LocalDateTime.now()
                    + System.lineSeparator()
                    + String.format(Locale.ROOT, "Heap: %.1f%% to %.1f%% after a full GC%n%n", beforePercent, afterPercent)
                    + "Health: " + health.full() + System.lineSeparator()
                    + System.lineSeparator()
                    + "Live data by owner (largest first):" + System.lineSeparator()
                    + report.ownerTable + System.lineSeparator()
                    + "Memory outside the heap (not affected by leaving a world):" + System.lineSeparator()
                    + HeapDiagnostics.offHeapSummary() + System.lineSeparator()
                    + "Class histogram (same data as jcmd GC.class_histogram):"
                    + System.lineSeparator() + report.histogram;

            // May be null; the message then points to the log.
            var file = writeReportToFile(reportText);
            String msg = String.format(Locale.ROOT,
                    "Heap report%s: %.1f%% to %.1f%% after a full GC. Live data by owner:%n%s%nFull report: %s",
                    manual ? "" : " (automatic)",
                    beforePercent, afterPercent,
                    report.ownerSummary,
                    file != null ? file.toAbsolutePath() : "(could not be saved, see the log)");
            logger.info(msg);
            if (manual) {
                recordEvent(msg);
            } else {
                announce(msg);
            }
            return msg;
        }
    }

    /**
     * Creates the directories if needed and writes the report under the config directory. Two
     * reports in the same second share a name, and Files.writeString overwrites by default. An
     * IOException is logged and null is returned.
     */
    private java.nio.file.Path writeReportToFile(String content) {
        try {
            java.nio.file.Path dir = Platform.configDir().resolve("memoryfreeze-fix").resolve("diagnostics");
            java.nio.file.Files.createDirectories(dir);
            String timestamp = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
                    .format(java.time.LocalDateTime.now());
            var file = dir.resolve("histogram-" + timestamp + ".txt");
            java.nio.file.Files.writeString(file, content, java.nio.charset.StandardCharsets.UTF_8);
            return file;
        } catch (java.io.IOException e) {
            logger.warn("MemoryFreeze Fix: failed to write the report to disk", e);
            return null;
        }
    }

    // =======================================================================
    // Status
    // =======================================================================

    /** The {@code /memoryfreeze status} readout. */
    public String getStatusReport() {
        // Reads fresh heap usage on the caller's thread, while the GC figures come from the last
        // tick.
        MemoryUsage usage = memoryBean.getHeapMemoryUsage();
        GcMonitor.Stats st = stats;
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "Heap %s / %s (%s) | %s | Java %d%n",
                Fmt.bytes(usage.getUsed()), Fmt.bytes(usage.getMax()),
                Fmt.percent(percentOf(usage)), jvm.gcNames, jvm.javaFeature));
        sb.append("Health: ").append(health.full()).append('\n');
        sb.append(String.format(Locale.ROOT, "Last minute: GC overhead %.1f%%, longest pause %d ms, allocating ~%.0f MB/s%s%n",
                st.gcOverheadPercent, st.maxPauseMs, st.allocRateMBps,
                st.feedActive ? "" : " (rough numbers, no GC events available)"));
        // The live-data line appears only after a full GC has been measured.
        if (st.exactLiveBytes > 0) {
            sb.append(String.format(Locale.ROOT, "Live data after the last full GC: %s (%.0f%% of max), %s%n",
                    Fmt.bytes(st.exactLiveBytes), st.exactLiveBytes * 100.0 / usage.getMax(),
                    Fmt.ago(st.exactLiveWallMs)));
        }
        sb.append("Last cleanup: ").append(lastCleanupTime == 0 ? "none yet"
                : Fmt.ago(lastCleanupTime) + ": " + lastCleanupSummary).append('\n');
        sb.append("Automatic cleanup: ").append(describeAutoCleanup(now)).append('\n');
        if (tuningNote != null) {
            sb.append(tuningNote).append('\n');
        }
        // trim drops the trailing newline.
        return sb.toString().trim();
    }

    /**
     * Checks disabled config first, then disabled explicit GC, before describing moments, cooldown
     * and backoff.
     */
    private String describeAutoCleanup(long now) {
        if (!config.autoCleanupEnabled) {
            return "turned off in the config";
        }
        if (jvm.explicitGcDisabled) {
            return "not possible (-XX:+DisableExplicitGC)";
        }
        String moments = momentReason == null
                ? "no safe moment right now"
                : "safe moment right now (" + momentReason + ")";
        String next = now < nextAutoCleanupAt
                ? ", next one allowed in " + Fmt.duration(nextAutoCleanupAt - now) : "";
        // Shows the raw streak count, not the resulting multiplier.
        String backoff = ineffectiveStreak > 0
                ? ", delayed x" + ineffectiveStreak + " because earlier ones freed little" : "";
        return "only at safe moments; " + moments + next + backoff;
    }

    /** The {@code /memoryfreeze advice} report. */
    public String getAdviceReport() {
        // Takes a fresh snapshot on the caller's thread instead of using the published one.
        GcMonitor.Stats st = gcMonitor.snapshot(System.currentTimeMillis(), STATS_WINDOW_MS, config.longPauseMs);
        // Prefers the peak live size and falls back to the last exact one, which may be 0.
        return JvmTuner.recommendation(jvm, st.peakLiveBytes > 0 ? st.peakLiveBytes : st.exactLiveBytes);
    }

    // --- accessors -----------------------------------------------------------

    public HealthAssessor.Health getHealth() {
        return health;
    }

    /**
     * Reads the snapshot published on the last tick.
     */
    public double getGcOverheadPercent() {
        return stats.gcOverheadPercent;
    }

    public long getMaxPauseMs() {
        return stats.maxPauseMs;
    }

    public long getLiveBytes() {
        return stats.exactLiveBytes;
    }

    public String cleanupAfterDisconnect() {
        // Runs as a manual cleanup flagged noWorld, so it records a baseline and blocks the caller
        // until GC finishes.
        return runCleanup(Origin.MANUAL, 1, "after leaving the world", true);
    }

    public String getSafeMomentReason() {
        return momentReason;
    }

    public double getHeapPercent() {
        // Based on the last tick's usage, which can be up to one poll interval old.
        return percentOf(lastUsage);
    }

    public MemoryUsage getHeapUsage() {
        return lastUsage;
    }

    public boolean isCleanupRunning() {
        return cleanupRunning;
    }

    public String getLastEventMessage() {
        return lastEventMessage;
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    // --- delivery ----------------------------------------------------------

    private void announce(String message) {
        // Recorded even when no notifier is set or chat notifications are off.
        recordEvent(message);
        Consumer<String> n = notifier;
        if (n != null && config.chatNotifications) {
            try {
                // A throwing notifier is logged and does not reach the caller.
                n.accept(message);
            } catch (Throwable t) {
                logger.warn("MemoryFreeze Fix notifier threw", t);
            }
        }
    }

    /** For results the user explicitly requested with a command (e.g. a
     *  queued cleanup finally executing): shown even when chat
     *  notifications are off. */
    private void announceForced(String message) {
        recordEvent(message);
        Consumer<String> n = notifier;
        // Ignores chatNotifications and only needs a notifier.
        if (n != null) {
            try {
                n.accept(message);
            } catch (Throwable t) {
                logger.warn("MemoryFreeze Fix notifier threw", t);
            }
        }
    }

    private void recordEvent(String message) {
        lastEventMessage = message;
        lastEventTime = System.currentTimeMillis();
    }

    // --- misc --------------------------------------------------------------

    private static double percentOf(MemoryUsage usage) {
        // An undefined max (negative) falls back to committed, and returns 0 when that is not
        // positive either. For example, 3 GB used of a 4 GB max gives 75.0.
        long max = usage.getMax();
        if (max <= 0) {
            max = usage.getCommitted();
        }
        if (max <= 0) {
            return 0;
        }
        return usage.getUsed() * 100.0 / max;
    }
}
