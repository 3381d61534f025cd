/*
 * Each tick, this class chooses which kind of safe moment, if any, the client is in and stores it
 * in a volatile field, so the watchdog thread reading current() sees the latest choice. A null
 * value means there is no safe moment. Cases are tried in order: loading overlay, no world,
 * terrain loading, pause, then an unfocused window.
 */
package com.garrerio.client;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.SafeMoment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;

/**
 * Recomputes the {@link SafeMoment} once per client tick, from the live
 * Minecraft state.
 */
final class ClientSafeMoment {
    private static volatile SafeMoment current;

    private ClientSafeMoment() {}

    static SafeMoment current() {
        return current;
    }

    static void update(Minecraft mc) {
        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        boolean noWorld = mc.level == null;

        SafeMoment moment = null;
        if (mc.gui.overlay() != null) {
            // An overlay takes priority even inside a world. The flag records whether no world is
            // loaded.
            moment = new SafeMoment("loading", noWorld);
        } else if (noWorld) {
            // Main menu, world list and other screens without a loaded world.
            moment = new SafeMoment(mc.gui.screen() == null ? "no world loaded" : "menu", true);
        } else if (mc.gui.screen() instanceof LevelLoadingScreen) {
            moment = new SafeMoment("loading terrain", false);
        } else if ((config == null || config.cleanupOnPauseMenu)
                && (mc.isPaused() || mc.gui.screen() instanceof PauseScreen)) {
            moment = new SafeMoment("pause menu", false);
        }

        // Checked only when no earlier case matched. A null config enables both this check and the
        // pause check.
        if (moment == null && (config == null || config.cleanupWhenUnfocused) && !mc.isWindowActive()) {
            moment = new SafeMoment("window unfocused", false);
        }

        // A single write at the end, so a reader never sees a half-made choice.
        current = moment;
    }
}
