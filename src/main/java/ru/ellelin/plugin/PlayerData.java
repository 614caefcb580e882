/*
 * Tracks one participant's race state, keyed by UUID: status, world, start and end times, and two
 * vote flags. The name is refreshed from the online player whenever one is found, otherwise the
 * cached value is returned. Timing follows a fixed order: setStartTime starts the clock, setStatus
 * with any non-ALIVE status stamps the end, and getElapsedTime reads the stamped end or the
 * current time. reset returns the record to ALIVE with votes and times cleared, but keeps the
 * world and cached name.
 */
package ru.ellelin.plugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerData {
    
    private final UUID uuid;
    /**
     * Stays null if the player was offline at construction and has not been online during any
     * later getPlayerName call.
     */
    private String playerName;
    private PlayerStatus status;
    private World playerWorld;
    /**
     * Zero means the race has not started for this player; getElapsedTime then reports zero.
     */
    private long startTime;
    /**
     * Zero means the clock is still running; a positive value freezes the elapsed time.
     */
    private long endTime;
    private boolean drawVoted;
    private boolean spStartVoted;
    
    public enum PlayerStatus {
        ALIVE,          // Активен
        DEAD,           // Погиб
        SURRENDERED,    // Сдался
        DISQUALIFIED,   // Дисквалифицирован
        FINISHED        // Завершил гонку
    }
    
    public PlayerData(UUID uuid) {
        this.uuid = uuid;
        this.status = PlayerStatus.ALIVE;
        this.drawVoted = false;
        this.spStartVoted = false;
        
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            this.playerName = player.getName();
        }
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public String getPlayerName() {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            playerName = player.getName();
        }
        return playerName;
    }
    
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }
    
    public PlayerStatus getStatus() {
        return status;
    }
    
    public void setStatus(PlayerStatus status) {
        this.status = status;
        // Any status other than ALIVE stamps the end time, so setting such a status a second time
        // moves the end later.
        if (status == PlayerStatus.DEAD || status == PlayerStatus.SURRENDERED || 
            status == PlayerStatus.DISQUALIFIED || status == PlayerStatus.FINISHED) {
            this.endTime = System.currentTimeMillis();
        }
    }
    
    public boolean isAlive() {
        return status == PlayerStatus.ALIVE;
    }
    
    public World getPlayerWorld() {
        return playerWorld;
    }
    
    public void setPlayerWorld(World playerWorld) {
        this.playerWorld = playerWorld;
    }
    
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Clearing the end mark makes the clock run again from the new start.
        this.endTime = 0;
    }
    
    public long getElapsedTime() {
        if (startTime == 0) return 0;
        if (endTime > 0) {
            return endTime - startTime;
        }
        return System.currentTimeMillis() - startTime;
    }
    
    public String getFormattedTime() {
        long elapsed = getElapsedTime();
        // Example: 3,725,000 ms gives 3725 s, 62 min and 1 h; the remainders are 5 s and 2 min,
        // giving "01:02:05". Hours are not wrapped, so they can exceed two digits.
        long seconds = elapsed / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        seconds = seconds % 60;
        minutes = minutes % 60;
        
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    public boolean hasVotedDraw() {
        return drawVoted;
    }
    
    public void setDrawVoted(boolean drawVoted) {
        this.drawVoted = drawVoted;
    }
    
    public boolean hasVotedSpStart() {
        return spStartVoted;
    }
    
    public void setSpStartVoted(boolean spStartVoted) {
        this.spStartVoted = spStartVoted;
    }
    
    /**
     * playerWorld and playerName are left unchanged.
     */
    public void reset() {
        this.status = PlayerStatus.ALIVE;
        this.drawVoted = false;
        this.spStartVoted = false;
        this.startTime = 0;
        this.endTime = 0;
    }
}
