/*
 * Stand-in for the Bukkit API: something that holds permissions.
 */
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible
{
    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    boolean hasPermission(String name);
}
