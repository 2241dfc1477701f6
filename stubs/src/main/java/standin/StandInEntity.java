/*
 * Stand-in for a Minecraft server: a non-player entity of some type.
 */
package standin;

import org.bukkit.World;
import org.bukkit.entity.Entity;

public class StandInEntity implements Entity
{
    private final String type;

    private final StandInWorld world;

    public StandInEntity(String type, StandInWorld world)
    {
        this.type = type;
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

    @Override
    public String toString()
    {
        return this.type;
    }
}
