// Stand-in for Paper's org.bukkit.permissions.Permissible (see README).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
