// Stand-in for Fabric's HUD element registry. The vanilla elements are not drawn here, so an element
// attached before one of them is drawn in the order of registration.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    @FunctionalInterface
    public interface HudElement {
        void render(GuiGraphicsExtractor graphics);
    }

    private static final List<HudElement> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    public static void render(GuiGraphicsExtractor graphics) {
        ELEMENTS.forEach(element -> element.render(graphics));
    }
}
