/*
 * Exercises DevDaemon's commands on a fresh server for each test, driven through console(). A line
 * of the form "NAME: /LINE" is typed by that player, so the command preprocess event fires before
 * the command runs; a bare line runs as the console. Results are read back three ways: from each
 * sender's messages list, from players' permissions, and from LOGGED. LOGGED gathers the text of
 * every record that reaches the DevDaemon logger. start() rebuilds the plugins folder and the
 * config before loading, so no test sees files or permissions left by another.
 */
package com.z5t1.devdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.junit.Before;
import org.junit.Test;

import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;

/*
 * Each test runs a fresh stand-in server in target/server with DevDaemon and
 * TestPlugin loaded from their classes folders, alice in the sudoers file,
 * and alice and bob online.
 */
public class DevDaemonTest
{
    /**
     * Static so the static handler below can fill it; start() clears it, so each test sees only
     * what was logged from its own server start onward.
     */
    private static final List<String> LOGGED = new ArrayList<String>();

    /**
     * Kept in a static field because java.util.logging holds loggers only weakly; without this
     * reference the logger and its handler could be collected. JavaPlugin.getLogger returns
     * Logger.getLogger(name), so the plugin named DevDaemon logs here.
     */
    private static final Logger LOG = Logger.getLogger("DevDaemon");

    static
    {
        // Added once when the class loads rather than in start(), so handlers do not pile up and
        // record each message several times.
        LOG.addHandler(new Handler()
        {
            public void publish(LogRecord record)
            {
                // Stores only getMessage(), the raw text without level, logger name or formatting,
                // which is what the assertions compare against.
                LOGGED.add(record.getMessage());
            }

            // Nothing is buffered, so there is nothing to flush.
            public void flush()
            {
            }

            // Nothing to release.
            public void close()
            {
            }
        });
    }

    /**
     * Created anew in start() for each test; every test talks to it through console().
     */
    private StandInServer server;

    /**
     * The console sender, which is always allowed to use DevDaemon's commands.
     */
    private StandInSender console;

    /**
     * The only sudoer in the config that start() writes.
     */
    private StandInPlayer alice;

    /**
     * Online but not a sudoer, so his commands are refused.
     */
    private StandInPlayer bob;

    @Before
    public void start() throws Exception
    {
        // Removes files left by the previous test, such as plugins/note.txt copied by dev update
        // or an edited config.yml.
        delete(new File("plugins"));
        // Must be written before the plugins are enabled so DevDaemon reads it on enable.
        // missing.txt is listed on purpose, so dev update has a file it cannot find.
        write("plugins/DevDaemon/config.yml",
                "sudoers: [alice]\nupdate: [note.txt, missing.txt]\n");
        // Cleared before the server starts, so the messages DevDaemon logs while enabling are the
        // first entries.
        LOGGED.clear();

        this.server = new StandInServer();
        // These paths are relative to the working directory. load only records each folder as a
        // source here, because reload below throws these instances away and loads every source
        // afresh.
        this.server.load(new File("../classes"));
        this.server.load(new File("../test-classes"));
        // Loads the two recorded folders, plus any jar in plugins/, and enables them all.
        this.server.reload();
        // The cast exposes the messages list; it works because the server's console sender is a
        // subclass of StandInSender.
        this.console = (StandInSender) this.server.getConsoleSender();
        // Players join directly and no join event fires, so each starts with no permission
        // attachments.
        this.alice = this.server.join("alice");
        this.bob = this.server.join("bob");
    }

