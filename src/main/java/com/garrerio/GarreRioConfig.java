package com.garrerio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** User-tunable settings loaded from {@code memoryfreeze-fix.json} in the config directory. Missing
 * options fall back to their defaults. */
public class GarreRioConfig {

    /**
     * sanitize stamps every loaded config with this value. A file lacking the configVersion key
     * counts as legacy.
     */
    public static final int CURRENT_VERSION = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class initialises.
     */
    private static final Path PATH = Platform.configDir().resolve("memoryfreeze-fix.json");

    /** Written into every saved file so a config without it can be recognised as an old one. */
    public int configVersion = CURRENT_VERSION;

    /** Enables automatic cleanups. */
    public boolean autoCleanupEnabled = true;
    /** Only trigger a soft trim once the heap is this full (percent of max). */
    public double cleanupMinUsedPercent = 50.0;
    /** Minimum heap a trim must be predicted to return, in megabytes, to be worth running. */
    public int cleanupMinReclaimMB = 256;
    /** Gap between automatic soft trims, in seconds, so they can't repeat back-to-back. */
    public int cleanupCooldownSeconds = 120;
    /** A moment must stay quiet for this many milliseconds before it counts as safe to trim. */
    public int safeMomentGraceMillis = 1500;
    /** Also allow trims while the game's pause menu is on screen. */
    public boolean cleanupOnPauseMenu = false;
    /** Also allow trims while the game window is unfocused. */
    public boolean cleanupWhenUnfocused = true;
    /** Longest freeze, in milliseconds, a trim during gameplay may cause. */
    public int gameplayPauseBudgetMs = 0;
    /**
     * Heap-used percentage that counts as real memory pressure during gameplay.
     */
    public double gameplayPressurePercent = 92.0;
    /**
     * Maximum number of deep-clean passes run back-to-back.
     */

    public int deepCleanMaxPasses = 1;

    /** Enables tuning of the running JVM. */
    public boolean runtimeTuningEnabled = true;
    /** Seconds between G1 periodic collections. */
    public int g1PeriodicGcIntervalSeconds = 15;

    /** Enables heap health advice. */
    public boolean healthAdviceEnabled = true;
    /** Heap percentage still in use after a collection at which the heap counts as undersized. */
    public double undersizedLivePercent = 70.0;
    /** Pauses at or above this many milliseconds count as long pauses. */
    public int longPauseMs = 250;
    /** Write a heap report automatically. */
    public boolean autoDiagnoseEnabled = true;
    /** Seconds a problem must persist before an automatic report is written. */
    public int autoDiagnoseAfterSeconds = 120;
    /** Minimum seconds between two automatic reports, so a persistent problem doesn't flood the disk. */
    public int autoDiagnoseCooldownSeconds = 900;

    /** How often the heap is sampled, in milliseconds. */
    public int pollIntervalMillis = 1000;
    /**
     * Shows a memory HUD with the current heap usage.
     */
    public boolean hudEnabled = false;

    /** Show extra details on the HUD. */
    public boolean hudDetails = true;
    /** Send chat notifications. */
    public boolean chatNotifications = true;

    /** More detailed chat output. */
    public boolean verboseChat = false;

    /**
     * Writes JVM advice to the log at startup.
     */
    public boolean logJvmAdviceOnStartup = true;

