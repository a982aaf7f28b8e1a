package com.ixsaren.filegui.file.config;

import com.ixsaren.filegui.core.Messenger;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigEditor {

    /**
     * Writes the default only where the path is absent, creating the file and its folder.
     */
    public static void setDefault(File file, String path, Object defaultValue) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);

        // Each call loads the whole file, and it writes only when the path is absent, so existing
        // values are never overwritten.
        if (!configuration.contains(path)) {
            configuration.set(path, defaultValue);
            save(configuration, file);
        }
    }

    /**
     * A null value removes the path.
     */
    public static void set(File file, String path, Object value) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        configuration.set(path, value);
        save(configuration, file);
    }

    private static void save(YamlConfiguration configuration, File file) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            // A failed save is only logged. The caller gets no error and the value does not reach
            // the disk.
            Messenger.log("Failed to save '" + file.getPath() + "': " + exception.getMessage());
        }
    }

}
