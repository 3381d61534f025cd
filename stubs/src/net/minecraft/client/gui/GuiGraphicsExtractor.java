// Stand-in for the HUD drawing surface: no renderer, it keeps each line of text drawn with its colour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Background boxes are not drawn here.
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(String.format(Locale.ROOT, "#%08X %s", color, text));
    }
}
