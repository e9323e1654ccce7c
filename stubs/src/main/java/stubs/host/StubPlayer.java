/*
 * Stand-in for a player on a Minecraft server: NOT the real thing. It keeps what the server would
 * show the player (chat messages, action-bar texts) so that a person or a test can read them.
 */
package stubs.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.potion.PotionEffect;

public class StubPlayer implements Player {
    public static final World WORLD = () -> "world";

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBar = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final List<PotionEffect> effects = new CopyOnWriteArrayList<>();
    private final StubPlayerInventory inventory = new StubPlayerInventory();
    private final StubInventory enderChest = new StubInventory(27);
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = Arrays.stream(components).map(c -> c.toPlainText()).collect(Collectors.joining());
            if (position == ChatMessageType.ACTION_BAR) {
                actionBar.add(text);
                System.out.println("[" + name + " action bar] " + text);
            } else {
                keep(text);
            }
        }
    };
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile boolean op;
    private volatile int level;
    private volatile float exp;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5;
    private volatile int remainingAir = 300;
    private volatile Location location = new Location(WORLD, 0.5, 64, 0.5);

    public StubPlayer(StubServer server, String name) {
        this(server, name, offlineUuid(name));
    }

    public StubPlayer(StubServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String strip(String text) {
        return text == null ? "null" : text.replaceAll("§.", "");
    }

    // ---- what the player was shown ----

    public List<String> messages() { return messages; }
    public List<String> actionBar() { return actionBar; }

    private void keep(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + strip(message));
    }

    @Override public void sendMessage(String message) { keep(message); }

    @Override
    public void sendMessage(Component message) {
        // The kept text gets each open-URL click target appended in brackets after the plain text,
        // which a real client would show only as a clickable link.
        StringBuilder sb = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(message));
        appendUrls(message, sb);
        keep(sb.toString());
    }

    private static void appendUrls(Component c, StringBuilder sb) {
        ClickEvent click = c.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) sb.append(" [").append(click.value()).append(']');
        for (Component child : c.children()) appendUrls(child, sb);
    }

    @Override public Spigot spigot() { return spigot; }

    // ---- state a test sets ----

    void setOnline(boolean value) { online = value; }
    void setPlayedBefore() { playedBefore = true; }
    public void setLevel(int level) { this.level = level; }
    public void setExp(float exp) { this.exp = exp; }
    public void setHealth(double health) { this.health = health; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setStatistic(Statistic statistic, int value) { synchronized (statistics) { statistics.put(statistic, value); } }

    /** Replaces an effect of the same type. */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.removeIf(e -> e.getType() == effect.getType());
        effects.add(effect);
        return true;
    }

    public void setPermission(String node, boolean value) { synchronized (permissions) { permissions.put(node, value); } }

    // ---- OfflinePlayer / CommandSender ----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    @Override
    public boolean hasPermission(String node) {
        synchronized (permissions) {
            Boolean explicit = permissions.get(node);
            if (explicit != null) return explicit;
        }
        return getEffectivePermissions().stream().anyMatch(p -> p.getPermission().equals(node) && p.getValue());
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<String> nodes = new LinkedHashSet<>();
        synchronized (permissions) {
            permissions.forEach((node, value) -> { if (value) nodes.add(node); });
        }
        // An op gains only the mcswadmin.admin node here. On a real server, an op's permissions
        // follow each permission's declared default.
        if (op) nodes.add("mcswadmin.admin");
        if (server.getPlugin("LuckPerms") != null) nodes.add("group." + server.standIns().groupOf(uuid));
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        for (String node : nodes) result.add(new PermissionAttachmentInfo(node, true));
        return result;
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    // ---- Player ----

    @Override public int getLevel() { return level; }
    @Override public float getExp() { return exp; }
    @Override public double getHealth() { return health; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public float getSaturation() { return saturation; }
    @Override public int getRemainingAir() { return remainingAir; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public int getStatistic(Statistic statistic) { synchronized (statistics) { return statistics.getOrDefault(statistic, 0); } }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }

    /** A chest-like inventory of a fixed size. */
    public static class StubInventory implements Inventory {
        protected final ItemStack[] slots;
        private final int storage;

        public StubInventory(int size) { this(size, size); }

        protected StubInventory(int size, int storage) {
            this.slots = new ItemStack[size];
            this.storage = storage;
        }

        /**
         * For the player inventory this returns only the 36 storage slots, whereas Bukkit's
         * PlayerInventory.getContents also includes the armor and offhand slots.
         */
        @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, storage); }
        @Override public synchronized ItemStack[] getStorageContents() { return Arrays.copyOf(slots, storage); }
        @Override public synchronized ItemStack getItem(int index) { return slots[index]; }
        @Override public synchronized void setItem(int index, ItemStack item) { slots[index] = item; }

        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item == null || item.getType().isAir()) continue;
                int rest = item.getAmount();
                int max = item.getMaxStackSize();
                for (int s = 0; s < storage && rest > 0; s++) {
                    ItemStack there = slots[s];
                    if (there != null && similar(there, item) && there.getAmount() < max) {
                        int n = Math.min(rest, max - there.getAmount());
                        there.setAmount(there.getAmount() + n);
                        rest -= n;
                    }
                }
                for (int s = 0; s < storage && rest > 0; s++) {
                    if (slots[s] == null || slots[s].getType().isAir()) {
                        int n = Math.min(rest, max);
                        slots[s] = copy(item, n);
                        rest -= n;
                    }
                }
                if (rest > 0) left.put(i, copy(item, rest));
            }
            return left;
        }

        private static boolean similar(ItemStack a, ItemStack b) {
            return a.getType() == b.getType() && a.getDurability() == b.getDurability()
                    && Objects.equals(a.getItemMeta(), b.getItemMeta());
        }

        private static ItemStack copy(ItemStack item, int amount) {
            ItemStack c = new ItemStack(item.getType(), amount);
            c.setDurability(item.getDurability());
            c.setItemMeta(item.getItemMeta());
            return c;
        }
    }

    /** 36 storage slots (0-8 the hotbar), then 4 armor slots (36-39) and the offhand (40). */
    public static class StubPlayerInventory extends StubInventory implements PlayerInventory {
        public StubPlayerInventory() { super(41, 36); }

        @Override public synchronized ItemStack[] getArmorContents() { return Arrays.copyOfRange(slots, 36, 40); }

        @Override
        public synchronized void setArmorContents(ItemStack[] items) {
            for (int i = 0; i < 4; i++) slots[36 + i] = items != null && i < items.length ? items[i] : null;
        }

        @Override
        public synchronized ItemStack getItemInOffHand() {
            return slots[40] != null ? slots[40] : new ItemStack(Material.AIR, 0);
        }

        @Override public synchronized void setItemInOffHand(ItemStack item) { slots[40] = item; }
    }
}
