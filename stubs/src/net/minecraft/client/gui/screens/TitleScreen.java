// Stand-in for the game's TitleScreen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
