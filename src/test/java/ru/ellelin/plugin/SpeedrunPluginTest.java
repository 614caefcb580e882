/*
 * Drives the Speedrun plugin end to end through StubServer. enable() builds a fresh server on a
 * JUnit temporary folder, loads and enables the plugin from the test class path, and joins Alice
 * as operator and Bob, so every test calls it first. Player input goes through server.say, time
 * moves only through server.tick, and the assertions read the lines each Sender has kept. Expected
 * texts come from msg(), which asks the plugin's ConfigManager for the current wording, so the
 * checks follow config and language edits rather than fixed strings.
 */
package ru.ellelin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.StubServer;
import org.bukkit.StubServer.Sender;
import org.bukkit.StubServer.StubPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test enables the plugin in the stand-in server, as the server start does, and plays as Alice (op) and Bob. */
class SpeedrunPluginTest {
    /**
     * A new folder per test keeps one test's worlds, config.yml and language files away from the
     * next.
     */
    @TempDir
    File dir;
    StubServer server;
    StubPlayer alice;
    StubPlayer bob;

    /** Pairs of config.yml text to replace; without them the plugin saves its own config.yml. */
    SpeedrunPlugin enable(String... edits) throws Exception {
        // Edits are old/new pairs applied with String.replace to the jar's own config.yml, so an
        // odd count would run edits[i + 1] past the end; e.g. ("countdown-time: 60",
        // "countdown-time: 6") turns a 60-second countdown into 6.
        if (edits.length > 0) {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
            // Written before the server exists, so the plugin finds this file on enable instead of
            // saving its default.
            write("plugins/Speedrun/config.yml", config);
        }
        server = new StubServer(dir);
        SpeedrunPlugin plugin = (SpeedrunPlugin) server.load(getClass().getClassLoader());
        alice = server.join("Alice");
        // The stub's hasPermission returns op alone, so Alice passes every permission check and
        // Bob fails every one.
        alice.op = true;
        bob = server.join("Bob");
        return plugin;
    }

    void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** A round with no countdown: it starts on the next tick. */
    void run() {
        // StubServer.schedule raises a delay of 0 to 1, so with a zero countdown the start task
        // falls due on the first tick.
        server.say(alice, "/start 0");
        server.tick(1);
    }

    /**
     * The check uses contains rather than equals because every kept line carries a "[Name] " tag
     * in front of the message.
     */
    long count(Sender sender, String text) {
        return sender.messages.stream().filter(line -> line.contains(text)).count();
    }

    /** The message as the plugin words it now, colour codes removed. */
    String msg(String key, String... replacements) {
        // Strips the § sign with the character after it, as Sender.receive does, so the expected
        // text matches what was kept.
        return SpeedrunPlugin.getInstance().getConfigManager().getMessage(key, replacements).replaceAll("\u00a7.", "");
    }

    void assertSaw(Sender sender, String key, String... replacements) {
        assertTrue(count(sender, msg(key, replacements)) > 0, sender.getName() + " never got " + key);
    }

    String worldOf(StubPlayer player) {
        return player.getWorld().getWorldFolder().getName();
    }

    @Test
    void enableSavesTheConfigAndStopDeletesTheRoundsWorlds() throws Exception {
        enable();
        assertTrue(new File(dir, "plugins/Speedrun/config.yml").exists());
        run();
        assertTrue(new File(dir, "speedrun_Alice").exists());
        server.stop();
        assertFalse(new File(dir, "speedrun_Alice").exists());
        assertFalse(new File(dir, "speedrun_Bob").exists());
    }

    @Test
    void setLobbyWorld() throws Exception {
        enable();
        server.say(bob, "/setlobbyworld world");
        assertSaw(bob, "no-permission");
        server.say(alice, "/setlobbyworld");
        // The usage from plugin.yml is sent only when the executor returns false, here for a
        // missing argument.
        assertEquals(1, count(alice, "/setlobbyworld <мир>"));
        server.say(alice, "/setlobbyworld nowhere");
        assertSaw(alice, "world-not-found");
        server.say(alice, "/setlobbyworld world");
        assertSaw(alice, "lobby-set", "world", "world");
    }

