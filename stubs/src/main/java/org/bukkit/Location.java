// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit;

public class Location {
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
