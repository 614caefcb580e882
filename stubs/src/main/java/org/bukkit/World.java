// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    Location getSpawnLocation();

    /** The online players standing in this world. */
    List<Player> getPlayers();

    File getWorldFolder();

    enum Environment {
        NORMAL, THE_END
    }
}
