// Stand-in for Cloth Config's entry builder: starts toggles, number fields and sliders.
package me.shedaniel.clothconfig2.api;

import net.minecraft.network.chat.Component;

public class ConfigEntryBuilder {
    public ConfigEntry<Boolean> startBooleanToggle(Component label, boolean value) {
        return new ConfigEntry<>(label, value, text -> {
            // Cloth's toggle is a button; here typed true or false, any case, is accepted.
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.parseBoolean(text);
        });
    }

    public ConfigEntry<Double> startDoubleField(Component label, double value) {
        return new ConfigEntry<>(label, value, Double::valueOf);
    }

    public ConfigEntry<Integer> startIntSlider(Component label, int value, int min, int max) {
        return new ConfigEntry<>(label, value, Integer::valueOf).setMin(min).setMax(max);
    }
}
