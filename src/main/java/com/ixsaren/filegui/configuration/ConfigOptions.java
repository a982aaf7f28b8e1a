package com.ixsaren.filegui.configuration;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.file.config.ConfigEditor;

import java.io.File;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigOptions {

    /**
     * Reads Register.plugin during class loading, so this class must not load before that field is
     * set.
     */
    private static File settingsFile = new File(Register.plugin.getDataFolder() + "/settings.yml");
    private static final HashMap<String, Boolean> booleanCache = new HashMap<>(10);
    private static final HashMap<String, Integer> integerCache = new HashMap<>(10);
    private static final HashMap<String, String> stringCache = new HashMap<>(10);

    /**
     * Public so readers of the webhook URL use the same key this class writes its default under.
     */
    public static final String WEBHOOK_URL_PATH = "Discord.webhook_url";

    public static void clearCaches() {
        booleanCache.clear();
        integerCache.clear();
        stringCache.clear();
    }

    public static void reload(boolean local) {
        settingsFile = new File(Register.plugin.getDataFolder() + "/settings.yml");
        boolean exists = settingsFile.exists();
        clearCaches();

        ConfigEditor.setDefault(settingsFile, "enable_permissions", true);
        ConfigEditor.setDefault(settingsFile, "hide_options_that_contain", "password, private");
        ConfigEditor.setDefault(settingsFile, "hide_folders_that_contain", "hiddenFolder1, hiddenFolder2");
        ConfigEditor.setDefault(settingsFile, "hide_files_that_contain", "hiddenFile1, hiddenFile2");
        ConfigEditor.setDefault(settingsFile, "debug_mode", false);
        ConfigEditor.setDefault(settingsFile, ModificationNotifier.SERVER_NAME_KEY, "specify server name");

        ConfigEditor.setDefault(settingsFile, "show_ecosystem", true);

        ConfigEditor.setDefault(settingsFile, "Discord.webhook_hex_color", "4caf50");
        ConfigEditor.setDefault(settingsFile, WEBHOOK_URL_PATH, "");

        if (!local && exists) {
            ModificationNotifier.queueConfiguration(settingsFile);
        }
    }

    public static File getFile() {
        return settingsFile;
    }

    private static YamlConfiguration loadConfig() {
        // Recreates the defaults when the file was deleted; with the file absent, reload queues
        // nothing.
        if (!settingsFile.exists()) {
            ConfigOptions.reload(false);
        }
        return YamlConfiguration.loadConfiguration(settingsFile);
    }

    /**
     * A missing or non-boolean value reads as false, and that false stays cached until clearCaches
     * or reload.
     */
    public static boolean getBoolean(String path) {
        Boolean data = booleanCache.get(path);

        if (data != null) {
            return data;
        }

        boolean value = loadConfig().getBoolean(path);
        booleanCache.put(path, value);
        return value;
    }

    /**
     * A missing or non-numeric value reads as 0, which is cached the same way.
     */
    public static int getInt(String path) {
        Integer data = integerCache.get(path);

        if (data != null) {
            return data;
        }

        int value = loadConfig().getInt(path);
        integerCache.put(path, value);
        return value;
    }

    public static String getString(String path) {
        String data = stringCache.get(path);

        if (data != null) {
            return data;
        }

        // Missing keys give null; the path itself is then returned uncached, so each such call
        // rereads settings.yml.
        String value = loadConfig().getString(path);

        if (value != null) {
            stringCache.put(path, value);
            return value;
        }
        return path;
    }
}
