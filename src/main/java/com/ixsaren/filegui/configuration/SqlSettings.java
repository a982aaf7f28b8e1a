package com.ixsaren.filegui.configuration;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.core.SqlFileActions;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.file.config.ConfigEditor;

import java.io.File;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Values of sql.yml. Each key is read from the file once, then served from a cache until reload or
 * clearCaches empties it.
 */
public class SqlSettings {

    /**
     * Reads Register.plugin during class loading, so this class must not load before that field is
     * set.
     */
    private static File sqlFile = new File(Register.plugin.getDataFolder() + "/sql.yml");
    /**
     * Cached values outlive edits to the file, so they are correct only until the next reload.
     */
    private static final HashMap<String, Boolean> booleanCache = new HashMap<>(2);
    private static final HashMap<String, String> stringCache = new HashMap<>(10);

    public static void clearCaches() {
        booleanCache.clear();
        stringCache.clear();
    }

    /**
     * Caches are cleared before the defaults are written and before isEnabled runs, so the
     * connection check reads the file as it is now.
     */
    public static void reload(boolean local) {
        sqlFile = new File(Register.plugin.getDataFolder() + "/sql.yml");
        boolean exists = sqlFile.exists();
        clearCaches();

        ConfigEditor.setDefault(sqlFile, "enabled", false);
        ConfigEditor.setDefault(sqlFile, "host", "");
        ConfigEditor.setDefault(sqlFile, "port", "3306");
        ConfigEditor.setDefault(sqlFile, "database", "");
        ConfigEditor.setDefault(sqlFile, "user", "");
        ConfigEditor.setDefault(sqlFile, "password", "");
        ConfigEditor.setDefault(sqlFile, "table", "file_gui");
        ConfigEditor.setDefault(sqlFile, "driver", "mysql");
        ConfigEditor.setDefault(sqlFile, "tls_version", "");
        ConfigEditor.setDefault(sqlFile, "use_ssl", false);

        // A file that did not exist before this call holds only defaults, and it is not queued.
        if (!local && exists) {
            ModificationNotifier.queueConfiguration(sqlFile);
        }

        // Changed settings take effect at once; connecting also starts the refresh timer.
        SqlFileActions.disconnect();

        if (isEnabled()) {
            SqlFileActions.checkConnection();
        }
    }

    /**
     * A deleted file is rebuilt with defaults through reload(false), which also disconnects and
     * may connect again.
     */
    private static YamlConfiguration loadConfig() {
        if (!sqlFile.exists()) {
            reload(false);
        }
        return YamlConfiguration.loadConfiguration(sqlFile);
    }

    /**
     * A missing key reads as false, and that false is cached like any other value.
     */
    private static boolean getBoolean(String path) {
        Boolean data = booleanCache.get(path);

        if (data != null) {
            return data;
        }
        boolean value = loadConfig().getBoolean(path);
        booleanCache.put(path, value);
        return value;
    }

    /**
     * A missing key reads as blank, which SqlFileActions reports as a configuration error.
     */
    private static String getString(String path) {
        String data = stringCache.get(path);

        if (data != null) {
            return data;
        }
        String value = loadConfig().getString(path);
        // Null becomes "" so the cache never holds null, since a null from the map means the key
        // was not read yet.
        value = value == null ? "" : value;
        stringCache.put(path, value);
        return value;
    }

    public static boolean isEnabled() {
        return getBoolean("enabled");
    }

    public static String getHost() {
        return getString("host");
    }

    public static String getPort() {
        return getString("port");
    }

    public static String getDatabase() {
        return getString("database");
    }

    public static String getUser() {
        return getString("user");
    }

    public static String getPassword() {
        return getString("password");
    }

    public static String getTable() {
        return getString("table");
    }

    public static String getDriver() {
        return getString("driver");
    }

    public static String getTlsVersion() {
        return getString("tls_version");
    }

    public static boolean useSsl() {
        return getBoolean("use_ssl");
    }

}
