package com.garrerio.client;

import static com.garrerio.TestSupport.await;
import static com.garrerio.TestSupport.awaitChat;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.TestSupport;

import org.junit.jupiter.api.Test;

import examplehost.Host;

/** A health verdict on the Forge client: status, HUD colour, chat announcement and the automatic heap report. */
class HealthVerdictTest {
    @Test
    void aVerdictThatHoldsIsShownAnnouncedAndReportedAtTheNextSafeMoment() throws Exception {
        TestSupport.freshConfig("{\"configVersion\": 2, \"autoCleanupEnabled\": false, \"pollIntervalMillis\": 200,"
                + " \"safeMomentGraceMillis\": 0, \"hudEnabled\": true}");
        Host host = Host.start("forge-client");
        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        // Any live data after a full GC now counts as a heap too small for it.
        config.undersizedLivePercent = 0.01;
        config.autoDiagnoseAfterSeconds = 0;
        host.type("world Alpha");
        host.type("/memoryfreeze trim");
        await("the verdict", () -> host.type("/memoryfreeze status").contains("\nHealth: Heap too small: "));
        String hud = host.type("hud");
        assertTrue(hud.startsWith("[hud] #FFFF5555 Mem: ") && hud.contains("%), Heap too small\n"), hud);
        // Announced once it has held for 5 s.
        awaitChat("[MemoryFreeze Fix] Heap too small: ");
        host.type("focus off");
        String report = awaitChat("[MemoryFreeze Fix] Heap report (automatic): ");
        assertTrue(report.contains("Live data by owner:") && report.contains("Full report: "), report);
    }
}
