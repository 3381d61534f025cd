// Stand-in for the game's input constants: key types and the "no key" value.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM }

    public record Key(Type type, int getValue) {
    }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }
}
