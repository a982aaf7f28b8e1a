// Stand-in server: runs the plugin of plugin.yml on a tick loop, driven by console lines.
package standin;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

// Runs the one plugin of plugin.yml, with plugins/<name>/ under the current folder as its data
// folder, on the "Server thread": 20 ticks a second (system property standin.tps), with queued
// console lines between ticks. All output also goes to an in-memory log, without colour codes.
public class StandInServer implements PluginManager {
    private static final Pattern COLOUR = Pattern.compile("\u00a7.");
    private static final Map<String, String> USAGE = Map.of("join", "join <player> [op] [permission ...]",
            "quit", "quit <player>", "close", "close <player>", "menu", "menu <player>", "chat", "chat <player> <text>",
            "click", "click <player> <slot> [left|right|shift]", "tab", "tab <player|console> <command line>",
            "give", "give <player> <slot> <name>");
    private final String ip;
    private final int port;
    private final boolean onlineMode;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final World world = () -> "world";
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        public void sendMessage(String message) { print("", message); }
        public String getName() { return "CONSOLE"; }
    };
    private final BlockingQueue<FutureTask<?>> queue = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final List<String> log = new ArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    // Guarded by this, like running: online players by lower-cased name, every player seen by id.
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private boolean running = true;
    private int clientPort = 50000, chatThreads = 1;
    private Thread thread;
    private volatile JavaPlugin plugin;

    private record Handler(Plugin plugin, Listener listener, Method method) { }

    private StandInServer(String ip, int port, boolean onlineMode) {
        this.ip = ip;
        this.port = port;
        this.onlineMode = onlineMode;
    }

    // Options --ip TEXT, --port N, --online-mode true|false; console lines come from standard input.
    public static void main(String[] args) throws InterruptedException {
        Map<String, String> options = new HashMap<>(Map.of("--ip", "", "--port", "25565", "--online-mode", "true"));

        for (int i = 0; i + 1 < args.length; i += 2) {
            if (options.put(args[i], args[i + 1]) == null) {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        StandInServer server = start(options.get("--ip"), Integer.parseInt(options.get("--port")), Boolean.parseBoolean(options.get("--online-mode")));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.console(line);
                }
            } catch (IOException | IllegalStateException e) {
                // Input closed or server stopped: nothing more to read.
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.thread.join();
        System.exit(0);
    }

    // Starts the main thread and returns once the plugin is enabled.
    public static StandInServer start(String ip, int port, boolean onlineMode) {
        StandInServer server = new StandInServer(ip, port, onlineMode);
        Bukkit.setServer(server);
        server.thread = new Thread(server::run, "Server thread");
        server.thread.setDaemon(true);
        server.thread.start();
        server.started.join();
        return server;
    }

    // Handles the line on the main thread, as typed on the console, and returns after that.
    public void console(String line) {
        submit(() -> handle(line));
    }

    // Runs the code on the main thread between ticks and waits; its exception is thrown here.
    public void onMainThread(Runnable code) {
        submit(code);
    }

    public List<String> output() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    // Disables the plugin and ends the loop, waiting for both; does nothing once stopped.
    public void stop() {
        try {
            submit(this::shutdown);

            if (!isPrimaryThread()) {
                thread.join();
            }
        } catch (IllegalStateException alreadyStopped) {
            // Nothing to stop.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void submit(Runnable code) {
        if (isPrimaryThread()) {
            code.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(code, null);

        synchronized (this) {
            if (!running) {
                throw new IllegalStateException("The server is stopped");
            }
            queue.add(task);
        }
        try {
            task.get();
        } catch (CancellationException | InterruptedException e) {
            throw new IllegalStateException("The server stopped", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    private synchronized boolean isRunning() {
        return running;
    }

    private void run() {
        try {
            loadPlugin();
            started.complete(null);
            long period = 1_000_000_000L / Integer.getInteger("standin.tps", 20), next = System.nanoTime();

            while (isRunning()) {
                scheduler.tick();
                // After a long stall, catch up at most a second of ticks.
                next = Math.max(next + period, System.nanoTime() - 1_000_000_000L);
                FutureTask<?> task;

                while (isRunning() && (task = queue.poll(Math.max(0L, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null) {
                    task.run();
                }
            }
        } catch (Throwable e) {
            if (!started.completeExceptionally(e)) {
                e.printStackTrace();
            }
        }
        synchronized (this) {
            running = false;
        }
        for (FutureTask<?> task; (task = queue.poll()) != null; ) {
            task.cancel(false);
        }
    }

    private void shutdown() {
        if (plugin != null) {
            disablePlugin(plugin);
        }
        synchronized (this) {
            running = false;
        }
    }

    private void loadPlugin() throws Exception {
        PluginDescriptionFile description;

        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new PluginDescriptionFile(in);
        }
        File dataFolder = new File("plugins", description.getName());
        dataFolder.mkdirs();
        JavaPlugin loaded = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        loaded.init(description, dataFolder);
        plugin = loaded;
        print("", "Enabling " + description.getName() + " v" + description.getVersion());

        try {
            loaded.setEnabled(true);
        } catch (Throwable e) {
            System.err.println("Error occurred while enabling " + description.getName());
            e.printStackTrace();
            disablePlugin(loaded);
        }
    }

    // Prints each line of the text after the prefix, without colour codes.
    public void print(String prefix, String text) {
        synchronized (log) {
            for (String line : String.valueOf(text).split("\r?\n")) {
                line = prefix + COLOUR.matcher(line).replaceAll("");
                System.out.println(line);
                log.add(line);
            }
        }
    }

    private void handle(String line) {
        line = line.stripLeading();
        line = line.startsWith("/") ? line.substring(1) : line;
        String[] words = line.trim().split(" +");
        String verb = words[0].toLowerCase(), usage = USAGE.get(verb);

        try {
            // A verb needs a word for each <placeholder> of its usage.
            if (usage != null && words.length <= usage.chars().filter(c -> c == '<').count()) {
                print("", "Usage: " + usage);
            } else if (verb.isEmpty()) {
                return;
            } else if (verb.equals("stop")) {
                shutdown();
            } else if (verb.equals("join")) {
                join(words[1], words.length > 2 && words[2].equals("op"), words);
            } else if (verb.equals("menu")) {
                menu(words[1]);
            } else if (verb.equals("tab")) {
                tab(line.split(" +", 3));
            } else if (usage == null) {
                dispatch(consoleSender, line);
            } else {
                StandInPlayer player = player(words[1]);

                if (player != null && verb.equals("quit")) {
                    player.closeInventory();
                    callEvent(new PlayerQuitEvent(player));
                    remove(player);
                    player.goOffline();
                    print("", player.getName() + " left the game");
                } else if (player != null && verb.equals("close")) {
                    player.closeInventory();
                } else if (player != null && verb.equals("chat")) {
                    chat(player, line.split(" +", 3)[2]);
                } else if (player != null && verb.equals("click")) {
                    click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3].toUpperCase() : "LEFT");
                } else if (player != null && verb.equals("give")) {
                    give(player, Integer.parseInt(words[2]), line.split(" +", 4)[3]);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private synchronized void remove(StandInPlayer player) {
        online.remove(player.getName().toLowerCase());
    }

    private StandInPlayer player(String name) {
        StandInPlayer player;

        synchronized (this) {
            player = online.get(name.toLowerCase());
        }
        if (player == null) {
            print("", "No player named " + name + " is online");
        }
        return player;
    }

    // UUID as offline servers make it, a loopback address; words after the name (and "op") are permissions.
    private void join(String name, boolean op, String[] words) {
        StandInPlayer player = null;

        synchronized (this) {
            if (!online.containsKey(name.toLowerCase())) {
                List<String> permissions = Arrays.asList(words).subList(op ? 3 : 2, words.length);
                player = new StandInPlayer(this, name, op, permissions, new InetSocketAddress("127.0.0.1", clientPort++));
                online.put(name.toLowerCase(), player);
                known.put(player.getUniqueId(), player);
            }
        }
        print("", name + (player == null ? " is already online" : " joined the game"));

        if (player != null) {
            callEvent(new PlayerJoinEvent(player));
        }
    }

    // "/..." is the player's command; other text goes through the chat event on a thread of its
    // own, then to everyone unless cancelled.
    private void chat(StandInPlayer player, String text) throws InterruptedException {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
        Thread chat = new Thread(() -> callEvent(event), "Async Chat Thread - #" + chatThreads++);
        chat.start();
        chat.join();

        if (!event.isCancelled()) {
            String message = "<" + player.getName() + "> " + event.getMessage();
            getOnlinePlayers().forEach(p -> p.sendMessage(message));
            print("", message);
        }
    }

    private void click(StandInPlayer player, int slot, String type) {
        InventoryView view = player.getMenu();

        if (view == null) {
            print("", player.getName() + " has no menu open");
        } else {
            callEvent(new InventoryClickEvent(view, slot, ClickType.valueOf(type.equals("SHIFT") ? "SHIFT_LEFT" : type)));
        }
    }

    // A paper named with the text ('&' starts a colour code) in a slot of the player's own inventory.
    private void give(StandInPlayer player, int slot, String name) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        item.setItemMeta(meta);
        player.own.setItem(slot, item);
    }

    // The title, then per filled slot: amount, name, lore lines.
    private void menu(String name) {
        StandInPlayer player;

        synchronized (this) {
            player = online.get(name.toLowerCase());
        }
        InventoryView view = player == null ? null : player.getMenu();
        print("", "menu of " + name + ": " + (view == null ? "none" : view.getTitle()));

        for (int slot = 0; view != null && slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);

            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                StringBuilder line = new StringBuilder("  " + slot + ": " + item.getAmount() + " x ");
                line.append(meta.hasDisplayName() ? meta.getDisplayName() : String.valueOf(item.getType()));

                if (meta.hasLore()) {
                    meta.getLore().forEach(lore -> line.append(" | ").append(lore));
                }
                print("", line.toString());
            }
        }
    }

    // Completes the command line's last word, which is empty after a trailing space.
    private void tab(String[] words) {
        CommandSender sender = words[1].equalsIgnoreCase("console") ? consoleSender : player(words[1]);
        String[] parts = (words[2].startsWith("/") ? words[2].substring(1) : words[2]).split(" ", -1);
        PluginCommand command = command(parts[0]);

        if (sender != null) {
            List<String> completions = command == null || command.getTabCompleter() == null ? null : command.getTabCompleter()
                    .onTabComplete(sender, command, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
            // A null from the completer prints nothing here; Bukkit then offers matching online
            // player names.
            print("", "completions: " + (completions == null ? "" : String.join(", ", completions)));
        }
    }

    private PluginCommand command(String label) {
        JavaPlugin current = plugin;
        return current == null || !current.isEnabled() ? null : current.getCommand(label);
    }

    // Runs a command line (without "/"); the label matches a plugin.yml command or alias.
    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = command(parts[0]);

        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (command.getExecutor() != null) {
            try {
                // Neither the command's permission nor onCommand's result is checked; Bukkit tests
                // the permission first and sends the usage when onCommand returns false.
                command.getExecutor().onCommand(sender, command, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Throwable e) {
                e.printStackTrace();
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        }
    }

    // Each method marked @EventHandler, of any visibility, whose one parameter is an event type.
    public void registerEvents(Listener listener, Plugin owner) {
        // A disabled plugin is accepted too; Bukkit throws IllegalPluginAccessException then.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getDeclaredMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getMethods()));

        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && !method.isBridge() && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(owner, listener, method));
            }
        }
    }

    // Handlers run in registration order on this thread; one's exception is printed, the rest still run.
    public void callEvent(Event event) {
        // No thread check here: Bukkit throws when an async event fires on the main thread, or a
        // sync one off it.
        for (Handler handler : handlers) {
            try {
                if (handler.method.getParameterTypes()[0].isInstance(event)) {
                    handler.method.invoke(handler.listener, event);
                }
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        }
    }

    public void disablePlugin(Plugin target) {
        if (target instanceof JavaPlugin && target.isEnabled()) {
            print("", "Disabling " + target.getName() + " v" + target.getDescription().getVersion());

            try {
                ((JavaPlugin) target).setEnabled(false);
            } catch (Throwable e) {
                System.err.println("Error occurred while disabling " + target.getName());
                e.printStackTrace();
            }
            scheduler.cancelTasks(target);
            handlers.removeIf(handler -> handler.plugin == target);
        }
    }

    public Plugin getPlugin(String name) {
        JavaPlugin current = plugin;
        return current != null && current.getName().equals(name) ? current : null;
    }

    public StandInScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return consoleSender; }
    public World getWorld() { return world; }
    public boolean isPrimaryThread() { return Thread.currentThread() == thread; }
    public String getIp() { return ip; }
    public int getPort() { return port; }
    public boolean getOnlineMode() { return onlineMode; }
    public synchronized Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public synchronized Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    // The last player with that id, online or not; for an unknown id, one without a name.
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        return known.containsKey(id) ? known.get(id) : new OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
        };
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots");
        }
        // owner is dropped; Bukkit's inventory reports it from getHolder.
        return new StandInInventory(size, title);
    }
}
