// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.World;

public interface LivingEntity {
    World getWorld();

    /** The player who killed this entity, or null. */
    Player getKiller();
}
