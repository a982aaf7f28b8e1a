/*
 * Drives the in-game file explorer from Bukkit events. Clicks in menus whose title starts with
 * FileChecker.titlePrefix are cancelled and turned into navigation, creation, search, copy, delete
 * or option edits on the player's FileExplorer. Chat messages supply the value for a pending edit
 * or the text of a search. Closing the menu resets the explorer unless a menu, an edit or a search
 * is still waiting. The three handlers share each player's FileExplorer, so a click can start an
 * edit or search that the player's next chat message completes.
 */
package com.ixsaren.filegui.listeners;

import com.ixsaren.filegui.configuration.MessageCache;
import com.ixsaren.filegui.core.Messenger;
import com.ixsaren.filegui.core.SqlFileActions;
import com.ixsaren.filegui.explorer.FileExplorer;
import com.ixsaren.filegui.file.util.FileHelper;
import com.ixsaren.filegui.file.util.StringUtils;
import com.ixsaren.filegui.file.util.TextUtil;
import com.ixsaren.filegui.menu.AdminMenu;
import com.ixsaren.filegui.menu.FileChecker;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.Permissions;

import java.io.File;
import java.util.LinkedList;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ExplorerListener implements Listener {

    @EventHandler
    private void onInventoryClose(InventoryCloseEvent e) {
        HumanEntity humanEntity = e.getPlayer();

        if (humanEntity instanceof Player) {
            Player player = (Player) humanEntity;

            if (!FileChecker.isMenuPending(player)) {
                FileExplorer fileExplorer = FileExplorer.forPlayer(player.getUniqueId());

                if (!fileExplorer.hasPendingFile()
                        && !fileExplorer.isSearching()) {
                    fileExplorer.reset();
                }
            }
        }
    }

    @EventHandler
    private void onPlayerChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        FileExplorer fileExplorer = FileExplorer.forPlayer(player.getUniqueId());

        if (fileExplorer.hasPendingFile() && Permissions.hasPermission(player, Permissions.PermissionType.modify)) {
            e.setCancelled(true);
            String message = e.getMessage();

            // The message's form picks the value type: "true" or "false" in any case become a
            // boolean, then the double check runs, then integer, else the raw text. Because
            // isDouble is tried first, any whole number it accepts, such as "5", is applied as a
            // double rather than an integer.
            if (message.equalsIgnoreCase("true") || message.equalsIgnoreCase("false")) {
                fileExplorer.applyPending(Boolean.parseBoolean(message.toLowerCase()));
            } else if (StringUtils.isDouble(message)) {
                fileExplorer.applyPending(Double.parseDouble(message));
            } else if (StringUtils.isInteger(message)) {
                fileExplorer.applyPending(Integer.parseInt(message));
            } else {
                fileExplorer.applyPending(message);
            }
        } else if (fileExplorer.isSearching() && Permissions.hasPermission(player, Permissions.PermissionType.search)) {
            e.setCancelled(true);
            fileExplorer.search(e.getMessage());
        }
    }

    @EventHandler
    private void onInventoryClick(InventoryClickEvent e) {
        HumanEntity humanEntity = e.getWhoClicked();

        if (humanEntity instanceof Player) {
            Player player = (Player) humanEntity;
            String title = FileChecker.decodeTitles ? TextUtil.unescape(player.getOpenInventory().getTitle()) :
                    player.getOpenInventory().getTitle();

            if (title.startsWith(FileChecker.titlePrefix)) {
                e.setCancelled(true);
                ItemStack itemStack = e.getCurrentItem();

                if (itemStack != null && itemStack.hasItemMeta()) {
                    ItemMeta itemMeta = itemStack.getItemMeta();

                    if (itemMeta.hasDisplayName()) {
                        FileExplorer fileExplorer = FileExplorer.forPlayer(player.getUniqueId());
                        String name = itemMeta.getDisplayName();

                        if (name.startsWith("\u00a7")) {
                            File lastPath = fileExplorer.getDirectory();

                            // If the current path was never set or has since been removed, the
                            // menu is closed instead of acting on a stale path.
                            if (lastPath == null || !lastPath.exists()) {
                                player.closeInventory();
                            } else if (Permissions.hasPermission(player, Permissions.PermissionType.modify)) {
                                name = TextUtil.unescape(name);

                                if (name.startsWith(FileChecker.getLabel("page", FileChecker.labelLimit))) {
                                    // The second space-separated word of the name is the target
                                    // page. For example, "<label> 3" reopens the same path at page
                                    // 3.
                                    int page = Integer.parseInt(name.split(" ")[1]);
                                    FileChecker.openPath(player, lastPath, page, false);
                                }
                                // Others Options
                                else if (name.startsWith(FileChecker.getLabel("return"))) {
                                    // Goes to the parent directory at page 1. At a filesystem root
                                    // getParentFile returns null and nothing happens.
                                    File returnPath = lastPath.getParentFile();

                                    if (returnPath != null && returnPath.exists()) {
                                        FileChecker.openPath(player, returnPath, 1, false);
                                    }
                                }
                                // Action Options
                                else if (name.startsWith(FileChecker.getLabel("create_file"))) {
                                    // File and folder creation act only when the open path is a
                                    // directory. Option creation acts only when it is a file.
                                    if (lastPath.isDirectory()) {
                                        fileExplorer.startCreation(lastPath, false);
                                    }
                                } else if (name.startsWith(FileChecker.getLabel("create_folder"))) {
                                    if (lastPath.isDirectory()) {
                                        fileExplorer.startCreation(lastPath, true);
                                    }
                                } else if (name.startsWith(FileChecker.getLabel("create_option"))) {
                                    if (lastPath.isFile()) {
                                        fileExplorer.startModification(lastPath, null);
                                    }
                                }
                                // Others
                                else if (name.startsWith(FileChecker.getLabel("search"))) {
                                    if (lastPath.isDirectory()) {
                                        fileExplorer.startSearch(lastPath);
                                    }
                                } else if (name.startsWith(FileChecker.getLabel("copy_file"))) {
                                    if (lastPath.isFile()) {
                                        // Only YAML files are copied. Other files just get a
                                        // message.
                                        if (FileChecker.isYamlFile(lastPath)) {
                                            try {
                                                // Returns the copy's path, or null when no copy was
                                                // made.
                                                String copiedFilePath = FileHelper.copyToNumberedFile(lastPath, 100);

                                                if (copiedFilePath != null) {
                                                    // The menu is reopened at the current page first.
                                                    // The copy is then queued as a file creation, with
                                                    // its content read back, but only if it exists on
                                                    // disk as a file.
                                                    FileChecker.openPath(player, lastPath, fileExplorer.getPage(), false);

                                                    File copiedFile = new File(copiedFilePath);

                                                    if (copiedFile.exists() && copiedFile.isFile()) {
                                                        SqlFileActions.queueUserAction(
                                                                player.getUniqueId(), copiedFilePath, FileHelper.readFile(copiedFilePath),
                                                                SqlFileActions.CREATE_FILE_ACTION, false
                                                        );
                                                    }
                                                } else {
                                                    Messenger.send(player, "Failed to copy existing file '" + lastPath.getPath() + "'.");
                                                }
                                            } catch (Exception ignored) {
                                                Messenger.send(player, "Exception while copying file '" + lastPath.getPath() + "'.");
                                            }
                                        } else {
                                            Messenger.send(player, "Failed to copy unsupported file '" + lastPath.getPath() + "'.");
                                        }
                                    }
                                } else {
                                    int itemSlot = e.getRawSlot();

                                    // Slots 45 and above are the control row, and the player's own
                                    // inventory comes after the menu's slots: neither is treated
                                    // as files or options.
                                    if (itemSlot < FileChecker.itemsPerPage) {
                                        String noPreviousPage = FileChecker.getLabel("no_previous_page");
                                        String noNextPage = FileChecker.getLabel("no_next_page");

                                        // Disabled paging buttons are ignored. handleProductClick
                                        // runs only for other names, and a true return means
                                        // AdminMenu consumed the click.
                                        if (!name.equals(noPreviousPage) && !name.equals(noNextPage)
                                                && !AdminMenu.handleProductClick(player, name)) {
                                            ClickType clickType = e.getClick();
                                            File selectedFile;
                                            LinkedList<File> searchResults = fileExplorer.getSelected();

                                            // While the explorer holds a selection, such as search
                                            // results, the slot indexes into it. Otherwise the
                                            // item name is taken as a child of the current path.
                                            // For example, slot 2 with three selected files picks
                                            // the third, and with two it falls back to
                                            // lastPath/name.
                                            if (searchResults.size() > itemSlot) {
                                                selectedFile = searchResults.get(itemSlot);
                                            } else {
                                                selectedFile = new File(lastPath.getPath() + '/' + name);
                                            }

                                            // For an existing path, right-click copies, left-click
                                            // opens and shift-click deletes. SHIFT_RIGHT is not
                                            // RIGHT, so a shift right-click falls through to
                                            // delete.
                                            if (selectedFile.exists()) {
                                                if (clickType == ClickType.RIGHT) {
                                                    if (selectedFile.isFile()) {
                                                        if (FileChecker.isYamlFile(selectedFile)) {
                                                            try {
                                                                String copiedFilePath = FileHelper.copyToNumberedFile(selectedFile, 100);

                                                                if (copiedFilePath != null) {
                                                                    FileChecker.openPath(player, lastPath, fileExplorer.getPage(), false);

                                                                    File copiedFile = new File(copiedFilePath);

                                                                    if (copiedFile.exists() && copiedFile.isFile()) {
                                                                        SqlFileActions.queueUserAction(
                                                                                player.getUniqueId(), copiedFilePath, FileHelper.readFile(copiedFilePath),
                                                                                SqlFileActions.CREATE_FILE_ACTION, false
                                                                        );
                                                                    }
                                                                } else {
                                                                    Messenger.send(player, "Failed to copy existing file '" + selectedFile.getPath() + "'.");
                                                                }
                                                            } catch (Exception ignored) {
                                                                Messenger.send(player, "Exception while copying file '" + selectedFile.getPath() + "'.");
                                                            }
                                                        } else {
                                                            Messenger.send(player, "Failed to copy unsupported file '" + selectedFile.getPath() + "'.");
                                                        }
                                                    }
                                                } else if (clickType == ClickType.LEFT) {
                                                    FileChecker.openPath(player, selectedFile, 1, false);
                                                } else if (clickType.isShiftClick()) {
                                                    // The menu closes first and the delete runs through
                                                    // AsyncRunner. It is queued as a delete action only
                                                    // when File.delete succeeds, which it does not for a
                                                    // non-empty directory. The menu is reopened at the
                                                    // same page either way.
                                                    player.closeInventory();

                                                    AsyncRunner.execute(() -> {
                                                        if (!selectedFile.delete()) {
                                                            Messenger.send(player, "Failed to delete file '" + selectedFile.getPath() + "'.");
                                                        } else {
                                                            SqlFileActions.queueUserAction(
                                                                    player.getUniqueId(), selectedFile.getPath(), null,
                                                                    SqlFileActions.DELETE_ACTION, false
                                                            );
                                                        }
                                                        FileChecker.openPath(player, lastPath, fileExplorer.getPage(), true);
                                                    });
                                                }
                                            } else if (clickType == ClickType.LEFT) {
                                                // A name that matches no path is treated as an
                                                // option key in the open file. Left-click starts
                                                // editing that option.
                                                fileExplorer.startModification(lastPath, name);
                                            } else if (clickType.isShiftClick()) {
                                                // Shift-click records null for the option and
                                                // refreshes the menu at the same page. A right-click
                                                // on such a name does nothing.
                                                fileExplorer.recordChange(lastPath, name, null);
                                                FileChecker.openPath(player, lastPath, fileExplorer.getPage(), false);
                                            }
                                        }
                                    }
                                }
                            } else {
                                player.sendMessage(MessageCache.getMessage("no_permission"));
                                player.closeInventory();
                            }
                        }
                    }
                }
            }
        }
    }

}
