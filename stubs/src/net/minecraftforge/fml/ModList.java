// Stand-in for Forge's ModList: the loaded mods, filled in by the host that plays the loader.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final List<IModInfo> MODS = new CopyOnWriteArrayList<>();

    private ModList() {
    }

    public static List<IModInfo> getMods() {
        return MODS;
    }
}
