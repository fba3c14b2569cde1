// Stand-in for the server API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Cannot be cancelled, unlike Bukkit's move event.
 */
public record PlayerMoveEvent(Player getPlayer, Location from, Location to) {
    public boolean hasChangedBlock() {
        return !from.sameBlock(to);
    }
}
