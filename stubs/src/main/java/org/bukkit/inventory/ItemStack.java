// Stand-in for the server API.
package org.bukkit.inventory;

import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * getItemMeta is the live meta here; Bukkit hands out a copy.
 */
public record ItemStack(Material getType, ItemMeta getItemMeta) {
    public ItemStack(Material type) {
        this(type, new ItemMeta());
    }

    public boolean editMeta(Consumer<? super ItemMeta> editor) {
        editor.accept(getItemMeta);
        return true;
    }

    public boolean hasItemMeta() {
        return getItemMeta.displayName() != null || getItemMeta.hasLore();
    }
}
