package com.garrerio.client;

import com.garrerio.MemoryWatchdog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;

/**
 * The "nuclear" option: leave the current world and join it again. On a
 * single-player world this is a local quit plus a reopen; on a server it is a
 * disconnect plus a reconnect to the same address.
 */
public final class FullResetAction {

    private FullResetAction() {}

    /**
     * Performs the reset. Must be called on the client game thread. Returns a
     * chat line describing what happened.
     */
    public static String performFullReset() {
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            return "You are not in a world.";
        }

        // The level name and server entry are read before disconnecting, while the integrated
        // server and current server still describe the world being left.
        boolean localServer = mc.isLocalServer();
        String levelName = null;
        ServerData serverData = null;

        if (localServer) {
            IntegratedServer server = mc.getSingleplayerServer();
            if (server != null) {
                levelName = server.getWorldData().getLevelName();
            }
        } else {
            serverData = mc.getCurrentServer();
        }

        // Leave the current world or server.
        mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);

        MemoryWatchdog watchdog = MemoryWatchdog.getInstance();
        // Null if the watchdog was never started.
        if (watchdog != null) {
            watchdog.cleanupAfterDisconnect();
        }

        if (localServer) {
            // The world may no longer exist. The callback passed to openWorld puts up the title
            // screen.
            if (levelName != null && mc.getLevelSource().levelExists(levelName)) {
                mc.createWorldOpenFlows().openWorld(levelName, () -> mc.gui.setScreen(new TitleScreen()));
                return "Rejoining \"" + levelName + "\"...";
            }
            return "Disconnected, but the world couldn't be found again. Pick it from the world list.";
        }

        if (serverData != null) {
            // The server list, with the title screen as its parent, is the screen to return to
            // from the connect screen.
            ConnectScreen.startConnecting(
                    new JoinMultiplayerScreen(new TitleScreen()),
                    mc,
                    ServerAddress.parseString(serverData.ip),
                    serverData,
                    false,
                    null);
            return "Reconnecting to " + serverData.ip + "...";
        }

        // Reached when a remote session had no current server entry to reconnect to.
        return "Disconnected, but the server couldn't be found again. Reconnect from the server list.";
    }
}
