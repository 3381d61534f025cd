/*
 * Builds the Cloth Config settings screen for the mod's shared GarreRioConfig, split into the
 * Automatic Cleanup, Health and General categories. Each entry starts from the config's current
 * field value and writes back through its save consumer, so editing a control changes nothing
 * until the user saves. After the consumers have written their fields, Cloth Config runs the
 * saving runnable, which sanitizes and persists the config and then tells a running MemoryWatchdog
 * to reload. The config object is shared through MemoryFreezeFix.CONFIG, so the screen edits the
 * same instance the rest of the mod reads.
 */
package com.garrerio.client;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Builds the config screen with Cloth Config.
 *
 * <p>Loaded only when cloth-config is installed (see
 * {@link MemoryFreezeFixClientMod}), so nothing here may be
 * referenced from code paths that also run without it.</p>
 */
final class ClothConfigScreen {

    /**
     * Only the static build method is used, so instances are never needed.
     */
    private ClothConfigScreen() {}

    /**
     * Returns a new screen on every call; parent is the screen Cloth Config goes back to when this
     * one closes.
     */
    static Screen build(Screen parent) {
        // Reuses the config that is already loaded, or reads it from disk if none has been loaded
        // yet.
        GarreRioConfig config = MemoryFreezeFix.CONFIG != null ? MemoryFreezeFix.CONFIG : GarreRioConfig.load();
        // Storing the instance back means every save consumer below writes to the object that
        // other code reads through MemoryFreezeFix.CONFIG, not to a private copy that would be
        // thrown away.
        MemoryFreezeFix.CONFIG = config;

        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.literal("MemoryFreeze Fix"))
                .setSavingRunnable(() -> {
                    // Sanitizing runs before saving, so the file on disk holds the sanitized state
                    // rather than the raw values from the entries.
                    config.sanitize();
                    config.save();
                    // Let the running watchdog pick up the new settings.
                    MemoryWatchdog watchdog = MemoryWatchdog.getInstance();
                    // getInstance can return null, and in that case the notification is skipped;
                    // the new values are still saved and held in the shared config.
                    if (watchdog != null) {
                        watchdog.onConfigReloaded();
                    }
                });
        // One entry builder is shared by all three categories.
        ConfigEntryBuilder entry = builder.entryBuilder();

