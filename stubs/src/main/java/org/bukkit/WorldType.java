// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit;

public enum WorldType {
    NORMAL
}
