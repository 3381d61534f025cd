/*
 * Draws up to three lines in the top-left corner, each on a translucent backing. The first line
 * shows heap use, coloured by health severity. The second line shows GC overhead, maximum pause
 * time and live bytes, and appears only when details are enabled. The third line shows the
 * watchdog's last event for six seconds.
 */
package com.garrerio.client;

import com.garrerio.HealthAssessor;
import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;

import java.lang.management.MemoryUsage;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws the debug HUD top-left: heap usage, GC overhead, and the last watchdog
 * event. Registered as a HUD layer in {@link ForgeClientEvents}.
 */
final class MemoryHud {

    /**
     * Set on the first call, before the config check, so the log line appears even when the HUD is
     * turned off.
     */
    private static boolean hookAnnounced;

    /** How long the last watchdog event stays on the HUD. */
    private static final long EVENT_DISPLAY_MS = 6_000;
    private static final int MAX_EVENT_CHARS = 80;

    /**
     * Opaque ARGB colours indexed by severity.
     */
    private static final int[] SEVERITY_COLORS = {0xFF55FF55, 0xFFFFFF55, 0xFFFF5555}; // ok, warn, critical

    private MemoryHud() {}

    /** Renders the HUD layer. */
    static void render(GuiGraphicsExtractor graphics) {
        if (!hookAnnounced) {
            hookAnnounced = true;
            MemoryFreezeFix.LOGGER.info("MemoryFreeze Fix: HUD hook is working (first frame drawn)");
        }

        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        if (config == null || !config.hudEnabled) return;
        MemoryWatchdog watchdog = MemoryWatchdog.getInstance();
        if (watchdog == null) return;

        Minecraft client = Minecraft.getInstance();
        HealthAssessor.Health health = watchdog.getHealth();
        MemoryUsage usage = watchdog.getHeapUsage();
        // Severity is clamped to 0..2, so a severity of 5 still gets red and -1 gets green.
        int color = SEVERITY_COLORS[Math.max(0, Math.min(2, health.severity))];
        int x = 4;
        int y = 4;

        // Bytes are divided by 2^30, so 3221225472 used bytes shows as 3.0. The health label is
        // added only when severity is above 0.
        y = line(graphics, client, x, y,
                String.format(Locale.ROOT, "Mem: %.1f/%.1f GB (%.0f%%)%s",
                        usage.getUsed() / 1073741824d, usage.getMax() / 1073741824d,
                        watchdog.getHeapPercent(),
                        health.severity > 0 ? ", " + health.label() : ""), color);

        if (config.hudDetails) {
            long live = watchdog.getLiveBytes();
            // The live-bytes part is left out while getLiveBytes returns zero or less.
            y = line(graphics, client, x, y,
                    String.format(Locale.ROOT, "GC %.1f%%  max pause %d ms%s",
                            watchdog.getGcOverheadPercent(), watchdog.getMaxPauseMs(),
                            live > 0 ? String.format(Locale.ROOT, "  live %.1f GB", live / 1073741824d) : ""),
                    0xFFBBBBBB);
        }

        // For example, an event 5999 ms old still shows and a 6000 ms one does not. Newlines are
        // flattened, and longer text is cut to 77 characters plus "...", giving 80 in total.
        if (System.currentTimeMillis() - watchdog.getLastEventTime() < EVENT_DISPLAY_MS) {
            String event = watchdog.getLastEventMessage().replace('\n', ' ');
            if (event.length() > MAX_EVENT_CHARS) event = event.substring(0, MAX_EVENT_CHARS - 3) + "...";
            line(graphics, client, x, y, event, 0xFFFFFFFF);
        }
    }

    private static int line(GuiGraphicsExtractor graphics, Minecraft client, int x, int y, String text, int color) {
        int width = client.font.width(text);
        graphics.fill(x - 2, y - 2, x + width + 2, y + 10, 0x80000000);
        graphics.text(client.font, text, x, y, color, true);
        return y + 12;
    }
}
