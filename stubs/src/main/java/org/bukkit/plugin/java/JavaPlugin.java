/*
 * Stand-in for the Bukkit API: the base class of a plugin's main class.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
    private Server server;

    private String name;

    private File dataFolder;

    private URL configResource;

    private boolean enabled;

    private FileConfiguration config;

    /*
     * Called once by the server that loads the plugin.
     */
    public final void init(Server server, String name, File dataFolder,
            URL configResource)
    {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.configResource = configResource;
    }

    public final Server getServer()
    {
        return this.server;
    }

    public final String getName()
    {
        return this.name;
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    /*
     * Called by the server's plugin manager: runs onEnable or onDisable.
     */
    public final void setEnabled(boolean enabled)
    {
        // Bukkit does nothing when the state is unchanged; this stub runs onEnable or onDisable on
        // every call.
        this.enabled = enabled;

        if (enabled)
        {
            this.onEnable();
        } else
        {
            this.onDisable();
        }
    }

    public Logger getLogger()
    {
        // Bukkit returns a PluginLogger that prefixes messages with the plugin name; this stub
        // returns the plain named logger.
        return Logger.getLogger(this.name);
    }

    public FileConfiguration getConfig()
    {
        /*
         * Read plugins/NAME/config.yml the first time it is asked for.
         */
        if (this.config == null)
        {
            // Bukkit also takes defaults from the plugin's own config.yml; this stub reads only
            // the file.
            this.config = new FileConfiguration(new File(this.dataFolder,
                    "config.yml"));
        }

        return this.config;
    }

    public void saveDefaultConfig()
    {
        File file = new File(this.dataFolder, "config.yml");

        /*
         * Copy the plugin's own config.yml resource when the file is missing.
         */
        if (!file.exists())
        {
            this.dataFolder.mkdirs();

            try
            {
                URLConnection connection = this.configResource.openConnection();

                connection.setUseCaches(false);

                try (InputStream in = connection.getInputStream())
                {
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void onEnable()
    {
    }

    public void onDisable()
    {
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label,
            String[] args)
    {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command cmd,
            String alias, String[] args)
    {
        return null;
    }
}
