// Stand-in for Forge's FMLPaths: the config folder is "config" in the working directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return Paths.get(folder).toAbsolutePath();
    }
}
