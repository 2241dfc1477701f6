/*
 * Stand-in for the Bukkit API: the server as a plugin sees it.
 */
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server
{
    ConsoleCommandSender getConsoleSender();

    Player getPlayer(String name);

    World getWorld(String name);

    PluginManager getPluginManager();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    void reload();
}
