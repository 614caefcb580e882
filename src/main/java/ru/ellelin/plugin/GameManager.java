/*
 * Runs a speedrun race in which every online player gets a private world generated from one shared
 * seed. Admin commands set the lobby and seed. /start snapshots the online players into the
 * players map, creates their worlds and starts a once-per-second countdown; when it ends,
 * startGame teleports everyone and starts an action-bar timer. Draw votes, confirmed surrender,
 * quits, deaths and dragon kills change player status and lead to checkWinCondition or endGame.
 * endGame waits ten seconds, then returnToLobby and cleanup delete the worlds. gameState moves
 * from WAITING through COUNTDOWN, RUNNING and ENDED back to WAITING, and every command and event
 * checks it.
 */
package ru.ellelin.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance is both the command executor and the event listener, so commands, scheduled tasks
 * and events all read and change the same round state below.
 */
public class GameManager implements CommandExecutor, Listener {

    private final SpeedrunPlugin plugin;
    /**
     * Round participants keyed by UUID. It is filled once in startCountdown from the players
     * online at that moment and emptied by cleanup; players who join later have no entry and are
     * ignored by the votes and game events.
     */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    /**
     * Players asked to confirm /gup in chat. An entry leaves on a yes or no answer or when the
     * 600-tick timeout fires. The chat event reads and changes it off the main thread.
     */
    private final Set<UUID> gupConfirmation = ConcurrentHashMap.newKeySet();

    /**
     * handleStart requires WAITING, so a new round can begin only after cleanup has reset this.
     */
    private GameState gameState = GameState.WAITING;
    /**
     * Only the name is stored, and the world is looked up again each time it is used. While this
     * is null, returnToLobby and cleanup leave players where they are.
     */
    private String lobbyWorld;
    private long seed;
    private BukkitTask countdownTask;
    /**
     * Set by handleStart and decremented in place by the countdown task, so it holds the seconds
     * still to go.
     */
    private int countdownSeconds;
    private BukkitTask timerTask;

    /**
     * Recounted from the alive participants on every /draw instead of being incremented.
     */
    private int drawVotes = 0;
    /**
     * Unlike drawVotes, this is a plain counter compared against totalPlayers; startCountdown
     * resets both.
     */
    private int spStartVotes = 0;
    private int totalPlayers = 0;
    /**
     * Set before endGame on a dragon win so that endGame picks the dragon win message. It also
     * stops checkWinCondition and onEntityDeath from acting again in the same round.
     */
    private boolean dragonKilled = false;

    private enum GameState {
        WAITING, COUNTDOWN, RUNNING, ENDED
    }

    public GameManager(SpeedrunPlugin plugin) {
        this.plugin = plugin;
    }

    // ========== КОМАНДЫ ==========

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because every handler needs a Player for
        // permissions, votes and teleports.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;
        // Dispatches on the registered command name rather than the typed label, so aliases reach
        // the same handler.
        String cmd = command.getName().toLowerCase();

