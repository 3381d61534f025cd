package com.garrerio;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Reads the live JVM configuration and decides whether it can be improved from code.
 * Most GC flags can NOT be changed on a running JVM; heap size flags are frozen at
 * launch. This class reports facts, computes a number, and tells the player where in
 * their launcher it has to go.
 *
 * Flags that can be flipped at runtime (currently just G1PeriodicGCInterval) are
 * handled in {@link #applyRuntimeTuning}, gated behind
 * {@link GarreRioConfig#runtimeTuningEnabled} and turned off again when disabled.
 */
final class JvmTuner {

    private JvmTuner() {
    }

    static final class JvmInfo {
        /**
         * Every field is read once when the object is built, so a JvmInfo is a snapshot of that
         * moment.
         */
        final List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        final String gcNames = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .map(MemoryManagerMXBean::getName).collect(Collectors.joining(", "));
        /**
         * Collector detection relies on the standard GC bean names: Serial reports
         * "Copy"/"MarkSweepCompact", Parallel reports "PS Scavenge"/"PS MarkSweep".
         */
        final boolean g1 = gcNames.contains("G1");
        final boolean zgc = gcNames.contains("ZGC");
        final boolean shenandoah = gcNames.contains("Shenandoah");
        final boolean serialOrParallel = gcNames.contains("Copy") || gcNames.contains("MarkSweepCompact")
                || gcNames.contains("PS Scavenge") || gcNames.contains("PS MarkSweep");
        /**
         * Exact string match: only the "+" form counts.
         */
        final boolean explicitGcDisabled = args.contains("-XX:+DisableExplicitGC");
        final boolean explicitGcConcurrent = args.contains("-XX:+ExplicitGCInvokesConcurrent");
        /**
         * Prefix match, so any value the launcher passes counts as configured.
         */
        final boolean periodicConfiguredByLauncher = args.stream()
                .anyMatch(a -> a.startsWith("-XX:G1PeriodicGCInterval"));
        final long maxHeapBytes = Runtime.getRuntime().maxMemory();
        final long physicalRamBytes = readPhysicalRam();
        final int cpus = Runtime.getRuntime().availableProcessors();
        final int javaFeature = Runtime.version().feature();

        /**
         * With these, System.gc() runs a concurrent cycle instead of a stop-the-world full GC.
         */
        boolean concurrentExplicitGc() {
            return explicitGcConcurrent || zgc || shenandoah;
        }
    }

    private static long readPhysicalRam() {
        try {
            // -1 means unknown; every caller checks for > 0 before using the RAM figure.
            return OsBridge.totalMemory();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // Isolated so a missing/renamed class only loses the RAM figure, not the whole tuner.
    private static final class OsBridge {
        static long totalMemory() {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            return os instanceof com.sun.management.OperatingSystemMXBean sun
                    ? sun.getTotalMemorySize() : -1;
        }
    }

    /**
     * Synchronized so the flag write and periodicAppliedByMod change together.
     */
    static synchronized String applyRuntimeTuning(GarreRioConfig cfg, JvmInfo info) {
        // Returning null means there is nothing to report; a message appears here only if the
        // player enabled tuning.
        if (!info.g1) {
            if (cfg.runtimeTuningEnabled) {
                return "Runtime tuning skipped: periodic GC only exists on G1 (this JVM uses " + info.gcNames + ").";
            }
            return null;
        }
        // A launcher value is never overwritten, not even to turn it off.
        if (info.periodicConfiguredByLauncher) {
            return cfg.runtimeTuningEnabled
                    ? "Runtime tuning: the launcher already sets G1PeriodicGCInterval, leaving it alone." : null;
        }
        // On G1 an interval of 0 disables periodic GC. Example: 30 s gives "30000".
        long wantMs = cfg.runtimeTuningEnabled ? cfg.g1PeriodicGcIntervalSeconds * 1000L : 0;
        // Disabled and never applied by this mod: nothing to undo.
        if (wantMs == 0 && !periodicAppliedByMod) {
            return null;
        }
        try {
            HotSpotBridge.setFlag("G1PeriodicGCInterval", Long.toString(wantMs));
            // Updated only after setVMOption succeeds, so a failure leaves the previous state.
            periodicAppliedByMod = wantMs > 0;
            return wantMs > 0
                    ? "Runtime tuning: G1 periodic GC enabled. After " + cfg.g1PeriodicGcIntervalSeconds
                    + "s without a GC (paused, minimized or idle) old garbage is cleaned up in the background."
                    : "Runtime tuning: G1 periodic GC turned off.";
        } catch (Throwable t) {
            // Any failure ends here, including a flag that is absent or not writable on this JVM.
            return "Runtime tuning isn't available on this JVM (" + t.getClass().getSimpleName() + ").";
        }
    }

    /** Whether this mod turned periodic GC on, so it knows to turn it off again. */
    private static volatile boolean periodicAppliedByMod;

    static boolean isPeriodicGcActive() {
        return periodicAppliedByMod;
    }

    // The HotSpot MBean is only touched here, so a JVM without it fails inside this
    // lazily loaded class instead of breaking the whole tuner.
    private static final class HotSpotBridge {
        static void setFlag(String name, String value) {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).setVMOption(name, value);
        }
    }

    /**
     * The live set divided by 0.45 (or 4 GB when no live size is known and the heap is
     * under 3 GB), rounded up to the next 512 MB, never below 2 GB, and capped at 60% of
     * physical RAM (but not below 2 GB).
     */
    static long recommendMaxHeapMb(JvmInfo info, long liveBytes) {
        long currentMb = info.maxHeapBytes / (1024 * 1024);
        long wantMb;
        if (liveBytes > 0) {
            // Example: 1500 MB live / 0.45 = 3333.3, ceil 3334, rounded up to 3584 below.
            wantMb = (long) Math.ceil((liveBytes / (1024.0 * 1024.0)) / 0.45);
        } else {
            // Without a live size, heaps under 3 GB jump to 4 GB; larger ones keep their size.
            wantMb = currentMb < 3072 ? 4096 : currentMb;
        }
        // Integer round-up to a multiple of 512: (3334 + 511) / 512 * 512 = 3584.
        wantMb = (wantMb + 511) / 512 * 512;
        wantMb = Math.max(wantMb, 2048);
        if (info.physicalRamBytes > 0) {
            // 60% of RAM rounded down to 512 MB: 16384 MB gives 9830, then 9728; 8192 MB gives
            // 4915, then 4608.
            long capMb = (long) (info.physicalRamBytes / (1024.0 * 1024.0) * 0.6);
            capMb = capMb / 512 * 512;
            // The cap never drops below 2048. Below about 3.4 GB of RAM the result can exceed 60%
            // of it.
            wantMb = Math.min(wantMb, Math.max(capMb, 2048));
        }
        return wantMb;
    }

    static boolean looksSuboptimal(JvmInfo info) {
        long maxMb = info.maxHeapBytes / (1024 * 1024);
        boolean lowHeap = maxMb > 0 && maxMb < 3072;
        // Same 75% threshold as the swapping warning in recommendation; keep them equal.
        boolean oversized = info.physicalRamBytes > 0 && info.maxHeapBytes > info.physicalRamBytes * 0.75;
        return lowHeap || info.serialOrParallel || oversized;
    }

    static String recommendation(JvmInfo info, long liveBytes) {
        long maxMb = info.maxHeapBytes / (1024 * 1024);
        long recMb = recommendMaxHeapMb(info, liveBytes);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "Current: max heap %d MB, collector %s, Java %d, %d cores%s.",
                maxMb, info.gcNames, info.javaFeature, info.cpus,
                info.physicalRamBytes > 0 ? ", " + Fmt.bytes(info.physicalRamBytes) + " RAM" : ""));
        if (liveBytes > 0) {
            sb.append(String.format(Locale.ROOT, "%nLive data after the last full GC: %s (%.0f%% of max heap).",
                    Fmt.bytes(liveBytes), 100.0 * liveBytes / info.maxHeapBytes));
        }
        // With DisableExplicitGC every System.gc() cleanup is silently skipped, so say so.
        if (info.explicitGcDisabled) {
            sb.append("\nYour launcher passes -XX:+DisableExplicitGC, so System.gc() does nothing "
                    + "and the cleanups from this mod are skipped. Remove the flag if you want them.");
        }
        if (info.serialOrParallel) {
            sb.append("\nYou are on a Serial/Parallel collector, which stops the whole game on every collection. "
                    + "Use G1 or ZGC instead.");
        }
        if (info.physicalRamBytes > 0 && info.maxHeapBytes > info.physicalRamBytes * 0.75) {
            sb.append("\nMax heap is over 75% of your RAM. The system will start swapping, which feels like a freeze.");
        }
        sb.append(String.format(Locale.ROOT,
                "%nSuggested JVM arguments (G1, Java 17+):%n  -Xmx%dM -Xms%dM -XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:G1PeriodicGCInterval=15000",
                recMb, recMb / 2));
        // ZGC is offered only on Java 21+, with at least 8 GB RAM and a recommendation of 4 GB or
        // more.
        if (info.javaFeature >= 21 && info.physicalRamBytes >= 8L * 1024 * 1024 * 1024 && recMb >= 4096) {
            sb.append(String.format(Locale.ROOT,
                    "%nGenerational ZGC instead (almost no pauses, uses more RAM and CPU):%n  -Xmx%dM -XX:+UseZGC%s",
                    recMb, info.javaFeature < 23 ? " -XX:+ZGenerational" : ""));
        }
        sb.append("\nPut these in the JVM arguments field of your launcher (Prism/MultiMC: Settings > Java, "
                + "CurseForge/Modrinth: Settings > Java arguments, vanilla launcher: Installations > More options). "
                + "A mod can't change them while the game is running.");
        return sb.toString();
    }
}
