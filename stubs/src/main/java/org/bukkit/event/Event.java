// Stand-in for Paper's org.bukkit.event.Event: handlers are found by their parameter type.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
