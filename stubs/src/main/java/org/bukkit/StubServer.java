// Stand-in for the Minecraft server (stubs/), which no reachable registry serves: it loads the plugin, keeps the
// worlds, players, scheduler and listeners, and reads console lines (see README.md). Nothing of the game is simulated.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Everything runs on the calling thread, and scheduled tasks run only inside tick(), never by
 * wall-clock time as on a running server.
 */
public class StubServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final Map<String, StubWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;
    public final Sender console = new Sender("console");

    /** The server folder holds the worlds and plugins/; the main world "world" is loaded at once. */
    public StubServer(File folder) {
        this.folder = folder;
        Bukkit.server = this;
        console.op = true;
        createWorld(new WorldCreator("world"));
    }

    /** Reads plugin.yml from the loader, creates the main class with the data folder plugins/NAME, enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        declared.forEach((command, info) -> commands.put(command.toLowerCase(),
                new PluginCommand(command, info == null ? null : (String) info.get("usage"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, commands);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin; its tasks stop with it. */
    public void stop() {
        plugin.onDisable();
        tasks.clear();
    }

    // ========== players ==========

    /** The player joins, standing at the spawn of the main world. */
    public StubPlayer join(String name) {
        StubPlayer player = new StubPlayer(name);
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** A line typed by a player: a /command, or chat shown to everyone unless a listener cancels it. */
    public void say(StubPlayer player, String text) {
        if (text.startsWith("/")) {
            command(player, text);
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        // The server fires AsyncPlayerChatEvent off the main thread; here it runs synchronously
        // inside say().
        callEvent(event);
        if (!event.isCancelled()) {
            for (StubPlayer other : players.values()) other.sendMessage("<" + player.getName() + "> " + text);
        }
    }

    /** Runs "/name args" for the sender; when the executor returns false the sender gets the usage. */
    public void command(CommandSender sender, String line) {
        String[] words = line.substring(1).trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    public void die(StubPlayer player) {
        // Only the event is fired; the player keeps their location, as no death or respawn takes
        // place here.
        callEvent(new PlayerDeathEvent(player));
    }

    /** The player goes through an End portal: from any world it leads to the server's one End, world_the_end. */
    public void portal(StubPlayer player) {
        player.teleport(createWorld(new WorldCreator("world_the_end").environment(World.Environment.THE_END)).getSpawnLocation());
    }

    /** An ender dragon dies in the world where the player stands, killed by the player. */
    public void dragon(StubPlayer player) {
        World world = player.getWorld();
        callEvent(new EntityDeathEvent(new EnderDragon() {
            @Override
            public World getWorld() {
                return world;
            }

            @Override
            public Player getKiller() {
                return player;
            }
        }));
    }

    public void quit(StubPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    // ========== worlds ==========

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** Makes the world's folder under the server folder, with its seed, environment and type in world.txt. */
    public World createWorld(WorldCreator creator) {
        StubWorld world = worlds.get(creator.name());
        if (world != null) return world;
        File dir = new File(folder, creator.name());
        dir.mkdirs();
        try {
            Files.writeString(new File(dir, "world.txt").toPath(), "seed: " + creator.seed() + "\nenvironment: "
                    + creator.environment() + "\ntype: " + creator.type() + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        worlds.put(creator.name(), world = new StubWorld(creator.name(), dir));
        System.out.println("[server] world created: " + creator.name() + " (seed " + creator.seed() + ")");
        return world;
    }

    /** Refused for the main world and for a world that players stand in. */
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and nothing is written for the world.
        if (world == worlds.get("world") || !world.getPlayers().isEmpty() || !worlds.values().remove(world)) return false;
        System.out.println("[server] world unloaded: " + ((StubWorld) world).name);
        return true;
    }

    // ========== events and scheduler ==========

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, whereas Bukkit also registers @EventHandler
        // methods declared non-public in the listener's class; priority and ignoreCancelled are
        // not read here.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        }
    }

    /** Calls each handler whose parameter type the event is an instance of. */
    private void callEvent(Object event) {
        // Handlers run in registration order rather than by EventPriority, and a handler's
        // exception is rethrown to the caller, whereas Bukkit logs it and goes on with the other
        // handlers.
        for (Map.Entry<Listener, Method> handler : new ArrayList<>(handlers)) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the given number of server ticks at once, each task when it falls due. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.next > currentTick) continue;
                if (task.period > 0) task.next += task.period;
                else task.cancelled = true;
                task.runnable.run();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    private static class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;
        boolean cancelled;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    // ========== senders and worlds ==========

    /** Prints and keeps each message it gets, colour codes removed. An operator holds every permission. */
    public static class Sender implements CommandSender {
        private final String name;
        public final List<String> messages = new ArrayList<>();
        public boolean op;

        Sender(String name) {
            this.name = name;
        }

        void receive(String tag, String text) {
            String line = "[" + tag + "] " + text.replaceAll(ChatColor.COLOR_CHAR + ".", "");
            messages.add(line);
            System.out.println(line);
        }

        @Override
        public void sendMessage(String message) {
            receive(name, message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the op flag counts, whereas Bukkit also grants non-operators the permissions
            // whose default is true.
            return op;
        }
    }

    public class StubPlayer extends Sender implements Player {
        private final UUID id;
        private Location location = worlds.get("world").getSpawnLocation();

        StubPlayer(String name) {
            super(name);
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        /** Deaths here have no killer. */
        @Override
        public Player getKiller() {
            return null;
        }

        @Override
        public boolean teleport(Location to) {
            location = to;
            System.out.println(getName() + " -> " + ((StubWorld) to.getWorld()).name);
            return true;
        }

        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void respawn() {
                    // Always the main world's spawn and no PlayerRespawnEvent, whereas the server
                    // fires that event so listeners can set the respawn location.
                    teleport(worlds.get("world").getSpawnLocation());
                }

                @Override
                public void sendMessage(ChatMessageType type, BaseComponent... components) {
                    receive(getName() + (type == ChatMessageType.ACTION_BAR ? " action bar" : ""),
                            BaseComponent.toPlainText(components));
                }
            };
        }
    }

    private class StubWorld implements World {
        private final String name;
        private final File folder;
        private final Location spawn = new Location(this);

        StubWorld(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }

        @Override
        public Location getSpawnLocation() {
            return spawn;
        }

        @Override
        public List<Player> getPlayers() {
            List<Player> standing = new ArrayList<>();
            for (StubPlayer player : players.values()) {
                if (player.getWorld() == this) standing.add(player);
            }
            return standing;
        }

        @Override
        public File getWorldFolder() {
            return folder;
        }
    }

    // ========== console ==========

    /** Starts the server in the current folder with the plugin jar given, and reads console lines (see README.md). */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StubServer server = new StubServer(new File("").getAbsoluteFile());
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StubServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }
        server.stop();
    }

    private void console(String line) throws InterruptedException {
        String[] words = line.split("\\s+", 2);
        int colon = line.indexOf(": ");
        StubPlayer player = null;
        for (StubPlayer online : players.values()) {
            if (online.getName().equals(colon > 0 ? line.substring(0, colon) : words[words.length - 1])) player = online;
        }
        if (line.isEmpty()) {
            return;
        } else if (line.startsWith("/")) {
            command(console, line);
        } else if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
        } else if (words[0].equals("wait") && words.length == 2) {
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                Thread.sleep(50);
                tick(1);
            }
        } else if (player != null && colon > 0) {
            say(player, line.substring(colon + 2));
        } else if (player != null && words[0].equals("op")) {
            player.op = true;
        } else if (player != null && words[0].equals("die")) {
            die(player);
        } else if (player != null && words[0].equals("end")) {
            portal(player);
        } else if (player != null && words[0].equals("dragon")) {
            dragon(player);
        } else if (player != null && words[0].equals("quit")) {
            quit(player);
        } else {
            System.out.println("[server] unknown line or player: " + line);
        }
    }
}
