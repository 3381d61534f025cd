// Stand-in for the permissions a command source holds: its operator level (0 = none, 4 = all).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NONE = new PermissionSet(0);
    public static final PermissionSet ALL = new PermissionSet(4);

    public boolean hasPermission(Permissions.Permission permission) {
        return level >= permission.level();
    }
}
