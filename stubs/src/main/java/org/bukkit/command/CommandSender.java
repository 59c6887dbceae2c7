// Stand-in for Paper's org.bukkit.command.CommandSender (see README).
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    String getName();

    Server getServer();
}
