// Stand-in for the server API.
package org.bukkit;

public enum Sound { BLOCK_ANVIL_LAND, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_BASS, UI_BUTTON_CLICK, ENTITY_ENDERMAN_TELEPORT }
