// Example host, not part of the mod: it plays the loader's and the game's part for one entry of the
// mod (forge-server, forge-client, neoforge-client or fabric-client) and takes typed lines from
// standard input. It holds none of the mod's logic: every line runs through the mod's own classes.
package examplehost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import com.garrerio.ForgeServerEvents;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.client.ForgeClientEvents;
import com.garrerio.client.GarreRioModMenuIntegration;
import com.garrerio.client.MemoryFreezeFixClient;
import com.garrerio.client.MemoryFreezeFixClientMod;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntry;
import me.shedaniel.clothconfig2.api.ConfigScreen;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.forgespi.language.IModInfo;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public final class Host {
    private static final String HELP = """
            Typed lines:
              /memoryfreeze ...         runs a command (suggest /memoryfreeze ... lists completions)
              players N | op on|off     forge-server: players online; the console as moderator or not
              key deepclean|fullreset|diagnose, hud, config, set LABEL = VALUE, save, cancel
              screen pause|title|loading|none, overlay on|off, focus on|off
              world NAME, delete NAME, connect HOST, leave
              wait SECONDS, quit""";

    public final Minecraft minecraft = Minecraft.getInstance();
    public MinecraftServer server;
    private final String mode;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final LayeredDraw layers = new LayeredDraw();
    private volatile boolean operator = true;
    private CommandLine<?> commands;
    private Consumer<GuiGraphicsExtractor> hud;
    private UnaryOperator<Screen> configScreens;
    private ConfigScreen configScreen;
    private Runnable endOfTick;
    private Runnable onQuit = () -> { };
    private Thread gameThread;

    /** A dispatcher and the source that typed commands run as. */
    private record CommandLine<S>(CommandDispatcher<S> dispatcher, S source) {
        int execute(String line) throws CommandSyntaxException {
            return dispatcher.execute(line, source);
        }

        List<String> suggest(String line) {
            return dispatcher.getCompletionSuggestions(line, source).join().getList();
        }
    }

    private Host(String mode) {
        this.mode = mode;
    }

    public static void main(String[] args) throws IOException {
        Host host = start(args.length > 0 ? args[0] : "");
        host.print("Example host started as " + host.mode + ". " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            host.type(line);
        }
        host.quit();
    }

    /** Loads the mod the way the named loader does. */
    public static Host start(String mode) {
        Host host = new Host(mode);
        // The loader's list of mods and the files they were loaded from.
        ModList.getMods().add(IModInfo.of("minecraft", "(stand-in)", codeSource(Minecraft.class)));
        ModList.getMods().add(IModInfo.of(MemoryFreezeFix.MOD_ID, "1.0.0", codeSource(MemoryFreezeFix.class)));
        switch (mode) {
            case "forge-server" -> host.forgeServer();
            case "forge-client" -> host.forgeClient();
            case "neoforge-client" -> host.neoForgeClient();
            case "fabric-client" -> host.fabricClient();
            default -> throw new IllegalArgumentException(
                    "Name the entry: forge-server, forge-client, neoforge-client or fabric-client");
        }
        if (host.endOfTick != null) {
            host.minecraft.gui.setScreen(new TitleScreen());
            Runnable tick = host.endOfTick;
            // The game runs its loop on its own main thread named "Render thread"; here it is a
            // daemon thread beside the one that types lines, so the JVM can exit without stopping
            // it.
            host.gameThread = new Thread(() -> host.minecraft.run(tick), "Render thread");
            host.gameThread.setDaemon(true);
            host.gameThread.start();
        }
        return host;
    }

    private void forgeServer() {
        new MemoryFreezeFix(new FMLJavaModLoadingContext());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        post(ForgeServerEvents.class, new RegisterCommandsEvent(dispatcher));
        server = new MinecraftServer();
        post(ForgeServerEvents.class, new ServerStartedEvent(server));
        onQuit = () -> post(ForgeServerEvents.class, new ServerStoppedEvent(server));
        commands = new CommandLine<>(dispatcher,
                new CommandSourceStack(() -> operator ? PermissionSet.ALL : PermissionSet.NONE, this::feedback));
    }

    private void forgeClient() {
        new MemoryFreezeFix(new FMLJavaModLoadingContext());
        var keyEvent = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
        post(ForgeClientEvents.class, keyEvent);
        keys.addAll(keyEvent.mappings);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        post(ForgeClientEvents.class, new net.minecraftforge.client.event.RegisterClientCommandsEvent(dispatcher));
        post(ForgeClientEvents.class, new AddGuiOverlayLayersEvent(layers));
        commands = new CommandLine<>(dispatcher, clientSource());
        endOfTick = () -> post(ForgeClientEvents.class, new TickEvent.ClientTickEvent.Post());
        // The partial tick is fixed at 1f here, while the game passes the fraction of the current
        // tick for each frame; the NeoForge HUD below does the same.
        hud = graphics -> layers.render(graphics, 1f);
    }

    private void neoForgeClient() {
        net.neoforged.fml.ModList.get().add(MemoryFreezeFix.MOD_ID);
        net.neoforged.fml.ModList.get().add("cloth_config");
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        new MemoryFreezeFixClientMod(modBus, container);
        keys.addAll(modBus.post(new RegisterKeyMappingsEvent()).mappings);
        modBus.post(new RegisterGuiLayersEvent(layers));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        commands = new CommandLine<>(dispatcher, clientSource());
        endOfTick = () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        hud = graphics -> layers.render(graphics, 1f);
        configScreens = parent -> container.getCustomExtension(IConfigScreenFactory.class)
                .map(factory -> factory.createScreen(container, parent)).orElse(null);
    }

    private void fabricClient() {
        new MemoryFreezeFixClient().onInitializeClient();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // The second argument is null here, while Fabric passes a CommandRegistryAccess for
        // building registry-backed arguments.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        keys.addAll(KeyMappingHelper.REGISTERED);
        commands = new CommandLine<>(dispatcher, new FabricClientCommandSource(message -> feedback(message, false)));
        endOfTick = () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        hud = HudElementRegistry::render;
        configScreens = parent -> new GarreRioModMenuIntegration().getModConfigScreenFactory().create(parent);
    }

    private CommandSourceStack clientSource() {
        return new CommandSourceStack(() -> PermissionSet.NONE, this::feedback);
    }

    /** Hands an event to the @SubscribeEvent methods of a Forge event-bus subscriber. */
    private static void post(Class<?> subscriber, Object event) {
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Path codeSource(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one typed line, on the game thread in the client modes, and returns what it printed.
     * Chat lines that arrive later are printed as they come.
     */
    public String type(String line) {
        int from = output.size();
        // The rest of a suggest line keeps its trailing space: it asks for the next word.
        String[] words = line.strip().split("\\s+", 2);
        String arg = words.length < 2 ? "" : words[0].equals("suggest")
                ? line.stripLeading().substring(words[0].length()).stripLeading() : words[1];
        if (words[0].equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(arg) * 1000));
            } catch (NumberFormatException e) {
                print("[error] wait SECONDS");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (gameThread == null) {
            handle(line.trim(), words[0], arg);
        } else {
            CompletableFuture<Void> done = new CompletableFuture<>();
            minecraft.execute(() -> {
                try {
                    handle(line.trim(), words[0], arg);
                } finally {
                    done.complete(null);
                }
            });
            done.join();
        }
        return String.join("\n", output.subList(from, output.size()));
    }

    private void handle(String line, String word, String arg) {
        try {
            if (line.startsWith("/")) {
                commands.execute(line.substring(1));
            } else if (word.isEmpty() || word.equals("help")) {
                print(HELP);
            } else if (word.equals("suggest")) {
                print("[suggest] " + commands.suggest(arg.startsWith("/") ? arg.substring(1) : arg));
            } else if (server != null) {
                serverInput(word, arg);
            } else {
                clientInput(word, arg);
            }
        } catch (CommandSyntaxException | IllegalArgumentException | IndexOutOfBoundsException e) {
            print("[error] " + e.getMessage());
        }
    }

    private void serverInput(String word, String arg) {
        switch (word) {
            case "players" -> server.playerCount = Integer.parseInt(arg);
            case "op" -> operator = arg.equals("on");
            default -> throw new IllegalArgumentException("Not an input of " + mode + ": " + word);
        }
    }

    private void clientInput(String word, String arg) {
        switch (word) {
            case "key" -> press(arg);
            case "hud" -> drawHud();
            case "screen" -> {
                minecraft.gui.setScreen(switch (arg) {
                    case "pause" -> new PauseScreen();
                    case "title" -> new TitleScreen();
                    case "loading" -> new LevelLoadingScreen();
                    case "none" -> null;
                    default -> throw new IllegalArgumentException("screen pause|title|loading|none");
                });
                // The pause menu pauses a singleplayer game only.
                minecraft.paused = arg.equals("pause") && minecraft.isLocalServer();
            }
            case "overlay" -> minecraft.gui.setOverlay(onOff(arg) ? new Overlay() : null);
            case "focus" -> minecraft.windowActive = onOff(arg);
            case "world" -> {
                minecraft.getLevelSource().worlds.add(arg);
                minecraft.createWorldOpenFlows().openWorld(arg, () -> print("[game] could not open " + arg));
            }
            case "delete" -> minecraft.getLevelSource().worlds.remove(arg);
            case "connect" -> ConnectScreen.startConnecting(new TitleScreen(), minecraft,
                    ServerAddress.parseString(arg), new ServerData(arg), false, null);
            case "leave" -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
            case "config" -> openConfig();
            case "set" -> editConfig(arg);
            case "save", "cancel" -> closeConfig(word.equals("save"));
            default -> throw new IllegalArgumentException("Not an input of " + mode + ": " + word);
        }
    }

    private static boolean onOff(String arg) {
        if (!arg.equals("on") && !arg.equals("off")) {
            throw new IllegalArgumentException("on or off");
        }
        return arg.equals("on");
    }

    private void press(String name) {
        for (KeyMapping key : keys) {
            if (key.getName().equals("key.garrerio." + name)) {
                key.click();
                print("[keys] pressed " + key.getName() + (key.isUnbound() ? " (not bound to a key yet)" : ""));
                return;
            }
        }
        throw new IllegalArgumentException("No key mapping key.garrerio." + name);
    }

    private void drawHud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        hud.accept(graphics);
        print(graphics.drawn.isEmpty() ? "[hud] (nothing drawn)" : "[hud] " + String.join("\n[hud] ", graphics.drawn));
    }

    private void openConfig() {
        Screen screen = configScreens == null ? null : configScreens.apply(minecraft.gui.screen());
        if (!(screen instanceof ConfigScreen opened)) {
            print("[config] " + mode + " offers no config screen for " + MemoryFreezeFix.MOD_ID + ".");
            return;
        }
        configScreen = opened;
        minecraft.gui.setScreen(opened);
        StringBuilder text = new StringBuilder("[config] " + opened.title.getString());
        for (ConfigCategory category : opened.categories) {
            text.append("\n  ").append(category.name.getString());
            category.entries.forEach(entry -> text.append("\n    ").append(entry));
        }
        print(text.toString());
    }

    private void editConfig(String arg) {
        int eq = arg.indexOf('=');
        ConfigEntry<?> entry = configScreen == null || eq < 0 ? null : configScreen.find(arg.substring(0, eq).trim());
        if (entry == null) {
            throw new IllegalArgumentException("Open the config screen and name one of its entries: set LABEL = VALUE");
        }
        String refused = entry.setValue(arg.substring(eq + 1));
        print("[config] " + (refused != null ? refused : entry.getLabel().getString() + " = " + entry.getValue()));
    }

    private void closeConfig(boolean save) {
        if (configScreen == null) {
            throw new IllegalArgumentException("No config screen is open");
        }
        if (save) {
            configScreen.save();
        }
        minecraft.gui.setScreen(configScreen.parent);
        configScreen = null;
        print("[config] " + (save ? "saved" : "closed without saving"));
    }

    /**
     * broadcastToOps is ignored: the message only reaches this host's output, while the game's
     * command source can also pass such feedback on to other operators when the flag is set.
     */
    private void feedback(Component message, boolean broadcastToOps) {
        print("[feedback] " + message.getString());
    }

    private void print(String text) {
        output.add(text);
        System.out.println(text);
    }

    public void quit() {
        onQuit.run();
        if (gameThread != null) {
            gameThread.interrupt();
        }
    }
}
