/*
 * Checks the -Xmx that JvmTuner recommends from a live size, and the advice text built around it,
 * using this JVM's own info.
 */
package com.garrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The heap recommendation for this test JVM, which runs with -Xmx1g. */
class JvmTunerTest {
    private static final long MB = 1024 * 1024;
    private final JvmTuner.JvmInfo jvm = new JvmTuner.JvmInfo();

    @Test
    void theRecommendationRoundsUpHasAFloorAndIsCappedByRam() {
        // Results are multiples of 512 MB: 1500 MB live gives 3584 (7 × 512), an unknown live size
        // (-1) gives 4096, and a small one gets the 2048 floor.
        assertEquals(3584, JvmTuner.recommendMaxHeapMb(jvm, 1500 * MB));
        assertEquals(4096, JvmTuner.recommendMaxHeapMb(jvm, -1));
        assertEquals(2048, JvmTuner.recommendMaxHeapMb(jvm, 100 * MB));
        // A huge live size is capped at 60% of physical RAM rounded down to 512 MB, but never
        // below the 2048 floor.
        long capMb = (long) (jvm.physicalRamBytes / (1024.0 * 1024.0) * 0.6) / 512 * 512;
        assertEquals(Math.max(capMb, 2048), JvmTuner.recommendMaxHeapMb(jvm, 1024 * 1024 * MB));
    }

    @Test
    void theAdviceNamesTheHeapTheLiveDataAndTheLauncherLine() {
        assertTrue(JvmTuner.looksSuboptimal(jvm));
        String advice = JvmTuner.recommendation(jvm, 1500 * MB);
        assertTrue(advice.startsWith("Current: max heap 1024 MB, collector G1 Young Generation, G1 Old Generation, Java "), advice);
        // 1500 MB is 1.46 GB and 146% of the 1024 MB heap. In the launcher line, -Xms is half of
        // -Xmx.
        assertTrue(advice.contains("\nLive data after the last full GC: 1.46 GB (146% of max heap)."), advice);
        assertTrue(advice.contains("\n  -Xmx3584M -Xms1792M -XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:G1PeriodicGCInterval=15000\n"), advice);
        // ZGC is offered only on Java 21 or later with at least 8 GB of RAM.
        assertEquals(jvm.javaFeature >= 21 && jvm.physicalRamBytes >= 8L * 1024 * MB, advice.contains("-XX:+UseZGC"));
    }
}
