/*
 * Stand-in for the Bukkit API: permissions a plugin sets on a Permissible.
 */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionAttachment
{
    private final Map<String, Boolean> permissions = new LinkedHashMap<String, Boolean>();

    /**
     * Returns the live map. Bukkit returns a copy, so changes made there do not stick.
     */
    public Map<String, Boolean> getPermissions()
    {
        return this.permissions;
    }

    public void setPermission(String name, boolean value)
    {
        this.permissions.put(name, value);
    }

    public void unsetPermission(String name)
    {
        this.permissions.remove(name);
    }
}
