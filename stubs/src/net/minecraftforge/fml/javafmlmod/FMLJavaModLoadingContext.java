// Stand-in for the loading context Forge hands to a mod's constructor; this mod reads nothing from it.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
