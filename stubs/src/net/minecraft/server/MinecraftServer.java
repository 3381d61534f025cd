// Stand-in for Minecraft's server: only the player count that this mod reads.
package net.minecraft.server;

public class MinecraftServer {
    public volatile int playerCount;

    public int getPlayerCount() {
        return playerCount;
    }
}
