// Stand-in for Paper's org.bukkit.configuration.Configuration (see README).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
