// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

/**
 * Setters only; Bukkit also offers getters.
 */
public class YamlConfigurationOptions {

    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
