// Stand-in for the game's LevelLoadingScreen.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends Screen {
}
