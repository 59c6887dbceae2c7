// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender (see README).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
