// Stand-in for the server API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public Set<String> getDefaultPermissions() {
        return defaultPermissions;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            // Handlers run in registration order, with no priorities or ignoreCancelled, and any
            // handler whose parameter type fits is called; Bukkit sorts by EventPriority.
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugins.remove(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
