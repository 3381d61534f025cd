// Stand-in for what the client shows: the open screen, a loading overlay, and the chat, whose lines
// are printed to standard output.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private volatile Screen screen;
    private volatile Overlay overlay;
    public final Hud hud = new Hud();

    public Screen screen() {
        return screen;
    }

    /**
     * Only stores the screen; the game's setScreen also closes the old screen and initialises the
     * new one.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public static final class Hud {
        private final Chat chat = new Chat();

        public Chat getChat() {
            return chat;
        }
    }

    public static final class Chat {
        public final List<String> lines = new CopyOnWriteArrayList<>();

        public void addClientSystemMessage(Component message) {
            lines.add(message.getString());
            System.out.println("[chat] " + message.getString());
        }
    }
}
