/*
 * Drives a dedicated Forge server host through typed console lines and checks what the mod writes
 * to its config file, mod.log and command feedback. One host is started in @BeforeAll and shared,
 * and the tests run in @Order order. Each test therefore sees the state the earlier ones left: the
 * defaults written on start, op turned on in the second test, options changed by set commands, and
 * the server quit only in the last test. Memory is allocated and dropped on purpose so the cleanup
 * and heap-report commands have something to measure.
 */
package com.garrerio;

import static com.garrerio.TestSupport.CONFIG_FILE;
import static com.garrerio.TestSupport.await;
import static com.garrerio.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.module.ModuleFinder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import examplehost.Host;

/** The Forge entry on a dedicated server: MemoryFreezeFix and ForgeServerEvents, driven by typed lines. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ForgeServerTest {
    /**
     * Shared by all ordered tests; host.type sends one console line and returns the text it
     * printed, which the assertions match exactly or by prefix.
     */
    private static Host host;
    /**
     * Keeps the Gson instance from the named module reachable, so the heap report taken in the
     * diagnose test still counts it and charges it to its jar.
     */
    private static Object gsonInNamedModule;

    @BeforeAll
    static void start() throws Exception {
        // Null only clears config/, so the mod starts with no file and writes its defaults, which
        // the first test reads back.
        TestSupport.freshConfig(null);
        host = Host.start("forge-server");
    }

    @Test
    @Order(1)
    void startWritesDefaultsStartsTheWatchdogAndLogsTheSetup() {
        String config = read(CONFIG_FILE);
        // Both values are the defaults: config version 2 and a 1000 ms poll.
        assertTrue(config.contains("\"configVersion\": 2") && config.contains("\"pollIntervalMillis\": 1000"), config);
        // The watchdog runs on a thread of its own, found here by name among all live threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MemoryFreeze Fix Watchdog")));
        // The test JVM runs with -Xmx1g, which the advice calls too small.
        await("the startup advice", () -> read(Path.of("mod.log")).contains("-Xmx4096M"));
        String log = read(Path.of("mod.log"));
        // The setup line names the max heap, both G1 collectors, the running Java feature version,
        // the explicit-GC mode and whether GC notifications are available.
        assertTrue(log.contains("max heap 1024 MB, collector [G1 Young Generation, G1 Old Generation], Java "
                + Runtime.version().feature() + ", explicit GC stop-the-world, GC events available"), log);
        // A periodic GC after 15 s matches the 15000 ms interval that the runtime-tuning test
        // reads from the JVM.
        assertTrue(log.contains("Runtime tuning: G1 periodic GC enabled. After 15s"), log);
        assertTrue(log.contains("your JVM settings look off"), log);
    }

    @Test
    @Order(2)
    void moderatorCommandsNeedTheModeratorPermission() {
        // With op off only status and advice are offered. Every other subcommand is rejected as an
        // incorrect argument, not with a permission message.
        host.type("op off");
        assertTrue(host.type("/memoryfreeze status").startsWith("[feedback] Heap "));
        assertTrue(host.type("/memoryfreeze advice").contains("Current: max heap 1024 MB"));
        assertEquals("[suggest] [status, advice]", host.type("suggest /memoryfreeze "));
        for (String command : List.of("trim", "deepclean", "diagnose", "reload", "hud", "config list")) {
            assertTrue(host.type("/memoryfreeze " + command).startsWith("[error] Incorrect argument"), command);
        }
        // Once op is on, all eight subcommands are suggested, in this order.
        host.type("op on");
        assertEquals("[suggest] [status, advice, trim, deepclean, diagnose, reload, hud, config]",
                host.type("suggest /memoryfreeze "));
        assertTrue(host.type("/memoryfreeze trim").contains("[feedback] Cleanup (manual"));
        // hud toggles the setting and saves it at once, as the file read on the next line shows.
        assertEquals("[feedback] MemoryFreeze Fix HUD on.", host.type("/memoryfreeze hud"));
        assertTrue(read(CONFIG_FILE).contains("\"hudEnabled\": true"));
    }

    @Test
    @Order(3)
    void deepCleanRunsAnotherPassOnlyWhileThePreviousOneFreedMemory() {
        // Three passes are allowed, so stopping at two shows that the pass limit did not end the
        // run.
        host.type("/memoryfreeze config set deepCleanMaxPasses 3");
        // Ten arrays of 10 << 20 bytes (10 MB each) give the first pass about 100 MB to free.
        byte[][] garbage = new byte[10][];
        for (int i = 0; i < garbage.length; i++) {
            garbage[i] = new byte[10 << 20];
        }
        // Dropping the only reference makes the arrays garbage before the deep clean. The second
        // pass then frees nothing more, so no third pass runs.
        garbage = null;
        String out = host.type("/memoryfreeze deepclean");
        // The output names the trigger, heap percent before and after, live and freed MB, the time
        // taken, the pass count and a predicted time.
        assertTrue(out.matches("\\[feedback] Cleanup \\(manual deep clean\\): heap \\d+% to \\d+%, \\d+ MB still live,"
                + " freed \\d+ MB in \\d+ ms \\(2 passes, expected ~\\d+ ms\\)\\."), out);
    }

    @Test
    @Order(4)
    void configCommandsSuggestValidateClampAndSave() {
        assertEquals("[suggest] [list, get, set]", host.type("suggest /memoryfreeze config "));
        // Option names are suggested by prefix: "hu" matches both hud options and not longPauseMs.
        String suggested = host.type("suggest /memoryfreeze config set hu");
        assertTrue(suggested.contains("hudEnabled") && suggested.contains("hudDetails") && !suggested.contains("longPauseMs"));
        assertTrue(host.type("/memoryfreeze config list").contains("\n  longPauseMs = 250  (int)"));
        // The option name matches regardless of case. 99999 is pulled down to the 5000 maximum
        // before it is saved.
        assertEquals("[feedback] longPauseMs: 250 to 5000 (adjusted to the allowed range), saved",
                host.type("/memoryfreeze config set longpausems 99999"));
        assertTrue(read(CONFIG_FILE).contains("\"longPauseMs\": 5000"));
        // An in-range value is saved as given, and the old and new values are echoed as doubles.
        assertEquals("[feedback] cleanupMinUsedPercent: 50.0 to 60.0, saved",
                host.type("/memoryfreeze config set cleanupMinUsedPercent 60"));
        // Bad values are refused without saving: a non-number for an int, and anything but true or
        // false for a boolean.
        assertEquals("[feedback] 'lots' is not a valid int for longPauseMs.", host.type("/memoryfreeze config set longPauseMs lots"));
        assertEquals("[feedback] hudDetails needs true or false.", host.type("/memoryfreeze config set hudDetails yes"));
        assertEquals("[feedback] Unknown option 'speed'. Try /memoryfreeze config list.", host.type("/memoryfreeze config get speed"));
        // configVersion is not a listed option, so no command can change it.
        assertEquals("[feedback] Unknown option 'configVersion'. Try /memoryfreeze config list.",
                host.type("/memoryfreeze config set configVersion 1"));
        // hudDetails still holds its default after "yes" was refused.
        assertEquals("[feedback] hudDetails = true", host.type("/memoryfreeze config get hudDetails"));
    }

    @Test
    @Order(5)
    void diagnoseWritesAReportGroupedByOwner() throws Exception {
        // Gson again, loaded as a named module the way a loader may load a mod or library.
        Path gsonJar = Path.of(com.google.gson.Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Resolves only the Gson module from its jar on top of the boot configuration. It defines
        // that module in a new layer with one fresh loader whose parent is the bootstrap loader,
        // so this Gson class is separate from the class-path copy.
        ModuleLayer layer = ModuleLayer.boot().defineModulesWithOneLoader(ModuleLayer.boot().configuration()
                .resolve(ModuleFinder.of(gsonJar), ModuleFinder.of(), Set.of("com.google.gson")), null);
        gsonInNamedModule = layer.findLoader("com.google.gson").loadClass("com.google.gson.Gson").getConstructor().newInstance();
        String out = host.type("/memoryfreeze diagnose");
        Path dir = Path.of("config", "memoryfreeze-fix", "diagnostics");
        Path file;
        try (Stream<Path> files = Files.list(dir)) {
            // config/ was cleared before the host started, so the single histogram file here is
            // the one this diagnose just wrote.
            file = files.filter(p -> p.getFileName().toString().matches("histogram-[0-9_-]+\\.txt")).findFirst().orElseThrow();
        }
        // Feedback comes in order: the full-GC notice, the report summary, and last the report's
        // absolute path.
        assertTrue(out.startsWith("[feedback] Taking a heap report (this runs a full GC)...\n[feedback] Heap report:"), out);
        assertTrue(out.endsWith("Full report: " + file.toAbsolutePath()), out);
        String report = read(file);
        for (String owner : List.of("  mod: garrerio  (", "  Minecraft (stand-in)  (", "  library/jar: gson-2.11.0.jar  (",
                "  JDK (java.base)  (", "  Primitive arrays (byte[], int[]")) {
            assertTrue(report.contains(owner), owner);
        }
        // Lambdas and arrays of the mod's classes are charged to the mod, not to their package.
        assertFalse(report.contains("other: com.garrerio"), report);
        // Only JDK modules are charged to the JDK; a named library module goes to its jar.
        assertFalse(report.contains("JDK (com.google.gson)"), report);
        // The report also lists direct buffers and the full class histogram.
        assertTrue(report.contains("direct buffers: ") && report.contains("Class histogram"), report);
    }

    @Test
    @Order(6)
    void runtimeTuningFollowsConfigChangesAndReload() throws Exception {
        // 15000 is the 15 s default in milliseconds, as the JVM reports the option right now.
        assertEquals("15000", TestSupport.periodicGcInterval());
        // Turning tuning off sets the running JVM's interval back to 0.
        host.type("/memoryfreeze config set runtimeTuningEnabled false");
        assertEquals("0", TestSupport.periodicGcInterval());
        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        // The file is edited outside the mod, so only a reload can pick up both changes.
        Files.writeString(CONFIG_FILE, read(CONFIG_FILE).replace("\"runtimeTuningEnabled\": false", "\"runtimeTuningEnabled\": true")
                .replace("\"g1PeriodicGcIntervalSeconds\": 15", "\"g1PeriodicGcIntervalSeconds\": 40"));
        assertEquals("[feedback] MemoryFreeze Fix config reloaded.", host.type("/memoryfreeze reload"));
        assertEquals("40000", TestSupport.periodicGcInterval());
        // Reload updates the fields of the existing config object rather than replacing it, so
        // references taken earlier see the new 40.
        assertSame(config, MemoryFreezeFix.CONFIG);
        assertEquals(40, config.g1PeriodicGcIntervalSeconds);
        assertTrue(host.type("/memoryfreeze status").contains("After 40s without a GC"));
    }

    @Test
    @Order(7)
    void serverSafeMomentOnlyWithNoPlayersWhileTheServerRuns() {
        // A 200 ms poll lets each change in player count show up in status quickly.
        host.type("/memoryfreeze config set pollIntervalMillis 200");
        // With players online there is no safe moment; an empty running server is one, and a
        // stopped server is not.
        host.type("players 3");
        await("no safe moment", () -> host.type("/memoryfreeze status").contains("no safe moment right now"));
        host.type("players 0");
        await("the empty server", () -> host.type("/memoryfreeze status").contains("safe moment right now (no players online)"));
        // After quit the host still answers typed lines, so status can be checked once the server
        // has stopped.
        host.quit();
        await("the stopped server", () -> host.type("/memoryfreeze status").contains("no safe moment right now"));
    }
}
