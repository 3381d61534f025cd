/*
 * Runs the Forge client entry in one host shared by every test. These tests have no fixed order,
 * so each one opens or leaves a world itself, and the chat log is emptied before each test. Heavy
 * work reports in chat later, so the tests wait with awaitChat or await instead of reading only
 * the typed line's own output. Some assertions read game state directly through the shared
 * Minecraft instance.
 */
package com.garrerio.client;

import static com.garrerio.TestSupport.await;
import static com.garrerio.TestSupport.awaitChat;
import static com.garrerio.TestSupport.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerio.MemoryWatchdog;
import com.garrerio.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import examplehost.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/** The Forge client: MemoryFreezeFix plus ForgeClientEvents, driven by typed lines. */
class ForgeClientTest {
    private static Host host;
    private static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        host = TestSupport.startClient("forge-client");
    }

    @BeforeEach
    void clearChat() {
        chat().clear();
    }

    /**
     * Counts the chat lines that contain the text, so repeated messages such as two cleanups can
     * be told apart; the count relies on clearChat having emptied the log first.
     */
    private static long count(String text) {
        return chat().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void clientCommandsRunTheHeavyWorkOnAWorkerAndReportInChat() {
        host.type("world Alpha");
        // trim prints nothing at once; its only report is the chat line awaited next.
        assertEquals("", host.type("/memoryfreeze trim"));
        awaitChat("[MemoryFreeze Fix] Cleanup (manual");
        assertEquals("[feedback] Taking a heap report (this runs a full GC)...", host.type("/memoryfreeze diagnose"));
        awaitChat("[MemoryFreeze Fix] Heap report: ");
        assertTrue(host.type("/memoryfreeze status").contains("Last cleanup: "));
        assertTrue(host.type("/memoryfreeze advice").contains("Suggested JVM arguments"));
        assertEquals("[feedback] MemoryFreeze Fix config reloaded.", host.type("/memoryfreeze reload"));
        // The reply names the old and the new value and says the change was saved; get then reads
        // 300 back.
        assertEquals("[feedback] pollIntervalMillis: 200 to 300, saved", host.type("/memoryfreeze config set pollIntervalMillis 300"));
        assertEquals("[feedback] pollIntervalMillis = 300", host.type("/memoryfreeze config get pollIntervalMillis"));
    }

    @Test
    void keysStartUnboundAndEachPressRunsOnce() {
        host.type("world Alpha");
        assertEquals("[keys] pressed key.garrerio.deepclean (not bound to a key yet)", host.type("key deepclean"));
        host.type("key deepclean");
        host.type("key diagnose");
        awaitChat("Heap report: ");
        await("two deep cleans", () -> count("Cleanup (manual deep clean)") == 2);
        // Both presses arrived as exactly two deep cleans; half a second later the count must
        // still be 2, so one press does not repeat on later ticks.
        host.type("wait 0.5");
        assertEquals(2, count("Cleanup (manual deep clean)"));
    }

    @Test
    void hudShowsTheHeapLineDetailsAndTheLastEventForSixSeconds() {
        host.type("world Alpha");
        assertEquals("[hud] (nothing drawn)", host.type("hud"));
        assertEquals("[feedback] MemoryFreeze Fix HUD on.", host.type("/memoryfreeze hud"));
        host.type("/memoryfreeze trim");
        // The chat prefix is dropped because the HUD's third line shows only the event text.
        String cleanup = awaitChat("Cleanup (manual)").substring("[MemoryFreeze Fix] ".length());
        String[] hud = host.type("hud").split("\n");
        // Line one is the green heap line (0.x of 1.0 GB and a percentage); line two is the grey
        // detail line with GC share, longest pause and live data.
        assertTrue(hud[0].matches("\\[hud] #FF55FF55 Mem: 0\\.\\d/1\\.0 GB \\(\\d+%\\)"), hud[0]);
        assertTrue(hud[1].matches("\\[hud] #FFBBBBBB GC \\d+\\.\\d%  max pause \\d+ ms  live 0\\.\\d GB"), hud[1]);
        // Cut to 77 characters and "...".
        assertEquals("[hud] #FFFFFFFF " + cleanup.substring(0, 77) + "...", hud[2]);
        host.type("/memoryfreeze config set hudDetails false");
        // With details off and more than six seconds since the cleanup, the event line has expired
        // as well, leaving only the heap line.
        host.type("wait 6");
        assertEquals(1, host.type("hud").split("\n").length);
        // A second hud command turns the HUD off again.
        host.type("/memoryfreeze hud");
        assertEquals("[hud] (nothing drawn)", host.type("hud"));
    }

    @Test
    void fullResetRejoinsTheWorldOrServerOrSaysWhyItCannot() {
        // Starts outside any world, so reset has nothing to rejoin.
        host.type("leave");
        assertEquals("[feedback] You are not in a world.", host.type("/memoryfreeze reset"));
        host.type("world Alpha");
        assertEquals("[feedback] Rejoining \"Alpha\"...", host.type("/memoryfreeze reset"));
        assertEquals("Alpha", MC.getSingleplayerServer().getWorldData().getLevelName());
        host.type("key fullreset");
        awaitChat("Rejoining \"Alpha\"...");
        // With the world gone from the level source, reset still disconnects but cannot reopen it,
        // which leaves no level and the title screen.
        host.type("delete Alpha");
        assertEquals("[feedback] Disconnected, but the world couldn't be found again. Pick it from the world list.",
                host.type("/memoryfreeze reset"));
        assertNull(MC.level);
        assertTrue(MC.gui.screen() instanceof TitleScreen);
        host.type("connect play.example.net:25570");
        assertEquals("[feedback] Reconnecting to play.example.net:25570...", host.type("/memoryfreeze reset"));
        assertEquals("play.example.net:25570", MC.getCurrentServer().ip);
        // Clearing the remembered server means reset no longer knows where to reconnect.
        MC.currentServer = null;
        assertEquals("[feedback] Disconnected, but the server couldn't be found again. Reconnect from the server list.",
                host.type("/memoryfreeze reset"));
        // Leaving cleans up after the world at once.
        assertTrue(MemoryWatchdog.getInstance().getStatusReport().contains("Cleanup (after leaving the world)"));
    }
}
