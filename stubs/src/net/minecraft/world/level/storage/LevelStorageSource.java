// Stand-in for Minecraft's world saves: the names of the singleplayer worlds on disk.
package net.minecraft.world.level.storage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LevelStorageSource {
    public final Set<String> worlds = ConcurrentHashMap.newKeySet();

    public boolean levelExists(String name) {
        return worlds.contains(name);
    }
}