    @Test
    public void enableWritesTheDefaultConfigAndDisableDropsPermissions()
            throws IOException
    {
        // The same instance is disabled and enabled again below, unlike the dev update test, where
        // a reload replaces it.
        Plugin plugin = this.server.getPlugin("DevDaemon");

        // Gives alice a temporary permission, so the disable below has something to drop.
        this.server.console("perm grant alice a.b");
        // Removing the file makes the enable below write the default config again through
        // saveDefaultConfig.
        new File("plugins/DevDaemon/config.yml").delete();
        this.server.disablePlugin(plugin);
        assertFalse(this.alice.hasPermission("a.b"));

        this.server.enablePlugin(plugin);
        assertEquals("sudoers: []\nupdate: []\n",
                read("plugins/DevDaemon/config.yml"));
        // Skips index 0, which was logged before the disable, and checks that the next two entries
        // are the disable and enable messages, in that order.
        assertEquals(Arrays.asList("Marlow's Dev Daemon Disabled",
                "Marlow's Dev Daemon Enabled"), LOGGED.subList(1, 3));
    }

    @Test
    public void onlySudoersAndTheConsoleMayUseTheCommands()
    {
        // Every command refuses bob with the same reply, and each refusal is logged naming the
        // command he tried.
        for (String command : new String[] { "sudo", "dev", "du", "perm",
                "removeentities" })
        {
            this.server.console("bob: /" + command + " reload");
            assertEquals("bob is not in the sudoers file. "
                    + "This incident will be reported.", last(this.bob));
            assertTrue(LOGGED.contains("bob has attempted to use /" + command
                    + ", but he is not in the sudoers file."));
        }

        // With one argument, perm applies to the sender, here alice; the console names the player
        // instead, as on the next lines.
        this.server.console("alice: /perm grant a.b");
        assertTrue(this.alice.hasPermission("a.b"));
        this.server.console("perm grant bob a.b");
        assertTrue(this.bob.hasPermission("a.b"));
    }

    @Test
    public void sudoRunsAsTheConsoleOrAsAnOnlinePlayer()
    {
        // The echo of what will run goes to alice, but the result goes to the console, because the
        // command runs as the console.
        this.server.console("alice: /sudo perm grant bob a.b");
        assertEquals("§oCONSOLE: perm grant bob a.b", last(this.alice));
        assertEquals("§bGranted bob a.b", last(this.console));

        // With -u the command runs as bob, so it is bob who is refused as a non-sudoer, while the
        // console gets the echo.
        this.server.console("sudo -u bob perm flush");
        assertEquals("§obob: perm flush", last(this.console));
        assertEquals("bob is not in the sudoers file. "
                + "This incident will be reported.", last(this.bob));
    }

    @Test
    public void sudoReportsWhatIsMissing()
    {
        // Each row holds a console line and the last reply it should produce. The rows strip away
        // one piece at a time: the command, the user, an online user, then the command after a
        // valid user.
        String[][] cases = {
                { "sudo", "Usage: /sudo [-u user] command" },
                { "sudo -u", "sudo: No user specified, aborting" },
                { "sudo -u carol perm flush", "carol is not online, aborting" },
                { "sudo -u bob", "sudo: No command specified, aborting" } };

        for (String[] c : cases)
        {
            this.server.console(c[0]);
            assertEquals(c[1], last(this.console));
        }
    }

    @Test
    public void sudoBangBangRerunsTheLastTypedCommandButNotSudo()
    {
        // Nothing has been typed yet, so !! has nothing to rerun and alice is told nothing. last()
        // would throw on the empty list, which is why isEmpty() is used instead.
        this.server.console("alice: /sudo !!");
        assertTrue(this.alice.messages.isEmpty());

        this.server.console("alice: /perm grant alice a.b");
        // The preprocess event records a line before it runs, but not a line starting with sudo.
        // So both !! lines rerun the perm command rather than sudo itself.
        this.server.console("alice: /sudo !!");
        this.server.console("alice: /sudo !!");
        // alice's own perm run sends her the grant message. Each rerun sends her only its echo,
        // since the rerun's result goes to the console.
        assertEquals(Arrays.asList("§bGranted alice a.b",
                "§oCONSOLE: perm grant alice a.b",
                "§oCONSOLE: perm grant alice a.b"), this.alice.messages);
    }

