/*
 * Checks how GarreRioConfig.load handles three kinds of file. A legacy file without configVersion
 * is migrated and backed up, out-of-range numbers are clamped, and an unparsable file is replaced
 * by defaults. Each test starts from an empty config folder and writes the file by hand before
 * loading.
 */
package com.garrerio;

import static com.garrerio.TestSupport.CONFIG_FILE;
import static com.garrerio.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GarreRioConfigTest {
    @BeforeEach
    void clean() throws Exception {
        // freshConfig(null) deletes the config folder itself, so it is created again for the files
        // the tests write.
        TestSupport.freshConfig(null);
        Files.createDirectories(CONFIG_FILE.getParent());
    }

    @Test
    void aLegacyFileKeepsOnlyFourSettingsAndIsBackedUp() throws Exception {
        // No configVersion marks this as a legacy file. Of its settings only the four booleans
        // survive, and pollIntervalMillis falls back to 1000.
        String legacy = "{\"hudEnabled\": true, \"chatNotifications\": false, \"logJvmAdviceOnStartup\": false,"
                + " \"autoDiagnoseEnabled\": false, \"pollIntervalMillis\": 5000}";
        Files.writeString(CONFIG_FILE, legacy);
        GarreRioConfig config = GarreRioConfig.load();
        assertTrue(config.hudEnabled);
        assertFalse(config.chatNotifications || config.logJvmAdviceOnStartup || config.autoDiagnoseEnabled);
        assertEquals(1000, config.pollIntervalMillis);
        // The backup holds the original text unchanged, and the rewritten file carries version 2.
        assertEquals(legacy, read(Path.of("config", "memoryfreeze-fix.v1.json.bak")));
        assertTrue(read(CONFIG_FILE).contains("\"configVersion\": 2"));
        // A current file keeps its values.
        Files.writeString(CONFIG_FILE, "{\"configVersion\": 2, \"pollIntervalMillis\": 5000}");
        assertEquals(5000, GarreRioConfig.load().pollIntervalMillis);
    }

    @Test
    void numbersAreClampedIntoTheirRangesAndNaNTakesTheLowerBound() throws Exception {
        Files.writeString(CONFIG_FILE, "{\"configVersion\": 2, \"cleanupMinUsedPercent\": 150, \"gameplayPressurePercent\": NaN,"
                + " \"pollIntervalMillis\": 1, \"deepCleanMaxPasses\": 9, \"longPauseMs\": 100}");
        GarreRioConfig config = GarreRioConfig.load();
        // Each value tests one rule: 150 is cut to 99, NaN has no order and becomes the lower
        // bound 60, 1 rises to 200, 9 drops to 3, and 100 is in range and kept.
        assertEquals(99.0, config.cleanupMinUsedPercent);
        assertEquals(60.0, config.gameplayPressurePercent);
        assertEquals(200, config.pollIntervalMillis);
        assertEquals(3, config.deepCleanMaxPasses);
        assertEquals(100, config.longPauseMs);
    }

    @Test
    void anUnreadableFileGivesDefaultsWrittenOverIt() throws Exception {
        // The bad file is not kept: load returns the defaults and writes them over it.
        Files.writeString(CONFIG_FILE, "{ this is not json");
        GarreRioConfig config = GarreRioConfig.load();
        assertEquals(1000, config.pollIntervalMillis);
        assertTrue(read(CONFIG_FILE).contains("\"pollIntervalMillis\": 1000"));
    }
}
