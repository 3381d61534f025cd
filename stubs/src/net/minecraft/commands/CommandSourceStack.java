// Stand-in for Minecraft's CommandSourceStack: who runs a command, what they may do, and where the
// feedback goes.
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final Supplier<PermissionSet> permissions;
    /** Receives each feedback line and whether it is also broadcast to operators. */
    private final BiConsumer<Component, Boolean> output;

    public CommandSourceStack(Supplier<PermissionSet> permissions, BiConsumer<Component, Boolean> output) {
        this.permissions = permissions;
        this.output = output;
    }

    public PermissionSet permissions() {
        return permissions.get();
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get(), broadcastToOps);
    }
}