    @Test
    public void devEnablesAndDisablesAnotherPlugin()
    {
        // This plugin's name contains a space, so the dev commands below must take the whole rest
        // of the line as the name.
        Plugin other = this.server.getPlugin("Test Plugin");

        this.server.console("dev disable Test Plugin");
        assertFalse(other.isEnabled());
        this.server.console("dev enable Test Plugin");
        assertTrue(other.isEnabled());

        // No plugin name at all gives the usage line instead.
        this.server.console("dev enable");
        assertEquals("Usage: /dev enable <plugin>", last(this.console));

        this.server.console("dev enable Nope");
        assertEquals("§6Plugin not found: Nope", last(this.console));
        this.server.console("dev disable Nope");
        assertEquals("§6Plugin not found: Nope", last(this.console));
    }

    @Test
    public void devReloadReadsTheConfigAgainOrReloadsOnePlugin()
            throws IOException
    {
        // Adds bob as a sudoer and drops the update list; nothing has read the file yet.
        write("plugins/DevDaemon/config.yml", "sudoers: [alice, bob]\n");
        // With no argument, dev reload only re-reads the config; the sudoers change takes effect
        // at once, as the next lines show.
        this.server.console("dev reload");
        this.server.console("bob: /perm grant a.b");
        assertTrue(this.bob.hasPermission("a.b"));

        // Reloading the plugin itself disables it, which drops bob's temporary permission, and
        // then it must come back enabled.
        this.server.console("dev reload DevDaemon");
        assertFalse(this.bob.hasPermission("a.b"));
        assertTrue(this.server.getPlugin("DevDaemon").isEnabled());

        this.server.console("dev reload Nope");
        assertEquals("§6Plugin not found: Nope", last(this.console));
    }

    @Test
    public void devUpdateAndDuCopyTheListedFilesAndReload() throws IOException
    {
        // Kept so the test can check that dev update replaced the plugin.
        Plugin before = this.server.getPlugin("DevDaemon");

        // Written in the working directory; dev update copies the listed files from there into
        // plugins/.
        write("note.txt", "new");
        this.server.console("dev update");
        assertEquals("new", read("plugins/note.txt"));
        // Checked with contains rather than last(), since further messages can follow the
        // not-found report.
        assertTrue(this.console.messages
                .contains("§6File not found: missing.txt"));
        // A server reload loads every plugin afresh, so a different instance proves the update
        // also reloaded.
        assertNotSame(before, this.server.getPlugin("DevDaemon"));

        // The copy is removed first, so its return proves du copies as well.
        new File("plugins/note.txt").delete();
        this.server.console("du");
        assertTrue(new File("plugins/note.txt").exists());
    }

    @Test
    public void permGrantsDeniesAndUnsetsForTheSenderOrAnotherPlayer()
    {
        this.server.console("alice: /perm grant a.b");
        // deny sets the permission to false rather than removing it, so hasPermission is false.
        this.server.console("alice: /perm deny a.b");
        assertFalse(this.alice.hasPermission("a.b"));
        this.server.console("alice: /perm grant a.b");
        // unset removes the entry entirely and reports it to the sender.
        this.server.console("alice: /perm unset a.b");
        assertFalse(this.alice.hasPermission("a.b"));
        assertEquals("§bUnset alice a.b", last(this.alice));

        this.server.console("perm grant bob a.b");
        assertTrue(this.bob.hasPermission("a.b"));
        this.server.console("perm deny bob a.b");
        assertFalse(this.bob.hasPermission("a.b"));
        this.server.console("perm grant bob a.b");
        this.server.console("perm unset bob a.b");
        assertFalse(this.bob.hasPermission("a.b"));

        // The console has nothing set, so unset reports that rather than failing.
        this.server.console("perm unset a.b");
        assertEquals("§ba.b was not set", last(this.console));
        // Unsetting for an offline player reports "was not set", while grant and deny for an
        // offline player abort with "not online".
        this.server.console("perm unset carol a.b");
        assertEquals("§ba.b was not set", last(this.console));

        this.server.console("perm grant carol a.b");
        assertEquals("carol is not online, aborting", last(this.console));
        this.server.console("perm deny carol a.b");
        assertEquals("carol is not online, aborting", last(this.console));
    }

