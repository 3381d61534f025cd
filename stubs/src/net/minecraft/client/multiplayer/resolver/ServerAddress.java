// Stand-in for Minecraft's ServerAddress: host and port of a typed address (default port 25565).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // Not a port: the whole text is the host.
            }
        }
        return new ServerAddress(address, 25565);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
