/*
 * Connects the memory watchdog to the Minecraft client. A one-time setup reuses or loads the
 * shared config, starts the watchdog, sends its notices to chat and lets it read the per-tick
 * safe-moment state. Three key mappings and a /memoryfreeze client command tree trigger the same
 * watchdog and config actions. Trim, deep clean and diagnose run on new daemon threads, and each
 * result string is posted back to the game thread as a chat line. The full reset runs on the
 * calling thread. Key registration and the tick handler both call init first, so whichever runs
 * earlier does the setup.
 */
package com.garrerio.client;

import com.garrerio.ConfigEditor;
import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Client-only behaviour: key bindings, per-tick safe-moment updates, the full
 * reset key, and client commands.
 */
final class ClientActions {

    /**
     * Registered when the class is first loaded. All three key mappings below are filed under this
     * category on the controls screen.
     */
    static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("garrerio", "garrerio"));

    /**
     * Stays null until registerKeys runs. onTick uses that null to skip key handling.
     */
    private static KeyMapping deepCleanKey;
    private static KeyMapping fullResetKey;
    private static KeyMapping diagnoseKey;

    /**
     * Set before any setup work, so a repeat call returns at once even if a later setup step
     * threw.
     */
    private static boolean initialised;

    private ClientActions() {}

    /** Loads config + starts the watchdog and wires it to the client. Called once. */
    static void init() {
        if (initialised) return;
        initialised = true;

        // A config loaded elsewhere is reused, and the result is stored back, so the commands and
        // the HUD read the same object through MemoryFreezeFix.CONFIG.
        GarreRioConfig config = MemoryFreezeFix.CONFIG != null ? MemoryFreezeFix.CONFIG : GarreRioConfig.load();
        MemoryFreezeFix.CONFIG = config;

        // The notifier routes watchdog messages through sendChatMessage, which hops to the game
        // thread. The provider lets the watchdog read whatever the last tick stored in
        // ClientSafeMoment.
        MemoryWatchdog watchdog = MemoryWatchdog.start(config);
        watchdog.setNotifier(ClientActions::sendChatMessage);
        watchdog.setClientSafeMomentProvider(ClientSafeMoment::current);
    }

    /** Registers the key bindings through the given loader callback. */
    static void registerKeys(Consumer<KeyMapping> register) {
        init();
        // InputConstants.UNKNOWN gives no default key, so none of these actions fires until the
        // player binds it.
        deepCleanKey = new KeyMapping("key.garrerio.deepclean", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
        fullResetKey = new KeyMapping("key.garrerio.fullreset", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
        diagnoseKey = new KeyMapping("key.garrerio.diagnose", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
        register.accept(deepCleanKey);
        register.accept(fullResetKey);
        register.accept(diagnoseKey);
    }

    /** Per-client-tick: update the safe-moment state + consume key presses. */
    static void onTick(Minecraft client) {
        // init runs first so that MemoryFreezeFix.CONFIG is set before ClientSafeMoment reads it.
        init();
        ClientSafeMoment.update(client);

        // Ticks can arrive before key registration. The three keys are assigned together, so
        // checking one of them covers all three.
        if (deepCleanKey == null) return;
        // consumeClick yields true once per queued press. Two presses in one tick therefore start
        // two separate background threads.
        while (deepCleanKey.consumeClick()) {
            runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDeepClean());
        }
        while (fullResetKey.consumeClick()) {
            // Runs inline on the tick thread, which is the client game thread FullResetAction
            // requires.
            sendChatMessage(FullResetAction.performFullReset());
        }
        while (diagnoseKey.consumeClick()) {
            runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDiagnose());
        }
    }

    // ---------------------------------------------------------------------
    // Client commands:  /memoryfreeze ...
    // ---------------------------------------------------------------------

    static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each literal below is a subcommand. An executes handler returns the Brigadier success
        // count, and reply always returns 1.
        dispatcher.register(Commands.literal("memoryfreeze")
                .then(Commands.literal("status").executes(ctx -> reply(ctx, MemoryWatchdog.getInstance().getStatusReport())))
                .then(Commands.literal("advice").executes(ctx -> reply(ctx, MemoryWatchdog.getInstance().getAdviceReport())))
                .then(Commands.literal("trim").executes(ctx -> {
                    // The command finishes at once. The trim result arrives later as a chat line
                    // from the worker thread.
                    runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualTrim());
                    return 1;
                }))
                .then(Commands.literal("deepclean").executes(ctx -> {
                    // The notice is sent before the work starts, so the player sees it before any
                    // freeze.
                    reply(ctx, "Running deep clean, the game may freeze for a moment...");
                    runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDeepClean());
                    return 1;
                }))
                .then(Commands.literal("diagnose").executes(ctx -> {
                    reply(ctx, "Taking a heap report (this runs a full GC)...");
                    runAsyncAndReport(() -> MemoryWatchdog.getInstance().manualDiagnose());
                    return 1;
                }))
                .then(Commands.literal("reset").executes(ctx -> reply(ctx, FullResetAction.performFullReset())))
                .then(Commands.literal("reload").executes(ctx -> {
                    // The shared config object is reloaded rather than replaced, and the watchdog
                    // is told only after the new values are in place.
                    MemoryFreezeFix.CONFIG.reloadInPlace();
                    MemoryWatchdog.getInstance().onConfigReloaded();
                    return reply(ctx, "MemoryFreeze Fix config reloaded.");
                }))
                .then(Commands.literal("hud").executes(ctx -> {
                    GarreRioConfig config = MemoryFreezeFix.CONFIG;
                    // The flipped value is saved, so the HUD setting persists. The reply reports
                    // the new state.
                    config.hudEnabled = !config.hudEnabled;
                    config.save();
                    return reply(ctx, "MemoryFreeze Fix HUD " + (config.hudEnabled ? "on" : "off") + ".");
                }))
                .then(Commands.literal("config")
                        .then(Commands.literal("list").executes(ctx -> reply(ctx, ConfigEditor.list())))
                        .then(Commands.literal("get").then(Commands.argument("option", StringArgumentType.word())
                                .suggests((ctx, builder) -> ConfigEditor.suggest(builder))
                                .executes(ctx -> reply(ctx, ConfigEditor.get(StringArgumentType.getString(ctx, "option"))))))
                        .then(Commands.literal("set").then(Commands.argument("option", StringArgumentType.word())
                                .suggests((ctx, builder) -> ConfigEditor.suggest(builder))
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> reply(ctx, ConfigEditor.set(
                                                StringArgumentType.getString(ctx, "option"),
                                                StringArgumentType.getString(ctx, "value"))))))))
        );
    }

    private static int reply(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static void runAsync(Runnable action) {
        // A fresh daemon thread per call means a long action cannot keep the JVM alive on exit.
        // Repeated calls run concurrently.
        Thread t = new Thread(action, "MemoryFreeze Fix Manual Action");
        t.setDaemon(true);
        t.start();
    }

    private static void runAsyncAndReport(Supplier<String> action) {
        // The supplier runs on the worker thread. Only its result string is handed back through
        // sendChatMessage.
        runAsync(() -> sendChatMessage(action.get()));
    }

    /** Sends a chat line to the local player. Also used as the watchdog notifier. */
    static void sendChatMessage(String message) {
        // execute queues the work on the game thread, so watchdog and worker threads can call this
        // method. The player check runs at that later point, so a message arriving after leaving a
        // world is dropped.
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.player != null) {
                client.gui.hud.getChat()
                        .addClientSystemMessage(Component.literal("[MemoryFreeze Fix] " + message));
            }
        });
    }
}
