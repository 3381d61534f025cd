// Stand-in for the screen Cloth Config builds. Saving hands every entry's value to its save consumer,
// then runs the saving runnable; closing without saving applies nothing.
package me.shedaniel.clothconfig2.api;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreen extends Screen {
    public final Screen parent;
    public final Component title;
    public final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    ConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable) {
        this.parent = parent;
        this.title = title;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public ConfigEntry<?> find(String label) {
        for (ConfigCategory category : categories) {
            for (ConfigEntry<?> entry : category.entries) {
                if (entry.getLabel().getString().equals(label)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void save() {
        categories.forEach(category -> category.entries.forEach(ConfigEntry::save));
        if (savingRunnable != null) {
            savingRunnable.run();
        }
    }
}
