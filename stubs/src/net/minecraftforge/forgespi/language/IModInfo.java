// Stand-in for Forge's IModInfo: a loaded mod, and the file it was loaded from.
package net.minecraftforge.forgespi.language;

import java.nio.file.Path;

public interface IModInfo {
    String getModId();

    String getVersion();

    IModFileInfo getOwningFile();

    interface IModFileInfo {
        IModFile getFile();
    }

    interface IModFile {
        Path getFilePath();
    }

    /**
     * Not in Forge's interface: builds a mod info whose file info returns the given path.
     */
    static IModInfo of(String modId, String version, Path file) {
        IModFile modFile = () -> file;
        IModFileInfo fileInfo = () -> modFile;
        return new IModInfo() {
            public String getModId() {
                return modId;
            }

            public String getVersion() {
                return version;
            }

            public IModFileInfo getOwningFile() {
                return fileInfo;
            }
        };
    }
}
