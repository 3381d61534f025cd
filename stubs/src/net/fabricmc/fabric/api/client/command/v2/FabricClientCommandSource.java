// Stand-in for the source of a Fabric client command: its feedback goes to the chat.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    private final Consumer<Component> feedback;

    public FabricClientCommandSource(Consumer<Component> feedback) {
        this.feedback = feedback;
    }

    public void sendFeedback(Component message) {
        feedback.accept(message);
    }
}
