/*
 * Supplies player-facing messages and gameplay settings from the plugin's configuration. The
 * "language" setting picks the message source: "ru" uses config.yml itself, while other languages
 * load localization/<language>.yml from the data folder, extracting the bundled copy if it is
 * absent. Lookups try that source, then config.yml, then return a red not-found text. reload()
 * reloads config.yml before choosing the source again, because messagesConfig may still hold the
 * earlier config object.
 */
package ru.ellelin.plugin;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    private final SpeedrunPlugin plugin;
    private FileConfiguration messagesConfig;
    private String language;
    
    public ConfigManager(SpeedrunPlugin plugin) {
        this.plugin = plugin;
        loadMessages();
    }
    
    private void loadMessages() {
        language = plugin.getConfig().getString("language", "ru");
        
        if (language.equalsIgnoreCase("ru")) {
            messagesConfig = plugin.getConfig();
            return;
        }
        
        File langFile = new File(plugin.getDataFolder(), "localization/" + language + ".yml");
        if (!langFile.exists()) {
            try {
                plugin.saveResource("localization/" + language + ".yml", false);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Файл локализации " + language + ".yml не найден, использую config.yml");
                messagesConfig = plugin.getConfig();
                return;
            }
        }
        
        messagesConfig = YamlConfiguration.loadConfiguration(langFile);
        
        // An empty or unparseable file yields no top-level keys and is treated as missing.
        if (messagesConfig.getKeys(false).isEmpty()) {
            messagesConfig = plugin.getConfig();
        }
    }
    
    public String getMessage(String key) {
        // For example, key "prefix" reads the path messages.prefix.
        String msg = messagesConfig.getString("messages." + key);
        if (msg == null) {
            msg = plugin.getConfig().getString("messages." + key);
        }
        if (msg == null) {
            return ChatColor.RED + "Message not found: " + key;
        }
        // Ampersand codes become colour codes, so "&cHi" renders red.
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
    
    // replacements are placeholder/value pairs; %placeholder% is replaced by its value
    public String getMessage(String key, String... replacements) {
        // Colour codes are translated before substitution, so '&' codes inside replacement values
        // stay untranslated.
        String msg = getMessage(key);
        // Pairs are read two at a time; an unpaired last element is ignored, so ("time","5")
        // replaces %time% with 5.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                msg = msg.replace("%" + replacements[i] + "%", replacements[i + 1]);
            }
        }
        return msg;
    }
    
    public String getPrefix() {
        return getMessage("prefix");
    }
    
    public String getDeathAction() {
        return plugin.getConfig().getString("death-action", "disqualify");
    }
    
    public int getCountdownTime() {
        return plugin.getConfig().getInt("countdown-time", 60);
    }
    
    public String getWorldPrefix() {
        return plugin.getConfig().getString("world-prefix", "speedrun_");
    }
    
    public String getWinCondition() {
        return plugin.getConfig().getString("win-condition", "dragon_or_last");
    }
    
    public void reload() {
        plugin.reloadConfig();
        loadMessages();
    }
}
