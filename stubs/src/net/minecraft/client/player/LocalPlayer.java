// Stand-in for the client's own player; the mod only checks that there is one.
package net.minecraft.client.player;

public class LocalPlayer {
}
