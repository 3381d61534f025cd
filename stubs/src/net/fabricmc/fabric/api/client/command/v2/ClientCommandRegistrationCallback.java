// Stand-in for Fabric's client command registration callback.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(handlers -> (dispatcher, registryAccess) ->
            handlers.forEach(handler -> handler.register(dispatcher, registryAccess)));

    /**
     * Fabric types this a CommandBuildContext; here plain Object.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