    @Test
    void seedTextGivesItsHashCodeAndEveryWorldIsMadeFromIt() throws Exception {
        enable();
        server.say(alice, "/setseed 42");
        assertSaw(alice, "seed-set", "seed", "42");
        server.say(alice, "/setseed abc");
        // "abc" is not a number, so its String.hashCode is taken: 97·31² + 98·31 + 99 = 96354.
        assertSaw(alice, "seed-set", "seed", "96354");
        run();
        for (String world : List.of("speedrun_Alice", "speedrun_Bob")) {
            // StubServer writes each world's creation seed into world.txt, so both round worlds
            // must carry the hash.
            assertTrue(Files.readString(new File(dir, world + "/world.txt").toPath()).contains("seed: 96354"));
        }
    }

    @Test
    void startCountsDownThenSendsEachPlayerToTheirWorld() throws Exception {
        enable("countdown-time: 60", "countdown-time: 6");
        server.say(alice, "/start");
        assertSaw(bob, "game-starting", "time", "6");
        // A second /start during the countdown is refused; with the one at the end this gives the
        // two game-already-running lines counted there.
        server.say(alice, "/start");
        server.tick(21);
        // After 21 ticks the countdown line reads 5, and none for 6 has been sent.
        assertEquals(0, count(bob, msg("countdown", "time", "6")));
        assertSaw(bob, "countdown", "time", "5");
        server.tick(99);
        // 6 seconds are 120 ticks: after 21 + 99 = 120 Bob is still in the main world, and the
        // move comes on tick 121.
        assertEquals("world", worldOf(bob));
        server.tick(1);
        assertEquals("speedrun_Bob", worldOf(bob));
        assertEquals("speedrun_Alice", worldOf(alice));
        server.say(alice, "/start");
        assertEquals(2, count(alice, msg("game-already-running")));
    }

    @Test
    void spstartStartsAtOnceWhenAllHaveVoted() throws Exception {
        enable();
        server.say(alice, "/start 60");
        server.say(alice, "/spstart");
        server.say(alice, "/spstart");
        assertSaw(alice, "already-voted");
        assertEquals("world", worldOf(bob));
        server.say(bob, "/spstart");
        assertSaw(bob, "spstart-all-voted");
        assertEquals("speedrun_Bob", worldOf(bob));
        // 1300 ticks pass the 60 × 20 = 1200 of the original countdown, yet game-started came
        // once, so the early start replaced the countdown.
        server.tick(1300);
        assertEquals(1, count(bob, msg("game-started")));
    }

    @Test
    void timerShowsTheTimeOnTheActionBar() throws Exception {
        enable();
        run();
        server.tick(1);
        assertTrue(alice.messages.contains("[Alice action bar] 00:00:00"));
    }

    @Test
    void drawEndsTheRoundWhenAllInItHaveVoted() throws Exception {
        enable();
        // A third player, so that after Alice dies Bob's vote alone does not settle the draw.
        StubPlayer carol = server.join("Carol");
        run();
        server.say(alice, "/draw");
        assertSaw(alice, "draw-offered");
        assertSaw(bob, "draw-received", "player", "Alice");
        server.say(alice, "/draw");
        assertSaw(alice, "already-voted");
        server.die(alice);
        server.say(bob, "/draw");
        // Alice is out of the round, but Carol is still in and has not voted.
        assertEquals(0, count(bob, msg("draw-accepted")));
        server.say(carol, "/draw");
        assertSaw(bob, "draw-accepted");
        server.say(bob, "/draw");
        assertSaw(bob, "game-not-running");
    }

    @Test
    void gupYesSurrendersAndTheLineIsNotShown() throws Exception {
        enable();
        run();
        server.say(alice, "/gup");
        assertSaw(alice, "gup-request");
        server.say(alice, "да");
        // The answer is cancelled as chat, so no other player sees it.
        assertEquals(0, count(bob, "<Alice>"));
        // The confirmation takes effect only on a later tick, so its messages appear after
        // tick(1).
        server.tick(1);
        assertSaw(alice, "gup-confirmed");
        assertSaw(bob, "gup-announcement", "player", "Alice");
    }

