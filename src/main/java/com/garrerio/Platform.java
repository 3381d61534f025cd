package com.garrerio;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge-specific supply: config directory and mod-jar index.
 */
final class Platform {

    private Platform() {
    }

    /** The loader's config directory. */
    static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * Index of jar path -&gt; display label covering every loaded mod, with Minecraft itself labelled
     * by its version.
     */
    static Map<Path, String> modIndex() {
        // Keys are absolute, normalised paths, so lookups must normalise the same way to match.
        Map<Path, String> index = new HashMap<>();
        try {
            ModList.getMods().forEach(info -> {
                // Per-entry catch: one failing mod is skipped and indexing continues with the
                // rest.
                try {
                    Path path = ModJar.pathOf(info);
                    if (path == null) {
                        return;
                    }
                    String id = info.getModId();
                    // For example, id "minecraft" gives "Minecraft " plus its version, and id
                    // "foo" gives "mod: foo".
                    String label = "minecraft".equals(id) ? "Minecraft " + info.getVersion() : "mod: " + id;
                    // Mods sharing one jar share a key, so the last one iterated supplies that
                    // jar's label.
                    index.put(path.toAbsolutePath().normalize(), label);
                } catch (Throwable ignored) {
                    // A malformed mod entry must not sink the whole index.
                }
            });
        } catch (Throwable t) {
            // ModList unavailable: return whatever was indexed.
            MemoryFreezeFix.LOGGER.debug("Could not index mod jars for the heap report", t);
        }
        return index;
    }
}
