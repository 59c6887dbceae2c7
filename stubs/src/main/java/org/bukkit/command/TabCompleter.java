// Stand-in for Paper's org.bukkit.command.TabCompleter (see README).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
