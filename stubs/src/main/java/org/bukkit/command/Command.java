// Stand-in for Paper's org.bukkit.command.Command (see README).
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Abstract here; Bukkit's has a default body.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
