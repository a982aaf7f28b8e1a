// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

// A YAML mapping addressed by dotted paths ("Menu.page"), read and written with SnakeYAML; a
// nested mapping is a section.
public class YamlConfiguration {
    private final Map<String, Object> map;

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> map) {
        this.map = map;
    }

    // A missing, unreadable or malformed file gives an empty configuration.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();

        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);

                if (root instanceof Map) {
                    config.map.putAll(cast(normalize(root)));
                }
            } catch (Exception e) {
                System.err.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    // Block-style YAML; parent folders are made.
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments read from the file are dropped on save, unlike Bukkit's YamlConfiguration,
        // which keeps them.
        Files.writeString(file.toPath(), map.isEmpty() ? "" : new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }

    // In file order; deep adds each section's keys as dotted paths right after it.
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(map, "", deep, keys);
        return keys;
    }

    private static void collect(Map<String, Object> from, String prefix, boolean deep, Set<String> keys) {
        from.forEach((key, value) -> {
            keys.add(prefix + key);

            if (deep && value instanceof Map) {
                collect(cast(value), prefix + key + ".", true, keys);
            }
        });
    }

    // The value, a YamlConfiguration view for a section, or null.
    public Object get(String path) {
        Map<String, Object> parent = parent(path, false);
        Object value = parent == null ? null : parent.get(last(path));
        return value instanceof Map ? new YamlConfiguration(cast(value)) : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof YamlConfiguration ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean && (Boolean) value;
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    // Null removes the key; missing sections on the way are made, replacing any value in the way.
    public void set(String path, Object value) {
        Map<String, Object> parent = parent(path, value != null);

        if (parent != null && value == null) {
            parent.remove(last(path));
        } else if (parent != null) {
            parent.put(last(path), normalize(value));
        }
    }

    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> current = map;
        String[] parts = path.split("\\.", -1);

        for (int i = 0; i < parts.length - 1; i++) {
            if (!(current.get(parts[i]) instanceof Map)) {
                if (!create) {
                    return null;
                }
                current.put(parts[i], new LinkedHashMap<String, Object>());
            }
            current = cast(current.get(parts[i]));
        }
        return current;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    // Mappings, all the way down, become LinkedHashMaps with text keys.
    private static Object normalize(Object value) {
        value = value instanceof YamlConfiguration ? ((YamlConfiguration) value).map : value;

        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((key, item) -> copy.put(String.valueOf(key), normalize(item)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
