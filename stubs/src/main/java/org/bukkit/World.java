/*
 * Stand-in for the Bukkit API: a world and what stands in it.
 */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World
{
    String getName();

    List<Entity> getEntities();
}
