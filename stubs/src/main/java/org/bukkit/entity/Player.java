// Stand-in for the server's Bukkit API (stubs/): only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
    UUID getUniqueId();

    boolean teleport(Location location);

    Spigot spigot();

    abstract class Spigot {
        /** Brings a dead player back at the main world's spawn. */
        public abstract void respawn();

        public abstract void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
