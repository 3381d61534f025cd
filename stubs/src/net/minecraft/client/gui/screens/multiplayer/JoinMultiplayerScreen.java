// Stand-in for the server list screen.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;

public class JoinMultiplayerScreen extends Screen {
    public final Screen parent;

    public JoinMultiplayerScreen(Screen parent) {
        this.parent = parent;
    }
}
