/*
 * Sets the client's overlay, screen, level, pause and focus state step by step and checks which
 * SafeMoment ClientSafeMoment reports. Two config options are covered: cleanup on the pause menu
 * and cleanup while the window is unfocused. The checks run from the highest-priority state down.
 */
package com.garrerio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.SafeMoment;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;

class ClientSafeMomentTest {
    private final Minecraft mc = Minecraft.getInstance();

    private SafeMoment moment() {
        // update recomputes from mc, so current reflects the state just set.
        ClientSafeMoment.update(mc);
        return ClientSafeMoment.current();
    }

    @Test
    void theFirstMatchingStateWinsAndTheTwoOptionsGateTheirStates() {
        // The default config: pause-menu cleanup off, unfocused cleanup on.
        GarreRioConfig config = new GarreRioConfig();
        MemoryFreezeFix.CONFIG = config;
        mc.gui.setOverlay(new Overlay());
        mc.gui.setScreen(new PauseScreen());
        mc.windowActive = false;
        // An overlay wins over both the pause screen and the unfocused window.
        assertEquals(new SafeMoment("loading", true), moment());
        mc.gui.setOverlay(null);
        assertEquals(new SafeMoment("menu", true), moment());
        mc.gui.setScreen(null);
        // Without a world, a screen gives menu and no screen gives no world loaded, both with
        // true.
        assertEquals(new SafeMoment("no world loaded", true), moment());
        mc.level = new ClientLevel();
        mc.gui.setScreen(new LevelLoadingScreen());
        // In a world the terrain loading screen comes next. A pause screen with its option off
        // falls through to the unfocused window.
        assertEquals(new SafeMoment("loading terrain", false), moment());
        mc.gui.setScreen(new PauseScreen());
        assertEquals(new SafeMoment("window unfocused", false), moment());
        config.cleanupOnPauseMenu = true;
        assertEquals(new SafeMoment("pause menu", false), moment());
        mc.gui.setScreen(null);
        // A paused game with no pause screen still counts as the pause menu.
        mc.paused = true;
        assertEquals(new SafeMoment("pause menu", false), moment());
        mc.paused = false;
        config.cleanupWhenUnfocused = false;
        // With unfocused cleanup off and nothing else matching, there is no safe moment.
        assertNull(moment());
        // Without a config both options count as on.
        MemoryFreezeFix.CONFIG = null;
        assertEquals(new SafeMoment("window unfocused", false), moment());
        mc.windowActive = true;
        assertNull(moment());
    }
}