    /**
     * Loads the config from disk, falling back to (and saving) defaults if the file is missing or
     * unreadable.
     */
    public static GarreRioConfig load() {
        // A missing file, unreadable text, or JSON that Gson turns into null (such as an empty
        // file) all fall through to defaults. Those defaults are then saved over the file.
        if (Files.exists(PATH)) {
            try {
                String json = Files.readString(PATH, StandardCharsets.UTF_8);
                GarreRioConfig config = GSON.fromJson(json, GarreRioConfig.class);
                if (config != null) {
                    // Checked on the raw text because a missing configVersion key leaves the field
                    // at its initialiser, CURRENT_VERSION, so the parsed object can't tell.
                    boolean legacy = isLegacy(json);
                    if (legacy) {
                        // The parsed legacy values are dropped here; only the four settings
                        // migrateLegacy carries over survive.
                        config = migrateLegacy(json);
                    }
                    // Clamped before the save below, so the rewritten file already holds in-range
                    // values.
                    config.sanitize();
                    if (legacy) {
                        config.save();      // rewrite the migrated file in the current schema
                    }
                    return config;
                }
            } catch (IOException | JsonParseException e) {
                MemoryFreezeFix.LOGGER.warn("Could not read {}, using defaults", PATH, e);
            }
        }
        GarreRioConfig defaults = new GarreRioConfig();
        defaults.save();
        return defaults;
    }
    /** True for a file without {@link #configVersion}, i.e. one written before the marker existed. */
    private static boolean isLegacy(String json) {
        // Text that isn't a JSON object counts as not legacy and keeps its parsed values.
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            return !obj.has("configVersion");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Rebuild an old config from defaults, carrying over a few settings, and keep a backup of the
     * original file.
     */
    private static GarreRioConfig migrateLegacy(String json) throws IOException {
        // The same backup name is used each time, so a later migration overwrites it. A failed
        // write throws, and load then falls back to defaults.
        Path backup = PATH.resolveSibling("memoryfreeze-fix.v1.json.bak");
        Files.writeString(backup, json, StandardCharsets.UTF_8);
        MemoryFreezeFix.LOGGER.info("Migrating old MemoryFreeze Fix config (backup: {})", backup);

        GarreRioConfig fresh = new GarreRioConfig();
        JsonObject old = JsonParser.parseString(json).getAsJsonObject();
        // Carry over a small set of settings; everything else starts from its default.
        if (old.has("hudEnabled"))
            fresh.hudEnabled = old.get("hudEnabled").getAsBoolean();
        if (old.has("chatNotifications"))
            fresh.chatNotifications = old.get("chatNotifications").getAsBoolean();
        if (old.has("logJvmAdviceOnStartup"))
            fresh.logJvmAdviceOnStartup = old.get("logJvmAdviceOnStartup").getAsBoolean();
        if (old.has("autoDiagnoseEnabled"))
            fresh.autoDiagnoseEnabled = old.get("autoDiagnoseEnabled").getAsBoolean();
        return fresh;
    }

    /** Keep every number inside a usable range, so a typo can't disable or overload anything. */
    public void sanitize() {
        // Only numbers are clamped; booleans pass through. For example, cleanupMinUsedPercent 150
        // becomes 99 and -5 becomes 10.
        configVersion = CURRENT_VERSION;
        cleanupMinUsedPercent = clamp(cleanupMinUsedPercent, 10, 99);
        cleanupMinReclaimMB = clamp(cleanupMinReclaimMB, 16, 16384);
        cleanupCooldownSeconds = clamp(cleanupCooldownSeconds, 10, 7200);
        safeMomentGraceMillis = clamp(safeMomentGraceMillis, 0, 30000);
        gameplayPauseBudgetMs = clamp(gameplayPauseBudgetMs, 0, 5000);
        gameplayPressurePercent = clamp(gameplayPressurePercent, 60, 99.5);
        deepCleanMaxPasses = clamp(deepCleanMaxPasses, 1, 3);
        g1PeriodicGcIntervalSeconds = clamp(g1PeriodicGcIntervalSeconds, 3, 600);
        undersizedLivePercent = clamp(undersizedLivePercent, 40, 95);
        longPauseMs = clamp(longPauseMs, 30, 5000);
        autoDiagnoseAfterSeconds = clamp(autoDiagnoseAfterSeconds, 10, 3600);
        autoDiagnoseCooldownSeconds = clamp(autoDiagnoseCooldownSeconds, 60, 86400);
        pollIntervalMillis = clamp(pollIntervalMillis, 200, 10000);
    }

    /**
     * Clamps a double value into [lo, hi]; NaN becomes lo.
     */
    private static double clamp(double v, double lo, double hi) {
        // NaN needs its own case because Math.max and Math.min return NaN when either argument is
        // NaN.
        return Double.isNaN(v) ? lo : Math.max(lo, Math.min(hi, v));
    }

    /**
     * Clamps an int value into [lo, hi].
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Writes the config to disk.
     */
    public void save() {
        try {
            // Creates the config directory first so the very first save works. On failure the
            // in-memory values stay in use and only a warning is logged.
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MemoryFreezeFix.LOGGER.warn("Failed to save {}", PATH, e);
        }
    }

    /**
     * Reloads the config from disk into this instance. Reflection-driven so new fields don't need
     * enumerating. Callers must also notify the watchdog (see {@code /memoryfreeze reload}).
     */
    public void reloadInPlace() {
        // load may itself write to disk: it saves defaults or a migrated file.
        GarreRioConfig fresh = load();
        // Copies each public non-static, non-final field into this instance, so holders of CONFIG
        // see the new values without a new reference.
        for (Field f : GarreRioConfig.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            try {
                f.set(this, f.get(fresh));
            } catch (IllegalAccessException e) {
                MemoryFreezeFix.LOGGER.warn("Could not reload config field {}", f.getName(), e);
            }
        }
    }
}
