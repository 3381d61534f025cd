// Stand-in for the Minecraft client: the game's state in plain fields, and the game thread that runs
// queued tasks and ends every tick with the loader's tick event.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public volatile boolean paused;
    public volatile boolean windowActive = true;
    public volatile ServerData currentServer;
    public volatile IntegratedServer singleplayerServer;
    public final LevelStorageSource levelSource = new LevelStorageSource();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Joins a singleplayer world (through its integrated server) or a remote server. */
    public void enterWorld(IntegratedServer server, ServerData serverData) {
        singleplayerServer = server;
        currentServer = serverData;
        level = new ClientLevel();
        player = new LocalPlayer();
        paused = false;
        gui.setScreen(null);
    }

    public void disconnectFromWorld(Component reason) {
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
        paused = false;
        gui.setScreen(new TitleScreen());
        System.out.println("[game] left the world: " + reason.getString());
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The game loop: 20 ticks a second, each running the queued tasks, then {@code endOfTick}. */
    public void run(Runnable endOfTick) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Tasks queued while these run wait for the next tick.
                for (int queued = tasks.size(); queued > 0; queued--) {
                    tasks.poll().run();
                }
                endOfTick.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
