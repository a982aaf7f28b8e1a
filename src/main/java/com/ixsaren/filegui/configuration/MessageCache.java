package com.ixsaren.filegui.configuration;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.file.config.ConfigEditor;

import java.io.File;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageCache {

    /**
     * Reads Register.plugin during class loading, so this class must not load before the plugin
     * sets that field.
     */
    private static File messagesFile = new File(Register.plugin.getDataFolder() + "/messages.yml");
    private static final HashMap<String, String> messagesCache = new HashMap<>(10);

    public static void clearCache() {
        messagesCache.clear();
    }

    public static void reload(boolean local) {
        messagesFile = new File(Register.plugin.getDataFolder() + "/messages.yml");
        // Checked before the defaults are applied, so only a file present at the start of the
        // reload is queued below.
        boolean exists = messagesFile.exists();
        clearCache();

        ConfigEditor.setDefault(messagesFile, "no_permission", "&cYou do not have access to do this.");
        ConfigEditor.setDefault(messagesFile, "config_reload", "&eConfig successfully reloaded.");
        ConfigEditor.setDefault(messagesFile, "path_not_found", "&cDirectory/File not found or unsupported.");
        ConfigEditor.setDefault(messagesFile, "loading_contents", "&aLoading contents of {path}...");
        ConfigEditor.setDefault(messagesFile, "file_modification", "&aType the value of the {option} option.");
        ConfigEditor.setDefault(messagesFile, "path_creation", "&aType the name of the new {type}.");
        ConfigEditor.setDefault(messagesFile, "file_search", "&aType the name of the file/directory you wish to find.");

        // Dotted keys are nested under a Menu section in the YAML file.
        ConfigEditor.setDefault(messagesFile, "Menu.contents", "Contents");
        ConfigEditor.setDefault(messagesFile, "Menu.folder", "Folder");
        ConfigEditor.setDefault(messagesFile, "Menu.file", "File");
        ConfigEditor.setDefault(messagesFile, "Menu.last_modified", "Last Modified");
        ConfigEditor.setDefault(messagesFile, "Menu.delete", "Shift Click to delete");
        ConfigEditor.setDefault(messagesFile, "Menu.modify", "Left Click to modify");
        ConfigEditor.setDefault(messagesFile, "Menu.copy", "Right Click to copy");
        ConfigEditor.setDefault(messagesFile, "Menu.page", "Page");
        ConfigEditor.setDefault(messagesFile, "Menu.no_previous_page", "No Previous Page");
        ConfigEditor.setDefault(messagesFile, "Menu.no_next_page", "No Next Page");
        ConfigEditor.setDefault(messagesFile, "Menu.create_file", "Create File");
        ConfigEditor.setDefault(messagesFile, "Menu.create_folder", "Create Folder");
        ConfigEditor.setDefault(messagesFile, "Menu.create_option", "Create Option");
        ConfigEditor.setDefault(messagesFile, "Menu.copy_file", "Copy File");
        ConfigEditor.setDefault(messagesFile, "Menu.empty", "Empty");
        ConfigEditor.setDefault(messagesFile, "Menu.return", "Return");
        ConfigEditor.setDefault(messagesFile, "Menu.search", "Search File/Directory");

        if (!local && exists) {
            ModificationNotifier.queueConfiguration(messagesFile);
        }
    }

    private static YamlConfiguration loadConfig() {
        if (!messagesFile.exists()) {
            // The file is missing here, so this reload never queues a notification, and it also
            // clears the cache.
            reload(false);
        }
        return YamlConfiguration.loadConfiguration(messagesFile);
    }

    public static String getMessage(String path) {
        String data = messagesCache.get(path);

        if (data != null) {
            return data;
        }

        String message = loadConfig().getString(path);

        // Unknown keys return the path itself and are not cached, so every lookup of them rereads
        // the file.
        if (message == null) {
            return path;
        }

        // Translated once before caching, so "&c" in a stored message becomes a colour code.
        message = ChatColor.translateAlternateColorCodes('&', message);
        messagesCache.put(path, message);
        return message;
    }
}
