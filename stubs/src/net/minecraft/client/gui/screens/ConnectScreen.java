// Stand-in for the screen that joins a server; every address answers here, so the join succeeds.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen extends Screen {
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transferState) {
        minecraft.gui.setScreen(new ConnectScreen());
        System.out.println("[game] connecting to " + address);
        minecraft.enterWorld(null, data);
    }
}
