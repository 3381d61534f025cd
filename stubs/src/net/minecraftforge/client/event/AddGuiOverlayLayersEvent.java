// Stand-in for Forge's event that lets a mod add HUD layers.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.LayeredDraw;

public class AddGuiOverlayLayersEvent {
    private final LayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(LayeredDraw layeredDraw) {
        this.layeredDraw = layeredDraw;
    }

    public LayeredDraw getLayeredDraw() {
        return layeredDraw;
    }
}
