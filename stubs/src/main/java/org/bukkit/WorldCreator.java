// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit;

import java.util.Random;

public class WorldCreator {
    private final String name;
    private long seed = new Random().nextLong();
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;

    /**
     * This stub accepts a null name without complaint, unlike Bukkit, whose constructor throws
     * IllegalArgumentException.
     */
    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldType type() {
        return type;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }
}
