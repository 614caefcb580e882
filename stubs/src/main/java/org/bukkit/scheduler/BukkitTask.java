// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
