// Stand-in for the server API.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public abstract class JavaPlugin {
    private Server server;
    private URLClassLoader loader;
    private Path configFile;
    private String name;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private ConfigurationSection config;

    /** Loads a plugin jar (or classes folder) as the server does: plugin.yml, its main class, onEnable. */
    public static void load(Server server, Path jar, Path pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, JavaPlugin.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.loader = loader;
        plugin.name = (String) description.get("name");
        plugin.configFile = pluginsFolder.resolve(plugin.name).resolve("config.yml");
        ((Map<String, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> plugin.commands.put(command, new PluginCommand()));
        ((Map<String, Map<String, ?>>) description.getOrDefault("permissions", Map.of())).forEach((permission, details) -> {
            // Only permissions with default true are granted by default; Bukkit also honours the
            // op and not op defaults.
            if (Boolean.TRUE.equals(details.get("default"))) server.getPluginManager().getDefaultPermissions().add(permission);
        });
        server.getPluginManager().getPlugins().add(plugin);
        plugin.onEnable();
    }

    public void onEnable() {}

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        // A plain logger looked up by name, without the [name] prefix that Bukkit's plugin logger
        // adds.
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // A missing file throws, and the values have no defaults from the jar's config.yml behind
        // them, whereas Bukkit logs the error and falls back on those defaults.
        try (Reader in = Files.newBufferedReader(configFile)) {
            Map<String, Object> values = new Yaml().load(in);
            config = new ConfigurationSection(values != null ? values : new LinkedHashMap<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (Files.exists(configFile)) return;
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(configFile, new Yaml(options).dump(getConfig().getValues(false)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
