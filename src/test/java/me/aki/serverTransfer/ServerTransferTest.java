/*
 * Runs the plugin compiled into target/classes inside the console-driven Server and checks what
 * players are shown and what gets written to its config. Before each test, a target server with
 * Bob joined gets a free port, a second server prints into a buffer, and a port is picked that
 * nothing listens on. start points the shipped config at those ports, and load then loads the
 * plugin and joins Alex. Tests queue console lines with run, which execute later on the scheduler,
 * and await polls the log until the expected text appears.
 */
package me.aki.serverTransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTransferTest {
    private static final Path DEFAULT_CONFIG = Path.of("src/main/resources/config.yml");
    @TempDir
    Path dir;
    /**
     * Everything the main server prints lands here; await searches it, and movingCancelsCountdown
     * resets it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Path config;
    private Server server;
    private Server target;
    private int offlinePort;

    @BeforeEach
    void startServers() throws Exception {
        target = new Server(dir.resolve("target"), 0, new PrintStream(OutputStream.nullOutputStream()));
        // Bob makes the target's ping report one player, which is the 1 in (1/20).
        target.console("join Bob");
        server = new Server(dir, 0, new PrintStream(log, true, StandardCharsets.UTF_8));
        config = dir.resolve("plugins/ServerTransfer/config.yml");
        // The socket is closed at once, so connections to this port are refused and the plugin
        // reports that server as offline.
        try (ServerSocket free = new ServerSocket(0)) {
            offlinePort = free.getLocalPort();
        }
    }

    // the default config pointed at the target and the offline port, with each (old, new) edit
    private void start(String... edits) throws Exception {
        String text = Files.readString(DEFAULT_CONFIG).replace("25566", "" + target.getPort()).replace("25567", "" + offlinePort);
        // Edits come as old and new pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last one.
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        Files.createDirectories(config.getParent());
        // Written before load, so the plugin finds this file instead of making a fresh copy of the
        // default.
        Files.writeString(config, text);
        load();
    }

    private void load() throws Exception {
        // target/classes must hold the built plugin with its plugin.yml; Alex joins afterwards so
        // the join event reaches the plugin's listeners.
        server.load(Path.of("target/classes"));
        run("join Alex");
    }

    private void run(String... lines) {
        // Lines are only queued here and run later on the scheduler, in order, so callers wait
        // with await.
        for (String line : lines) server.console(line);
    }

    private String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    private String await(String text, String... poll) throws InterruptedException {
        // Checks every 100 ms for up to 30 seconds and reruns the poll lines between checks, such
        // as inv Alex, so an inventory whose lines change after it opened is printed again; on
        // timeout the assertion shows the whole log.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !log().contains(text); Thread.sleep(100)) {
            assertTrue(System.nanoTime() < end, "no '" + text + "' in:\n" + log());
            run(poll);
        }
        return log();
    }

    @Test
    void startWritesDefaultConfigAndRegistersCommand() throws Exception {
        load();
        assertEquals(Files.readString(DEFAULT_CONFIG), Files.readString(config));
        run("cmd Alex st");
        await("Alex sees &1Server Selector (9 slots)");
    }

    @Test
    void selectorListsPermittedServersOnly() throws Exception {
        start();
        run("cmd Alex st");
        // Survival stays hidden because Alex lacks servertransfer.server.survival.
        assertFalse(await("Server Selector (9 slots)\n  0: GRASS_BLOCK &aLobby | &7The lobby server\n").contains("Survival"));
        run("perm Alex -servertransfer.use", "cmd Alex st");
        await("Alex: &cNo permission.");
    }

    @Test
    void statusShowsPlayerCountOrOffline() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers
            // Only the survival address is swapped, so it meets a listener that never replies
            // rather than a refused connection.
            start("localhost:" + offlinePort, "localhost:" + silent.getLocalPort());
            run("perm Alex servertransfer.server.survival", "cmd Alex st");
            await("&7The lobby server | &7---------------- | &a● Online &7(1/20)\n", "inv Alex");
            await("&7The survival server | &7---------------- | &c● Offline\n", "inv Alex");
        }
    }

    @Test
    void statusWithoutPlayerCount() throws Exception {
        start("show-player-count: true", "show-player-count: false");
        run("cmd Alex st");
        await("| &a● Online\n", "inv Alex");
    }

    @Test
    void clickTransfersAfterCountdownOrSaysOffline() throws Exception {
        start("countdown-time: 3", "countdown-time: 1");
        run("perm Alex servertransfer.server.survival", "cmd Alex st", "click Alex 1");
        await("Alex: &cServer is offline.");
        run("cmd Alex st", "click Alex 0");
        String out = await("Alex is transferred to localhost:" + target.getPort());
        // The countdown message must come first, and the next line checks that only one transfer
        // happened.
        assertTrue(out.indexOf("Teleporting in 1 sec") < out.indexOf("transferred"));
        assertEquals(out.indexOf("transferred"), out.lastIndexOf("transferred"));
    }

    @Test
    void movingCancelsCountdown() throws Exception {
        start();
        for (int click = 0; click < 2; click++) { // a second click starts the countdown again
            // Clearing the log makes the second await match only the second click's message.
            log.reset();
            run("cmd Alex st", "click Alex 0");
            await("Teleporting in 3 sec");
        }
        run("move Alex");
        await("Alex: &cTeleport canceled due to movement.");
        CountDownLatch due = new CountDownLatch(1); // the main thread has run what was due for the countdown
        BukkitTask after = Bukkit.getScheduler().runTaskTimer(null, due::countDown, 61, 20);
        assertTrue(due.await(30, TimeUnit.SECONDS));
        // The scheduler is static and shared by every test, so the repeating timer must not
        // outlive this one.
        after.cancel();
        assertFalse(log().contains("transferred"));
    }

    @Test
    void helpShowsAdminLinesToAdminsOnly() throws Exception {
        start();
        run("cmd Alex st help");
        await("Show this help.");
        run("perm Alex servertransfer.admin", "cmd Alex st help");
        // Splitting on "Alex: " gives one part more than there are messages to Alex, hence the
        // minus one; both help runs are counted.
        assertEquals(3 + 5, await("Open GUI editor.").split("Alex: ").length - 1);
    }

    @Test
    void reloadReadsConfigAgainForAdminsOnly() throws Exception {
        start();
        run("cmd Alex st reload");
        await("Alex: &cNo permission.");
        Files.writeString(config, Files.readString(config).replace("&1Server Selector", "&1Servers"));
        run("perm Alex servertransfer.admin", "cmd Alex st reload", "cmd Alex st");
        await("Alex sees &1Servers (9 slots)");
    }

    @Test
    void settingSavesLayoutKeepingAddresses() throws Exception {
        start();
        run("perm Alex servertransfer.admin", "perm Alex servertransfer.server.survival", "cmd Alex st setting big");
        await("Alex: &cUsage: See /st help.");
        // Taking the lobby item out of slot 0 and putting a compass in slot 17 changes the layout;
        // closing the editor saves it.
        run("cmd Alex st setting 18", "click Alex 0", "put Alex 17 COMPASS &dCreative", "close Alex");
        await("Alex: &aLayout saved.");
        String saved = Files.readString(config);
        assertTrue(saved.contains("gui-size: 18\n"));
        // Survival's address and permission survive the save, though the editor only changes
        // items.
        assertTrue(saved.contains("slot: 1\n    lore:\n    - '&7The survival server'\n    address: localhost:" + offlinePort + "\n    permission: servertransfer.server.survival\n"));
        // The new item is keyed server17 after its slot, with a bare localhost address and an
        // empty permission.
        assertTrue(saved.endsWith("server17:\n    material: COMPASS\n    display_name: '&dCreative'\n    slot: 17\n    address: localhost\n    permission: ''\n"));
        assertFalse(saved.contains("server0"));
    }

    @Test
    void tabCompletesByPermissionAndPrefix() throws Exception {
        start();
        // The first tab runs without admin rights and with an empty prefix, the second with admin
        // rights and the prefix s.
        run("tab Alex st ", "perm Alex servertransfer.admin", "tab Alex st s");
        assertTrue(await("Alex may type [setting]").contains("Alex may type [help]"));
    }

    @Test
    void joinItemOpensSelector() throws Exception {
        start();
        // With no menu open, inv prints Alex's own inventory, where the compass sits in slot 8.
        run("inv Alex", "use Alex 8");
        await("  8: COMPASS &b&lServer Menu &7(Right Click)\nAlex sees &1Server Selector");
        run("perm Alex -servertransfer.use", "use Alex 8");
        await("Alex: &cNo permission.");
    }

    @Test
    void japaneseMessages() throws Exception {
        start("language: en", "language: ja");
        run("cmd Alex st reload");
        await("Alex: &c権限がありません。");
    }
}
