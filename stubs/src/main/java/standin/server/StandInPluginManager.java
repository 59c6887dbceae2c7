// Stand-in server (replaces the Paper/Folia host, see README): plugins, their events and permission defaults.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned. Bukkit also registers private
        // and other non-public handlers that the listener class declares.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m, annotation));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            // A handler marked ignoreCancelled still receives a cancelled event here, whereas
            // Bukkit skips it.
            if (!h.plugin().isEnabled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(),
                        e instanceof InvocationTargetException ite ? ite.getCause() : e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            if (plugin instanceof JavaPlugin java) java.setEnabled(true);
            else plugin.onEnable();
        } catch (Throwable thrown) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), thrown);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // This runs even for a plugin that is not enabled, whereas Bukkit's disablePlugin does
        // nothing in that case.
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            if (plugin instanceof JavaPlugin java) java.setEnabled(false);
            else plugin.onDisable();
        } catch (Throwable thrown) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), thrown);
        }
        server.cancelTasks(plugin, null);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Every permission node that an enabled plugin's plugin.yml declares, children included. */
    Set<String> declaredPermissions() {
        Set<String> out = new TreeSet<>();
        for (Plugin p : plugins.values()) {
            p.getDescription().getPermissionsMap().forEach((node, spec) -> {
                out.add(node.toLowerCase());
                if (spec instanceof Map<?, ?> m && m.get("children") instanceof Map<?, ?> c) {
                    c.keySet().forEach(k -> out.add(String.valueOf(k).toLowerCase()));
                }
            });
        }
        return out;
    }

    /** The value a node has for someone who has not set it: plugin.yml's default (true, false, op, not op). */
    boolean defaultPermission(String node, boolean op) {
        for (Plugin p : plugins.values()) {
            if (p.getDescription().getPermissionsMap().get(node) instanceof Map<?, ?> spec) {
                return switch (String.valueOf(spec.get("default") == null ? "op" : spec.get("default")).toLowerCase()) {
                    case "true" -> true;
                    case "not op", "!op", "notop" -> !op;
                    case "op", "isop" -> op;
                    default -> false;
                };
            }
        }
        return op;
    }

    /** The nodes that a parent node's children block names, with the value each inherits. */
    Map<String, Boolean> childrenOf(String node) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (Plugin p : plugins.values()) {
            if (p.getDescription().getPermissionsMap().get(node) instanceof Map<?, ?> spec
                    && spec.get("children") instanceof Map<?, ?> children) {
                children.forEach((k, v) -> out.put(String.valueOf(k).toLowerCase(), !Boolean.FALSE.equals(v)));
            }
        }
        return out;
    }

    List<Plugin> enabledPlugins() {
        List<Plugin> out = new ArrayList<>();
        for (Plugin p : plugins.values()) if (p.isEnabled()) out.add(p);
        return out;
    }
}
