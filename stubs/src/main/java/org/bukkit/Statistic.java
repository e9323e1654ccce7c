/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit;

public enum Statistic {
    PLAYER_KILLS, MOB_KILLS, DEATHS, WALK_ONE_CM, FALL_ONE_CM, CROUCH_ONE_CM
}
