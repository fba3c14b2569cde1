// Stand-in for the server API.
package org.bukkit;

public record Location(double x, double y, double z) {
    public Location add(double dx, double dy, double dz) {
        // Returns a new location; Bukkit's add changes this one.
        return new Location(x + dx, y + dy, z + dz);
    }

    public boolean sameBlock(Location other) {
        return Math.floor(x) == Math.floor(other.x) && Math.floor(y) == Math.floor(other.y) && Math.floor(z) == Math.floor(other.z);
    }
}
