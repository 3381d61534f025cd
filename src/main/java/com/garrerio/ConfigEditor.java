/*
 * Exposes the public, mutable instance fields of GarreRioConfig as chat-editable options through
 * reflection. options() filters the fields and find() matches a typed name against them; list,
 * get, set and suggest all work on the shared MemoryFreezeFix.CONFIG instance. set parses the text
 * into the field, then sanitizes, saves and notifies the watchdog if one exists, so the saved and
 * active values are the sanitized ones.
 */
package com.garrerio;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Brigadier glue: lets staff read/tune GarreRio Fix options from in-game chat. */
public final class ConfigEditor {
    private ConfigEditor() {}

    /**
     * Options are the public, non-static, non-final fields of GarreRioConfig. Class.getFields
     * gives no guaranteed order, so list output order may differ between runs.
     */
    private static List<Field> options() {
        List<Field> out = new ArrayList<>();
        for (Field f : GarreRioConfig.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            if (f.getName().equals("configVersion")) continue; // schema field, not an option
            out.add(f);
        }
        return out;
    }

    private static Field find(String name) {
        for (Field f : options()) {
            // The match ignores case and returns the first hit in options() order, so "MAXFOO"
            // finds a field named maxFoo.
            if (f.getName().equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    public static String list() {
        StringBuilder sb = new StringBuilder("MemoryFreeze Fix options (change one with /memoryfreeze config set <option> <value>):");
        GarreRioConfig c = MemoryFreezeFix.CONFIG;
        for (Field f : options()) {
            // read yields "?" for a field it cannot access, so one bad field does not break the
            // whole listing.
            sb.append("\n  ").append(f.getName()).append(" = ").append(read(c, f))
                    .append("  (").append(f.getType().getSimpleName()).append(')');
        }
        return sb.toString();
    }

    public static String get(String name) {
        Field f = find(name);
        if (f == null) return unknown(name);
        return f.getName() + " = " + read(MemoryFreezeFix.CONFIG, f);
    }

    /** Sets one option, sanitizes, and persists. Returns a chat/log message. */
    public static String set(String name, String rawValue) {
        Field f = find(name);
        if (f == null) return unknown(name);
        GarreRioConfig c = MemoryFreezeFix.CONFIG;
        // The old value is captured before parsing so the reply can show it next to the new one.
        String old = read(c, f);
        // The trimmed text is what gets parsed.
        String value = rawValue.trim();
        try {
            Class<?> t = f.getType();
            if (t == boolean.class) {
                // Boolean.parseBoolean turns any text other than "true" into false, so without
                // this check a typo like "yes" would silently set false.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                    return f.getName() + " needs true or false.";
                }
                f.setBoolean(c, Boolean.parseBoolean(value));
            } else if (t == int.class) {
                // Decimals such as "1.5" and values beyond the int range throw
                // NumberFormatException, which is reported below without touching the field.
                f.setInt(c, Integer.parseInt(value));
            } else if (t == double.class) {
                f.setDouble(c, Double.parseDouble(value));
            } else {
                return f.getName() + " can't be changed from chat.";
            }
        } catch (NumberFormatException e) {
            return "'" + value + "' is not a valid " + f.getType().getSimpleName() + " for " + f.getName() + ".";
        } catch (IllegalAccessException e) {
            return "Could not set " + f.getName() + ": " + e.getMessage();
        }
        // The raw parsed value is read before sanitize runs so the reply can tell whether sanitize
        // changed it.
        String parsed = read(c, f);
        c.sanitize();
        c.save();
        // The watchdog may not exist yet; when it does, it is told after the save so it picks up
        // the saved values.
        MemoryWatchdog w = MemoryWatchdog.getInstance();
        if (w != null) w.onConfigReloaded();
        String now = read(c, f);
        // The note appears whenever sanitize changed the value that was set.
        return f.getName() + ": " + old + " to " + now + (now.equals(parsed) ? "" : " (adjusted to the allowed range)") + ", saved";
    }

    public static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder) {
        // Prefix matching ignores case; an empty remainder matches, and so suggests, every option.
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Field f : options()) {
            if (f.getName().toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(f.getName());
        }
        return builder.buildFuture();
    }

    private static String unknown(String name) {
        return "Unknown option '" + name + "'. Try /memoryfreeze config list.";
    }

    private static String read(GarreRioConfig c, Field f) {
        try {
            return String.valueOf(f.get(c));
        } catch (IllegalAccessException e) {
            return "?";
        }
    }
}
