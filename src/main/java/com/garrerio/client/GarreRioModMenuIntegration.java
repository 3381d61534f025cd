/*
 * Builds the Mod Menu config screen with Cloth Config and binds every entry to a field of the
 * shared config object. getModConfigScreenFactory hands Mod Menu a reference to buildScreen, which
 * resolves that shared instance and then fills three categories. Each entry starts from the
 * field's current value and writes it back through its save consumer. After the entries have
 * written their values, the saving runnable sanitizes and persists the config and tells a running
 * watchdog to pick up the change.
 */
package com.garrerio.client;

import com.garrerio.GarreRioConfig;
import com.garrerio.MemoryFreezeFix;
import com.garrerio.MemoryWatchdog;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Mod Menu discovers this class as an integration and asks it for a screen factory.
 */
public class GarreRioModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The method reference fits the factory's single parent-screen argument, so a fresh screen
        // is built on every open and always reads the current field values.
        return GarreRioModMenuIntegration::buildScreen;
    }

    private static Screen buildScreen(Screen parent) {
        // Reusing the published instance means the save consumers below change the very object the
        // rest of the mod reads; a new one is loaded only when none is set yet.
        GarreRioConfig config = MemoryFreezeFix.CONFIG != null ? MemoryFreezeFix.CONFIG : GarreRioConfig.load();
        // Publishing the loaded instance keeps a single config object, so a later initializer
        // picks up this one instead of loading a second copy.
        MemoryFreezeFix.CONFIG = config;

        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.literal("MemoryFreeze Fix"))
                .setSavingRunnable(() -> {
                    // Sanitize runs before save so the file on disk holds the config's corrected
                    // values rather than the raw entry values.
                    config.sanitize();
                    config.save();
                    // The null check lets saving work when no watchdog instance exists; the new
                    // values then only reach the file and the shared object.
                    MemoryWatchdog watchdog = MemoryWatchdog.getInstance();
                    if (watchdog != null) {
                        // The save consumers have already written the fields, so the watchdog can
                        // now re-read the updated values.
                        watchdog.onConfigReloaded();
                    }
                });
        // One entry builder serves every category; the entries differ only in their type, bounds
        // and bound field.
        ConfigEntryBuilder entry = builder.entryBuilder();

        // --- Automatic cleanup ---
        ConfigCategory cleanup = builder.getOrCreateCategory(Component.literal("Automatic Cleanup"));

        // setDefaultValue only feeds Cloth's reset button; the field itself changes only when the
        // save consumer runs on save.
        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Automatic cleanups"), config.autoCleanupEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Runs a GC for you, but only when a pause won't be noticed: loading screens, menus,"
                        + " an unfocused window or an empty server. Commands and keybinds work either way."))
                .setSaveConsumer(v -> config.autoCleanupEnabled = v)
                .build());

        // Cloth refuses values outside 10 to 99 in this field; with the default of 50, the cleanup
        // is skipped while less than half the heap is in use.
        cleanup.addEntry(entry.startDoubleField(Component.literal("Only if heap is at least (%)"), config.cleanupMinUsedPercent)
                .setDefaultValue(50.0).setMin(10.0).setMax(99.0)
                .setTooltip(Component.literal("Skip the cleanup while the heap is emptier than this."))
                .setSaveConsumer(v -> config.cleanupMinUsedPercent = v)
                .build());

        // The slider bounds of 16 to 4096 MB are also the only values the user can pick here.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Only if reclaimable (MB)"), config.cleanupMinReclaimMB, 16, 4096)
                .setDefaultValue(256)
                .setTooltip(Component.literal("Also skip it unless the old generation grew by this much since its lowest point"
                        + " after a GC. Otherwise there is probably nothing to free."))
                .setSaveConsumer(v -> config.cleanupMinReclaimMB = v)
                .build());

        // With the tooltip's 32x ceiling, the default of 120 seconds can stretch to 3840 seconds
        // while cleanups keep freeing little.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Cooldown (seconds)"), config.cleanupCooldownSeconds, 10, 1800)
                .setDefaultValue(120)
                .setTooltip(Component.literal("Minimum time between automatic cleanups. It gets longer (up to 32x) while"
                        + " cleanups free very little."))
                .setSaveConsumer(v -> config.cleanupCooldownSeconds = v)
                .build());

        // A delay of 0 lets a cleanup start on the first safe sample; with the default of 1500, a
        // menu has to stay open for 1.5 seconds.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Safe moment delay (ms)"), config.safeMomentGraceMillis, 0, 10000)
                .setDefaultValue(1500)
                .setTooltip(Component.literal("How long a safe moment has to last before a cleanup starts, so opening a menu"
                        + " for a split second doesn't trigger one."))
                .setSaveConsumer(v -> config.safeMomentGraceMillis = v)
                .build());

        // Defaults to off, unlike the unfocused toggle below, because of the hitch the tooltip
        // describes.
        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Clean up at the pause menu"), config.cleanupOnPauseMenu)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Also clean up while the pause menu is open. Off by default: it can cause a"
                        + " visible hitch right after pressing Esc, and runtime GC tuning already cleans up a paused game"
                        + " in the background."))
                .setSaveConsumer(v -> config.cleanupOnPauseMenu = v)
                .build());

        cleanup.addEntry(entry.startBooleanToggle(Component.literal("Clean up while unfocused"), config.cleanupWhenUnfocused)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Also clean up while the game window is minimized or not focused."))
                .setSaveConsumer(v -> config.cleanupWhenUnfocused = v)
                .build());

        // The slider starts at 0 so that the off value stays reachable; any value from 1 to 1000
        // turns on gameplay cleanups.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Gameplay pause budget (ms, 0 = off)"), config.gameplayPauseBudgetMs, 0, 1000)
                .setDefaultValue(0)
                .setTooltip(Component.literal("Advanced. Above 0, a cleanup may also run during gameplay when the heap is"
                        + " nearly full, but only if the expected pause is no longer than this. Leave it at 0 unless you know"
                        + " you want it."))
                .setSaveConsumer(v -> config.gameplayPauseBudgetMs = v)
                .build());

        // The bounds of 60 to 99.5 keep this threshold high; it is only read while the budget
        // above is greater than 0.
        cleanup.addEntry(entry.startDoubleField(Component.literal("Gameplay pressure (%)"), config.gameplayPressurePercent)
                .setDefaultValue(92.0).setMin(60.0).setMax(99.5)
                .setTooltip(Component.literal("Heap percentage where the budget above applies. Does nothing while the budget is 0."))
                .setSaveConsumer(v -> config.gameplayPressurePercent = v)
                .build());

        // Limited to 1 to 3 because each pass is a full pause.
        cleanup.addEntry(entry.startIntSlider(Component.literal("Deep clean passes"), config.deepCleanMaxPasses, 1, 3)
                .setDefaultValue(1)
                .setTooltip(Component.literal("GC passes for a manual deep clean. Every pass is a full pause, one is nearly always enough."))
                .setSaveConsumer(v -> config.deepCleanMaxPasses = v)
                .build());

        // --- Health ---
        ConfigCategory health = builder.getOrCreateCategory(Component.literal("Health"));

        // The three values below set when advice fires; this toggle only decides whether it is
        // shown.
        health.addEntry(entry.startBooleanToggle(Component.literal("Warn me about GC problems"), config.healthAdviceEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Shows a chat message when the heap is too small, pauses are long or a leak"
                        + " is suspected, with a suggestion."))
                .setSaveConsumer(v -> config.healthAdviceEnabled = v)
                .build());

        // For example, with a 4096 MB maximum heap and the default of 70, more than about 2867 MB
        // still live after a full GC counts as undersized.
        health.addEntry(entry.startDoubleField(Component.literal("Heap too small above (%)"), config.undersizedLivePercent)
                .setDefaultValue(70.0).setMin(40.0).setMax(95.0)
                .setTooltip(Component.literal("If more than this share of -Xmx is still live right after a full GC, the heap is too small."))
                .setSaveConsumer(v -> config.undersizedLivePercent = v)
                .build());

        // The range of 30 to 2000 ms sets what the health check treats as a long pause.
        health.addEntry(entry.startIntSlider(Component.literal("Long pause (ms)"), config.longPauseMs, 30, 2000)
                .setDefaultValue(250)
                .setTooltip(Component.literal("A GC pause (not ours) at least this long counts as a long pause."))
                .setSaveConsumer(v -> config.longPauseMs = v)
                .build());

        // Reports run a full GC, so they are gated by the two timers below.
        health.addEntry(entry.startBooleanToggle(Component.literal("Automatic heap reports"), config.autoDiagnoseEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Writes a heap report (grouped by mod) at a safe moment when the heap is too"
                        + " small or a leak is suspected for a while."))
                .setSaveConsumer(v -> config.autoDiagnoseEnabled = v)
                .build());

        // With the default of 120, the problem must persist for two minutes before a report is
        // written.
        health.addEntry(entry.startIntSlider(Component.literal("Report after (seconds)"), config.autoDiagnoseAfterSeconds, 10, 1800)
                .setDefaultValue(120)
                .setTooltip(Component.literal("How long the problem has to last before a report is written."))
                .setSaveConsumer(v -> config.autoDiagnoseAfterSeconds = v)
                .build());

        // The default of 900 seconds allows at most one automatic report every 15 minutes.
        health.addEntry(entry.startIntSlider(Component.literal("Report cooldown (seconds)"), config.autoDiagnoseCooldownSeconds, 60, 7200)
                .setDefaultValue(900)
                .setTooltip(Component.literal("Minimum time between automatic reports, each one runs a full GC."))
                .setSaveConsumer(v -> config.autoDiagnoseCooldownSeconds = v)
                .build());

        // --- General ---
        ConfigCategory general = builder.getOrCreateCategory(Component.literal("General"));

        // This toggle controls the mod's own G1 setting; the interval below is only used while it
        // is on.
        general.addEntry(entry.startBooleanToggle(Component.literal("Runtime GC tuning"), config.runtimeTuningEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Turns on G1's periodic GC while the game runs, if your launcher didn't set it."
                        + " After a while without any GC (paused, minimized, idle) it cleans old garbage in the background with very short pauses."))
                .setSaveConsumer(v -> config.runtimeTuningEnabled = v)
                .build());

        // Bounds of 3 to 300 seconds; with the default of 15, an idle game gets a background cycle
        // after 15 seconds without any GC.
        general.addEntry(entry.startIntSlider(Component.literal("Periodic GC after (seconds)"), config.g1PeriodicGcIntervalSeconds, 3, 300)
                .setDefaultValue(15)
                .setTooltip(Component.literal("Seconds without a GC before G1 starts a background cycle."))
                .setSaveConsumer(v -> config.g1PeriodicGcIntervalSeconds = v)
                .build());

        // The range of 200 to 5000 ms trades reaction time against polling cost.
        general.addEntry(entry.startIntSlider(Component.literal("Poll interval (ms)"), config.pollIntervalMillis, 200, 5000)
                .setDefaultValue(1000)
                .setTooltip(Component.literal("How often the watchdog checks things."))
                .setSaveConsumer(v -> config.pollIntervalMillis = v)
                .build());

        general.addEntry(entry.startBooleanToggle(Component.literal("Show HUD meter"), config.hudEnabled)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Shows a small memory meter in the top left. The color follows the health check, not the raw percentage."))
                .setSaveConsumer(v -> config.hudEnabled = v)
                .build());

        // Only matters while the HUD meter above is on.
        general.addEntry(entry.startBooleanToggle(Component.literal("HUD details"), config.hudDetails)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Also show GC overhead, longest pause and live data under the meter."))
                .setSaveConsumer(v -> config.hudDetails = v)
                .build());

        general.addEntry(entry.startBooleanToggle(Component.literal("Chat notifications"), config.chatNotifications)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Show chat messages for important events. Results of commands you run are always shown."))
                .setSaveConsumer(v -> config.chatNotifications = v)
                .build());

        // Adds to the chat notifications above rather than replacing them.
        general.addEntry(entry.startBooleanToggle(Component.literal("Announce every cleanup"), config.verboseChat)
                .setDefaultValue(false)
                .setTooltip(Component.literal("Also show a chat message for every automatic cleanup."))
                .setSaveConsumer(v -> config.verboseChat = v)
                .build());

        general.addEntry(entry.startBooleanToggle(Component.literal("JVM advice on startup"), config.logJvmAdviceOnStartup)
                .setDefaultValue(true)
                .setTooltip(Component.literal("Log launcher argument suggestions on startup if your setup looks off."))
                .setSaveConsumer(v -> config.logJvmAdviceOnStartup = v)
                .build());

        // The built screen returns to the parent passed in by Mod Menu when closed.
        return builder.build();
    }
}
