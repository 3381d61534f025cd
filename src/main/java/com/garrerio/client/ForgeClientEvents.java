/*
 * Forwards four Forge client events: key mapping registration to ClientActions.registerKeys,
 * client command registration to ClientActions.registerCommands, the end of each client tick to
 * ClientActions.onTick, and HUD layer setup to a layer that calls MemoryHud.render.
 */
package com.garrerio.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event-bus wiring, client side. All the actual work lives in
 * {@link ClientActions} and {@link MemoryHud}.
 */
@Mod.EventBusSubscriber(modid = "garrerio", value = Dist.CLIENT)
public final class ForgeClientEvents {

    private ForgeClientEvents() {}

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        ClientActions.registerKeys(event::register);
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        ClientActions.registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // The Post phase fires after the tick's game logic, so the safe-moment state reflects that
        // tick.
        ClientActions.onTick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void onAddHudLayers(AddGuiOverlayLayersEvent event) {
        // The layer is named garrerio:memory_hud. deltaTracker is unused because the HUD only
        // shows sampled values.
        event.getLayeredDraw().add(
                Identifier.fromNamespaceAndPath("garrerio", "memory_hud"),
                (graphics, deltaTracker) -> MemoryHud.render(graphics));
    }
}
