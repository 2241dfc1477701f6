package com.z5t1.devdaemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin behind /sudo, /dev, /du, /perm and /removeentities. Every command except the usage
 * replies is limited to the console and to names listed under "sudoers" in the config.
 */
public class DevDaemon extends JavaPlugin
{
    /*
     * Instance Variables
     */

    private Map<String, String> commands = new TreeMap<String, String>();

    /**
     * Attachments added by this plugin, keyed by the name they were created for. Each one is owned
     * by this plugin, so the flush on disable must remove them all.
     */
    private Map<String, PermissionAttachment> permissions = new TreeMap<String, PermissionAttachment>();

    /*
     * Plugin Enable/Disable
     */

    @Override
    public void onEnable()
    {
        /*
         * Generate the default config if it does not exist.
         */
        this.saveDefaultConfig();

        /*
         * Register the Event Handler
         */
        new DevDaemonEventHandler(this);

        /*
         * Enabled
         */
        this.getLogger().info("Marlow's Dev Daemon Enabled");
    }

    /**
     * Attachments belong to this plugin, so they are removed here and the map is emptied before
     * the plugin goes down.
     */
    @Override
    public void onDisable()
    {
        /*
         * Remove any temporary permissions
         */
        this.permissionsFlush();

        /*
         * Disabled
         */
        this.getLogger().info("Marlow's Dev Daemon Disabled");
    }

