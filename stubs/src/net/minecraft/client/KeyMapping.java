// Stand-in for a key binding: it counts presses until the game consumes them.
package net.minecraft.client;

import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private final String name;
    private final int keyCode;
    private final AtomicInteger clickCount = new AtomicInteger();

    /**
     * The input type and category are ignored here; the game's KeyMapping keeps both.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public boolean isUnbound() {
        return keyCode == InputConstants.UNKNOWN.getValue();
    }

    /** One press of the key. */
    public void click() {
        clickCount.incrementAndGet();
    }

    public boolean consumeClick() {
        return clickCount.getAndUpdate(count -> Math.max(0, count - 1)) > 0;
    }
}
