package com.garrerio;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import examplehost.Host;
import net.minecraft.client.Minecraft;

/** Shared by the tests: each test class runs in its own JVM, with target/test-run as its folder. */
public final class TestSupport {
    public static final Path CONFIG_FILE = Path.of("config", "memoryfreeze-fix.json");

    private TestSupport() {
    }

    /** Clears what an earlier test JVM left in config/, then writes the config file when one is given. */
    public static void freshConfig(String json) throws IOException {
        if (Files.exists(CONFIG_FILE.getParent())) {
            try (Stream<Path> files = Files.walk(CONFIG_FILE.getParent())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        if (json != null) {
            Files.createDirectories(CONFIG_FILE.getParent());
            Files.writeString(CONFIG_FILE, json);
        }
    }

    /** Starts a client mode with automatic cleanup off, so only what a test does runs, and a 200 ms poll. */
    public static Host startClient(String mode) throws IOException {
        freshConfig("{\"configVersion\": 2, \"autoCleanupEnabled\": false, \"pollIntervalMillis\": 200}");
        return Host.start(mode);
    }

    /** Waits up to 30 s for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** G1's periodic GC interval as the running JVM has it now. */
    public static String periodicGcInterval() {
        return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).getVMOption("G1PeriodicGCInterval").getValue();
    }

    public static List<String> chat() {
        return Minecraft.getInstance().gui.hud.getChat().lines;
    }

    /** Waits for a chat line that contains the text and returns it. */
    public static String awaitChat(String text) {
        await("a chat line with: " + text, () -> chat().stream().anyMatch(line -> line.contains(text)));
        return chat().stream().filter(line -> line.contains(text)).findFirst().orElseThrow();
    }

    public static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
