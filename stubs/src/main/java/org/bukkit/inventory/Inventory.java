// Stand-in for the server API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Holds its own title; in Bukkit the title belongs to the view.
 */
public record Inventory(ItemStack[] items, Component title) {
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public int getSize() {
        return items.length;
    }
}