    /**
     * Branches on the label as typed, not on cmd, so each name tested below must match the name
     * used. Every handled branch returns true, so Bukkit never prints the plugin.yml usage for
     * them; only an unknown label returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label,
            String[] args)
    {
        /*
         * Command: /sudo
         */
        if (label.equalsIgnoreCase("sudo"))
        {
            /*
             * Print the usage message if no arguments are provided.
             */
            if (args.length == 0)
            {
                // The usage reply comes before the sudoers check, so any sender gets it.
                sender.sendMessage("Usage: /sudo [-u user] command");

                return true;
            }

            /*
             * Check to see if the sender is in the Sudoers file
             */
            if (!this.isSudoer(sender.getName())
                    && !sender.equals(getServer().getConsoleSender()))
            {
                // The check matches names against the config list exactly. The console passes by
                // identity, whatever its name is.
                sender.sendMessage(sender.getName()
                        + " is not in the sudoers file. This incident will be reported.");

                this.getLogger()
                        .warning(
                                sender.getName()
                                        + " has attempted to use /sudo, but he is not in the sudoers file.");

                return true;
            }

            /*
             * Get the console sender so we can use the dispatchCommand method.
             */
            CommandSender s = getServer().getConsoleSender();

            // Index of the first word of the command to run. It is 0 normally and 2 after "-u
            // <user>". For example, "/sudo -u Steve say hi" gives args [-u, Steve, say, hi],
            // offset 2 and the command "say hi".
            int offset = 0;

            /*
             * Sudo as a user other than the console
             */
            if (args[0].equals("-u"))
            {
                /*
                 * if no user specified, inform the user that no user was
                 * specified and exit.
                 */
                if (args.length == 1)
                {
                    // Stops here so args[1] is never read past the end of the array.
                    sender.sendMessage("sudo: No user specified, aborting");

                    return true;
                }

                /*
                 * Check to be sure the player is online
                 */
                s = getServer().getPlayer(args[1]);

                // With -u the command runs as that player, with that player's permissions, not the
                // console's.
                if (s == null)
                {
                    sender.sendMessage(args[1] + " is not online, aborting");

                    return true;
                }

                /*
                 * Offset the arguments because of the additional parameters.
                 */
                offset = 2;
            }

            /*
             * If we still do not have any command to execute, exit.
             */
            if (args.length == offset)
            {
                // Catches "/sudo -u Steve" with nothing after the name, before args[offset] is
                // read.
                sender.sendMessage("sudo: No command specified, aborting");

                return true;
            }

            /*
             * Loop through all arguments and place them in a string. If the
             * last command instead of a user specified command was requested,
             * set it to the string instead.
             */
            String command = "";

            // "!!" is only recognised as the first command word. Any words after it are ignored
            // and the stored command runs as-is.
            if (!args[offset].equals("!!"))
            {
                // Joins the words with single spaces and no trailing space, so [say, hi, all]
                // becomes "say hi all".
                for (int i = offset; i < args.length; i++)
                {
                    command = command + args[i];

                    if (i != args.length - 1)
                    {
                        command = command + " ";
                    }
                }
            } else
            {
                // Looks up the stored command by the sender's name, not the -u target, and returns
                // null when none is stored.
                command = this.getLastCommand(sender.getName());
            }

            /*
             * if there was no command to execute, exit
             */
            if (command == null)
            {
                // No reply is sent when "!!" finds nothing stored.
                return true;
            }

            /*
             * Inform the sender of what we are doing
             */
            sender.sendMessage("§o" + s.getName() + ": " + command);

            /*
             * Run the command as the chosen sender.
             */
            getServer().dispatchCommand(s, command);

            // The reply uses §o (italic) and shows the name the command runs as, followed by the
            // command.
            return true;
        }
        /*
         * Command: /dev
         */
        else if (label.equalsIgnoreCase("dev"))
        {
            /*
             * Print the usage message if there are no arguments
             */
            if (args.length == 0)
            {
                // The usage reply comes before the sudoers check, so any sender gets it.
                sender.sendMessage("Usage: /dev <enable|disable|update>");

                return true;
            }

            /*
             * Check to see if the sender is in the Sudoers file
             */
            if (!this.isSudoer(sender.getName())
                    && !sender.equals(getServer().getConsoleSender()))
            {
                sender.sendMessage(sender.getName()
                        + " is not in the sudoers file. This incident will be reported.");

                this.getLogger()
                        .warning(
                                sender.getName()
                                        + " has attempted to use /dev, but he is not in the sudoers file.");

                return true;
            }

            /*
             * Enable a plugin
             */
            if (args[0].equalsIgnoreCase("enable"))
            {
                /*
                 * if no plugin is specified, print the usage and exit
                 */
                if (args.length == 1)
                {
                    // With no name there is nothing to look up, and args[1] would be out of range.
                    sender.sendMessage("Usage: /dev enable <plugin>");

                    return true;
                }

                /*
                 * String together the arguments to get the plugin name
                 */
                String pluginname = "";

                // Joins every word after the subcommand, so a plugin name containing spaces can be
                // given unquoted. For example, [enable, My, Plugin] becomes "My Plugin".
                for (int i = 1; i < args.length; i++)
                {
                    pluginname = pluginname + args[i];

                    if (i != args.length - 1)
                    {
                        pluginname = pluginname + " ";
                    }
                }

                /*
                 * Get the plugin instance
                 */
                Plugin plugin = getServer().getPluginManager().getPlugin(
                        pluginname);

                /*
                 * if there is no such plugin, inform the sender and exit
                 */
                if (plugin == null)
                {
                    // §6 shows the reply in gold.
                    sender.sendMessage("§6Plugin not found: " + pluginname);

                    return true;
                }

                /*
                 * Enable the plugin
                 */
                getServer().getPluginManager().enablePlugin(plugin);

                /*
                 * Inform the sender of the activity completion
                 */
                sender.sendMessage("§a" + pluginname + " enabled.");
            }

            /*
             * Disable a plugin
             */
            if (args[0].equalsIgnoreCase("disable"))
            {
                /*
                 * if no plugin is specified, print the usage and exit
                 */
                if (args.length == 1)
                {
                    // With no name there is nothing to look up, and args[1] would be out of range.
                    sender.sendMessage("Usage: /dev disable <plugin>");

                    return true;
                }

                /*
                 * String together the arguments to get the plugin name
                 */
                String pluginname = "";

                // Same joining as for enable: every word after "disable" forms the name.
                for (int i = 1; i < args.length; i++)
                {
                    pluginname = pluginname + args[i];

                    if (i != args.length - 1)
                    {
                        pluginname = pluginname + " ";
                    }
                }

                /*
                 * Get the plugin instance
                 */
                Plugin plugin = getServer().getPluginManager().getPlugin(
                        pluginname);

                /*
                 * if there is no such plugin, inform the sender and exit
                 */
                if (plugin == null)
                {
                    // §6 shows the reply in gold.
                    sender.sendMessage("§6Plugin not found: " + pluginname);

                    return true;
                }

                /*
                 * Disable the plugin
                 */
                getServer().getPluginManager().disablePlugin(plugin);

                /*
                 * Inform the sender of the activity completion
                 */
                sender.sendMessage("§c" + pluginname + " disabled.");
            }

            /*
             * Reload the whole server or a specific plugin
             */
            if (args[0].equalsIgnoreCase("reload"))
            {
                /*
                 * if no plugin is specified, reload the server
                 */
                if (args.length == 1)
                {
                    /*
                     * Reload the whole server
                     */
                    getServer().reload();

                    /*
                     * Inform the sender that the reload has completed.
                     */
                    sender.sendMessage("§aReload Complete");

                } else
                {

                    /*
                     * String together the arguments to get the plugin name
                     */
                    String pluginname = "";

                    // Same joining as for enable: every word after "reload" forms the name.
                    for (int i = 1; i < args.length; i++)
                    {
                        pluginname = pluginname + args[i];

                        if (i != args.length - 1)
                        {
                            pluginname = pluginname + " ";
                        }
                    }

                    /*
                     * Get the plugin instance
                     */
                    Plugin plugin = getServer().getPluginManager().getPlugin(
                            pluginname);

                    /*
                     * if there is no such plugin, inform the sender and exit
                     */
                    if (plugin == null)
                    {
                        // §6 shows the reply in gold.
                        sender.sendMessage("§6Plugin not found: " + pluginname);

                        return true;
                    }

                    /*
                     * Disable the plugin
                     */
                    getServer().getPluginManager().disablePlugin(plugin);

                    /*
                     * Enable the plugin
                     */
                    getServer().getPluginManager().enablePlugin(plugin);

                    /*
                     * Inform the sender of the activity completion
                     */
                    sender.sendMessage("§a" + pluginname + " reloaded");
                }
            }

            /*
             * Copy the configured plugin files in and reload the server.
             */
            if (args[0].equalsIgnoreCase("update"))
            {
                /*
                 * Call the commandUpdate() method
                 */
                this.commandUpdate(sender);
            }

            // The subcommands are separate ifs, so an unknown subcommand falls through to here
            // with no reply.
            return true;

        }
        /*
         * Command: /du
         * 
         * This is just an alias for "/dev update"
         */
        else if (label.equalsIgnoreCase("du"))
        {
            /*
             * Check to see if the sender is in the Sudoers file
             */
            if (!this.isSudoer(sender.getName())
                    && !sender.equals(getServer().getConsoleSender()))
            {
                // The check matches names against the config list exactly. The console passes by
                // identity.
                sender.sendMessage(sender.getName()
                        + " is not in the sudoers file. This incident will be reported.");

                this.getLogger()
                        .warning(
                                sender.getName()
                                        + " has attempted to use /du, but he is not in the sudoers file.");

                return true;
            }

            // Takes no arguments; anything typed after /du is ignored.
            this.commandUpdate(sender);

            return true;
        }
        /*
         * Command: /perm
         * 
         * Allows for the setting and modifying of temporary permissions on the
         * server. These are not saved and will expire during a server reload.
         */
        else if (label.equalsIgnoreCase("perm"))
        {
            /*
             * Print the usage if no arguments are supplied.
             */
            if (args.length == 0)
            {
                // The usage reply comes before the sudoers check, so any sender gets it.
                sender.sendMessage("Usage: "
                        + "/perm <grant|deny|unset|flush> [user] <permission>");

                return true;
            }

            /*
             * Check to see if the sender is in the Sudoers file
             */
            if (!this.isSudoer(sender.getName())
                    && !sender.equals(getServer().getConsoleSender()))
            {
                sender.sendMessage(sender.getName()
                        + " is not in the sudoers file. This incident will be reported.");

                this.getLogger()
                        .warning(
                                sender.getName()
                                        + " has attempted to use /perm, but he is not in the sudoers file.");

                return true;
            }

            /*
             * Grant Permission
             */
            if (args[0].equalsIgnoreCase("grant"))
            {
                /*
                 * The sender is operating on themselves
                 */
                if (args.length == 2)
                {
                    /*
                     * If the sender does not have a permission attachment
                     * create one.
                     */
                    if (!this.isPermissionAttached(sender.getName()))
                    {
                        // A CommandSender is a Permissible, so the console can hold an attachment
                        // too. It is keyed by its own name.
                        this.attachPermission(sender.getName(), sender);
                    }

                    /*
                     * Get the permission attachment.
                     */
                    PermissionAttachment pa = this.permissions.get(sender
                            .getName());

                    /*
                     * Set the permission
                     */
                    pa.setPermission(args[1], true);

                    /*
                     * Inform the sender of the activity.
                     */
                    sender.sendMessage("§bGranted " + sender.getName() + " "
                            + args[1]);
                }
                /*
                 * The sender is operating on someone else.
                 */
                else if (args.length == 3)
                {
                    /*
                     * If the target does not have a permission attachment
                     * create one.
                     */
                    if (!this.isPermissionAttached(args[1]))
                    {
                        /*
                         * Check to be sure the player is online
                         */
                        if (this.getServer().getPlayer(args[1]) == null)
                        {
                            // Being online is needed only to create a new attachment. An
                            // attachment already stored under this name is reused without this
                            // check.
                            sender.sendMessage(args[1]
                                    + " is not online, aborting");

                            return true;
                        }

                        // Looks the player up a second time; the first lookup only proved the
                        // player is online.
                        this.attachPermission(args[1],
                                this.getServer().getPlayer(args[1]));
                    }

                    PermissionAttachment pa = this.permissions.get(args[1]);

                    /*
                     * Set the permission
                     */
                    pa.setPermission(args[2], true);

                    /*
                     * Inform the sender of the activity.
                     */
                    sender.sendMessage("§bGranted " + args[1] + " " + args[2]);
                }
                /*
                 * Incorrect Parameters
                 */
                else
                {
                    // Any argument count other than 2 or 3 gets this usage reply, and nothing
                    // changes.
                    sender.sendMessage("Usage: /perm grant [user] <permission>");
                }
            }

            /*
             * Deny Permission
             */
            if (args[0].equalsIgnoreCase("deny"))
            {
                /*
                 * The sender is operating on themselves
                 */
                if (args.length == 2)
                {
                    /*
                     * If the sender does not have a permission attachment
                     * create one.
                     */
                    if (!this.isPermissionAttached(sender.getName()))
                    {
                        // Reuses the attachment made by an earlier grant or deny, so one name
                        // never gets a second attachment from here.
                        this.attachPermission(sender.getName(), sender);
                    }

                    /*
                     * Get the permission attachment.
                     */
                    PermissionAttachment pa = this.permissions.get(sender
                            .getName());

                    /*
                     * Set the permission
                     */
                    pa.setPermission(args[1], false);

                    /*
                     * Inform the sender of the activity.
                     */
                    sender.sendMessage("§bDenied " + sender.getName() + " "
                            + args[1]);
                }
                /*
                 * The sender is operating on someone else.
                 */
                else if (args.length == 3)
                {
                    /*
                     * If the target does not have a permission attachment
                     * create one.
                     */
                    if (!this.isPermissionAttached(args[1]))
                    {
                        /*
                         * Check to be sure the player is online
                         */
                        if (this.getServer().getPlayer(args[1]) == null)
                        {
                            // Being online is needed only to create a new attachment. An
                            // attachment already stored under this name is reused without this
                            // check.
                            sender.sendMessage(args[1]
                                    + " is not online, aborting");

                            return true;
                        }

                        this.attachPermission(args[1],
                                this.getServer().getPlayer(args[1]));
                    }

                    PermissionAttachment pa = this.permissions.get(args[1]);

                    /*
                     * Set the permission
                     */
                    pa.setPermission(args[2], false);

                    /*
                     * Inform the sender of the activity.
                     */
                    sender.sendMessage("§bDenied " + args[1] + " " + args[2]);
                }
                /*
                 * Incorrect Parameters
                 */
                else
                {
                    // Any argument count other than 2 or 3 gets this usage reply, and nothing
                    // changes.
                    sender.sendMessage("Usage: /perm deny [user] <permission>");
                }
            }

            /*
             * Unset Permission
             */
            if (args[0].equalsIgnoreCase("unset"))
            {
                /*
                 * The sender is operating on themselves
                 */
                if (args.length == 2)
                {
                    /*
                     * Check if the permission was attached
                     */
                    if (this.isPermissionAttached(sender.getName()))
                    {
                        /*
                         * Get the permission attachment.
                         */
                        PermissionAttachment pa = this.permissions.get(sender
                                .getName());

                        /*
                         * Unset the permission
                         */
                        pa.unsetPermission(args[1]);

                        /*
                         * Inform the sender of the activity.
                         */
                        sender.sendMessage("§bUnset " + sender.getName() + " "
                                + args[1]);
                    } else
                    {
                        /*
                         * Inform the sender that the permission was not set.
                         */
                        sender.sendMessage("§b" + args[1]
                                + " was not set");
                    }
                }
                /*
                 * The sender is operating on someone else.
                 */
                else if (args.length == 3)
                {
                    /*
                     * Check if the permission was attached
                     */
                    if (this.isPermissionAttached(args[1]))
                    {
                        // Never creates an attachment, so unset does not need the target to be
                        // online.
                        PermissionAttachment pa = this.permissions.get(args[1]);

                        /*
                         * Unset the permission
                         */
                        pa.unsetPermission(args[2]);

                        /*
                         * Inform the sender of the activity.
                         */
                        sender.sendMessage("§bUnset " + args[1] + " " + args[2]);
                    } else
                    {
                        /*
                         * Inform the sender that the permission was not set.
                         */
                        sender.sendMessage("§b" + args[2]
                                + " was not set");
                    }
                }
                /*
                 * Incorrect Parameters
                 */
                else
                {
                    // Any argument count other than 2 or 3 gets this usage reply, and nothing
                    // changes.
                    sender.sendMessage("Usage: /perm unset [user] <permission>");
                }
            }

            /*
             * Flush all of the server permissions
             */
            if (args[0].equalsIgnoreCase("flush"))
            {
                // Runs regardless of any further arguments.
                this.permissionsFlush();

                sender.sendMessage("§bPermissions flushed");
            }

            // The subcommands are separate ifs, so an unknown subcommand returns here with no
            // reply.
            return true;
        }
        /*
         * Command: /removeentities
         */
        else if (label.equalsIgnoreCase("removeentities"))
        {
            /*
             * Check to see if the sender is in the Sudoers file
             */
            if (!this.isSudoer(sender.getName())
                    && !sender.equals(getServer().getConsoleSender()))
            {
                // The check matches names against the config list exactly. The console passes by
                // identity.
                sender.sendMessage(sender.getName()
                        + " is not in the sudoers file. This incident will be reported.");

                this.getLogger()
                        .warning(
                                sender.getName()
                                        + " has attempted to use /removeentities, but he is not in the sudoers file.");

                return true;
            }

            /*
             * if an argument is provided, that is the world. otherwise, it is
             * the current world
             */
            World world;

            if (args.length > 0)
            {
                // An argument is treated as a world name looked up exactly as given. Extra
                // arguments are ignored.
                world = this.getServer().getWorld(args[0]);

                /*
                 * if there is no such world, inform the sender and exit
                 */
                if (world == null)
                {
                    sender.sendMessage("§6World not found: " + args[0]);

                    return true;
                }
            } else
            {
                /*
                 * The console has no current world, so it must name one
                 */
                if (this.getServer().getPlayer(sender.getName()) == null)
                {
                    // The console and other non-player senders have no world of their own, so they
                    // must name one.
                    sender.sendMessage("Usage: /removeentities <world>");

                    return true;
                }

                world = this.getServer().getPlayer(sender.getName())
                        .getWorld();
            }

            /*
             * Remove all entities except for Players
             */
            for (Entity entity : world.getEntities())
            {
                // Removes every entity that is not a Player.
                if (!(entity instanceof Player))
                {
                    entity.remove();
                }
            }

            return true;
        }
        /*
         * Unknown command
         */
        else
        {
            return false;

        }
    }

    /**
     * Only /dev and /perm are completed. Returning null leaves completion to Bukkit, which by
     * default offers player names.
     */
    public List<String> onTabComplete(CommandSender sender, Command cmd,
            String alias, String[] args)
    {
        List<String> completions = null;

        /*
         * Command: /dev
         */
        if (alias.equalsIgnoreCase("dev"))
        {
            /*
             * First argument is the subcommand
             */
            if (args.length == 1)
            {
                // Only the first letter decides, and the match is case-sensitive. For example,
                // "dx" still offers "disable", and "E" or an empty word falls to the full list.
                if (args[0].startsWith("e"))
                {
                    completions = new ArrayList<String>();

                    completions.add("enable");
                } else if (args[0].startsWith("d"))
                {
                    completions = new ArrayList<String>();

                    completions.add("disable");
                } else if (args[0].startsWith("r"))
                {
                    completions = new ArrayList<String>();

                    completions.add("reload");
                } else if (args[0].startsWith("u"))
                {
                    completions = new ArrayList<String>();

                    completions.add("update");
                } else
                {
                    // An empty word or an unmatched letter offers every subcommand.
                    completions = new ArrayList<String>();

                    completions.add("enable");
                    completions.add("disable");
                    completions.add("reload");
                    completions.add("update");
                }
            }

            /*
             * Second or more argument(s) are for the subcommand
             */
            if (args.length >= 2)
            {
                // Always completes from args[1]. A third or later word still gets plugin names
                // filtered by the second word. "update" has no second-level completion and returns
                // null.
                if (args[0].equalsIgnoreCase("enable"))
                {
                    completions = new ArrayList<String>();

                    for (Plugin plugin : Bukkit.getPluginManager().getPlugins())
                    {
                        // An empty word lists every plugin. Otherwise names are filtered by a
                        // case-sensitive prefix, so "ess" does not match "Essentials".
                        if (args[1].equals(""))
                        {
                            completions.add(plugin.getName());
                        } else if (plugin.getName().startsWith(args[1]))
                        {
                            completions.add(plugin.getName());
                        }
                    }
                } else if (args[0].equalsIgnoreCase("disable"))
                {
                    completions = new ArrayList<String>();

                    for (Plugin plugin : Bukkit.getPluginManager().getPlugins())
                    {
                        if (args[1].equals(""))
                        {
                            completions.add(plugin.getName());
                        } else if (plugin.getName().startsWith(args[1]))
                        {
                            completions.add(plugin.getName());
                        }
                    }
                } else if (args[0].equalsIgnoreCase("reload"))
                {
                    completions = new ArrayList<String>();

                    for (Plugin plugin : Bukkit.getPluginManager().getPlugins())
                    {
                        if (args[1].equals(""))
                        {
                            completions.add(plugin.getName());
                        } else if (plugin.getName().startsWith(args[1]))
                        {
                            completions.add(plugin.getName());
                        }
                    }
                }
            }
        }

        /*
         * Command: /perm
         */
        if (alias.equalsIgnoreCase("perm"))
        {
            /*
             * First argument is the subcommand
             */
            if (args.length == 1)
            {
                // Only the first letter decides, and the match is case-sensitive. Arguments after
                // the first get null and so fall back to Bukkit's default completion.
                if (args[0].startsWith("g"))
                {
                    completions = new ArrayList<String>();

                    completions.add("grant");
                } else if (args[0].startsWith("d"))
                {
                    completions = new ArrayList<String>();

                    completions.add("deny");
                } else if (args[0].startsWith("u"))
                {
                    completions = new ArrayList<String>();

                    completions.add("unset");
                } else if (args[0].startsWith("f"))
                {
                    completions = new ArrayList<String>();

                    completions.add("flush");
                } else
                {
                    // An empty word or an unmatched letter offers every subcommand.
                    completions = new ArrayList<String>();

                    completions.add("grant");
                    completions.add("deny");
                    completions.add("unset");
                    completions.add("flush");
                }
            }
        }

        // Stays null when no branch matched.
        return completions;
    }

    /**
     * Keeps one command per player name; a new command replaces the old one. This is the command
     * "/sudo !!" replays.
     */
    public void setLastCommand(String player, String command)
    {
        this.commands.put(player, command);
    }

    /**
     * Returns null when nothing is stored for this name. Names are matched case-sensitively.
     */
    public String getLastCommand(String player)
    {
        if (!this.commands.containsKey(player))
        {
            return null;
        }

        return this.commands.get(player);
    }

    public boolean isSudoer(String player)
    {
        // Reads the config list on every call, so changes are seen once the config is reloaded.
        // The match is exact and case-sensitive.
        return getConfig().getStringList("sudoers").contains(player);
    }

    public void commandUpdate(CommandSender sender)
    {
        sender.sendMessage("§aUpdating Plugins");

        // An empty or missing "update" list copies nothing but still reloads the server.
        List<String> files = this.getConfig().getStringList("update");

        for (String filename : files)
        {
            /*
             * Get the source file
             */
            File source = new File(filename);

            /*
             * Get the Destination Filename
             */
            File destination = new File("plugins" + File.separator
                    + source.getName());

            /*
             * Copy the file
             */
            this.getLogger().info(
                    "Copying " + source.getAbsolutePath() + " to "
                            + destination.getAbsolutePath());

            // A failure on one file is reported and the loop goes on to the next.
            try
            {
                copyFile(source, destination);

            }
                /*
                 * File not found
                 */
            catch (FileNotFoundException e)
            {
                // FileNotFoundException comes from opening either the source or the destination,
                // but the reply always names the source.
                sender.sendMessage("§6File not found: " + source.getName());

                this.getLogger().warning(
                        "File not found: " + source.getName());
            }
                /*
                 * IO Exception
                 */
            catch (IOException e)
            {
                sender.sendMessage("§cAn IOException has occurred! Check console for more information.");

                this.getLogger().severe(
                        "IOException occurred while copying "
                                + source.getName());

                e.printStackTrace();
            }

        }

        /*
         * Reload the server
         */
        sender.sendMessage("§aReloading Server");

        // Reloads even if some or all copies failed, so the jars the server loads can be a mix of
        // new and old.
        this.getServer().reload();

        sender.sendMessage("§aReload Complete");
    }

    /**
     * Keys the attachment by the player's current name.
     */
    public void attachPermission(Player player)
    {
        this.attachPermission(player.getName(), player);
    }

    /**
     * Replaces any entry already stored under this key, so callers check isPermissionAttached
     * first.
     */
    public void attachPermission(String key, Permissible p)
    {
        PermissionAttachment pa = p.addAttachment(this);

        this.permissions.put(key, pa);
    }

    public boolean isPermissionAttached(Player player)
    {
        return this.permissions.containsKey(player.getName());
    }

    public boolean isPermissionAttached(String key)
    {
        return this.permissions.containsKey(key);
    }

    public void detachPermission(Player player)
    {
        this.detachPermission(player.getName(), player);
    }

    /**
     * Expects the key to be present in the map.
     */
    public void detachPermission(String key, Permissible p)
    {
        PermissionAttachment pa = this.permissions.get(key);

        p.removeAttachment(pa);

        this.permissions.remove(key);
    }

    public void permissionsFlush()
    {
        // Only reads while iterating and clears the map afterwards, so the map is never modified
        // during the loop.
        for (String key : this.permissions.keySet())
        {
            /*
             * Get the Permission Attachment
             */
            PermissionAttachment pa = this.permissions.get(key);

            /*
             * Get the Player that Owns It If the player still exists.
             */
            Player player = this.getServer().getPlayer(key);

            /*
             * Remove the permission
             */
            if (player != null)
            {
                // Offline players are skipped, but their entries are still dropped by the clear
                // below.
                player.removeAttachment(pa);
            }
        }

        this.permissions.clear();
    }

    /**
     * Copies in 1024-byte chunks. The destination is truncated and overwritten if it exists.
     */
    public static void copyFile(File source, File destination)
            throws FileNotFoundException, IOException
    {
        // The source is opened first, so a missing source throws before the destination is created
        // or truncated.
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(destination);
        byte[] buf = new byte[1024];
        int len;

        // read returns -1 at end of file, which ends the loop.
        while ((len = is.read(buf)) > 0)
        {
            os.write(buf, 0, len);
        }

        is.close();
        os.close();
    }
}
