// Stand-in for NeoForge's RegisterGuiLayersEvent: lets a mod add HUD layers.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final LayeredDraw layers;

    public RegisterGuiLayersEvent(LayeredDraw layers) {
        this.layers = layers;
    }

    public void registerAboveAll(Identifier id, LayeredDraw.Layer layer) {
        layers.add(id, layer);
    }
}