    @Test
    void gupNoCancelsAndNoAnswerTimesOut() throws Exception {
        enable();
        run();
        server.say(alice, "/gup");
        server.say(alice, "нет");
        assertSaw(alice, "gup-cancelled");
        server.say(alice, "/gup");
        server.tick(599);
        // 599 ticks is one short of the 600 (30 seconds) after which the question lapses.
        assertEquals(0, count(alice, msg("confirm-timeout")));
        server.tick(1);
        assertSaw(alice, "confirm-timeout");
        server.say(alice, "да");
        // After the timeout "да" is ordinary chat and reaches Bob.
        assertEquals(1, count(bob, "<Alice> да"));
    }

    @Test
    void deathDisqualifies() throws Exception {
        enable();
        run();
        server.die(alice);
        assertSaw(alice, "death-disqualified");
        assertSaw(bob, "gup-announcement", "player", "Alice");
    }

    @Test
    void deathWithAnotherActionRespawnsInTheOwnWorld() throws Exception {
        enable("death-action: disqualify", "death-action: respawn");
        run();
        server.die(alice);
        assertSaw(alice, "death-continue");
        // The player is back in her own world only on the tick after the death.
        server.tick(1);
        assertEquals("speedrun_Alice", worldOf(alice));
    }

    @Test
    void dragonKillWins() throws Exception {
        enable();
        run();
        server.portal(alice);
        server.dragon(alice);
        // Elapsed time is wall-clock and the test takes under a second, so it formats as 00:00:00.
        assertSaw(bob, "game-win-dragon", "player", "Alice", "time", "00:00:00");
    }

    @Test
    void underLastAliveTheDragonOnlyFinishesThePlayer() throws Exception {
        enable("win-condition: dragon_or_last", "win-condition: last_alive");
        run();
        server.portal(alice);
        server.dragon(alice);
        assertSaw(bob, "dragon-killed-announce", "player", "Alice");
        assertEquals(0, count(bob, "Alice убил дракона и победил"));
        // Alice finishing leaves Bob as the last one still playing, so he wins.
        assertSaw(bob, "game-win", "player", "Bob", "time", "00:00:00");
    }

    @Test
    void lastAliveWins() throws Exception {
        enable("win-condition: dragon_or_last", "win-condition: last_alive");
        run();
        server.die(alice);
        assertSaw(alice, "game-win", "player", "Bob", "time", "00:00:00");
    }

    @Test
    void noneLeftIsADraw() throws Exception {
        enable();
        // Bob quits between /start 0 and the tick that starts the round, so Alice alone is in it
        // and her death leaves nobody.
        server.say(alice, "/start 0");
        server.quit(bob);
        server.tick(1);
        server.die(alice);
        assertSaw(alice, "draw-accepted");
    }

    @Test
    void underDragonTheRoundEndsWhenNoneIsLeft() throws Exception {
        enable("win-condition: dragon_or_last", "win-condition: dragon");
        run();
        server.die(alice);
        assertEquals(0, count(bob, "Никто"));
        server.die(bob);
        // The whole line is matched, prefix included, since this text is not looked up by a
        // message key.
        assertTrue(bob.messages.contains("[Bob] " + msg("prefix") + "Никто не смог убить дракона! Игра окончена."));
    }

    @Test
    void quitCountsAsSurrender() throws Exception {
        enable();
        run();
        server.quit(bob);
        assertSaw(alice, "gup-announcement", "player", "Bob");
        assertSaw(alice, "game-win", "player", "Alice", "time", "00:00:00");
    }

