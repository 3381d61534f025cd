/*
 * Starts the memory watchdog on the client and connects it to the game. Initialization resolves
 * the shared config the same way the config screen does, starts the watchdog, and gives it a chat
 * notifier and a safe-moment source. It then registers the HUD element, three unbound keys, a
 * per-tick handler and the memoryfreeze command tree. Each tick samples the game state for
 * ClientSafeMoment and drains the queued key presses. Trim, deep clean and diagnose run on
 * short-lived daemon threads and return a string that sendChatMessage delivers back on the client
 * thread; status, advice, reset, reload and hud run inline.
 */
package com.garrerio.client;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Starts the watchdog and registers HUD, keybinds and client commands.
 */
public class MemoryFreezeFixClient implements ClientModInitializer {

    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("garrerio", "garrerio"));

    /**
     * Assigned once during client init, before the tick handler that reads them can run.
     */
    private static KeyMapping deepCleanKey;
    private static KeyMapping fullResetKey;
    private static KeyMapping diagnoseKey;

    @Override
    public void onInitializeClient() {
        // Whichever of this initializer or the config screen runs first loads the config, and both
        // then share the instance.
        GarreRioConfig config = MemoryFreezeFix.CONFIG != null ? MemoryFreezeFix.CONFIG : GarreRioConfig.load();
        MemoryFreezeFix.CONFIG = config;

        // The watchdog has to exist before any key or command calls getInstance, and those are
        // only registered after this line.
        MemoryWatchdog watchdog = MemoryWatchdog.start(config);
        watchdog.setNotifier(MemoryFreezeFixClient::sendChatMessage);
        // The watchdog reads this provider, which returns what ClientSafeMoment.update recorded on
        // the client thread.
        watchdog.setClientSafeMomentProvider(ClientSafeMoment::current);

        // Attaching the element before vanilla chat controls where it sits in the HUD draw order.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("garrerio", "memory_hud"),
                MemoryHud::render
        );

        // UNKNOWN leaves each key unbound until the player assigns it in the controls menu.
        deepCleanKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garrerio.deepclean", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        fullResetKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garrerio.fullreset", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));
        diagnoseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garrerio.diagnose", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Sample the game state on the client thread.
            ClientSafeMoment.update(client);

            // consumeClick reports one queued press per call, so the while loop runs one action
            // per press; two presses in a tick start two deep cleans.
            while (deepCleanKey.consumeClick()) {
                runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDeepClean());
            }
            while (fullResetKey.consumeClick()) {
                // Unlike the other two keys, the reset runs inline on the client thread and its
                // returned text goes straight to chat.
                sendChatMessage(FullResetAction.performFullReset());
            }
            while (diagnoseKey.consumeClick()) {
                runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDiagnose());
            }
        });

        registerClientCommands();
    }

    private static void registerClientCommands() {
        // Every subcommand takes no arguments and returns 1 as its success count.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("memoryfreeze")
                        .then(ClientCommands.literal("status").executes(MemoryFreezeFixClient::status))
                        .then(ClientCommands.literal("advice").executes(MemoryFreezeFixClient::advice))
                        .then(ClientCommands.literal("trim").executes(MemoryFreezeFixClient::trim))
                        .then(ClientCommands.literal("deepclean").executes(MemoryFreezeFixClient::deepClean))
                        .then(ClientCommands.literal("diagnose").executes(MemoryFreezeFixClient::diagnose))
                        .then(ClientCommands.literal("reset").executes(MemoryFreezeFixClient::fullReset))
                        .then(ClientCommands.literal("reload").executes(MemoryFreezeFixClient::reload))
                        .then(ClientCommands.literal("hud").executes(MemoryFreezeFixClient::toggleHud))
        ));
    }

    private static int status(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal(MemoryWatchdog.getInstance().getStatusReport()));
        return 1;
    }

    private static int advice(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal(MemoryWatchdog.getInstance().getAdviceReport()));
        return 1;
    }

    private static int trim(CommandContext<FabricClientCommandSource> ctx) {
        runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualTrim());
        return 1;
    }

    private static int deepClean(CommandContext<FabricClientCommandSource> ctx) {
        // The notice is sent first so it reaches chat before the pause the deep clean can cause.
        ctx.getSource().sendFeedback(Component.literal("Running deep clean, the game may freeze for a moment..."));
        runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDeepClean());
        return 1;
    }

    private static int fullReset(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal(FullResetAction.performFullReset()));
        return 1;
    }

    private static int diagnose(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal("Taking a heap report (this runs a full GC)..."));
        runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDiagnose());
        return 1;
    }

    private static int reload(CommandContext<FabricClientCommandSource> ctx) {
        // Reloading in place keeps the same object, so the watchdog and any open config screen
        // still hold the instance that now carries the new values.
        MemoryFreezeFix.CONFIG.reloadInPlace();
        MemoryWatchdog.getInstance().onConfigReloaded();
        ctx.getSource().sendFeedback(Component.literal("MemoryFreeze Fix config reloaded."));
        return 1;
    }

    private static int toggleHud(CommandContext<FabricClientCommandSource> ctx) {
        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        config.hudEnabled = !config.hudEnabled;
        // The change is saved at once, so the toggle survives a restart without opening the config
        // screen.
        config.save();
        ctx.getSource().sendFeedback(Component.literal("MemoryFreeze Fix HUD " + (config.hudEnabled ? "on" : "off") + "."));
        return 1;
    }

    private static void runAsync(Runnable action) {
        Thread t = new Thread(action, "MemoryFreeze Fix Manual Action");
        // As a daemon, a running action does not keep the JVM alive when the game exits; each call
        // starts its own thread, so actions can overlap.
        t.setDaemon(true);
        t.start();
    }

    private static void runAsyncAndReport(Supplier<String> action) {
        // action.get() runs on the worker thread, and only the resulting text is handed to the
        // client thread.
        runAsync(() -> sendChatMessage(action.get()));
    }

    private static void sendChatMessage(String message) {
        Minecraft client = Minecraft.getInstance();
        // execute moves the chat update onto the client thread; a message is dropped when no
        // player exists at that point.
        client.execute(() -> {
            if (client.player != null) {
                client.gui.hud.getChat().addClientSystemMessage(Component.literal("[MemoryFreeze Fix] " + message));
            }
        });
    }
}
