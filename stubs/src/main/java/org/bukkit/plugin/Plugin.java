// Stand-in for Paper's org.bukkit.plugin.Plugin (see README).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    InputStream getResource(String filename);

    void onEnable();

    void onDisable();
}