    @Test
    public void permFlushDropsEveryTemporaryPermission()
    {
        this.server.console("perm grant alice a.b");
        this.server.console("perm grant bob c.d");
        // flush clears the permissions of every player, not only the sender.
        this.server.console("perm flush");
        assertFalse(this.alice.hasPermission("a.b"));
        assertFalse(this.bob.hasPermission("c.d"));
    }

    @Test
    public void aPlayerWhoLeavesLosesTemporaryPermissions()
    {
        this.server.console("perm grant alice a.b");
        // kick runs the server's quit, whose PlayerQuitEvent makes DevDaemon detach alice's
        // permissions. The alice object can still be asked about its permissions afterwards.
        this.server.console("kick alice");
        assertFalse(this.alice.hasPermission("a.b"));

        // Her attachment is gone, so there is nothing left to unset.
        this.server.console("perm unset alice a.b");
        assertEquals("§ba.b was not set", last(this.console));
    }

    @Test
    public void removeEntitiesKeepsOnlyPlayers()
    {
        // The world lists entities in the order they joined, and the comparison is
        // order-sensitive.
        List<Entity> players = Arrays.<Entity> asList(this.alice, this.bob);

        this.server.console("summon zombie");
        // Removes the zombie and leaves only the two players.
        this.server.console("removeentities world");
        assertEquals(players, this.server.getWorld("world").getEntities());

        this.server.console("summon pig");
        // A player may omit the world; for the console the same form gives the usage line, as
        // checked below.
        this.server.console("alice: /removeentities");
        assertEquals(players, this.server.getWorld("world").getEntities());

        this.server.console("removeentities");
        assertEquals("Usage: /removeentities <world>", last(this.console));
        this.server.console("removeentities nowhere");
        assertEquals("§6World not found: nowhere", last(this.console));
    }

    @Test
    public void tabCompletesSubcommandsAndPluginNames()
    {
        // Only subcommands that start with the typed prefix are offered.
        assertEquals(Arrays.asList("disable"), this.complete("dev d"));
        assertEquals(Arrays.asList("enable", "disable", "reload", "update"),
                this.complete("dev "));
        // Plugin names come in load order: the classes folder first, then test-classes.
        assertEquals(Arrays.asList("DevDaemon", "Test Plugin"),
                this.complete("dev reload "));
        assertEquals(Arrays.asList("Test Plugin"),
                this.complete("dev enable T"));
        assertEquals(Arrays.asList("flush"), this.complete("perm f"));
    }

    private List<String> complete(String line)
    {
        // Runs as the console. A trailing space leaves an empty last word, because the server
        // splits with a negative limit, so "dev " completes the second word.
        return this.server.tabComplete(this.console, line);
    }

    private static String last(StandInSender sender)
    {
        // Throws when the sender has no messages; tests that expect nothing check isEmpty()
        // instead.
        return sender.messages.get(sender.messages.size() - 1);
    }

    private static void write(String name, String text) throws IOException
    {
        // Made absolute so that getParentFile is not null for a bare name such as note.txt.
        File file = new File(name).getAbsoluteFile();

        // Creates plugins/DevDaemon/ for the config, which does not exist when start() writes it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws IOException
    {
        // Reads the whole file as UTF-8, matching write.
        return new String(Files.readAllBytes(new File(name).toPath()),
                StandardCharsets.UTF_8);
    }

    private static void delete(File file)
    {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }

        // The result is ignored; a path that is already gone is simply left missing.
        file.delete();
    }
}
