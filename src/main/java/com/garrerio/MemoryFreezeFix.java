package com.garrerio;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entrypoint: loads the config and starts the memory watchdog.
 */
@Mod(MemoryFreezeFix.MOD_ID)
public class MemoryFreezeFix {
    public static final String MOD_ID = "garrerio";
    public static final Logger LOGGER = LoggerFactory.getLogger("MemoryFreeze Fix");

    /**
     * Loaded once at mod construction.
     */
    public static GarreRioConfig CONFIG;

    /**
     * The current server, if one has been recorded; used to detect when no players are online.
     */
    private static volatile MinecraftServer server;

    /**
     * CONFIG is assigned before the watchdog starts and is passed to it. reloadInPlace later
     * mutates this same instance.
     */
    public MemoryFreezeFix(FMLJavaModLoadingContext context) {
        CONFIG = GarreRioConfig.load();
        MemoryWatchdog watchdog = MemoryWatchdog.start(CONFIG);
        watchdog.setServerSafeMomentProvider(() -> {
            // A server with no players online is a safe moment.
            MinecraftServer s = server;
            // null means no safe moment, including before setServer has recorded a server.
            return (s != null && s.getPlayerCount() == 0)
                    ? new SafeMoment("no players online", false)
                    : null;
        });
        LOGGER.info("MemoryFreeze Fix loaded");
    }

    /**
     * Records the current server.
     */
    static void setServer(MinecraftServer started) {
        server = started;
    }
}