    @Test
    void endOfRoundSendsAllToTheLobbyAndDeletesTheWorlds() throws Exception {
        enable();
        server.say(alice, "/setlobbyworld world");
        run();
        // Bob kills the dragon in his own round world, not the End, and the round still ends from
        // that kill.
        server.dragon(bob);
        server.say(alice, "/start 5");
        assertSaw(alice, "game-already-running");
        // After 199 ticks Alice is still in her world; the return to the lobby comes on tick 200,
        // ten seconds after the win.
        server.tick(199);
        assertEquals("speedrun_Alice", worldOf(alice));
        server.tick(1);
        assertEquals("world", worldOf(alice));
        assertEquals("world", worldOf(bob));
        assertFalse(new File(dir, "speedrun_Alice").exists());
        assertFalse(new File(dir, "speedrun_Bob").exists());
        server.say(alice, "/start 5");
        assertSaw(alice, "game-starting", "time", "5");
    }

    @Test
    void helpHasTheHeaderAndALineForEachCommand() throws Exception {
        enable();
        server.say(bob, "/sphelp");
        assertSaw(bob, "help-header");
        // Eight lines in all for Bob, header included; index 5 is the /gup entry.
        assertEquals(8, bob.messages.size());
        assertEquals("[Bob] /gup - Сдаться", bob.messages.get(5));
    }

    @Test
    void languageFileIsSavedFromTheJarAndMissingKeysComeFromConfig() throws Exception {
        enable("language: ru", "language: en");
        assertTrue(new File(dir, "plugins/Speedrun/localization/en.yml").exists());
        server.say(bob, "/draw");
        assertEquals("[Bob] No game is running!", bob.messages.get(0));
        // An en.yml holding only no-permission, to show that keys it lacks fall back to config.yml
        // wording.
        write("plugins/Speedrun/localization/en.yml", "messages:\n  no-permission: 'No.'\n");
        SpeedrunPlugin.getInstance().getConfigManager().reload();
        server.say(bob, "/start");
        server.say(bob, "/draw");
        // Bob is not op, so /start gives the en.yml line, while /draw's message is missing there
        // and comes in Russian from config.yml.
        assertEquals(List.of("[Bob] No.", "[Bob] Игра не идёт!"), bob.messages.subList(1, 3));
    }

    @Test
    void languageWithNoFileWarnsAndTakesConfig() throws Exception {
        SpeedrunPlugin plugin = enable("language: ru", "language: xx");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        // The handler is added after enable, so reload() is called to log the warning again while
        // it listens.
        plugin.getLogger().addHandler(handler);
        plugin.getConfigManager().reload();
        // StreamHandler buffers its output, so it must be flushed before the log is read.
        handler.flush();
        // (?s) lets the dot cross the line break SimpleFormatter puts before the level name.
        assertTrue(log.toString().matches("(?s).*WARNING: .*xx\\.yml.*"));
        server.say(bob, "/draw");
        assertEquals("[Bob] Игра не идёт!", bob.messages.get(0));
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        enable();
        write("plugins/Speedrun/config.yml", "language: en\n");
        SpeedrunPlugin.getInstance().getConfigManager().reload();
        server.say(bob, "/draw");
        assertEquals("[Bob] No game is running!", bob.messages.get(0));
    }

    @Test
    void consoleGetsPlayerOnly() throws Exception {
        enable();
        // The console is op, so the refusal comes from its not being a player rather than from
        // permissions; each of the seven commands must give player-only.
        for (String command : List.of("setlobbyworld world", "setseed 1", "start", "draw", "gup", "spstart", "sphelp")) {
            server.command(server.console, "/" + command);
        }
        assertEquals(7, count(server.console, msg("player-only")));
    }

    @Test
    void playerTimeRunsLiveAndFreezesWhenOut() throws Exception {
        enable();
        PlayerData data = new PlayerData(alice.getUniqueId());
        assertEquals("00:00:00", data.getFormattedTime());
        // 3 725 000 ms is 3725 s = 1 h 2 min 5 s, hence 01:02:05.
        data.setStartTime(System.currentTimeMillis() - 3_725_000);
        assertEquals("01:02:05", data.getFormattedTime());
        data.setStatus(PlayerData.PlayerStatus.FINISHED);
        long frozen = data.getElapsedTime();
        // A running clock would move within 5 ms; FINISHED keeps the elapsed time fixed.
        Thread.sleep(5);
        assertEquals(frozen, data.getElapsedTime());
    }
}
