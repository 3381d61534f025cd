package com.garrerio;

import java.nio.file.Path;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Resolves the file a Forge mod was loaded from.
 */
final class ModJar {

    private ModJar() {
    }

    /** The path of the file that owns the mod. */
    static Path pathOf(IModInfo info) {
        // The result may be null; Platform.modIndex skips such entries.
        return info.getOwningFile().getFile().getFilePath();
    }
}
