// Stand-in for Paper's org.bukkit.Server (see README).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    boolean getOnlineMode();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    File getUpdateFolderFile();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    PluginCommand getPluginCommand(String name);

    /** Tick durations of the last 100 ticks, in nanoseconds. */
    long[] getTickTimes();

    double getAverageTickTime();

    double[] getTPS();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();
}
