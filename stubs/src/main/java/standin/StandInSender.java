/*
 * Stand-in for a Minecraft server: a command sender that holds permission
 * attachments and prints what it is told.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class StandInSender implements CommandSender
{
    private final String name;

    private final List<PermissionAttachment> attachments = new ArrayList<PermissionAttachment>();

    /*
     * Everything the sender was told, oldest first.
     */
    public final List<String> messages = new ArrayList<String>();

    public StandInSender(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void sendMessage(String message)
    {
        this.messages.add(message);

        /*
         * The console prints it as it is, a player with the name in front.
         */
        System.out.println(this instanceof Player ? "[" + this.name + "] "
                + message : message);
    }

    /**
     * The plugin is ignored. Bukkit refuses an attachment for a disabled plugin.
     */
    public PermissionAttachment addAttachment(Plugin plugin)
    {
        PermissionAttachment attachment = new PermissionAttachment();

        this.attachments.add(attachment);

        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment)
    {
        this.attachments.remove(attachment);
    }

    public boolean hasPermission(String name)
    {
        /*
         * The last attachment that sets the permission decides; false when
         * none does.
         */
        boolean value = false;

        for (PermissionAttachment attachment : this.attachments)
        {
            Boolean set = attachment.getPermissions().get(name);

            if (set != null)
            {
                value = set;
            }
        }

        return value;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
