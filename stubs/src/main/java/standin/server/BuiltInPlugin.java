// Stand-in server (replaces the Paper/Folia host, see README): the base of the stand-ins for other plugins
// (PlaceholderAPI, EssentialsX) that the launcher starts on request instead of loading them from a jar.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class BuiltInPlugin implements Plugin {

    private final PluginDescriptionFile description;
    private final Logger logger;
    private boolean enabled;

    protected BuiltInPlugin(String name) {
        try {
            this.description = new PluginDescriptionFile(new ByteArrayInputStream(("name: " + name + "\nversion: stand-in\nmain: "
                    + getClass().getName() + "\n").getBytes(StandardCharsets.UTF_8)));
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
        this.logger = Logger.getLogger(name);
        this.logger.setParent(Bukkit.getServer().getLogger());
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return new File(((StandInServer) Bukkit.getServer()).pluginsFolder(), getName());
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public InputStream getResource(String filename) {
        // Always null here, while a jar plugin's getResource returns the files packed in its jar.
        return null;
    }

    @Override
    public void onEnable() {
        // Unlike JavaPlugin, whose loader sets the enabled state, this sets it, so an override
        // must call super.
        enabled = true;
    }

    @Override
    public void onDisable() {
        enabled = false;
    }
}
