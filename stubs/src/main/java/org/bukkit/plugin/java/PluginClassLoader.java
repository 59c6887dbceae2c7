// Stand-in for Paper's plugin class loader: loads a plugin's own classes first from its jar (or classes
// folder), hands the rest to the server, and hides Folia's marker class unless the server runs as Folia.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {

    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final boolean folia;

    public PluginClassLoader(Server server, PluginDescriptionFile description, File dataFolder, File file,
                             ClassLoader parent, boolean folia) throws java.net.MalformedURLException {
        super(new URL[]{file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.folia = folia;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!folia && name.equals(FOLIA_MARKER)) throw new ClassNotFoundException(name);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null && !name.startsWith("java.")) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    // not in the plugin's own jar: the server's classes
                }
            }
            if (found == null) found = getParent().loadClass(name);
            if (resolve) resolveClass(found);
            return found;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    void initialize(JavaPlugin plugin) {
        plugin.init(server, description, dataFolder, file, this);
    }
}
