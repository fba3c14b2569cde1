// Stand-in for the server API.
package org.bukkit;

public enum Material { AIR, COMPASS, GRASS_BLOCK, DIAMOND_SWORD }
