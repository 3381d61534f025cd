// Stand-in for the loading overlay drawn over everything while resources load.
package net.minecraft.client.gui.screens;

public class Overlay {
}
