/*
 * Stand-in for a Minecraft server: a world that only holds entities.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Entity;

public class StandInWorld implements World
{
    private final String name;

    /**
     * Entities appear only when added to this list; this stub never spawns or despawns any.
     */
    final List<Entity> entities = new ArrayList<Entity>();

    public StandInWorld(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public List<Entity> getEntities()
    {
        /*
         * A copy, so that an entity can be removed while the list is walked.
         */
        return new ArrayList<Entity>(this.entities);
    }
}
