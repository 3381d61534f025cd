/*
 * Starts one fabric-client host for the whole class and drives it with typed lines, checking what
 * each line prints and what later reaches chat. Both tests share that host, its open world and the
 * global MemoryFreezeFix.CONFIG, so they run in @Order. The first opens world Alpha and exercises
 * the commands, keys, ticks and HUD. The second edits the Mod Menu config screen against the state
 * the first leaves behind.
 */
package com.garrerio.client;

import static com.garrerio.TestSupport.CONFIG_FILE;
import static com.garrerio.TestSupport.awaitChat;
import static com.garrerio.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerio.MemoryFreezeFix;
import com.garrerio.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import examplehost.Host;

/** The Fabric client entry, MemoryFreezeFixClient, and the Mod Menu entry, GarreRioModMenuIntegration. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startClient("fabric-client");
    }

    @Test
    @Order(1)
    void itsOwnCommandsKeysTickAndHudElementWork() {
        host.type("world Alpha");
        assertTrue(host.type("/memoryfreeze status").startsWith("[feedback] Heap "));
        assertEquals("[feedback] Running deep clean, the game may freeze for a moment...", host.type("/memoryfreeze deepclean"));
        awaitChat("[MemoryFreeze Fix] Cleanup (manual deep clean)");
        // The Fabric command tree has no branch that matches "config list", so the dispatcher
        // stops with its incorrect-argument error and runs nothing.
        assertTrue(host.type("/memoryfreeze config list").startsWith("[error] Incorrect argument"));
        assertEquals("[feedback] MemoryFreeze Fix HUD on.", host.type("/memoryfreeze hud"));
        assertTrue(host.type("hud").startsWith("[hud] #FF55FF55 Mem: "));
        // The mapping starts unbound, yet pressing it still runs the full reset, whose rejoin
        // message reaches chat afterwards.
        assertEquals("[keys] pressed key.garrerio.fullreset (not bound to a key yet)", host.type("key fullreset"));
        awaitChat("[MemoryFreeze Fix] Rejoining \"Alpha\"...");
        host.type("key diagnose");
        awaitChat("[MemoryFreeze Fix] Heap report: ");
    }

    @Test
    @Order(2)
    void theModMenuScreenSavesIntoTheSharedConfigOrNothing() {
        assertTrue(host.type("config").contains("\n    Cooldown (seconds) = 120 (default 120, 10.0 to 1800.0): "));
        host.type("set Cooldown (seconds) = 600");
        assertEquals("[config] closed without saving", host.type("cancel"));
        assertEquals(120, MemoryFreezeFix.CONFIG.cleanupCooldownSeconds);
        // Set to 50 outside the screen; after the screen saves, the file holds 200 for it, so
        // saving brings this field back into range as well.
        MemoryFreezeFix.CONFIG.pollIntervalMillis = 50;
        host.type("config");
        // The reopened screen starts from the stored 120 again, so the cancelled 600 has to be
        // typed anew.
        assertEquals("[config] Cooldown (seconds) = 600", host.type("set Cooldown (seconds) = 600"));
        host.type("set Periodic GC after (seconds) = 30");
        assertEquals("[config] saved", host.type("save"));
        assertEquals(600, MemoryFreezeFix.CONFIG.cleanupCooldownSeconds);
        String file = read(CONFIG_FILE);
        assertTrue(file.contains("\"cleanupCooldownSeconds\": 600") && file.contains("\"pollIntervalMillis\": 200"), file);
        // The periodic GC entry saved as 30 shows up in the status text.
        assertTrue(host.type("/memoryfreeze status").contains("After 30s without a GC"));
    }
}
