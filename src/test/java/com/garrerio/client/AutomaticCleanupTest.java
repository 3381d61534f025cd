/*
 * Runs the Forge client host with automatic cleanup off and a 200 ms poll. It then switches on
 * each trigger in turn by changing fields on the live MemoryFreezeFix.CONFIG, and waits for the
 * watchdog's status text, last event time and chat lines. The tests share the host, config and
 * world state and run in @Order order. Grace 0 and chat off at start let the first test show that
 * a deferred manual trim reaches chat anyway.
 */
package com.garrerio.client;

import static com.garrerio.TestSupport.await;
import static com.garrerio.TestSupport.awaitChat;
import static com.garrerio.TestSupport.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;
import com.garrerio.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import examplehost.Host;

/** The watchdog's automatic cleanup on the Forge client, and which of its results reach the chat. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutomaticCleanupTest {
    private static Host host;
    private static GarreRioConfig config;
    /**
     * Keeps 450 MB live during the first test, so a trim is predicted to pause too long to run at
     * once.
     */
    private static byte[][] live;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.freshConfig("{\"configVersion\": 2, \"autoCleanupEnabled\": false, \"pollIntervalMillis\": 200,"
                + " \"safeMomentGraceMillis\": 0, \"chatNotifications\": false, \"verboseChat\": true}");
        host = Host.start("forge-client");
        // The live config the watchdog reads; the tests change its fields directly instead of
        // going through commands.
        config = MemoryFreezeFix.CONFIG;
        host.type("world Alpha");
    }

    private static String status() {
        return host.type("/memoryfreeze status");
    }

    /** Joins a world for long enough that the watchdog sees it. */
    private static void enterWorld() {
        host.type("world Alpha");
        host.type("wait 0.5");
    }

    private static long lastEvent() {
        return MemoryWatchdog.getInstance().getLastEventTime();
    }

    @Test
    @Order(1)
    void aTrimThatWouldPauseTooLongWaitsForTheNextSafeMomentAndIsAlwaysShown() {
        // 450 MB still in use: a full GC is predicted to pause for about 190 ms.
        live = new byte[45][];
        // 45 arrays of 10 MB each.
        for (int i = 0; i < live.length; i++) {
            live[i] = new byte[10 << 20];
        }
        host.type("/memoryfreeze trim");
        // This line shows the trim was deferred, and it reaches chat even though chat
        // notifications are off.
        awaitChat("so it's queued for the next loading screen, menu or alt-tab.");
        // The 450 MB is released before the unfocused window gives the safe moment that runs the
        // queued cleanup.
        live = null;
        host.type("focus off");
        awaitChat("[MemoryFreeze Fix] Cleanup (queued earlier, now window unfocused): ");
        // Restores focus so the later tests do not start with that safe moment.
        host.type("focus on");
    }

    @Test
    @Order(2)
    void leavingAWorldCleansUpAtOnceThenBackoffDoublesTheCooldown() {
        config.autoCleanupEnabled = true;
        config.chatNotifications = true;
        // 99% keeps usage from starting a cleanup, so only leaving the world starts the first one,
        // and the 1 s cooldown then doubles.
        config.cleanupMinUsedPercent = 99;
        config.cleanupCooldownSeconds = 1;
        host.type("leave");
        await("the cleanup after leaving", () -> status().contains("Cleanup (no world loaded)"));
        assertTrue(status().contains("the next automatic cleanup waits 2s."));
        // No player, no chat line.
        assertTrue(chat().stream().noneMatch(line -> line.contains("no world loaded")));
        // With both limits at 0, each cooldown ends in another cleanup, and the wait grows 2 s,
        // then 4 s, then 8 s.
        config.cleanupMinUsedPercent = 0;
        config.cleanupMinReclaimMB = 0;
        await("the second cleanup", () -> status().contains("waits 4s."));
        long second = System.currentTimeMillis();
        await("the third cleanup", () -> status().contains("waits 8s."));
        // The third cleanup came at least 3.5 s after the second, in line with the announced 4 s
        // wait rather than the earlier 2 s.
        assertTrue(System.currentTimeMillis() - second >= 3500);
        // A visit to a world resets the backoff, so the next cleanup starts over at x1.
        enterWorld();
        host.type("leave");
        await("the backoff to start over", () -> status().contains("delayed x1 because"));
    }

    @Test
    @Order(3)
    void aSafeMomentMustLastTheGraceTime() {
        // With a 30 s grace, leaving the world does not become a safe moment within the 2.5 s
        // wait, so no new event is recorded.
        config.safeMomentGraceMillis = 30_000;
        enterWorld();
        host.type("leave");
        long before = lastEvent();
        host.type("wait 2.5");
        assertEquals(before, lastEvent());
        config.safeMomentGraceMillis = 0;
        await("the cleanup once the grace is over", () -> lastEvent() != before);
        assertTrue(status().contains("Cleanup (no world loaded)"));
    }

    @Test
    @Order(4)
    void duringGameplayOnlyAPauseWithinTheBudgetRunsUnderPressure() {
        host.type("world Alpha");
        // 0% pressure is always met, so only the 1 ms pause budget holds the cleanup back.
        config.gameplayPressurePercent = 0;
        config.gameplayPauseBudgetMs = 1;
        long before = lastEvent();
        host.type("wait 2.5");
        assertEquals(before, lastEvent());
        // With chat off, the next cleanup shows in status but not in chat; once chat is back on, a
        // later one reaches it.
        config.chatNotifications = false;
        config.gameplayPauseBudgetMs = 5000;
        await("a cleanup under pressure", () -> status().contains("Cleanup (heap at "));
        assertTrue(status().contains(", budget 5000 ms)"));
        assertTrue(chat().stream().noneMatch(line -> line.contains("Cleanup (heap at ")));
        config.chatNotifications = true;
        awaitChat("[MemoryFreeze Fix] Cleanup (heap at ");
    }
}
