/*
 * Builds paged chest menus that let a player browse server folders and YAML files and view each
 * file's options, then hands each finished menu to a per-tick updater that opens it. openPath
 * checks permissions and the path, and marks the player as pending in openMenus with a null value.
 * It then builds the inventory, off the main thread when called from it, from a folder listing, a
 * recursive name search or a file's keys. The build fills up to 45 entry slots, places navigation
 * and action buttons in the bottom row, and stores the inventory back in openMenus. The updater
 * then opens it on the player's scheduler and drops the entry, while item helpers, label lookup
 * and config-driven hiding rules shape what each entry shows.
 */
package com.ixsaren.filegui.menu;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigOptions;
import com.ixsaren.filegui.configuration.MessageCache;
import com.ixsaren.filegui.explorer.FileExplorer;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.Permissions;
import com.ixsaren.filegui.system.Scheduler;
import com.ixsaren.filegui.file.util.DateUtils;
import com.ixsaren.filegui.file.util.ObjectTypes;
import com.ixsaren.filegui.file.util.StringUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class FileChecker {

    /**
     * Only ".yml" is listed; isYamlFile uses these suffixes to pick files, and getLabel strips
     * them out of menu labels.
     */
    private final static String[] fileExtensions = new String[]{".yml"};

    /**
     * Keyed by player. A null value means a menu is still being built, so further requests are
     * refused. A non-null value is a finished inventory waiting for the updater to open it. Builds
     * on the async runner write it while the main thread reads it, hence synchronized.
     */
    private static final Map<Player, Inventory> openMenus = Collections.synchronizedMap(new HashMap<>());

    /**
     * Picks modern material names when GRAY_DYE exists, and otherwise falls back to looking up
     * legacy names with data values in the button fields below.
     */
    public static final boolean modernMaterials = Material.getMaterial("GRAY_DYE") != null;

    // General
    public static final String currentPath = ".";
    /**
     * Combined with the page number in openPath, this gives titles such as "<plugin name> (Page
     * 2)".
     */
    public static final String titlePrefix = Register.plugin.getName() + " (";
    /**
     * Titles are compared without colour codes, since some servers hand them back with them.
     */
    public static final boolean decodeTitles = true;
    public static final int maxStackSize = 64;
    public static final int menuSize = 54;
    /**
     * With 54 slots this leaves 45 entry slots, and the last row of 9 holds the buttons.
     */
    public static final int itemsPerPage = menuSize - 9;
    public static final int maxSubLoreEntries = 10;
    public static final int loreCapacity = 20;
    public static final int labelLimit = 38;
    public static final int nameLimit = 20;

    // Navigation
    public static final int previousPageSlot = itemsPerPage + 2;
    public static final int nextPageSlot = itemsPerPage + 3;
    /**
     * The bottom row starts at slot 45, so previous is 47, next is 48, return and search share 49,
     * create is 50 and copy is 51; openPath places only one of return or search.
     */
    public static final int returnSlot = itemsPerPage + 4;
    public static final int searchSlot = itemsPerPage + 4;
    public static final int createSlot = itemsPerPage + 5;
    public static final int copySlot = itemsPerPage + 6;

    // Buttons
    private static final ItemStack placeholderItem = modernMaterials ? new ItemStack(Material.GRAY_DYE)
            : new ItemStack(Material.getMaterial("INK_SACK"), 1, (short) 8);
    /**
     * Button templates are shared and never placed directly: openPath clones them before setting a
     * display name.
     */
    private static final ItemStack previousPageItem = modernMaterials ? new ItemStack(Material.RED_DYE)
            : new ItemStack(Material.getMaterial("INK_SACK"), 1, (short) 1);
    private static final ItemStack nextPageItem = modernMaterials ? new ItemStack(Material.LIME_DYE)
            : new ItemStack(Material.getMaterial("INK_SACK"), 1, (short) 10);
    private static final ItemStack bookItem = modernMaterials ? new ItemStack(Material.WRITABLE_BOOK)
            : new ItemStack(Material.getMaterial("BOOK_AND_QUILL"));

    // Updater: opens prepared inventories for their players
    static {
        // The updater is only scheduled when the plugin reports itself enabled at class load.
        if (Register.isPluginEnabled()) {
            // Runs every tick and opens each finished inventory on the player's own scheduler. An
            // entry is removed only once it has been opened, so entries for offline players stay
            // in the map. The loop reads a copy, since opening a menu changes the map.
            Scheduler.scheduleTask(() -> {
                if (openMenus.size() > 0) {
                    Iterator<Map.Entry<Player, Inventory>> iterator;

                    synchronized (openMenus) {
                        iterator = new HashMap<>(openMenus).entrySet().iterator();
                    }

                    while (iterator.hasNext()) {
                        Map.Entry<Player, Inventory> entry = iterator.next();
                        Inventory inventory = entry.getValue();

                        if (inventory != null) {
                            Player p = entry.getKey();
                            // The open may run ticks later, after this tick's and later ticks'
                            // loops: only the first run for this inventory opens it.
                            Scheduler.runForPlayer(p, () -> {
                                if (p != null && p.isOnline() && openMenus.get(p) == inventory) {
                                    p.openInventory(inventory);
                                    openMenus.remove(p, inventory);
                                }
                            });
                        }
                    }
                }
            }, 1L, 1L);
        }
    }

    // Menu Options
    public static void closeAll() {
        // Drops every entry, pending builds included. A build that is still running puts its
        // finished inventory back when it ends, so the updater can still open it.
        openMenus.clear();
    }

    /**
     * Clears the pending marker or queued inventory, so the next openPath call for this player is
     * no longer refused.
     */
    public static void removeMenu(Player player) {
        openMenus.remove(player);
    }

    /**
     * True while the player's next menu is built or waits to open, and false once it is open.
     */
    public static boolean isMenuPending(Player player) {
        return openMenus.containsKey(player);
    }

    // Menu
    public static void openLastPath(Player player) {
        // Reopens the directory and page stored in the player's FileExplorer. If no directory is
        // stored or it no longer exists, it opens page 1 of the server root ".". The loading
        // message is always sent.
        FileExplorer fileExplorer = FileExplorer.forPlayer(player.getUniqueId());
        File lastPath = fileExplorer.getDirectory();

        if (lastPath != null && lastPath.exists()) {
            openPath(player, lastPath, fileExplorer.getPage(), true);
        } else {
            openPath(player, new File(currentPath), 1, true);
        }
    }

    /**
     * Plain browsing with no search filter.
     */
    public static void openPath(Player player, File path, int page, boolean message) {
        openPath(player, path, page, message, null);
    }

    /**
     * Searches always start on page 1, which gives a start offset of 0 in the build.
     */
    public static void openSearch(Player player, File path, String search, boolean message) {
        openPath(player, path, 1, message, search);
    }

    /**
     * Requires the modify permission, plus the search permission when a non-empty search is given.
     * The path must exist and be a directory or a .yml file. A request made while the player
     * already has an entry in openMenus is dropped without any message.
     */
    public static void openPath(Player player, File path, int page, boolean message, String search) {
        if (Permissions.hasPermission(player, Permissions.PermissionType.modify)) {
            boolean hasSearch;
            String searchLowerCase;

            // A null or empty search means plain browsing, and matching then uses the lowercased
            // form on both sides, so the search is case-insensitive.
            if (search == null || search.length() <= 0) {
                hasSearch = false;
                searchLowerCase = null;
            } else {
                hasSearch = true;
                searchLowerCase = search.toLowerCase();
            }

            if (!hasSearch || Permissions.hasPermission(player, Permissions.PermissionType.search)) {
                if (path.exists() && isAccessible(path)) {
                    if (!openMenus.containsKey(player)) {
                        // The null marker reserves the slot before the build starts, so repeated
                        // clicks cannot queue a second build.
                        openMenus.put(player, null);
                        String pathName = path.getPath();

                        // An empty path or "." is shown as "server" in the loading message.
                        if (message) {
                            player.sendMessage(MessageCache.getMessage("loading_contents")
                                    .replace("{path}", pathName.length() == 0
                                            || pathName.equals(currentPath) ? "server" : pathName));
                        }
                        // All of the menu content is built here, and the result only becomes
                        // visible to the updater through the final put into openMenus.
                        Runnable runnable = () -> {
                            FileExplorer fileExplorer = FileExplorer.forPlayer(player.getUniqueId());
                            fileExplorer.setDirectory(path);

                            // Entries are numbered from 1 as they are counted, and only those past
                            // start are shown. For example, page 3 gives start 90, so entries 91
                            // to 135 fill the page.
                            int previousPage = page - 1;
                            int counter = 0;
                            int start = previousPage * itemsPerPage;

                            Inventory inventory = Bukkit.createInventory(player, menuSize, titlePrefix + "Page " + page + ")");
                            fileExplorer.setPage(page);

                            // Plain browsing resets the selection. In search mode every shown
                            // entry is added to the selection instead.
                            if (!hasSearch) {
                                fileExplorer.clearSelected();
                            }

                            if (page > 1) {
                                ItemStack itemStack = previousPageItem.clone();
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("page", labelLimit) + " " + previousPage);
                                itemStack.setItemMeta(meta);

                                inventory.setItem(previousPageSlot, itemStack);
                            } else {
                                ItemStack itemStack = placeholderItem.clone();
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§7" + getLabel("no_previous_page"));
                                itemStack.setItemMeta(meta);

                                inventory.setItem(previousPageSlot, itemStack);
                            }
                            boolean hasNextPage = false;

                            // A directory path lists its children, while a .yml path lists that
                            // file's keys in the else branch.
                            if (path.isDirectory()) {
                                File[] files = path.listFiles();

                                if (files != null && files.length > 0) {
                                    // Sorting by File's natural pathname order keeps the same
                                    // entries on the same page from one build to the next.
                                    Arrays.sort(files);

                                    for (File file : files) {
                                        String fileName = file.getName();
                                        String fileNameLowerCase = fileName.toLowerCase();

                                        // Names over 64 characters are always skipped. Under a
                                        // search, a name matches when either string contains the
                                        // other, so the search "config" matches "config.yml", and
                                        // a file named "con" also matches it.
                                        if (fileName.length() > 64 || (hasSearch && !fileNameLowerCase.contains(searchLowerCase)
                                                && !searchLowerCase.contains(fileNameLowerCase))) {
                                            if (hasSearch) {
                                                // A child that does not match is searched
                                                // recursively, and findMatches only gets the slots
                                                // left on this page as its budget.
                                                int progress = counter - start;
                                                LinkedList<File> searchMatches = findMatches(file, searchLowerCase, itemsPerPage - progress);

                                                if (searchMatches.size() > 0) {
                                                    for (File fileMatch : searchMatches) {
                                                        String fileMatchName = fileMatch.getName();

                                                        // Matches that are neither .yml files nor
                                                        // directories are returned by findMatches but are
                                                        // neither shown nor counted here.
                                                        if (isYamlFile(fileMatch)) {
                                                            counter++;
                                                            fileExplorer.addSelected(fileMatch);
                                                            inventory.addItem(createFileItem(fileMatch, fileMatchName, fileExplorer, player));

                                                            if (counter - start == itemsPerPage) {
                                                                hasNextPage = true;
                                                                break;
                                                            }
                                                        } else if (fileMatch.isDirectory()) {
                                                            counter++;
                                                            fileExplorer.addSelected(fileMatch);
                                                            inventory.addItem(createFolderItem(fileMatch, fileMatchName));

                                                            if (counter - start == itemsPerPage) {
                                                                hasNextPage = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Filling the page from nested matches ends the
                                                    // whole listing, but the flag is reset, so search
                                                    // results never get a next-page button.
                                                    if (hasNextPage) {
                                                        hasNextPage = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                        if (file.isFile()) {
                                            // Non-.yml files are skipped without counting, and a
                                            // name that contains any word from
                                            // "hide_files_that_contain" is hidden unless the
                                            // player is an admin.
                                            if (isYamlFile(file) && !isHidden(player, fileName, "hide_files_that_contain")) {
                                                counter++;

                                                if (counter > start) {
                                                    if (hasSearch) {
                                                        fileExplorer.addSelected(file);
                                                    }
                                                    inventory.addItem(createFileItem(file, fileName, fileExplorer, player));

                                                    // A full page is enough to set the next-page button
                                                    // when browsing; under a search the listing just
                                                    // stops.
                                                    if (counter - start == itemsPerPage) {
                                                        if (!hasSearch) {
                                                            hasNextPage = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            continue;
                                        }
                                        // Folders follow the same counting and paging rules as
                                        // files, with their own hide list.
                                        if (file.isDirectory() && !isHidden(player, fileName, "hide_folders_that_contain")) {
                                            counter++;

                                            if (counter > start) {
                                                if (hasSearch) {
                                                    fileExplorer.addSelected(file);
                                                }
                                                inventory.addItem(createFolderItem(file, fileName));

                                                if (counter - start == itemsPerPage) {
                                                    if (!hasSearch) {
                                                        hasNextPage = true;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The level-1 enchantment gives these action buttons the enchanted
                                // look. In a folder, the create slot makes a file and the copy
                                // slot makes a folder.
                                ItemStack itemStack = new ItemStack(Material.PAPER);
                                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("create_file"));
                                itemStack.setItemMeta(meta);
                                inventory.setItem(createSlot, itemStack);

                                itemStack = bookItem.clone();
                                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                                meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("create_folder"));
                                itemStack.setItemMeta(meta);
                                inventory.setItem(copySlot, itemStack);
                            } else {
                                // For a YAML file, getKeys(true) returns every nested key path,
                                // sections included, so "a" and "a.b" are separate entries.
                                YamlConfiguration configuration = YamlConfiguration.loadConfiguration(path);
                                Set<String> keys = configuration.getKeys(true);
                                int size = keys.size();

                                if (size > 0) {
                                    HashSet<String> keyCounter = new HashSet<>(size);
                                    int amount = 0;

                                    for (String key : keys) {
                                        // Keys longer than 40 characters are never listed or
                                        // counted.
                                        if (key.length() <= 40) {
                                            Object value = configuration.get(key);

                                            // A key with a pending change in the explorer is
                                            // listed even when its stored value's type is not
                                            // supported.
                                            if (fileExplorer.hasChange(path, key) || ObjectTypes.isSupportedType(value)) {
                                                counter++;

                                                if (counter > start) {
                                                    // amount counts the distinct top-level roots seen
                                                    // since start, so keys under the same root share one
                                                    // number.
                                                    if (keyCounter.add(key.split("\\.")[0])) {
                                                        amount++;
                                                    }
                                                    // A pending edit held by the explorer replaces the
                                                    // value read from disk.
                                                    value = fileExplorer.getModifiedValue(path, key, value);
                                                    String valueString;

                                                    if (value != null) {
                                                        // Values of hidden keys are shown as scrambled text
                                                        // behind the §k format code, and the real text is
                                                        // never used.
                                                        if (isHidden(player, key, "hide_options_that_contain")) {
                                                            valueString = "§k" + maskValue(value);
                                                        } else {
                                                            valueString = value.toString();
                                                        }
                                                        int valueLength = valueString.length();

                                                        // Longer values are cut to 40 characters plus "...",
                                                        // and a null or empty value shows the "empty" label
                                                        // instead.
                                                        if (valueLength > 40) {
                                                            valueString = valueString.substring(0, 40) + "...";
                                                        } else if (valueLength == 0) {
                                                            valueString = "§8(" + getLabel("empty", labelLimit) + ")";
                                                        }
                                                    } else {
                                                        valueString = "§8(" + getLabel("empty", labelLimit) + ")";
                                                    }
                                                    // The icon follows the value type: lever for
                                                    // boolean, clock for integer, comparator for
                                                    // decimal, and a sign for anything else, null
                                                    // included.
                                                    ItemStack itemStack = new ItemStack(
                                                            ObjectTypes.isBoolean(value) ? Material.LEVER
                                                                    : ObjectTypes.isInteger(value) ? modernMaterials ?
                                                                    Material.CLOCK : Material.getMaterial("WATCH")
                                                                    : ObjectTypes.isDecimal(value) ? Material.COMPARATOR
                                                                    : modernMaterials ? Material.OAK_SIGN : Material.getMaterial("SIGN")
                                    );
                                                    // Groups with an even ordinal get a larger stack so
                                                    // that neighbouring groups look different. The 2nd
                                                    // group shows 2, the 4th shows 3 and the 6th shows
                                                    // 4, while odd groups keep 1.
                                                    if (amount % 2 == 0) {
                                                        itemStack.setAmount(amount / 2 + 1);
                                                    }
                                                    ItemMeta meta = itemStack.getItemMeta();
                                                    meta.setDisplayName("§a" + key);

                                                    ArrayList<String> lore = new ArrayList<>(loreCapacity);
                                                    lore.add("§7" + valueString);
                                                    lore.add("");
                                                    lore.add("§e" + getLabel("modify"));
                                                    lore.add("§c" + getLabel("delete"));
                                                    meta.setLore(lore);
                                                    itemStack.setItemMeta(meta);

                                                    inventory.addItem(itemStack);

                                                    if (counter - start == itemsPerPage) {
                                                        hasNextPage = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // In file view the create slot adds an option and the copy slot
                                // copies the file.
                                ItemStack itemStack = new ItemStack(Material.PAPER);
                                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("create_option"));
                                itemStack.setItemMeta(meta);
                                inventory.setItem(createSlot, itemStack);

                                itemStack = bookItem.clone();
                                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                                meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("copy_file"));
                                itemStack.setItemMeta(meta);
                                inventory.setItem(copySlot, itemStack);
                            }
                            if (hasNextPage) {
                                ItemStack itemStack = nextPageItem.clone();
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("page", labelLimit) + " " + (page + 1));
                                itemStack.setItemMeta(meta);

                                inventory.setItem(nextPageSlot, itemStack);
                            } else {
                                ItemStack itemStack = placeholderItem.clone();
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§7" + getLabel("no_next_page"));
                                itemStack.setItemMeta(meta);

                                inventory.setItem(nextPageSlot, itemStack);

                                // Admin items are only added when there is no next page and fewer
                                // than 42 entries are on this page. For example, 41 entries
                                // qualify but 42 do not.
                                if (counter - start < itemsPerPage - 3) {
                                    AdminMenu.populateAdminItems(player, inventory);
                                }
                            }
                            // A top-level relative path such as "plugins" has no parent in its
                            // pathname, so getParentFile gives null and it gets the search compass
                            // instead of a return arrow.
                            if (!pathName.equals(currentPath)) {
                                File returnPath = path.getParentFile();

                                if (returnPath != null && returnPath.exists()) {
                                    ItemStack itemStack = new ItemStack(Material.ARROW);
                                    ItemMeta meta = itemStack.getItemMeta();
                                    meta.setDisplayName("§c" + getLabel("return"));
                                    itemStack.setItemMeta(meta);

                                    inventory.setItem(returnSlot, itemStack);
                                } else {
                                    ItemStack itemStack = new ItemStack(Material.COMPASS);
                                    ItemMeta meta = itemStack.getItemMeta();
                                    meta.setDisplayName("§e" + getLabel("search"));
                                    itemStack.setItemMeta(meta);

                                    inventory.setItem(searchSlot, itemStack);
                                }
                            } else {
                                ItemStack itemStack = new ItemStack(Material.COMPASS);
                                ItemMeta meta = itemStack.getItemMeta();
                                meta.setDisplayName("§e" + getLabel("search"));
                                itemStack.setItemMeta(meta);

                                inventory.setItem(searchSlot, itemStack);
                            }
                            // This is what hands the build to the updater. Until this runs, the
                            // entry stays null and isMenuPending is true.
                            openMenus.put(player, inventory);
                        };

                        // When called from the main thread the build runs on the async runner. Any
                        // other caller builds inline on its own thread.
                        if (Bukkit.isPrimaryThread()) {
                            AsyncRunner.execute(runnable);
                        } else {
                            runnable.run();
                        }
                    }
                } else {
                    // Reached for a missing path or a non-.yml file. The current inventory is
                    // closed as well.
                    player.sendMessage(MessageCache.getMessage("path_not_found"));
                    player.closeInventory();
                }
            } else {
                // Search without the search permission.
                player.sendMessage(MessageCache.getMessage("no_permission"));
            }
        } else {
            // Without the modify permission, nothing is marked pending and nothing is built.
            player.sendMessage(MessageCache.getMessage("no_permission"));
        }
    }

    // Inventory Item Generator
    private static ItemStack createFileItem(File file, String fileName, FileExplorer fileExplorer, Player player) {
        // Builds the paper icon for a .yml file. The stack size shows the number of nested keys,
        // clamped to 1 to 64, so 0 keys gives 1 and 100 keys gives 64.
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        Set<String> keys = configuration.getKeys(true);
        int size = keys.size();

        ItemStack itemStack = new ItemStack(Material.PAPER, Math.min(Math.max(size, 1), maxStackSize));
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName("§a" + fileName);

        ArrayList<String> lore = new ArrayList<>(loreCapacity);
        // The file's last-modified time, labelled with the label cut to 20 characters.
        lore.add("§7" + getLabel("last_modified", nameLimit)
                + "§8: " + DateUtils.formatTimestamp(new Timestamp(file.lastModified())));

        if (size > 0) {
            lore.add("");
            lore.add("§7" + getLabel("contents", labelLimit) + "§8:");
            int individualCounter = 0;

            for (String key : keys) {
                Object value = fileExplorer.getModifiedValue(file, key, configuration.get(key));

                // Only keys whose effective value, pending edits included, has a supported type
                // and a non-empty string form are shown.
                if (ObjectTypes.isSupportedType(value) && value.toString().length() > 0) {
                    key += "§8: §7" + (isHidden(player, key, "hide_options_that_contain") ? "§k" + maskValue(value.toString()) : value);

                    // The cut to 40 characters counts the colour codes and the value as well as
                    // the key.
                    if (key.length() > 40) {
                        key = key.substring(0, 40) + "...";
                    }
                    lore.add("§a" + key);

                    // After the 10th shown key, a single "..." line is added and the rest are left
                    // out.
                    if (++individualCounter == maxSubLoreEntries) {
                        lore.add("§a...");
                        break;
                    }
                }
            }
        }
        // File icons also offer copy, which folder icons do not.
        lore.add("");
        lore.add("§e" + getLabel("modify"));
        lore.add("§b" + getLabel("copy"));
        lore.add("§c" + getLabel("delete"));
        meta.setLore(lore);
        itemStack.setItemMeta(meta);

        return itemStack;
    }

    /**
     * Builds the book icon for a folder, counting only .yml files and subfolders. Neither the hide
     * lists nor sorting apply here, so the contents appear in listFiles order.
     */
    private static ItemStack createFolderItem(File file, String fileName) {
        File[] subFiles = file.listFiles();
        ItemStack itemStack = new ItemStack(Material.BOOK);
        ItemMeta meta = itemStack.getItemMeta();
        meta.setDisplayName("§a" + fileName);

        ArrayList<String> lore = new ArrayList<>(loreCapacity);
        lore.add("§7" + getLabel("last_modified", nameLimit)
                + "§8: " + DateUtils.formatTimestamp(new Timestamp(file.lastModified())));

        if (subFiles != null) {
            ArrayList<String> subLore = new ArrayList<>(loreCapacity);
            int individualCounter = 0;

            for (File subFile : subFiles) {
                String subFileName = subFile.getName();

                // Names over 20 characters are cut to 20 and followed by "...".
                if (subFileName.length() > nameLimit) {
                    subFileName = subFileName.substring(0, nameLimit) + "...";
                }

                if (subFile.isFile()) {
                    if (isYamlFile(subFile)) {
                        // The first 10 counted entries are listed by name. The contains check adds
                        // "..." once, however many entries follow.
                        if (individualCounter < maxSubLoreEntries) {
                            subLore.add("§a" + subFileName + " §8(§7" + getLabel("file", nameLimit) + "§8)");
                        } else if (!subLore.contains("§a...")) {
                            subLore.add("§a...");
                        }
                        individualCounter++;
                    }
                } else if (subFile.isDirectory()) {
                    if (individualCounter < maxSubLoreEntries) {
                        subLore.add("§a" + subFileName + " §8(§7" + getLabel("folder", nameLimit) + "§8)");
                    } else if (!subLore.contains("§a...")) {
                        subLore.add("§a...");
                    }
                    individualCounter++;
                }
            }
            // An empty or unreadable folder gets no contents section and keeps a stack of 1.
            // Otherwise the stack shows the count of entries, capped at 64.
            if (individualCounter > 0) {
                lore.add("");
                lore.add("§7" + getLabel("contents", labelLimit) + "§8:");
                lore.addAll(subLore);
                itemStack.setAmount(Math.min(individualCounter, maxStackSize));
            }
        }
        lore.add("");
        lore.add("§e" + getLabel("modify"));
        lore.add("§c" + getLabel("delete"));
        meta.setLore(lore);
        itemStack.setItemMeta(meta);

        return itemStack;
    }

    // Search
    private static LinkedList<File> findMatches(File path, String searchLowerCase, int limit) {
        // Walks the tree depth-first in sorted order, matching names both ways like openPath does.
        // A matching entry is returned without being entered, and a non-matching one is searched
        // into; files give nothing.
        if (path.isDirectory()) {
            File[] files = path.listFiles();

            if (files != null && files.length > 0) {
                Arrays.sort(files);

                int currentLimit = 0;
                LinkedList<File> current = new LinkedList<>();

                for (File file : files) {
                    String fileNameLowerCase = file.getName().toLowerCase();

                    if (fileNameLowerCase.length() <= 64 && (fileNameLowerCase.contains(searchLowerCase)
                            || searchLowerCase.contains(fileNameLowerCase))) {
                        current.add(file);
                        currentLimit++;

                        // Each recursive call gets only the remaining budget, so with a limit of
                        // at least 1 the total never goes past the limit and the walk stops as
                        // soon as it is reached.
                        if (currentLimit == limit) {
                            break;
                        }
                        continue;
                    }
                    LinkedList<File> searchMatches = findMatches(file, searchLowerCase, limit - currentLimit);
                    int searchAmount = searchMatches.size();

                    if (searchAmount > 0) {
                        current.addAll(searchMatches);
                        currentLimit += searchAmount;

                        if (currentLimit == limit) {
                            break;
                        }
                    }
                }
                return current;
            }
        }
        // Files, empty folders and folders that cannot be listed all yield an empty list.
        return new LinkedList<>();
    }

    // Label
    public static String getLabel(String key, int limit) {
        // The message comes from the "Menu." section of the message cache and is formatted before
        // use.
        String option = StringUtil.formatMessage(MessageCache.getMessage("Menu." + key));

        // Any ".yml" inside the label text is removed, then the result is cut to the limit without
        // adding "...".
        for (String type : fileExtensions) {
            option = option.replace(type, "");
        }
        return option.length() > limit ? option.substring(0, limit) : option;
    }

    /**
     * Defaults to a 40-character limit.
     */
    public static String getLabel(String key) {
        return getLabel(key, 40);
    }

    // Other
    private static boolean isHidden(Player player, String key, String option) {
        // Admins see everything. For others, the option holds words separated by exactly ", ",
        // matched case-insensitively as substrings; for example, "password, token" hides
        // "database.Password".
        if (!Permissions.hasPermission(player, Permissions.PermissionType.admin)) {
            String keyWords = ConfigOptions.getString(option);

            if (keyWords != null && keyWords.length() > 0) {
                key = key.toLowerCase();

                // Empty words are skipped so that an empty item never matches every key.
                for (String keyWord : keyWords.split(", ")) {
                    if (keyWord.length() > 0 && key.contains(keyWord.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String maskValue(Object value) {
        // Spaces are removed before scrambling, and the result is cut to 40 characters.
        String hidden = StringUtil.scramble(value.toString().replace(" ", ""));
        return hidden.length() > 40 ? hidden.substring(0, 40) : hidden;
    }

    /**
     * Only existing directories and .yml files can be opened.
     */
    public static boolean isAccessible(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                return true;
            }
            return isYamlFile(file);
        }
        return false;
    }

    /**
     * The suffix check is case-sensitive, so "Config.YML" does not count as a YAML file.
     */
    public static boolean isYamlFile(File file) {
        String name = file.getName();

        for (String type : fileExtensions) {
            if (name.endsWith(type)) {
                return true;
            }
        }
        return false;
    }
}
