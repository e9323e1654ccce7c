/*
 * Stand-ins for the plugins Vault, LuckPerms, AuthMe and PlaceholderAPI: NOT the real plugins. Each
 * keeps only in memory what the mcswadmin plugin reads or changes through it (balances, groups, a
 * player's parent group, AuthMe logins); the LuckPerms one also answers a few `lp` commands and the
 * few LuckPerms API calls that mcswadmin makes by reflection.
 */
package stubs.host;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import fr.xephi.authme.api.v3.AuthMeApi;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandIns {
    /** A LuckPerms group as the stand-in keeps it. */
    public static final class Group {
        public final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
        public final Set<String> parents = ConcurrentHashMap.newKeySet();
        public volatile String displayName;
    }

    private final StubServer server;
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    public final Map<UUID, String> parents = new ConcurrentHashMap<>();
    public final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    StandIns(StubServer server) {
        this.server = server;
        groups.put("default", new Group());
    }

    /** The player's LuckPerms parent group, "default" when none was set. */
    public String groupOf(UUID id) { return parents.getOrDefault(id, "default"); }

    /** Creates and initialises the named stand-in plugin (not yet enabled), or null for an unknown name. */
    JavaPlugin create(String name) {
        JavaPlugin plugin = switch (name) {
            case "Vault" -> new Vault();
            case "LuckPerms" -> new LuckPermsStandIn();
            case "AuthMe" -> new AuthMe();
            case "PlaceholderAPI" -> new PlaceholderApi();
            default -> null;
        };
        if (plugin == null) return null;
        PluginDescriptionFile description = new PluginDescriptionFile(name, "stub", plugin.getClass().getName());
        if (plugin instanceof LuckPermsStandIn) description.getCommands().put("lp", new LinkedHashMap<>());
        plugin.init(server, description, new File(server.getWorldContainer(), "plugins/" + name), null);
        return plugin;
    }

    // ---- Vault ----

    final class Vault extends JavaPlugin {
        @Override
        public void onEnable() {
            server.registerService(Economy.class, new MemoryEconomy());
            server.registerService(Permission.class, new GroupPermission());
        }

        @Override
        public void onDisable() {
            server.unregisterService(Economy.class);
            server.unregisterService(Permission.class);
        }
    }

    final class MemoryEconomy implements Economy {
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (amount > balance) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }

    final class GroupPermission extends Permission {
        @Override public String getPrimaryGroup(String world, OfflinePlayer player) { return groupOf(player.getUniqueId()); }

        /**
         * Adding a group replaces the player's single parent group, and removing works only for
         * that current parent and then falls back to default. Through Vault with LuckPerms behind
         * it, a player keeps every group added, and any of them can be removed.
         */
        @Override
        public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
            parents.put(player.getUniqueId(), group);
            return true;
        }

        @Override
        public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
            if (!group.equals(groupOf(player.getUniqueId()))) return false;
            parents.put(player.getUniqueId(), "default");
            return true;
        }
    }

    // ---- LuckPerms ----

    final class LuckPermsStandIn extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            getCommand("lp").setExecutor((sender, command, label, args) -> {
                sender.sendMessage("§3[LP] §r" + lp(sender, args));
                return true;
            });
            server.registerEvents(this, this);
            try {
                Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
                register.setAccessible(true);
                register.invoke(null, luckPermsApi());
            } catch (ReflectiveOperationException e) {
                getLogger().log(Level.WARNING, "Could not register the LuckPerms API stand-in", e);
            }
        }

        @Override
        public void onDisable() { unregisterLuckPerms(); }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onJoin(PlayerJoinEvent event) { parents.putIfAbsent(event.getPlayer().getUniqueId(), "default"); }
    }

    static void unregisterLuckPerms() {
        try {
            Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
        } catch (ReflectiveOperationException ignored) {
            // nothing registered
        }
    }

    private String lp(CommandSender sender, String[] a) {
        if (!sender.isOp()) return "§cYou do not have permission to use this command.";
        String sub = a.length > 0 ? a[0].toLowerCase() : "";
        if (sub.equals("creategroup") && a.length == 2) {
            if (groups.putIfAbsent(a[1].toLowerCase(), new Group()) != null) return a[1] + " already exists!";
            return a[1] + " was successfully created.";
        }
        if (sub.equals("deletegroup") && a.length == 2) {
            String g = a[1].toLowerCase();
            if (g.equals("default")) return "§cThe default group cannot be deleted.";
            if (groups.remove(g) == null) return "§cA group named " + g + " could not be found.";
            groups.values().forEach(other -> other.parents.remove(g));
            parents.replaceAll((id, p) -> p.equals(g) ? "default" : p);
            return "Successfully deleted group " + g + ".";
        }
        if (sub.equals("group") && a.length >= 5) {
            String g = a[1].toLowerCase();
            Group group = groups.get(g);
            if (group == null) return "§cA group named " + g + " could not be found.";
            String what = a[2].toLowerCase() + " " + a[3].toLowerCase();
            if (what.equals("permission set") && a.length <= 6) {
                boolean value = a.length < 6 || Boolean.parseBoolean(a[5]);
                group.permissions.put(a[4], value);
                return "Set " + a[4] + " to " + value + " for " + g + ".";
            }
            if (what.equals("parent add") && a.length == 5) {
                String p = a[4].toLowerCase();
                if (!groups.containsKey(p)) return "§cA group named " + p + " could not be found.";
                group.parents.add(p);
                return g + " now inherits permissions from " + p + ".";
            }
            if (what.equals("meta displayname")) {
                group.displayName = String.join(" ", Arrays.copyOfRange(a, 4, a.length)).replace("\"", "");
                return "Set display name of " + g + " to " + group.displayName + ".";
            }
        }
        if (sub.equals("user") && a.length == 5 && a[2].equalsIgnoreCase("parent") && a[3].equalsIgnoreCase("set")) {
            OfflinePlayer player = server.getOfflinePlayer(a[1]);
            if (!player.isOnline() && !player.hasPlayedBefore()) return "§cA user for " + a[1] + " could not be found.";
            String g = a[4].toLowerCase();
            if (!groups.containsKey(g)) return "§cA group named " + g + " could not be found.";
            parents.put(player.getUniqueId(), g);
            return player.getName() + " now only inherits permissions from " + g + ".";
        }
        return "§cUsage: lp creategroup|deletegroup <g> | lp group <g> permission set <node> [true|false]"
                + " | lp group <g> parent add <p> | lp group <g> meta displayname <name> | lp user <name> parent set <g>";
    }

    /** Proxies answering the LuckPerms API calls mcswadmin makes; any other call is unsupported. */
    private LuckPerms luckPermsApi() {
        // Only the methods named in these switches are answered. Any other LuckPerms API call
        // throws UnsupportedOperationException, where the real API would answer it. getUniqueUsers
        // and getUser only know players with an entry in the parents map.
        UserManager users = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            case "getUniqueUsers" -> CompletableFuture.completedFuture(Set.copyOf(parents.keySet()));
            case "getUser" -> {
                UUID id = args[0] instanceof UUID u ? u : server.getOfflinePlayer((String) args[0]).getUniqueId();
                yield parents.containsKey(id) ? user(id) : null;
            }
            default -> throw new UnsupportedOperationException("LuckPerms stand-in: UserManager." + method.getName());
        });
        return proxy(LuckPerms.class, (method, args) -> {
            if (method.getName().equals("getUserManager")) return users;
            throw new UnsupportedOperationException("LuckPerms stand-in: LuckPerms." + method.getName());
        });
    }

    private User user(UUID id) {
        return proxy(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> id;
            case "getUsername" -> server.getOfflinePlayer(id).getName();
            case "getPrimaryGroup" -> groupOf(id);
            default -> throw new UnsupportedOperationException("LuckPerms stand-in: User." + method.getName());
        });
    }

    private interface Answer { Object answer(Method method, Object[] args) throws Exception; }

    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> "LuckPerms stand-in " + type.getSimpleName();
                };
            }
            return answer.answer(method, args);
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    // ---- AuthMe and PlaceholderAPI ----

    static final class AuthMe extends JavaPlugin {
        @Override public void onEnable() { AuthMeApi.setInstance(new AuthMeApi()); }
        @Override public void onDisable() { AuthMeApi.setInstance(null); }
    }

    /** PlaceholderAPI's static methods already work; this only makes the plugin present. */
    static final class PlaceholderApi extends JavaPlugin {
    }
}
