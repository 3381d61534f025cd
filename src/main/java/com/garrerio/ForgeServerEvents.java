/*
 * Connects server lifecycle events to the mod: command registration hands the dispatcher to
 * GarreRioCommands, server start stores the running server in MemoryFreezeFix, and server stop
 * resets it to null so later reads see no server.
 */
package com.garrerio;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static handlers on the Forge event bus for mod id "garrerio".
 */
@Mod.EventBusSubscriber(modid = "garrerio")
public final class ForgeServerEvents {
    private ForgeServerEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        GarreRioCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MemoryFreezeFix.setServer(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MemoryFreezeFix.setServer(null);
    }
}
