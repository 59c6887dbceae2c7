// Stand-in for Paper's org.bukkit.plugin.InvalidDescriptionException (see README).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
