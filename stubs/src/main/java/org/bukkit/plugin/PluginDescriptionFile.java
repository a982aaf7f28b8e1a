// Stand-in of the game server's plugin API: only what the plugin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

// What plugin.yml says; name and main are required.
public final class PluginDescriptionFile {
    private final String name, main, version, description, website;
    private final List<String> authors;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        Map<?, ?> map = root instanceof Map ? (Map<?, ?>) root : Map.of();
        name = text(map.get("name"));
        main = text(map.get("main"));
        version = text(map.get("version"));
        description = text(map.get("description"));
        website = text(map.get("website"));
        authors = list(map.get("author"));
        authors.addAll(list(map.get("authors")));

        // Only name and main are checked; Bukkit also requires a version and limits the characters
        // of the name.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        if (map.get("commands") instanceof Map) {
            ((Map<?, ?>) map.get("commands")).forEach((command, options) -> commands.put(String.valueOf(command),
                    list(options instanceof Map ? ((Map<?, ?>) options).get("aliases") : null)));
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static List<String> list(Object value) {
        List<String> list = new ArrayList<>();

        if (value instanceof List) {
            ((List<?>) value).forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public String getWebsite() { return website; }
    public List<String> getAuthors() { return new ArrayList<>(authors); }
    public Map<String, List<String>> getCommands() { return new LinkedHashMap<>(commands); } // name to aliases
}
