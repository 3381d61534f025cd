// Stand-in for opening a singleplayer world from its save.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Unlike the game, no save is read: a world exists only if its name is listed.
     */
    public void openWorld(String levelName, Runnable onFail) {
        if (!minecraft.getLevelSource().levelExists(levelName)) {
            onFail.run();
            return;
        }
        minecraft.enterWorld(new IntegratedServer(levelName), null);
        System.out.println("[game] opened world \"" + levelName + "\"");
    }
}
