/*
 * Stand-in for a Minecraft server: loads plugins from jars and classes
 * folders, runs their commands, events and tab completion, and reads the
 * console from standard input. The working directory is the server folder.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager
{
    private final Logger logger = Logger.getLogger("Server");

    private final ConsoleCommandSender console = new Console();

    private final StandInWorld world = new StandInWorld("world");

    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();

    private final Set<File> sources = new LinkedHashSet<File>();

    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

    private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();

    private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();

    public StandInServer()
    {
        new File("plugins").mkdirs();

        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException
    {
        /*
         * Log to standard output, one line a record.
         */
        System.setErr(System.out);
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "[%4$s] [%3$s] %5$s%n");

        /*
         * Load and enable every plugin in plugins/.
         */
        StandInServer server = new StandInServer();

        server.reload();

        /*
         * Read console lines until stop or the end of input.
         */
        BufferedReader in = new BufferedReader(new InputStreamReader(
                System.in, StandardCharsets.UTF_8));
        String line;

        while ((line = in.readLine()) != null && !line.equals("stop"))
        {
            try
            {
                server.console(line);
            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }

        server.stop();
    }

    /*
     * One console line: a command, or "NAME: /LINE" typed by a player, either
     * ending with a tab to print its completions instead.
     */
    public void console(String line)
    {
        CommandSender sender = this.console;
        Matcher typed = Pattern.compile("(\\S+): /(.*)").matcher(line);

        if (typed.matches())
        {
            sender = this.players.containsKey(typed.group(1)) ? this.players
                    .get(typed.group(1)) : this.join(typed.group(1));
            line = typed.group(2);
        }

        if (line.endsWith("\t"))
        {
            System.out.println(this.tabComplete(sender,
                    line.substring(0, line.length() - 1)));
        } else if (sender instanceof Player)
        {
            this.type((Player) sender, "/" + line);
        } else
        {
            this.dispatchCommand(sender, line);
        }
    }

    public StandInPlayer join(String name)
    {
        StandInPlayer player = new StandInPlayer(name, this.world);

        this.players.put(name, player);
        this.world.entities.add(player);

        return player;
    }

    /*
     * A player types a line that starts with a slash.
     */
    public void type(Player player, String line)
    {
        this.callEvent(new PlayerCommandPreprocessEvent(player, line));

        // Dispatches the line as typed; Bukkit runs the event's message, which listeners may
        // change or cancel.
        this.dispatchCommand(player, line.substring(1));
    }

    public void quit(Player player)
    {
        this.callEvent(new PlayerQuitEvent(player));

        this.players.remove(player.getName());
        this.world.entities.remove(player);
    }

    public void stop()
    {
        for (Player player : new ArrayList<Player>(this.players.values()))
        {
            this.quit(player);
        }

        for (JavaPlugin plugin : this.plugins)
        {
            this.disablePlugin(plugin);
        }
    }

    /*
     * Reads a jar's or a classes folder's own plugin.yml and creates its main
     * class; the plugin is enabled later.
     */
    public Plugin load(File source) throws IOException,
            ReflectiveOperationException
    {
        URLClassLoader loader = new URLClassLoader(
                new URL[] { source.toURI().toURL() }, this.getClass()
                        .getClassLoader());
        URLConnection connection = loader.findResource("plugin.yml")
                .openConnection();
        Map<?, ?> description;

        connection.setUseCaches(false);

        try (InputStream in = connection.getInputStream())
        {
            description = (Map<?, ?>) new Yaml().load(in);
        }

        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = Class
                .forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor()
                .newInstance();

        plugin.init(this, name, new File("plugins", name),
                loader.findResource("config.yml"));

        /*
         * Each command that plugin.yml declares runs in this plugin.
         */
        Map<?, ?> declared = (Map<?, ?>) description.get("commands");

        if (declared != null)
        {
            for (Object command : declared.keySet())
            {
                // Only the declared names are registered; Bukkit also registers each command's
                // aliases from plugin.yml.
                this.commands.put(String.valueOf(command).toLowerCase(), plugin);
            }
        }

        this.sources.add(source);
        this.plugins.add(plugin);

        return plugin;
    }

    public void reload()
    {
        /*
         * Disable every plugin; players stay online.
         */
        for (JavaPlugin plugin : this.plugins)
        {
            this.disablePlugin(plugin);
        }

        this.plugins.clear();
        this.commands.clear();

        /*
         * Load each plugin again from where it came, then any new jar.
         */
        File[] files = new File("plugins").listFiles();

        Arrays.sort(files);

        for (File file : files)
        {
            if (file.getName().endsWith(".jar"))
            {
                this.sources.add(file);
            }
        }

        for (File source : new ArrayList<File>(this.sources))
        {
            try
            {
                this.load(source);
            } catch (Exception e)
            {
                this.logger.severe("Could not load " + source + ": " + e);
            }
        }

        for (JavaPlugin plugin : this.plugins)
        {
            this.enablePlugin(plugin);
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        /*
         * Split as Bukkit does, keeping a trailing empty argument.
         */
        String[] words = commandLine.split(" ", -1);
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);

        /*
         * The console builtins of a real server
         */
        if (label.equals("kick") && !this.players.containsKey(args[0]))
        {
            sender.sendMessage(args[0] + " is not online");

            return true;
        } else if (label.equals("kick"))
        {
            this.quit(this.players.get(args[0]));

            return true;
        } else if (label.equals("summon"))
        {
            this.world.entities.add(new StandInEntity(args[0], this.world));

            return true;
        } else if (label.equals("list"))
        {
            sender.sendMessage("Players: " + this.players.keySet());
            sender.sendMessage("Entities in world: " + this.world.entities);

            return true;
        }

        /*
         * Else the enabled plugin whose plugin.yml declares the command
         */
        JavaPlugin plugin = this.commands.get(label.toLowerCase());

        if (plugin == null || !plugin.isEnabled())
        {
            sender.sendMessage("Unknown command: " + label);

            return false;
        }

        // The result of onCommand is ignored; when it is false, Bukkit sends the usage text from
        // plugin.yml.
        plugin.onCommand(sender, new Command(label.toLowerCase()), label, args);

        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine)
    {
        String[] words = commandLine.split(" ", -1);
        JavaPlugin plugin = this.commands.get(words[0].toLowerCase());

        // A null from the plugin stays null here; Bukkit then falls back to offering online player
        // names.
        return plugin == null ? null : plugin.onTabComplete(sender,
                new Command(words[0].toLowerCase()), words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    public ConsoleCommandSender getConsoleSender()
    {
        return this.console;
    }

    public Player getPlayer(String name)
    {
        return this.players.get(name);
    }

    public World getWorld(String name)
    {
        return this.world.getName().equals(name) ? this.world : null;
    }

    public PluginManager getPluginManager()
    {
        return this;
    }

    public Plugin getPlugin(String name)
    {
        for (JavaPlugin plugin : this.plugins)
        {
            if (plugin.getName().equals(name))
            {
                return plugin;
            }
        }

        return null;
    }

    public Plugin[] getPlugins()
    {
        return this.plugins.toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin)
    {
        if (!plugin.isEnabled())
        {
            this.logger.info("Enabling " + plugin.getName());

            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    public void disablePlugin(Plugin plugin)
    {
        if (plugin.isEnabled())
        {
            this.logger.info("Disabling " + plugin.getName());

            ((JavaPlugin) plugin).setEnabled(false);

            /*
             * A disabled plugin's listeners get no more events.
             */
            this.listeners.values().removeAll(Collections.singleton(plugin));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin)
    {
        // This stub registers listeners for a plugin that is not enabled; Bukkit throws
        // IllegalPluginAccessException in that case.
        this.listeners.put(listener, plugin);
    }

    public void callEvent(Event event)
    {
        /*
         * Each @EventHandler method that takes this kind of event
         */
        for (Listener listener : this.listeners.keySet())
        {
            for (Method method : listener.getClass().getMethods())
            {
                // Handlers run in registration order, with no priorities; Bukkit orders them by
                // EventPriority.
                if (method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e)
                    {
                        // A failing handler aborts the whole event here; Bukkit logs the error and
                        // goes on to the remaining handlers.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /*
     * The server console: one instance, named CONSOLE.
     */
    static class Console extends StandInSender implements ConsoleCommandSender
    {
        Console()
        {
            super("CONSOLE");
        }
    }
}
