/*
 * Stand-in for a Minecraft server: NOT the real thing. It loads plugin jars (or classes folders)
 * the way a server does, runs a main thread with a scheduler, fires the few player events the
 * mcswadmin plugin listens to, dispatches commands, and lets a person at the console (or a JUnit
 * test in the same JVM) play the players: join, chat, run commands, tab-complete, quit.
 */
package stubs.host;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.logging.*;
import java.util.zip.ZipEntry;

import fr.xephi.authme.api.v3.AuthMeApi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public class StubServer implements Server, PluginManager, ServicesManager {
    private static final Logger LOG = Logger.getLogger("");

    private final File root;
    private final List<String> standInNames;
    private final StandIns standIns = new StandIns(this);
    private final StubScheduler scheduler = new StubScheduler();
    private final StubConsole console = new StubConsole();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> known = new LinkedHashMap<>(); // lower-case name -> player
    private final List<StubPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, String> kickMessages = new ConcurrentHashMap<>();
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private record Registered(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler how) {}

    public StubServer(File root, Collection<String> standIns) {
        installLogHandler();
        this.root = root;
        this.standInNames = List.copyOf(standIns);
        root.mkdirs();
        new File(root, "plugins").mkdirs();
    }

    // ---- lifecycle ----

    public JavaPlugin load(File pluginFile) {
        try {
            PluginDescriptionFile description;
            if (pluginFile.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(pluginFile, "plugin.yml"))) {
                    description = new PluginDescriptionFile(in);
                }
            } else {
                try (JarFile jar = new JarFile(pluginFile)) {
                    ZipEntry entry = jar.getEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException(pluginFile + " holds no plugin.yml");
                    try (InputStream in = jar.getInputStream(entry)) {
                        description = new PluginDescriptionFile(in);
                    }
                }
            }
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
            loaded.add(plugin);
            LOG.info("Loaded " + description.getName() + " v" + description.getVersion() + " from " + pluginFile);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load plugin " + pluginFile + ": " + e, e);
        }
    }

    public void start() {
        Bukkit.setServer(this);
        LOG.info("Starting " + getName() + " " + getVersion() + " in " + root);
        for (String name : standInNames) {
            JavaPlugin plugin = standIns.create(name);
            if (plugin == null) LOG.warning("No stand-in named " + name + " (Vault, LuckPerms, AuthMe, PlaceholderAPI)");
            else plugins.add(plugin);
        }
        plugins.addAll(loaded);
        scheduler.start();
        scheduler.callOnMain(() -> {
            for (JavaPlugin plugin : plugins) enable(plugin);
            return null;
        });
    }

    /**
     * Unlike Bukkit, which fires a PluginEnableEvent once a plugin is enabled, this stub fires no
     * event here.
     */
    private void enable(JavaPlugin plugin) {
        for (String name : plugin.getDescription().getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void shutdown() {
        if (!stopping.compareAndSet(false, true)) return;
        LOG.info("Stopping the server");
        try {
            scheduler.callOnMain(() -> {
                for (StubPlayer p : online) quitNow(p);
                List<JavaPlugin> reversed = new ArrayList<>(plugins);
                Collections.reverse(reversed);
                for (JavaPlugin plugin : reversed) {
                    if (plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getName());
                    disablePlugin(plugin);
                }
                return null;
            });
            scheduler.stop();
            AuthMeApi.setInstance(null);
            StandIns.unregisterLuckPerms();
            LOG.info("Server stopped");
        } finally {
            stopped.countDown();
        }
    }

    /** True once shutdown has begun. */
    public boolean isStopped() { return stopping.get(); }

    /** Waits until shutdown has finished. */
    public void awaitStopped() throws InterruptedException { stopped.await(); }

    // ---- driving it ----

    public void console(String line) {
        if (line == null || line.isBlank() || isStopped()) return;
        if (line.startsWith("@")) {
            String[] w = line.substring(1).stripLeading().split("\\s+", 3);
            String what = w[0].toLowerCase(Locale.ROOT);
            String name = w.length > 1 ? w[1] : null;
            String rest = w.length > 2 ? w[2] : "";
            if (name == null) what = "?";
            switch (what) {
                case "join" -> join(name);
                case "quit" -> quit(name);
                case "chat" -> chat(name, rest);
                case "tab" -> System.out.println("[" + name + " tab] " + tabComplete(name, rest));
                case "login" -> login(name);
                case "money" -> {
                    try {
                        setEconomyBalance(name, Double.parseDouble(rest.trim()));
                        System.out.println("Balance of " + name + " set to " + rest.trim());
                    } catch (NumberFormatException e) {
                        System.out.println("Not an amount: " + rest);
                    }
                }
                default -> System.out.println("Player lines: @join <name> | @quit <name> | @chat <name> <text…> | "
                        + "@tab <name> <partial…> | @login <name> | @money <name> <amount>");
            }
            return;
        }
        scheduler.callOnMain(() -> {
            ServerCommandEvent event = new ServerCommandEvent(console, line);
            callEvent(event);
            if (!event.isCancelled()) dispatchCommand(console, line);
            return null;
        });
    }

    public StubPlayer join(String name) {
        if (isStopped()) return null;
        StubPlayer already = findOnline(name);
        if (already != null) return already;
        AsyncPlayerPreLoginEvent pre;
        try {
            pre = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName("127.0.0.1"), StubPlayer.offlineUuid(name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        scheduler.callOnPool(() -> { callEvent(pre); return null; });
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            kickMessages.put(name, pre.getKickMessage());
            LOG.info(name + " was kicked: " + pre.getKickMessage());
            return null;
        }
        return scheduler.callOnMain(() -> {
            StubPlayer player = known(name);
            player.setOnline(true);
            online.add(player);
            LOG.info(player.getName() + " joined the game");
            // Bukkit broadcasts the PlayerJoinEvent's join message to the players, but this stub
            // never reads that message and only logs a fixed line, so a listener that changes or
            // clears it has no visible effect.
            callEvent(new PlayerJoinEvent(player));
            player.setPlayedBefore();
            return player;
        });
    }

    public String kickMessage(String name) { return kickMessages.get(name); }

    public void quit(String name) {
        StubPlayer player = findOnline(name);
        if (player == null) {
            System.out.println(name + " is not online");
            return;
        }
        scheduler.callOnMain(() -> { quitNow(player); return null; });
    }

    private void quitNow(StubPlayer player) {
        if (!online.remove(player)) return;
        // As with joining, the PlayerQuitEvent's quit message is never read, whereas Bukkit
        // broadcasts it.
        callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        LOG.info(player.getName() + " left the game");
    }

    public void chat(String name, String text) {
        StubPlayer player = findOnline(name);
        if (player == null) {
            System.out.println(name + " is not online");
            return;
        }
        if (text.startsWith("/")) {
            scheduler.callOnMain(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                callEvent(event);
                if (!event.isCancelled()) {
                    LOG.info(player.getName() + " issued server command: " + event.getMessage());
                    dispatchCommand(player, event.getMessage());
                }
                return null;
            });
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            scheduler.callOnPool(() -> { callEvent(event); return null; });
            // Bukkit builds the chat line from the event's format and message and sends it to the
            // event's recipient set. This stub always sends the original text to every online
            // player and the console, so a listener that edits the message, format or recipients
            // changes nothing.
            if (!event.isCancelled()) broadcastMessage("<" + player.getName() + "> " + text);
        }
    }

    public List<String> tabComplete(String name, String partialCommand) {
        StubPlayer player = findOnline(name);
        if (player == null) return List.of();
        String line = partialCommand.startsWith("/") ? partialCommand.substring(1) : partialCommand;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (String label : commands.keySet()) if (label.startsWith(line.toLowerCase(Locale.ROOT))) labels.add("/" + label);
            labels.sort(null);
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        String[] args = line.substring(space + 1).split(" ", -1);
        PluginCommand command = commands.get(label);
        if (command == null || !command.getPlugin().isEnabled()) return List.of();
        List<String> result = scheduler.callOnMain(() -> command.tabComplete(player, label, args));
        return result != null ? result : List.of();
    }

    public void setEconomyBalance(String name, double amount) {
        standIns.balances.put(StubPlayer.offlineUuid(name), amount);
    }

    public void login(String name) {
        AuthMeApi api = AuthMeApi.getInstance();
        if (api == null) {
            LOG.warning("The AuthMe stand-in is off; " + name + " cannot log in");
            return;
        }
        api.login(known(name));
        LOG.info(name + " logged in (AuthMe stand-in)");
    }

    /** The stand-in plugins' shared state: groups, parent groups, balances. */
    public StandIns standIns() { return standIns; }

    // ---- players ----

    private StubPlayer known(String name) {
        synchronized (known) {
            return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StubPlayer(this, name));
        }
    }

    private StubPlayer findOnline(String name) {
        for (StubPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(String name) {
        StubPlayer found = findOnline(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        for (StubPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                if (found != null) return null;
                found = p;
            }
        }
        return found;
    }

    @Override public Player getPlayerExact(String name) { return findOnline(name); }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        synchronized (known) {
            StubPlayer p = known.get(name.toLowerCase(Locale.ROOT));
            return p != null ? p : new StubPlayer(this, name);
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (known) {
            for (StubPlayer p : known.values()) if (p.getUniqueId().equals(id)) return p;
        }
        return new StubPlayer(this, null, id);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.values().stream().filter(p -> p.hasPlayedBefore() || p.isOnline()).toArray(OfflinePlayer[]::new);
        }
    }

    @Override
    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> ops = new LinkedHashSet<>();
        for (OfflinePlayer p : getOfflinePlayers()) if (p.isOp()) ops.add(p);
        return ops;
    }

    // ---- Server ----

    @Override public String getName() { return "StubServer"; }
    @Override public String getVersion() { return "stub (MC: 1.20.4)"; }
    @Override public String getMotd() { return "A Minecraft Server"; }
    @Override public String getIp() { return ""; }
    @Override public int getPort() { return 25565; }
    @Override public int getMaxPlayers() { return 20; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public StubScheduler getScheduler() { return scheduler; }
    @Override public StubConsole getConsoleSender() { return console; }
    @Override public File getWorldContainer() { return root; }
    @Override public File getUpdateFolderFile() { return new File(root, "plugins/update"); }

    @Override
    public int broadcastMessage(String message) {
        List<StubPlayer> to = List.copyOf(online);
        for (StubPlayer p : to) p.sendMessage(message);
        console.sendMessage(message);
        return to.size();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = words[0].isEmpty() ? new String[0] : Arrays.copyOfRange(words, 1, words.length);
        boolean mayAdmin = sender instanceof ConsoleCommandSender || sender.isOp();
        switch (label) {
            case "say" -> {
                if (args.length == 0) {
                    sender.sendMessage("Usage: /say <message>");
                    return false;
                }
                String who = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
                broadcastMessage("[" + who + "] " + String.join(" ", args));
                return true;
            }
            case "op", "deop", "stop" -> {
                if (!mayAdmin) {
                    sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
                    return false;
                }
                if (label.equals("stop")) {
                    shutdown();
                    return true;
                }
                if (args.length != 1) {
                    sender.sendMessage("Usage: /" + label + " <player>");
                    return false;
                }
                StubPlayer target = known(args[0]);
                target.setOp(label.equals("op"));
                sender.sendMessage(label.equals("op") ? "Made " + target.getName() + " a server operator"
                        : "Made " + target.getName() + " no longer a server operator");
                return true;
            }
            default -> {
                PluginCommand command = commands.get(label);
                if (command == null || !command.getPlugin().isEnabled()) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    return false;
                }
                try {
                    return command.execute(sender, label, args);
                } catch (Throwable e) {
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                    LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                            + command.getPlugin().getName(), e);
                    return false;
                }
            }
        }
    }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        // Bukkit's getPlugin returns a loaded plugin whether or not it is enabled. This stub
        // returns only enabled ones, so a plugin that failed to enable, or was disabled, looks
        // absent to other plugins.
        for (JavaPlugin p : plugins) if (p.getName().equals(name) && p.isEnabled()) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods from getMethods are scanned. Bukkit also picks up the listener
        // class's own non-public handler methods, so such a handler fires there but not here.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Registered(plugin, listener, m, m.getParameterTypes()[0], how));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Registered> matching = new ArrayList<>();
        for (Registered r : handlers) if (r.type.isInstance(event)) matching.add(r);
        matching.sort(Comparator.comparing(r -> r.how.priority())); // stable: registration order within a priority
        for (Registered r : matching) {
            if (!r.plugin.isEnabled()) continue;
            if (r.how.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Cannot call " + r.method, e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, no PluginDisableEvent is fired and the plugin's registered services stay
        // in place. Only its scheduled tasks and its listeners are dropped, and this happens even
        // when the plugin was not enabled.
        if (plugin instanceof JavaPlugin jp) {
            try {
                jp.setEnabled(false);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(r -> r.plugin == plugin);
    }

    // ---- ServicesManager ----

    public <T> void registerService(Class<T> service, T provider) {
        // One provider per service is kept, so a later registration replaces the earlier one.
        // Bukkit keeps every provider and getRegistration returns the one with the highest
        // priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider));
    }

    public void unregisterService(Class<?> service) { services.remove(service); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ---- logging ----

    /** One handler on the root logger: "[HH:mm:ss LEVEL] [logger] message" and any stack trace. */
    private static synchronized void installLogHandler() {
        Logger rootLogger = Logger.getLogger("");
        for (Handler h : rootLogger.getHandlers()) {
            if (h instanceof LineHandler) return;
            rootLogger.removeHandler(h);
        }
        rootLogger.setLevel(Level.INFO);
        rootLogger.addHandler(new LineHandler());
    }

    private static final class LineHandler extends Handler {
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
        private final java.util.logging.Formatter text = new SimpleFormatter();

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            StringBuilder sb = new StringBuilder("[").append(LocalTime.now().format(TIME)).append(' ')
                    .append(record.getLevel().getName()).append("] ");
            String name = record.getLoggerName();
            if (name != null && !name.isEmpty()) sb.append('[').append(name).append("] ");
            sb.append(text.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                sb.append(System.lineSeparator()).append(trace.toString().stripTrailing());
            }
            System.out.println(sb);
        }

        @Override public void flush() { System.out.flush(); }
        @Override public void close() {}
    }

    // ---- running it by hand ----

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        Set<String> with = new HashSet<>();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = new File(args[++i]);
            else if (args[i].equals("--with") && i + 1 < args.length) {
                for (String s : args[++i].split(",")) if (!s.isBlank()) with.add(s.trim());
            } else files.add(new File(args[i]));
        }
        List<String> standIns = new ArrayList<>();
        for (String name : List.of("Vault", "LuckPerms", "AuthMe", "PlaceholderAPI")) if (with.remove(name)) standIns.add(name);
        standIns.addAll(with); // unknown names: start() warns about them
        StubServer server = new StubServer(dir, standIns);
        for (File f : files) server.load(f);
        server.start();
        System.out.println("Done! Type stop to shut down");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
                    try {
                        server.console(line);
                    } catch (RuntimeException e) {
                        LOG.log(Level.SEVERE, "Line failed: " + line, e);
                    }
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cannot read the console", e);
            }
            server.shutdown();
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.awaitStopped();
        System.exit(0);
    }
}
