// Stand-in for the server API.
package org.bukkit;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();

    public static Inventory createInventory(Object owner, int size, Component title) {
        // Any size is accepted here; Bukkit requires a multiple of 9.
        return new Inventory(new ItemStack[size], title);
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }
}
