// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
