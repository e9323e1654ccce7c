/* Stand-in for the AuthMe API: a player counts as logged in after the server stand-in's login line. */
package fr.xephi.authme.api.v3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class AuthMeApi {
    private static AuthMeApi instance;
    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();

    /** Null unless the AuthMe stand-in was switched on. */
    public static AuthMeApi getInstance() { return instance; }
    public static void setInstance(AuthMeApi api) { instance = api; }

    public boolean isAuthenticated(Player player) { return loggedIn.contains(player.getUniqueId()); }
    public void login(Player player) { loggedIn.add(player.getUniqueId()); }
    public void logout(Player player) { loggedIn.remove(player.getUniqueId()); }
}
