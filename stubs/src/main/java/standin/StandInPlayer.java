/*
 * Stand-in for a Minecraft server: an online player standing in a world.
 */
package standin;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer extends StandInSender implements Player
{
    private final StandInWorld world;

    public StandInPlayer(String name, StandInWorld world)
    {
        super(name);
        this.world = world;
    }

    public World getWorld()
    {
        return this.world;
    }

    public void remove()
    {
        this.world.entities.remove(this);
    }
}
