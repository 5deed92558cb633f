// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
