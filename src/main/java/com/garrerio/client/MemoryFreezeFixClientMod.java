/*
 * Client-only entry point: the constructor prepares ClientActions, then registers listeners that
 * pass key mappings, client commands and per-tick work to ClientActions, and HUD drawing to
 * MemoryHud. Key mappings and the GUI layer are registered on the mod event bus, while commands
 * and ticks go through the game-wide NeoForge bus. The config screen factory is registered only
 * when cloth_config is loaded.
 */
package com.garrerio.client;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Because dist is CLIENT, this class is not constructed on a dedicated server.
 */
@Mod(value = "garrerio", dist = Dist.CLIENT)
public class MemoryFreezeFixClientMod {

    public MemoryFreezeFixClientMod(IEventBus modEventBus, ModContainer container) {
        // Runs before any listener is registered, so it comes before every handler below.
        ClientActions.init();

        modEventBus.addListener(MemoryFreezeFixClientMod::onRegisterKeys);
        modEventBus.addListener(MemoryFreezeFixClientMod::onRegisterGuiLayers);
        NeoForge.EVENT_BUS.addListener(MemoryFreezeFixClientMod::onRegisterClientCommands);
        NeoForge.EVENT_BUS.addListener(MemoryFreezeFixClientMod::onClientTick);

        // Only expose the config screen if Cloth Config is present, so the mod keeps
        // working without it.
        if (ModList.get().isLoaded("cloth_config")) {
            // ClothConfigScreen is referenced only inside this lambda, which runs only when
            // cloth_config is present.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (modContainer, parent) -> ClothConfigScreen.build(parent));
        }
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // The category is registered before the keys that use it.
        event.registerCategory(ClientActions.CATEGORY);
        ClientActions.registerKeys(event::register);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // The layer is drawn above all other layers; the delta tracker is not used, and the HUD
        // receives only the graphics context.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("garrerio", "memory_hud"),
                (graphics, deltaTracker) -> MemoryHud.render(graphics));
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        ClientActions.registerCommands(event.getDispatcher());
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Runs once at the end of every client tick with the current Minecraft instance.
        ClientActions.onTick(Minecraft.getInstance());
    }
}