        switch (cmd) {
            case "setlobbyworld":
                return handleSetLobbyWorld(player, args);
            case "setseed":
                return handleSetSeed(player, args);
            case "start":
                return handleStart(player, args);
            case "draw":
                return handleDraw(player);
            case "gup":
                return handleGiveUp(player);
            case "spstart":
                return handleSpStart(player);
            case "sphelp":
                return handleHelp(player);
            default:
                // Returning false makes Bukkit print the command's usage text; the handlers below
                // also return false when a required argument is missing.
                return false;
        }
    }

    private boolean handleSetLobbyWorld(Player player, String[] args) {
        if (!player.hasPermission("speedrun.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            return false;
        }

        String worldName = args[0];
        // The lookup succeeds only for a world that is already loaded, and only its name is kept.
        World world = Bukkit.getWorld(worldName);

        if (world == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("world-not-found"));
            return true;
        }

        lobbyWorld = worldName;
        player.sendMessage(plugin.getConfigManager().getMessage("lobby-set", "world", worldName));
        return true;
    }

    private boolean handleSetSeed(Player player, String[] args) {
        if (!player.hasPermission("speedrun.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            return false;
        }

        try {
            // A numeric argument is used as is, so "42" gives seed 42. Any other text falls back
            // to its String hashCode, so "abc" gives 96354 and the same word always gives the same
            // seed.
            seed = Long.parseLong(args[0]);
        } catch (NumberFormatException e) {
            seed = args[0].hashCode();
        }

        // The reply shows the resulting number, so a text seed appears as its hash.
        player.sendMessage(plugin.getConfigManager().getMessage("seed-set", "seed", String.valueOf(seed)));
        return true;
    }

    private boolean handleStart(Player player, String[] args) {
        if (!player.hasPermission("speedrun.admin")) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // An ENDED round still waits for the cleanup that deletes its worlds.
        if (gameState != GameState.WAITING) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-already-running"));
            return true;
        }

        // Определяем время обратного отсчёта
        if (args.length >= 1) {
            try {
                // "/start 30" counts down 30 seconds, while "/start abc" and a bare "/start" both
                // use the configured default.
                countdownSeconds = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                countdownSeconds = plugin.getConfigManager().getCountdownTime();
            }
        } else {
            countdownSeconds = plugin.getConfigManager().getCountdownTime();
        }

        startCountdown(player);
        return true;
    }

    private boolean handleDraw(Player player) {
        if (gameState != GameState.RUNNING) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-not-running"));
            return true;
        }

        // Only participants that are still alive may vote; non-participants and players who are
        // out get the same not-running reply.
        PlayerData data = players.get(player.getUniqueId());
        if (data == null || !data.isAlive()) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-not-running"));
            return true;
        }

        if (data.hasVotedDraw()) {
            player.sendMessage(plugin.getConfigManager().getMessage("already-voted"));
            return true;
        }

        data.setDrawVoted(true);
        // Votes of players who have since left the round are not counted.
        drawVotes = 0;
        for (PlayerData other : players.values()) {
            if (other.isAlive() && other.hasVotedDraw()) drawVotes++;
        }

        player.sendMessage(plugin.getConfigManager().getMessage("draw-offered"));
        broadcastToAlive(plugin.getConfigManager().getMessage("draw-received", "player", player.getName()), player);
        broadcastToAlive(plugin.getConfigManager().getMessage("draw-voted",
                "player", player.getName(),
                "current", String.valueOf(drawVotes),
                "total", String.valueOf(getAliveCount())));

        // The vote passes once every alive participant has voted. With three alive, the third vote
        // makes 3 >= 3 and ends the round with no winner.
        if (drawVotes >= getAliveCount()) {
            broadcastToAlive(plugin.getConfigManager().getMessage("draw-accepted"));
            endGame(null);
        }

        return true;
    }

    private boolean handleGiveUp(Player player) {
        if (gameState != GameState.RUNNING) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-not-running"));
            return true;
        }

        PlayerData data = players.get(player.getUniqueId());
        if (data == null || !data.isAlive()) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-not-running"));
            return true;
        }

        // From here on, onPlayerChat treats the player's next chat message as the answer.
        gupConfirmation.add(player.getUniqueId());
        player.sendMessage(plugin.getConfigManager().getMessage("gup-request"));

        // Таймаут 30 секунд
        new BukkitRunnable() {
            @Override
            public void run() {
                // The contains check keeps a player who already answered yes or no from also
                // getting the timeout message.
                if (gupConfirmation.contains(player.getUniqueId())) {
                    gupConfirmation.remove(player.getUniqueId());
                    player.sendMessage(plugin.getConfigManager().getMessage("confirm-timeout"));
                }
            }
        }.runTaskLater(plugin, 600L);

        return true;
    }

    private boolean handleSpStart(Player player) {
        if (gameState != GameState.COUNTDOWN) {
            player.sendMessage(plugin.getConfigManager().getMessage("game-not-running"));
            return true;
        }

        PlayerData data = players.get(player.getUniqueId());
        // Players who joined after the countdown began have no entry and are ignored without a
        // reply.
        if (data == null) return true;

        if (data.hasVotedSpStart()) {
            player.sendMessage(plugin.getConfigManager().getMessage("already-voted"));
            return true;
        }

        data.setSpStartVoted(true);
        spStartVotes++;

        // The first vote also gets its own announcement before the running tally.
        if (spStartVotes == 1) {
            broadcastToAll(plugin.getConfigManager().getMessage("spstart-received", "player", player.getName()));
        }

        broadcastToAll(plugin.getConfigManager().getMessage("spstart-voted",
                "player", player.getName(),
                "current", String.valueOf(spStartVotes),
                "total", String.valueOf(totalPlayers)));

        // Needs as many votes as players were snapshotted at the start of the countdown, so four
        // votes are needed when four were online at /start.
        if (spStartVotes >= totalPlayers) {
            broadcastToAll(plugin.getConfigManager().getMessage("spstart-all-voted"));
            // Отменяем обратный отсчёт и запускаем сразу
            if (countdownTask != null) {
                // The countdown task is cancelled first so that it does not call startGame a
                // second time when its seconds run out.
                countdownTask.cancel();
            }
            startGame();
        }

        return true;
    }

    private boolean handleHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("help-header"));
        String[] commands = {
            "/setlobbyworld <мир> - Установить лобби мир",
            "/setseed <сид> - Установить сид мира",
            "/start [секунды] - Начать игру",
            "/draw - Предложить ничью",
            "/gup - Сдаться",
            "/spstart - Начать игру раньше",
            "/sphelp - Показать эту справку"
        };
        for (String cmd : commands) {
            // Each usage line in turn replaces the %s placeholder of the help-line template.
            player.sendMessage(plugin.getConfigManager().getMessage("help-line").replace("%s", cmd));
        }
        return true;
    }

    // ========== ИГРОВАЯ ЛОГИКА ==========

    private void startCountdown(Player admin) {
        // All per-round state is reset before the snapshot so that values from a previous round
        // cannot leak into votes or win checks.
        gameState = GameState.COUNTDOWN;
        dragonKilled = false;
        players.clear();
        totalPlayers = 0;
        drawVotes = 0;
        spStartVotes = 0;

        // Добавляем всех онлайн игроков
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each entry starts fresh, holding only the player's UUID.
            PlayerData data = new PlayerData(p.getUniqueId());
            players.put(p.getUniqueId(), data);
            totalPlayers++;
        }

        broadcastToAll(plugin.getConfigManager().getMessage("game-starting", "time", String.valueOf(countdownSeconds)));

        // Создаём миры заранее
        createWorlds();

        // Запускаем обратный отсчёт
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task runs every 20 ticks from its first run. With countdownSeconds at 10,
                // ten runs announce 10 down to 1 and the eleventh starts the game, about ten
                // seconds later. A zero or negative value starts the game on the first run.
                if (countdownSeconds <= 0) {
                    cancel();
                    startGame();
                    return;
                }

                // The announcement list is read from config on every run, and only the seconds
                // listed there are broadcast.
                List<Integer> announcements = plugin.getConfig().getIntegerList("countdown-announcements");
                if (announcements.contains(countdownSeconds)) {
                    broadcastToAll(plugin.getConfigManager().getMessage("countdown",
                            "time", String.valueOf(countdownSeconds)));
                }

                countdownSeconds--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void createWorlds() {
        // Runs before the countdown task is scheduled, so each world already exists when startGame
        // reads it back. An offline player or a failed createWorld leaves that entry without a
        // world.
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) continue;

            // Each world is named by the configured prefix plus the player's name, and cleanup
            // later deletes these folders.
            String worldName = plugin.getConfigManager().getWorldPrefix() + player.getName();

            WorldCreator playerCreator = new WorldCreator(worldName);
            // Every world uses the same seed, so all racers start on identical terrain.
            playerCreator.seed(seed);
            playerCreator.environment(World.Environment.NORMAL);
            playerCreator.type(WorldType.NORMAL);

            World world = Bukkit.createWorld(playerCreator);
            if (world != null) {
                entry.getValue().setPlayerWorld(world);
            }
        }

        broadcastToAll(plugin.getConfigManager().getMessage("timer-ready"));
    }

    private void startGame() {
        // RUNNING is set first because the timer task cancels itself whenever the state is
        // anything else.
        gameState = GameState.RUNNING;

        broadcastToAll(plugin.getConfigManager().getMessage("game-started"));

        // Телепортируем игроков в их миры
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // A player who left during the countdown is out of the round, so the round can still end.
            if (player == null) {
                entry.getValue().setStatus(PlayerData.PlayerStatus.SURRENDERED);
                continue;
            }

            World world = entry.getValue().getPlayerWorld();
            // A participant without a world stays where they are and gets no start time.
            if (world != null) {
                Location spawn = world.getSpawnLocation();
                player.teleport(spawn);
                entry.getValue().setStartTime(System.currentTimeMillis());
            }
        }

        // Запускаем отображение таймера
        startTimerDisplay();
    }

    private void startTimerDisplay() {
        // Kept in timerTask so that endGame can cancel it. It also cancels itself on its first run
        // after the state leaves RUNNING.
        timerTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (gameState != GameState.RUNNING) {
                    cancel();
                    return;
                }

                for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    // Offline participants and those no longer alive get no timer updates.
                    if (player == null || !entry.getValue().isAlive()) continue;

                    String time = entry.getValue().getFormattedTime();
                    // The code relies on getFormattedTime returning three colon-separated parts,
                    // which it uses as hours, minutes and seconds.
                    String[] parts = time.split(":");
                    String message = plugin.getConfigManager().getMessage("timer-format",
                            "hours", parts[0],
                            "minutes", parts[1],
                            "seconds", parts[2]);

                    // The '&' colour codes are translated first, and the legacy text is then
                    // converted into components for the action bar.
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                            TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', message)));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    public void endGame(Player winner) {
        // Setting ENDED at once blocks further commands, votes and win checks during the
        // ten-second pause before cleanup.
        gameState = GameState.ENDED;

        if (timerTask != null) {
            timerTask.cancel();
        }

        // A null winner means a draw or a round nobody won. Those callers broadcast their own
        // message first, so nothing is announced here.
        if (winner != null) {
            PlayerData data = players.get(winner.getUniqueId());
            // "00:00:00" is used when the winner has no entry in players.
            String time = data != null ? data.getFormattedTime() : "00:00:00";

            if (dragonKilled) {
                broadcastToAll(plugin.getConfigManager().getMessage("game-win-dragon",
                        "player", winner.getName(), "time", time));
            } else {
                broadcastToAll(plugin.getConfigManager().getMessage("game-win",
                        "player", winner.getName(), "time", time));
            }
        }

        // Через 10 секунд телепортируем в лобби и очищаем
        new BukkitRunnable() {
            @Override
            public void run() {
                // 200 ticks is ten seconds. Players are returned to the lobby first, so cleanup
                // finds most worlds already empty before unloading them.
                returnToLobby();
                cleanup();
            }
        }.runTaskLater(plugin, 200L);
    }

    private void returnToLobby() {
        // Nobody is moved unless a lobby world is set and loaded.
        if (lobbyWorld == null) return;

        World lobby = Bukkit.getWorld(lobbyWorld);
        if (lobby == null) return;

        // Moves every online player, not only participants.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.teleport(lobby.getSpawnLocation());
        }
    }

    /**
     * Public, and also runs at the end of each round after returnToLobby.
     */
    public void cleanup() {
        // Удаляем миры
        for (PlayerData data : players.values()) {
            World world = data.getPlayerWorld();
            if (world != null) {
                // Телепортируем всех из мира
                for (Player p : world.getPlayers()) {
                    if (lobbyWorld != null) {
                        World lobby = Bukkit.getWorld(lobbyWorld);
                        if (lobby != null) {
                            p.teleport(lobby.getSpawnLocation());
                        }
                    }
                }

                // Выгружаем и удаляем мир
                Bukkit.unloadWorld(world, false);
                // The folder is read from the World object after it is unloaded without saving,
                // and is then removed from disk.
                File worldFolder = world.getWorldFolder();
                deleteWorld(worldFolder);
            }
        }

        // Resetting to WAITING here is what lets /start run again.
        players.clear();
        gameState = GameState.WAITING;
    }

    /**
     * Depth-first: files and subfolders are removed before their parent folder. For a plain file,
     * listFiles gives null and only path.delete runs.
     */
    private void deleteWorld(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteWorld(file);
                    } else {
                        file.delete();
                    }
                }
            }
            path.delete();
        }
    }

    // ========== СОБЫТИЯ ==========

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only the deaths of alive participants during RUNNING count.
        if (gameState != GameState.RUNNING) return;

        Player player = event.getEntity();
        PlayerData data = players.get(player.getUniqueId());
        if (data == null || !data.isAlive()) return;

        String deathAction = plugin.getConfigManager().getDeathAction();

        // Any death-action value other than "disqualify" keeps the player in the race as DEAD and
        // sends them back to their world's spawn.
        if (deathAction.equals("disqualify")) {
            data.setStatus(PlayerData.PlayerStatus.DISQUALIFIED);
            player.sendMessage(plugin.getConfigManager().getMessage("death-disqualified"));
            // Reuses the surrender announcement with a death suffix.
            broadcastToAll(plugin.getConfigManager().getMessage("gup-announcement", "player", player.getName()) +
                    " (погиб)");
        } else {
            data.setStatus(PlayerData.PlayerStatus.DEAD);
            player.sendMessage(plugin.getConfigManager().getMessage("death-continue"));

            // Респавн через 1 тик
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Runs one tick later, after the death event has finished, to force the
                    // respawn and then move the player to their own world's spawn.
                    player.spigot().respawn();
                    if (data.getPlayerWorld() != null) {
                        player.teleport(data.getPlayerWorld().getSpawnLocation());
                    }
                }
            }.runTaskLater(plugin, 1L);
        }

        // Runs in both branches, so either status change can end the round.
        checkWinCondition();
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (gameState != GameState.RUNNING) return;
        // Under dragon or dragon_or_last the first dragon death ends the round.
        if (dragonKilled) return;

        if (event.getEntity() instanceof EnderDragon) {
            EnderDragon dragon = (EnderDragon) event.getEntity();
            World dragonWorld = dragon.getWorld();
            // The End portal of a player's world leads to the server's shared End, so the killer
            // is matched too.
            Player killer = dragon.getKiller();

            // Находим игрока, в мире которого убили дракона, или убившего его
            for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
                PlayerData data = entry.getValue();
                // An entry matches when the dragon died in that player's world or when that player
                // made the kill.
                if (data.getPlayerWorld() != null && data.getPlayerWorld().equals(dragonWorld)
                        || killer != null && killer.getUniqueId().equals(entry.getKey())) {
                    Player player = Bukkit.getPlayer(entry.getKey());
                    // Offline entries and entries no longer alive are skipped, so a player cannot
                    // finish twice.
                    if (player != null && data.isAlive()) {
                        data.setStatus(PlayerData.PlayerStatus.FINISHED);
                        broadcastToAll(plugin.getConfigManager().getMessage("dragon-killed-announce",
                                "player", player.getName()));

                        String winCondition = plugin.getConfigManager().getWinCondition();
                        // Under "last_alive" a dragon kill only marks the player FINISHED, and the
                        // round ends by elimination, checked as after any other exit.
                        if (winCondition.equals("dragon") || winCondition.equals("dragon_or_last")) {
                            // Set before endGame so that it announces a dragon win. The return
                            // stops the loop, so only the first matching entry wins.
                            dragonKilled = true;
                            endGame(player);
                            return;
                        }
                        // Under last_alive the loop goes on, marking every matching entry FINISHED
                        // and checking the win condition after each one.
                        checkWinCondition();
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Проверяем подтверждение /gup
        if (gupConfirmation.contains(player.getUniqueId())) {
            // The answer, and any other message sent while confirmation is pending, is kept out of
            // public chat.
            event.setCancelled(true);
            String message = event.getMessage().toLowerCase();

            // The text is compared in lower case, so "YES" also counts.
            if (message.equals("да") || message.equals("yes")) {
                gupConfirmation.remove(player.getUniqueId());

                // The chat event runs off the main thread, so the status change, the messages and
                // the win check are handed to the main thread with runTask.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    PlayerData data = players.get(player.getUniqueId());
                    if (data != null) {
                        data.setStatus(PlayerData.PlayerStatus.SURRENDERED);
                        player.sendMessage(plugin.getConfigManager().getMessage("gup-confirmed"));
                        broadcastToAll(plugin.getConfigManager().getMessage("gup-announcement", "player", player.getName()));
                        // checkWinCondition ignores the call unless the round is still RUNNING
                        // when this task runs.
                        checkWinCondition();
                    }
                });
            } else if (message.equals("нет") || message.equals("no")) {
                gupConfirmation.remove(player.getUniqueId());
                player.sendMessage(plugin.getConfigManager().getMessage("gup-cancelled"));
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // During COUNTDOWN nothing changes here; startGame later marks the absent player
        // SURRENDERED.
        if (gameState != GameState.RUNNING && gameState != GameState.COUNTDOWN) return;

        Player player = event.getPlayer();
        PlayerData data = players.get(player.getUniqueId());
        if (data == null) return;

        // A quit during RUNNING counts as a surrender only if the player was alive, and it is
        // announced with a quit suffix.
        if (gameState == GameState.RUNNING && data.isAlive()) {
            // Выход во время игры считается сдачей
            data.setStatus(PlayerData.PlayerStatus.SURRENDERED);
            broadcastToAll(plugin.getConfigManager().getMessage("gup-announcement", "player", player.getName()) +
                    " (вышел)");
            checkWinCondition();
        }
    }

    private void checkWinCondition() {
        // Callers include delayed tasks and tasks started from chat, so this checks again that the
        // round is still RUNNING.
        if (gameState != GameState.RUNNING) return;

        // После убийства дракона условие больше не проверяется
        if (dragonKilled) return;

        String winCondition = plugin.getConfigManager().getWinCondition();

        // In both elimination modes the last alive participant wins. With three alive, two
        // surrenders leave one, and the round ends with that player as the winner.
        if (winCondition.equals("last_alive") || winCondition.equals("dragon_or_last")) {
            // Находим оставшихся живых
            List<PlayerData> alive = new ArrayList<>();
            for (PlayerData data : players.values()) {
                if (data.isAlive()) {
                    alive.add(data);
                }
            }

            if (alive.size() == 1) {
                // If that entry's getPlayer gives null, the round goes on.
                Player winner = alive.get(0).getPlayer();
                if (winner != null) {
                    endGame(winner);
                }
            } else if (alive.isEmpty()) {
                // Живых не осталось — ничья
                broadcastToAll(plugin.getConfigManager().getMessage("draw-accepted"));
                endGame(null);
            }
        } else if (winCondition.equals("dragon")) {
            // Игра заканчивается, когда живых не осталось
            boolean allDead = true;
            for (PlayerData data : players.values()) {
                if (data.isAlive()) {
                    allDead = false;
                    break;
                }
            }
            if (allDead) {
                broadcastToAll(ChatColor.translateAlternateColorCodes('&', "&cНикто не смог убить дракона! Игра окончена."));
                endGame(null);
            }
        }
    }

    // ========== УТИЛИТЫ ==========

    private void broadcastToAll(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The configured prefix goes before each message, which every online player receives,
            // participants or not.
            player.sendMessage(plugin.getConfigManager().getPrefix() + message);
        }
    }

    private void broadcastToAlive(String message) {
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            // Only participants that are online and still alive receive it.
            if (entry.getValue().isAlive()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    player.sendMessage(plugin.getConfigManager().getPrefix() + message);
                }
            }
        }
    }

    private void broadcastToAlive(String message, Player exclude) {
        for (Map.Entry<UUID, PlayerData> entry : players.entrySet()) {
            if (entry.getValue().isAlive()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                // Works like the overload above but skips one player, so the draw proposer gets a
                // different message.
                if (player != null && !player.equals(exclude)) {
                    player.sendMessage(plugin.getConfigManager().getPrefix() + message);
                }
            }
        }
    }

    /**
     * Counts alive entries whether or not the player is online, and handleDraw uses the count as
     * the vote threshold.
     */
    private int getAliveCount() {
        int count = 0;
        for (PlayerData data : players.values()) {
            if (data.isAlive()) count++;
        }
        return count;
    }

    public GameState getGameState() {
        return gameState;
    }
}
