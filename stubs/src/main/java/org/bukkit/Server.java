// Stand-in for the server, not a game server: loads plugins/*.jar, answers the server-list ping, acts as players.
package org.bukkit;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final Path root;
    private final PrintStream out;
    private final ServerSocket socket;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    public Server(Path root, int port, PrintStream out) throws IOException {
        this.root = root;
        this.out = out;
        socket = new ServerSocket(port);
        Thread pings = new Thread(this::answerPings, "Server list ping");
        pings.setDaemon(true);
        pings.start();
    }

    /** Runs here on the port given (25565 by default) with the jars in plugins/. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(Path.of(""), args.length > 0 ? Integer.parseInt(args[0]) : 25565, out);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Files.createDirectories(Path.of("plugins")), "*.jar")) {
            for (Path jar : jars) server.load(jar);
        }
        server.print("Listening on port " + server.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) server.console(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void load(Path jar) throws Exception {
        JavaPlugin.load(this, jar, root.resolve("plugins"));
        print("Loaded " + jar);
    }

    public void print(String line) {
        out.println(line);
    }

    public void console(String line) {
        Bukkit.getScheduler().runTask(null, () -> {
            try {
                run(line.split(" ", -1));
            } catch (RuntimeException e) {
                print("Cannot do '" + line + "': " + e);
            }
        });
    }

    private void run(String[] words) {
        if (words[0].equals("stop")) System.exit(0);
        if (words[0].equals("join")) {
            Player player = new Player(this, words[1]);
            players.put(words[1], player);
            print(words[1] + " joined");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        Player player = Objects.requireNonNull(players.get(words[1]), "no player " + words[1]);
        String[] args = Arrays.copyOfRange(words, Math.min(3, words.length), words.length);
        switch (words[0]) {
            case "perm" -> player.setPermission(words[2].replaceFirst("^-", ""), !words[2].startsWith("-"));
            case "cmd" -> command(words[2]).execute(player, words[2], args);
            case "tab" -> print(words[1] + " may type " + command(words[2]).tabComplete(player, words[2], args));
            case "click" -> {
                Inventory inventory = player.getOpenInventory();
                int slot = Integer.parseInt(words[2]);
                InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) inventory.setItem(slot, null); // the player takes it out
            }
            case "put" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[3].toUpperCase()));
                String name = String.join(" ", Arrays.copyOfRange(words, 4, words.length));
                if (!name.isEmpty()) item.editMeta(meta -> meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(name)));
                player.getOpenInventory().setItem(Integer.parseInt(words[2]), item);
            }
            case "close" -> player.closeInventory();
            case "move" -> {
                Location from = player.getLocation();
                // The player is moved before the event fires and stays moved, whereas Bukkit fires
                // its cancellable move event first.
                player.teleport(from.add(1, 0, 0));
                pluginManager.callEvent(new PlayerMoveEvent(player, from, player.getLocation()));
            }
            // The item comes from the given inventory slot, not from the player's hand as in
            // Bukkit.
            case "use" -> pluginManager.callEvent(new PlayerInteractEvent(player, PlayerInteractEvent.Action.RIGHT_CLICK_AIR,
                    player.getInventory().getItem(Integer.parseInt(words[2]))));
            case "inv" -> player.show(Objects.requireNonNullElse(player.getOpenInventory(), player.getInventory()));
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        throw new IllegalArgumentException("unknown command " + label);
    }

    /** The legacy server-list ping: 0xFE 0x01 in; protocol, version, motd, online and max players out. */
    private void answerPings() {
        while (!socket.isClosed()) {
            // Clients are served one at a time on this thread, each given 2 seconds to send, where
            // a real server handles many at once.
            try (Socket client = socket.accept()) {
                client.setSoTimeout(2000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                if (in.read() != 0xFE || in.read() != 0x01) continue;
                // Max players is always 20 and the version and motd never change, unlike a real
                // server, which takes them from its settings.
                String reply = String.join("\0", "§1", "767", "1.21", "A stand-in server", String.valueOf(players.size()), "20");
                DataOutputStream answer = new DataOutputStream(client.getOutputStream());
                answer.write(0xFF);
                answer.writeShort(reply.length());
                answer.writeChars(reply);
            } catch (IOException ignored) {
                // the client went away
            }
        }
    }
}
