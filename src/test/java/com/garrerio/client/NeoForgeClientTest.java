/*
 * Starts one neoforge-client host and runs two ordered tests against it. The first checks that
 * commands, keys and the HUD layer were registered through the mod bus and NeoForge's game bus.
 * The second reads and edits the Cloth Config screen. Order matters because both tests use the
 * same host and the global MemoryFreezeFix.CONFIG, and the second sees what the first changed.
 */
package com.garrerio.client;

import static com.garrerio.TestSupport.CONFIG_FILE;
import static com.garrerio.TestSupport.awaitChat;
import static com.garrerio.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerio.MemoryFreezeFix;
import com.garrerio.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import examplehost.Host;

/** The NeoForge client entry, MemoryFreezeFixClientMod, on its mod bus and NeoForge's game bus. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NeoForgeClientTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startClient("neoforge-client");
    }

    @Test
    @Order(1)
    void commandsKeysAndTheHudLayerAreRegisteredThroughTheBuses() {
        host.type("world Alpha");
        assertEquals("[feedback] MemoryFreeze Fix HUD on.", host.type("/memoryfreeze hud"));
        // With details off, the HUD draws only the heap line and the last event, which is why the
        // heap report appears as its second line.
        assertEquals("[feedback] hudDetails: true to false, saved", host.type("/memoryfreeze config set hudDetails false"));
        host.type("key diagnose");
        awaitChat("[MemoryFreeze Fix] Heap report: ");
        String[] hud = host.type("hud").split("\n");
        assertTrue(hud[0].startsWith("[hud] #FF55FF55 Mem: ") && hud[1].startsWith("[hud] #FFFFFFFF Heap report: "));
    }

    @Test
    @Order(2)
    void theClothConfigScreenSavesSanitizedValuesOrNothing() {
        String screen = host.type("config");
        assertTrue(screen.startsWith("[config] MemoryFreeze Fix\n  Automatic Cleanup\n    Automatic cleanups = false (default true): "), screen);
        assertTrue(screen.contains("\n  Health\n") && screen.contains("\n  General\n"), screen);
        // Each entry prints as label = value (default, min to max) followed by its tooltip, so the
        // 200 here sits at the lower bound.
        assertTrue(screen.contains("\n    Poll interval (ms) = 200 (default 1000, 200.0 to 5000.0): How often the watchdog checks things."));
        // Out-of-range or unparsable input is refused with a message naming the bounds or the bad
        // value.
        assertEquals("[config] Poll interval (ms) must be between 200.0 and 5000.0", host.type("set Poll interval (ms) = 99999"));
        assertEquals("[config] 'sometimes' is not a valid value for Runtime GC tuning", host.type("set Runtime GC tuning = sometimes"));
        host.type("set Runtime GC tuning = false");
        assertEquals("[config] closed without saving", host.type("cancel"));
        // Cancelling drops the typed false, so tuning stays on and the periodic GC interval keeps
        // its 15000.
        assertTrue(MemoryFreezeFix.CONFIG.runtimeTuningEnabled);
        assertEquals("15000", TestSupport.periodicGcInterval());

        // A value that got past the screen's bounds is clamped when the screen saves.
        MemoryFreezeFix.CONFIG.cleanupCooldownSeconds = 1;
        host.type("config");
        host.type("set Runtime GC tuning = false");
        host.type("set Only if heap is at least (%) = 75.5");
        assertEquals("[config] saved", host.type("save"));
        String file = read(CONFIG_FILE);
        assertTrue(file.contains("\"runtimeTuningEnabled\": false") && file.contains("\"cleanupMinUsedPercent\": 75.5"), file);
        // The 1 set outside the screen is written as 10, the cooldown's lower bound.
        assertTrue(file.contains("\"cleanupCooldownSeconds\": 10"), file);
        assertFalse(MemoryFreezeFix.CONFIG.runtimeTuningEnabled);
        // Saving with tuning off sets the periodic GC interval to 0 at once.
        assertEquals("0", TestSupport.periodicGcInterval());
    }
}
