package com.garrerio;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

/** The {@code /memoryfreeze} command tree. Status and advice are open to everyone; everything else
 * requires the moderator permission. */
public final class GarreRioCommands {

    private GarreRioCommands() {}

    /**
     * Used as a Brigadier requires predicate: a source without the moderator permission neither
     * sees nor runs the guarded node.
     */
    private static boolean isOperator(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }

    /**
     * Only the returned literal is guarded; children attached to it are covered because they can't
     * be reached without it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> operatorOnly(String name) {
        return Commands.<CommandSourceStack>literal(name).requires(GarreRioCommands::isOperator);
    }

    /**
     * Registers the {@code /memoryfreeze} tree.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // status and advice carry no requires, so any source can run them. The guard on the config
        // literal also covers list, get and set, because they are only reachable through it. The
        // set value is a greedy string, so it takes the rest of the line, spaces included.
        dispatcher.register(Commands.<CommandSourceStack>literal("memoryfreeze")

                // read-only lines
                .then(Commands.<CommandSourceStack>literal("status").executes(GarreRioCommands::status))
                .then(Commands.<CommandSourceStack>literal("advice").executes(GarreRioCommands::advice))

                // operator only: trims, deep cleaning, heap analysis, reload, HUD
                .then(operatorOnly("trim").executes(GarreRioCommands::trim))
                .then(operatorOnly("deepclean").executes(GarreRioCommands::deepClean))
                .then(operatorOnly("diagnose").executes(GarreRioCommands::diagnose))
                .then(operatorOnly("reload").executes(GarreRioCommands::reload))
                .then(operatorOnly("hud").executes(GarreRioCommands::toggleHud))

                // config editor: list, get and set
                .then(operatorOnly("config")
                        .then(Commands.<CommandSourceStack>literal("list")
                                .executes(ctx -> reply(ctx, ConfigEditor.list())))
                        .then(Commands.<CommandSourceStack>literal("get")
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests((ctx, b) -> ConfigEditor.suggest(b))
                                        .executes(ctx -> reply(ctx, ConfigEditor.get(
                                                StringArgumentType.getString(ctx, "option"))))))
                        .then(Commands.<CommandSourceStack>literal("set")
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests((ctx, b) -> ConfigEditor.suggest(b))
                                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .executes(ctx -> reply(ctx, ConfigEditor.set(
                                                        StringArgumentType.getString(ctx, "option"),
                                                        StringArgumentType.getString(ctx, "value"))))))))

        );
    }

    /**
     * Sends a feedback line to the command's source.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, String message) {
        // false keeps the line to the sender only. The return of 1 is the success count Brigadier
        // passes back.
        ctx.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    /**
     * Prints the watchdog's status report.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        return reply(ctx, MemoryWatchdog.getInstance().getStatusReport());
    }

    /**
     * Prints the watchdog's advice report.
     */
    private static int advice(CommandContext<CommandSourceStack> ctx) {
        return reply(ctx, MemoryWatchdog.getInstance().getAdviceReport());
    }

    /**
     * Runs a manual trim and broadcasts the result.
     */
    private static int trim(CommandContext<CommandSourceStack> ctx) {
        String result = MemoryWatchdog.getInstance().manualTrim();
        // true also broadcasts the result to other operators, since a trim affects the whole
        // server.
        ctx.getSource().sendSuccess(() -> Component.literal(result), true);
        return 1;
    }

    /**
     * Runs a manual deep-clean and broadcasts the result.
     */
    private static int deepClean(CommandContext<CommandSourceStack> ctx) {
        String result = MemoryWatchdog.getInstance().manualDeepClean();
        ctx.getSource().sendSuccess(() -> Component.literal(result), true);
        return 1;
    }

    /**
     * Takes a heap report (running a full GC) and broadcasts its summary.
     */
    private static int diagnose(CommandContext<CommandSourceStack> ctx) {
        // Sent before manualDiagnose so the sender is told a full GC is starting before the stall
        // and the result.
        ctx.getSource().sendSuccess(
                () -> Component.literal("Taking a heap report (this runs a full GC)..."), true);
        String result = MemoryWatchdog.getInstance().manualDiagnose();
        ctx.getSource().sendSuccess(() -> Component.literal(result), true);
        return 1;
    }

    /**
     * Reloads the config file in place and notifies the watchdog.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Order matters: the config must hold the new values before the watchdog is told to pick
        // them up.
        MemoryFreezeFix.CONFIG.reloadInPlace();
        MemoryWatchdog.getInstance().onConfigReloaded();
        ctx.getSource().sendSuccess(() -> Component.literal("MemoryFreeze Fix config reloaded."), true);
        return 1;
    }

    /**
     * Toggles the memory HUD overlay on or off and persists the new value.
     */
    private static int toggleHud(CommandContext<CommandSourceStack> ctx) {
        GarreRioConfig config = MemoryFreezeFix.CONFIG;
        // Saved straight away so a later reload, which reads the file, keeps the toggled value.
        config.hudEnabled = !config.hudEnabled;
        config.save();
        String state = config.hudEnabled ? "on" : "off";
        ctx.getSource().sendSuccess(() -> Component.literal("MemoryFreeze Fix HUD " + state + "."), false);
        return 1;
    }
}
