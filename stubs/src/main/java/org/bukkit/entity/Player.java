// Stand-in for the server API: a player that a person acts as from the console; what it is shown is printed.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.legacyAmpersand();
    private final Server server;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Inventory inventory = new Inventory(new ItemStack[36], Component.text("Inventory"));
    private Inventory openInventory;
    private Location location = new Location(0.5, 64, 0.5);

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An unset permission counts only if a loaded plugin.yml gave it default true; op status
        // and the op and not op defaults are ignored, unlike Bukkit.
        return permissions.getOrDefault(permission, server.getPluginManager().getDefaultPermissions().contains(permission));
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name + ": " + TEXT.serialize(message));
    }

    public void sendActionBar(Component message) {
        server.print(name + " [action bar]: " + TEXT.serialize(message));
    }

    public void openInventory(Inventory inventory) {
        // An inventory that is already open is replaced without an InventoryCloseEvent; Bukkit
        // closes it first.
        openInventory = inventory;
        show(inventory);
    }

    public Inventory getOpenInventory() {
        // Null when nothing is open, whereas Bukkit always returns a view.
        return openInventory;
    }

    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed == null) return;
        openInventory = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
    }

    public Inventory getInventory() {
        return inventory;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    /**
     * Plays nothing, unlike Bukkit; the particle method below likewise shows nothing.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

    public void transfer(String host, int port) {
        server.print(name + " is transferred to " + host + ":" + port);
    }

    public void show(Inventory inventory) {
        server.print(name + " sees " + TEXT.serialize(inventory.title()) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType());
            Component displayName = item.getItemMeta().displayName();
            if (displayName != null) line.append(' ').append(TEXT.serialize(displayName));
            if (item.getItemMeta().hasLore()) item.getItemMeta().lore().forEach(lore -> line.append(" | ").append(TEXT.serialize(lore)));
            server.print(line.toString());
        }
    }
}
