/*
 * Plugin entry point. On enable it stores the static instance, writes the default config, creates
 * the ConfigManager before the GameManager, routes seven commands to the GameManager and registers
 * it as an event listener. On disable it asks the GameManager to clean up.
 */
package ru.ellelin.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class SpeedrunPlugin extends JavaPlugin {
    private static SpeedrunPlugin instance;
    private GameManager gameManager;
    private ConfigManager configManager;

    @Override
    public void onEnable() {
        instance = this;
        
        // Сохранение конфига по умолчанию
        saveDefaultConfig();
        
        // Инициализация менеджеров
        this.configManager = new ConfigManager(this);
        this.gameManager = new GameManager(this);
        
        // Регистрация команд
        getCommand("setlobbyworld").setExecutor(gameManager);
        getCommand("setseed").setExecutor(gameManager);
        getCommand("start").setExecutor(gameManager);
        getCommand("draw").setExecutor(gameManager);
        getCommand("gup").setExecutor(gameManager);
        getCommand("spstart").setExecutor(gameManager);
        getCommand("sphelp").setExecutor(gameManager);
        
        // Регистрация событий
        getServer().getPluginManager().registerEvents(gameManager, this);
        
        getLogger().info("SpeedrunPlugin успешно запущен!");
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable failed before the GameManager was assigned.
        if (gameManager != null) {
            gameManager.cleanup();
        }
        getLogger().info("SpeedrunPlugin выключен!");
    }
    
    /**
     * Null until onEnable has run.
     */
    public static SpeedrunPlugin getInstance() {
        return instance;
    }
    
    public GameManager getGameManager() {
        return gameManager;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
}
