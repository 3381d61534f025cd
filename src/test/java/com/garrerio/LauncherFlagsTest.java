/*
 * Runs the example host as a separate java process with -XX:+DisableExplicitGC and a preset
 * G1PeriodicGCInterval, feeds it commands on standard input, and checks its combined output.
 * DisableExplicitGC can only be given when a JVM is launched, so the host cannot run in the test's
 * own JVM.
 */
package com.garrerio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The example host in a JVM of its own, started with flags a launcher may pass. */
class LauncherFlagsTest {
    @Test
    void disabledExplicitGcSkipsCleanupsAndALauncherIntervalIsLeftAlone() throws Exception {
        Path folder = Files.createDirectories(Path.of("launcher-flags"));
        // Uses the test's own java binary and class path, and runs in launcher-flags so its config
        // folder stays apart from target/test-run.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:+DisableExplicitGC", "-XX:G1PeriodicGCInterval=7000",
                "-cp", System.getProperty("java.class.path"), "examplehost.Host", "forge-server")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Closing stdin after quit ends the input the host reads.
        try (OutputStream in = process.getOutputStream()) {
            in.write("wait 1\n/memoryfreeze trim\n/memoryfreeze deepclean\n/memoryfreeze status\nquit\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Output is read to its end before waitFor, so the child never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains(", explicit GC disabled by -XX:+DisableExplicitGC, GC events available"), out);
        String skipped = "[feedback] Cleanup skipped: your launcher passes -XX:+DisableExplicitGC, so System.gc() does nothing.";
        // Both trim and deepclean must print the skip line, so it has to appear at least twice.
        assertTrue(out.indexOf(skipped) >= 0 && out.indexOf(skipped) != out.lastIndexOf(skipped), out);
        assertTrue(out.contains("Automatic cleanup: not possible (-XX:+DisableExplicitGC)"), out);
        // The launcher's 7000 ms interval is kept rather than replaced by the mod's own setting.
        assertTrue(out.contains("Runtime tuning: the launcher already sets G1PeriodicGCInterval, leaving it alone."), out);
    }
}
