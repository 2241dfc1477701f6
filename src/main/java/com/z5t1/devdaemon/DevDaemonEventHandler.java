package com.z5t1.devdaemon;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registers itself when constructed, so creating a second instance would deliver every event to
 * both.
 */
public class DevDaemonEventHandler implements Listener
{
    /*
     * Instance Variables
     */

    private DevDaemon plugin;

    public DevDaemonEventHandler(DevDaemon plugin)
    {
        this.plugin = plugin;

        /*
         * Register with the server so that the events below arrive.
         */
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Runs before the command itself. Bukkit passes the message with its leading slash, which is
     * cut off below.
     */
    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event)
    {
        /*
         * Strip the leading slash from the command.
         */
        String command = event.getMessage().substring(1);

        /*
         * Record it as the player's last command, unless it is /sudo itself,
         * so that /sudo !! can run it again.
         */
        if (!command.split(" ")[0].equalsIgnoreCase("sudo"))
        {
            // Only the first word is compared, ignoring case, so "SUDO !!" is not recorded either.
            this.plugin.setLastCommand(event.getPlayer().getName(), command);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event)
    {
        /*
         * Temporary permissions end with the player's visit.
         */
        if (this.plugin.isPermissionAttached(event.getPlayer()))
        {
            this.plugin.detachPermission(event.getPlayer());
        }
    }
}
