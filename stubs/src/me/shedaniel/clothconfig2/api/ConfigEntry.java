// Stand-in for a Cloth Config entry, which here is also its own builder: label, the value being
// edited, default, bounds, tooltip, and the consumer that saving hands the value to. A typed value
// that doesn't parse or lies outside min/max is refused.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class ConfigEntry<T> {
    private final Component label;
    private final Function<String, T> parser;
    private T value;
    private T defaultValue;
    private Double min;
    private Double max;
    private Component tooltip;
    private Consumer<T> saveConsumer;

    ConfigEntry(Component label, T value, Function<String, T> parser) {
        this.label = label;
        this.value = value;
        this.parser = parser;
    }

    public ConfigEntry<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ConfigEntry<T> setMin(double min) {
        this.min = min;
        return this;
    }

    public ConfigEntry<T> setMax(double max) {
        this.max = max;
        return this;
    }

    public ConfigEntry<T> setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public ConfigEntry<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public ConfigEntry<T> build() {
        return this;
    }

    public Component getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }

    /** Edits the value from typed text: null when accepted, otherwise why it was refused. */
    public String setValue(String text) {
        T parsed;
        try {
            parsed = parser.apply(text.trim());
        } catch (IllegalArgumentException e) {
            return "'" + text.trim() + "' is not a valid value for " + label.getString();
        }
        if (parsed instanceof Number number && (min != null && !(number.doubleValue() >= min)
                || max != null && !(number.doubleValue() <= max))) {
            return label.getString() + " must be between " + min + " and " + max;
        }
        value = parsed;
        return null;
    }

    void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(value);
        }
    }

    @Override
    public String toString() {
        return label.getString() + " = " + value + " (default " + defaultValue
                + (min != null ? ", " + min + " to " + max : "") + ")"
                + (tooltip != null ? ": " + tooltip.getString() : "");
    }
}
