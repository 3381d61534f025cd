// Stand-in for the HUD's layer list: layers are drawn in the order they were added.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }

    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

    public LayeredDraw add(Identifier id, Layer layer) {
        layers.put(id, layer);
        return this;
    }

    public void render(GuiGraphicsExtractor graphics, float partialTick) {
        layers.values().forEach(layer -> layer.render(graphics, partialTick));
    }
}