        // Categories appear in the order they are created: cleanup first, then Health, then
        // General.
        ConfigCategory cleanup = builder.getOrCreateCategory(Component.literal("Automatic Cleanup"));
        // The default values set on each entry are what Cloth Config's reset button restores. They
        // live here, separate from GarreRioConfig, so change both together.
        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Automatic cleanups"), config.autoCleanupEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Runs a GC for you, but only when a pause won't be noticed: loading screens, menus, an unfocused window or an empty server. Commands and keybinds work either way."))
                .setSaveConsumer(v -> config.autoCleanupEnabled = v)
                .build());
        // The value is a percentage of the heap, limited to 10 to 99; with the default of 50, a
        // heap that is 40% full is skipped.
        cleanup.addEntry(entry.startDoubleField(Component.literal("Only if heap is at least (%)"),
                        config.cleanupMinUsedPercent)
                .setDefaultValue(50.0).setMin(10).setMax(99)
                .setTooltip(Component.literal("Skip the cleanup while the heap is emptier than this."))
                .setSaveConsumer(v -> config.cleanupMinUsedPercent = v)
                .build());
        // The slider can only produce whole megabytes from 16 to 4096, so the saved value always
        // falls inside that range.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Only if reclaimable (MB)"),
                        config.cleanupMinReclaimMB, 16, 4096)
                .setDefaultValue(256)
                .setTooltip(Component.literal("Also skip it unless the old generation grew by this much since its lowest point after a GC. Otherwise there is probably nothing to free."))
                .setSaveConsumer(v -> config.cleanupMinReclaimMB = v)
                .build());
        // The value is in seconds from 10 to 1800; the default of 120 allows at most one automatic
        // cleanup every two minutes before any lengthening.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Cooldown (seconds)"),
                        config.cleanupCooldownSeconds, 10, 1800)
                .setDefaultValue(120)
                .setTooltip(Component.literal("Minimum time between automatic cleanups. It gets longer (up to 32x) while cleanups free very little."))
                .setSaveConsumer(v -> config.cleanupCooldownSeconds = v)
                .build());
        // The value is in milliseconds from 0 to 10000; the default of 1500 means a menu has to
        // stay open for 1.5 seconds before a cleanup starts.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Safe moment delay (ms)"),
                        config.safeMomentGraceMillis, 0, 10000)
                .setDefaultValue(1500)
                .setTooltip(Component.literal("How long a safe moment has to last before a cleanup starts, so opening a menu for a split second doesn't trigger one."))
                .setSaveConsumer(v -> config.safeMomentGraceMillis = v)
                .build());
        // This is one of the few toggles that defaults to false, so reset turns cleanups at the
        // pause menu off.
        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Clean up at the pause menu"),
                        config.cleanupOnPauseMenu)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Also clean up while the pause menu is open. Off by default: it can cause a visible hitch right after pressing Esc, and runtime GC tuning already cleans up a paused game in the background."))
                .setSaveConsumer(v -> config.cleanupOnPauseMenu = v)
                .build());
        // This covers the unfocused-window case named in the first toggle's tooltip, and it can be
        // switched off on its own.
        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Clean up while unfocused"),
                        config.cleanupWhenUnfocused)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Also clean up while the game window is minimized or not focused."))
                .setSaveConsumer(v -> config.cleanupWhenUnfocused = v)
                .build());
        // A value of 0 turns the gameplay path off, and that is the default; any value up to 1000
        // ms turns it on.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Gameplay pause budget (ms, 0 = off)"),
                        config.gameplayPauseBudgetMs, 0, 1000)
                .setDefaultValue(0)
                .setTooltip(Component.literal("Advanced. Above 0, a cleanup may also run during gameplay when the heap is nearly full, but only if the expected pause is no longer than this. Leave it at 0 unless you know you want it."))
                .setSaveConsumer(v -> config.gameplayPauseBudgetMs = v)
                .build());
        // This threshold is used together with the budget above and has no effect while the budget
        // is 0; the limit of 60 to 99.5 keeps it near a full heap.
        cleanup.addEntry(entry.startDoubleField(Component.literal("Gameplay pressure (%)"),
                        config.gameplayPressurePercent)
                .setDefaultValue(92.0).setMin(60).setMax(99.5)
                .setTooltip(Component.literal("Heap percentage where the budget above applies. Does nothing while the budget is 0."))
                .setSaveConsumer(v -> config.gameplayPressurePercent = v)
                .build());
        // The slider allows 1 to 3 passes; the default of 1 keeps a manual deep clean to a single
        // full pause.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Deep clean passes"), config.deepCleanMaxPasses, 1, 3)
                .setDefaultValue(1)
                .setTooltip(Component.literal("GC passes for a manual deep clean. Every pass is a full pause, one is nearly always enough."))
                .setSaveConsumer(v -> config.deepCleanMaxPasses = v)
                .build());

        // Heap health warnings and automatic heap report settings.
        ConfigCategory health = builder.getOrCreateCategory(Component.literal("Health"));
        // This toggle controls only the chat advice; automatic reports have their own switch
        // below.
        health.addEntry(entry.startBooleanToggle(Component.literal("Warn me about GC problems"),
                        config.healthAdviceEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Shows a chat message when the heap is too small, pauses are long or a leak is suspected, with a suggestion."))
                .setSaveConsumer(v -> config.healthAdviceEnabled = v)
                .build());
        // The value is a share of -Xmx; at the default of 70 with an 8192 MB heap, more than about
        // 5734 MB still live after a full GC counts as too small.
        health.addEntry(entry.startDoubleField(Component.literal("Heap too small above (%)"),
                        config.undersizedLivePercent)
                .setDefaultValue(70.0).setMin(40).setMax(95)
                .setTooltip(Component.literal("If more than this share of -Xmx is still live right after a full GC, the heap is too small."))
                .setSaveConsumer(v -> config.undersizedLivePercent = v)
                .build());
        // The value is in milliseconds from 30 to 2000; pauses caused by this mod's own cleanups
        // are not counted.
        health.addEntry(entry.startIntSlider(Component.literal("Long pause (ms)"), config.longPauseMs, 30, 2000)
                .setDefaultValue(250)
                .setTooltip(Component.literal("A GC pause (not ours) at least this long counts as a long pause."))
                .setSaveConsumer(v -> config.longPauseMs = v)
                .build());
        // This switch controls only automatic reports, which are written at a safe moment as the
        // tooltip says.
        health.addEntry(entry.startBooleanToggle(Component.literal("Automatic heap reports"),
                        config.autoDiagnoseEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Writes a heap report (grouped by mod) at a safe moment when the heap is too small or a leak is suspected for a while."))
                .setSaveConsumer(v -> config.autoDiagnoseEnabled = v)
                .build());
        // The value is in seconds from 10 to 1800; the default of 120 needs a problem to last two
        // minutes before a report is written.
        health.addEntry(entry.startIntSlider(Component.literal("Report after (seconds)"),
                        config.autoDiagnoseAfterSeconds, 10, 1800)
                .setDefaultValue(120)
                .setTooltip(Component.literal("How long the problem has to last before a report is written."))
                .setSaveConsumer(v -> config.autoDiagnoseAfterSeconds = v)
                .build());
        // The minimum is 60 seconds and the default is 900, or 15 minutes, because every report
        // runs a full GC.
        health.addEntry(entry.startIntSlider(Component.literal("Report cooldown (seconds)"),
                        config.autoDiagnoseCooldownSeconds, 60, 7200)
                .setDefaultValue(900)
                .setTooltip(Component.literal("Minimum time between automatic reports, each one runs a full GC."))
                .setSaveConsumer(v -> config.autoDiagnoseCooldownSeconds = v)
                .build());

        // Settings that apply to the whole mod: runtime GC tuning, polling, the HUD, chat messages
        // and startup advice.
        ConfigCategory general = builder.getOrCreateCategory(Component.literal("General"));
        // G1 periodic GC is switched on only if the launcher has not already set it.
        general.addEntry(entry.startBooleanToggle(Component.literal("Runtime GC tuning"),
                        config.runtimeTuningEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Turns on G1's periodic GC while the game runs, if your launcher didn't set it. After a while without any GC (paused, minimized, idle) it cleans old garbage in the background with very short pauses."))
                .setSaveConsumer(v -> config.runtimeTuningEnabled = v)
                .build());
        // The value is in seconds from 3 to 300 and only matters while runtime GC tuning is on.
        general.addEntry(entry.startIntSlider(Component.literal("Periodic GC after (seconds)"),
                        config.g1PeriodicGcIntervalSeconds, 3, 300)
                .setDefaultValue(15)
                .setTooltip(Component.literal("Seconds without a GC before G1 starts a background cycle."))
                .setSaveConsumer(v -> config.g1PeriodicGcIntervalSeconds = v)
                .build());
        // The value is in milliseconds from 200 to 5000; the default of 1000 means the watchdog
        // checks once per second.
        general.addEntry(entry.startIntSlider(Component.literal("Poll interval (ms)"), config.pollIntervalMillis,
                        200, 5000)
                .setDefaultValue(1000)
                .setTooltip(Component.literal("How often the watchdog checks things."))
                .setSaveConsumer(v -> config.pollIntervalMillis = v)
                .build());
        // The meter is off by default; reset hides it again.
        general.addEntry(entry.startBooleanToggle(Component.literal("Show HUD meter"), config.hudEnabled)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Shows a small memory meter in the top left. The color follows the health check, not the raw percentage."))
                .setSaveConsumer(v -> config.hudEnabled = v)
                .build());
        // The extra lines are drawn under the meter, so they only show while the meter is shown.
        general.addEntry(entry.startBooleanToggle(Component.literal("HUD details"), config.hudDetails)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Also show GC overhead, longest pause and live data under the meter."))
                .setSaveConsumer(v -> config.hudDetails = v)
                .build());
        // This switch only affects automatic notifications, never the output of commands.
        general.addEntry(entry.startBooleanToggle(Component.literal("Chat notifications"), config.chatNotifications)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Show chat messages for important events. Results of commands you run are always shown."))
                .setSaveConsumer(v -> config.chatNotifications = v)
                .build());
        // This adds a message for every automatic cleanup on top of the chat notifications above.
        general.addEntry(entry.startBooleanToggle(Component.literal("Announce every cleanup"), config.verboseChat)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Also show a chat message for every automatic cleanup."))
                .setSaveConsumer(v -> config.verboseChat = v)
                .build());
        // This only affects what is logged at startup; nothing in this entry changes JVM
        // arguments.
        general.addEntry(entry.startBooleanToggle(Component.literal("JVM advice on startup"),
                        config.logJvmAdviceOnStartup)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Log launcher argument suggestions on startup if your setup looks off."))
                .setSaveConsumer(v -> config.logJvmAdviceOnStartup = v)
                .build());

        // Building the screen does not save anything; changes are written only when the user
        // presses save.
        return builder.build();
    }
}
