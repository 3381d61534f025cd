// Stand-in for Minecraft's permission constants: each permission needs an operator level.
package net.minecraft.server.permissions;

public final class Permissions {
    public record Permission(String name, int level) {
    }

    public static final Permission COMMANDS_MODERATOR = new Permission("commands.moderator", 1);

    private Permissions() {
    }
}
