/*
 * Keeps one explorer state per player id in a shared static map: the open directory, page,
 * selection, a pending search, edit or creation that waits for the player's next chat input, and
 * buffered config edits. The start methods store the pending target and close the inventory so the
 * player can type. search and applyPending then consume that input and reopen the view through
 * FileChecker. Edits are buffered per file and key with a timestamp, reads pick the newest one
 * across all explorers, and flushChanges writes the winners through ConfigEditor and queues an SQL
 * record. reset triggers that flush.
 */
package com.ixsaren.filegui.explorer;

import com.ixsaren.filegui.configuration.MessageCache;
import com.ixsaren.filegui.core.Messenger;
import com.ixsaren.filegui.core.SqlFileActions;
import com.ixsaren.filegui.file.config.ConfigEditor;
import com.ixsaren.filegui.menu.FileChecker;
import com.ixsaren.filegui.system.AsyncRunner;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Instances come only from forPlayer, so each player id maps to exactly one explorer while it
 * stays in the static map.
 */
public class FileExplorer {

    /**
     * Shared by all explorers so buffered edits can be compared across players; flushChanges also
     * reads it from executor threads, hence concurrent.
     */
    private static final ConcurrentHashMap<UUID, FileExplorer> explorers = new ConcurrentHashMap<>();
    public static final int PAGE_SIZE = 100;

    private final UUID playerId;
    /**
     * currentDirectory stays null until setDirectory runs, and applyPending resets everything
     * while it is null; a non-null searchDirectory means the next input is a search term.
     */
    private File currentDirectory, pendingFile, searchDirectory;
    /**
     * Three states: null means the pending action is an edit, true means create a folder and false
     * means create a file.
     */
    private Boolean pendingCreateFolder;
    private LinkedList<File> selectedFiles;
    private int page;
    /**
     * When null during an edit, applyPending uses the entered text as the key and an empty string
     * as the value.
     */
    private String pendingOption;
    /**
     * Keyed by file, then by config key; a second edit of the same key replaces the earlier
     * Modification, so only the latest per key is kept.
     */
    private final ConcurrentHashMap<File, ConcurrentHashMap<String, Modification>> modifications;

    /**
     * Each explorer is reset, which flushes its buffered edits, before the map is emptied, so
     * later forPlayer calls build fresh explorers.
     */
    public static void closeAll() {
        if (explorers.size() > 0) {
            for (Map.Entry<UUID, FileExplorer> entry : explorers.entrySet()) {
                entry.getValue().reset();
                Player player = Bukkit.getPlayer(entry.getKey());

                if (player != null && player.isOnline()) {
                    player.closeInventory();
                }
            }
            explorers.clear();
        }
    }

    /**
     * Lazily creates and registers the explorer on first use, so callers never get null.
     */
    public static FileExplorer forPlayer(UUID uuid) {
        FileExplorer fileExplorer = explorers.get(uuid);
        if (fileExplorer == null) {
            fileExplorer = new FileExplorer(uuid);
            explorers.put(uuid, fileExplorer);
        }
        return fileExplorer;
    }

    private FileExplorer(UUID uuid) {
        this.playerId = uuid;
        this.currentDirectory = null;
        this.page = 1;
        this.searchDirectory = null;
        this.selectedFiles = new LinkedList<>();
        this.pendingFile = null;
        this.pendingOption = null;
        this.pendingCreateFolder = null;
        this.modifications = new ConcurrentHashMap<>();
    }

    /**
     * Compares references, so an equal path held in a different File object still counts as a
     * change. reset flushes this explorer's own edits first, then every explorer holding edits
     * keyed by the new directory flushes too, and only then does the directory switch.
     */
    public void setDirectory(File path) {
        if (currentDirectory != path) {
            reset();
            flushOthers(path);
            currentDirectory = path;
        }
    }

    public File getDirectory() {
        return currentDirectory;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void addSelected(File file) {
        selectedFiles.add(file);
    }

    /**
     * Returns a copy, so callers cannot change the stored selection through it.
     */
    public LinkedList<File> getSelected() {
        return new LinkedList<>(selectedFiles);
    }

    public void clearSelected() {
        selectedFiles = new LinkedList<>();
    }

    public void clearSearch() {
        searchDirectory = null;
    }

    public boolean isSearching() {
        return searchDirectory != null;
    }

    /**
     * Closing the inventory lets the player type the term in chat; if the player is offline, all
     * state is reset instead.
     */
    public void startSearch(File directory) {
        Player player = Bukkit.getPlayer(playerId);

        if (player != null && player.isOnline()) {
            searchDirectory = directory;
            player.sendMessage(MessageCache.getMessage("file_search"));
            player.closeInventory();
        } else {
            reset();
        }
    }

    /**
     * Does nothing unless startSearch ran. The search is cleared before the view opens, so a
     * following chat message is not taken as another search term.
     */
    public void search(String name) {
        File search = searchDirectory;
        if (search != null) {
            clearSearch();

            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                FileChecker.openSearch(player, search, name, true);
            }
        }
    }

    public void startModification(File file, String option) {
        Player player = Bukkit.getPlayer(playerId);

        if (player != null && player.isOnline()) {
            pendingFile = file;
            pendingOption = option;
            // With no option, the file's name fills the {option} placeholder.
            player.sendMessage(MessageCache.getMessage("file_modification").replace("{option}", option != null ? option : file.getName()));
            player.closeInventory();
        } else {
            reset();
        }
    }

    public void startCreation(File file, boolean createFolder) {
        Player player = Bukkit.getPlayer(playerId);

        if (player != null && player.isOnline()) {
            pendingFile = file;
            pendingCreateFolder = createFolder;
            player.sendMessage(MessageCache.getMessage("path_creation").replace("{type}", createFolder ? FileChecker.getLabel("folder") : FileChecker.getLabel("file")));
            player.closeInventory();
        } else {
            reset();
        }
    }

    public boolean hasPendingFile() {
        return pendingFile != null;
    }

    public void clearPending() {
        pendingFile = null;
        pendingOption = null;
        pendingCreateFolder = null;
    }

    /**
     * Consumes the chat input for the pending action. Edits go to recordChange, and creations
     * build a path under the current directory. Example: pendingCreateFolder true,
     * currentDirectory "plugins" and value "data" give "plugins/data", which mkdirs creates.
     * Pending state is cleared in every branch, so a failed creation needs a new prompt.
     */
    public void applyPending(Object value) {
        if (hasPendingFile()) {
            if (currentDirectory != null) {
                if (pendingCreateFolder == null) {
                    if (pendingOption == null) {
                        // With no option, the entered text becomes the key and an empty string
                        // becomes the value.
                        recordChange(pendingFile, value.toString(), "");
                    } else {
                        recordChange(pendingFile, pendingOption, value);
                    }
                    clearPending();

                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null && player.isOnline()) {
                        FileChecker.openPath(player, currentDirectory, page, true);
                    }
                } else {
                    // The path is joined as text, so the input may hold separators or ".."
                    // segments; isWithin below decides whether it stays inside.
                    String newPath = currentDirectory.getPath() + "/" + value.toString();
                    Player player = Bukkit.getPlayer(playerId);
                    boolean canInteract = player != null && player.isOnline();

                    if (pendingCreateFolder) {
                        // Fails when the path resolves outside or onto the current directory, or
                        // when mkdirs returns false, for example because the folder already
                        // exists.
                        if (!isWithin(currentDirectory, new File(newPath)) || !new File(newPath).mkdirs()) {
                            Messenger.send(canInteract ? player : null, "Failed to create directory '" + newPath + "'.");
                        } else {
                            // Only a successful creation is queued for the SQL log.
                            SqlFileActions.queueUserAction(playerId, newPath, null, SqlFileActions.CREATE_FOLDER_ACTION, false);
                        }
                    } else {
                        try {
                            // createNewFile returns false for an existing file, which reports as a
                            // failure; an IOException goes to the catch below.
                            if (!isWithin(currentDirectory, new File(newPath)) || !new File(newPath).createNewFile()) {
                                Messenger.send(canInteract ? player : null, "Failed to create file '" + newPath + "'.");
                            } else {
                                SqlFileActions.queueUserAction(playerId, newPath, null, SqlFileActions.CREATE_FILE_ACTION, false);
                            }
                        } catch (Exception ex) {
                            Messenger.send(canInteract ? player : null, "Exception while creating file '" + newPath + "'.");
                            ex.printStackTrace();
                        }
                    }
                    clearPending();

                    if (canInteract) {
                        FileChecker.openPath(player, currentDirectory, page, true);
                    }
                }
            } else {
                reset();
            }
        }
    }

    /**
     * Both paths are made absolute and normalized before an element-wise prefix test. Example:
     * base /srv/plugins and target /srv/plugins/../x normalize to /srv/x, which is not within. A
     * target equal to the base also returns false, and a path string the platform rejects returns
     * false too.
     */
    private static boolean isWithin(File base, File target) {
        try {
            Path basePath = base.toPath().toAbsolutePath().normalize();
            Path targetPath = target.toPath().toAbsolutePath().normalize();
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    /**
     * Each call stamps the current time through Modification; that timestamp later decides which
     * explorer's edit wins.
     */
    public void recordChange(File file, String key, Object value) {
        // Store the value locally until the changes are flushed
        ConcurrentHashMap<String, Modification> changes = modifications.get(file);

        if (changes == null) {
            changes = new ConcurrentHashMap<>();
            modifications.put(file, changes);
        }

        changes.put(key, new Modification(value));
    }

    /**
     * For each buffered file and key, the value written is whichever edit is newest among this
     * explorer and all the others. Other explorers' entries that are not newer, including equal
     * timestamps, are removed. All writes are logged under this player's id, even when the value
     * came from another explorer.
     */
    private void flushChanges() {
        Runnable runnable = () -> {
            if (modifications.size() > 0) {
                for (Map.Entry<File, ConcurrentHashMap<String, Modification>> entry : modifications.entrySet()) {
                    File file = entry.getKey();

                    if (file.exists()) {
                        for (Map.Entry<String, Modification> entryChild : entry.getValue().entrySet()) {
                            String key = entryChild.getKey();
                            Modification localModification = entryChild.getValue();
                            Object mostRecentObject = localModification.value;

                            // Compare the value and see if the modification is outdated
                            if (explorers.size() > 0) {
                                long mostRecentTime = localModification.timestamp;

                                for (FileExplorer fileExplorer : explorers.values()) {
                                    if (fileExplorer != this) {
                                        ConcurrentHashMap<String, Modification> changes = fileExplorer.modifications.get(file);

                                        if (changes != null) {
                                            Modification otherModification = changes.get(key);

                                            if (otherModification != null) {
                                                // Check timestamp
                                                if (otherModification.timestamp > mostRecentTime) {
                                                    mostRecentTime = otherModification.timestamp;
                                                    // Example: own edit at 100 ms and another explorer's
                                                    // at 150 ms means the other value is written, and
                                                    // the other entry stays in its buffer until that
                                                    // explorer flushes.
                                                    mostRecentObject = otherModification.value;
                                                } else {
                                                    // Older than the most recent modification
                                                    changes.remove(key);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // ConfigEditor.set runs before the SQL queue call, so the log records
                            // only values already handed to the file.
                            ConfigEditor.set(file, key, mostRecentObject);
                            SqlFileActions.queueFileChange(playerId, file.getPath(), key, mostRecentObject, false);
                            // Only the edit just written: one recorded meanwhile replaced it and stays.
                            entry.getValue().remove(key, localModification);
                        }
                    } else {
                        // Edits for a file that no longer exists are dropped unwritten.
                        modifications.remove(file);
                    }
                }
            }
        };

        // On the server thread the file I/O goes to the executor; calls already made off that
        // thread run inline.
        if (Bukkit.isPrimaryThread()) {
            AsyncRunner.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Looks across every explorer, this one included. Because mostRecentTime starts at 0, any
     * stored edit beats it, and the non-zero time check makes a stored null value come back as
     * null instead of as the default. The default is returned only when no explorer holds the key.
     */
    public Object getModifiedValue(File file, String key, Object defaultValue) {
        if (explorers.size() > 0) {
            long mostRecentTime = 0L;
            Object mostRecentObject = null;

            for (FileExplorer fileExplorer : explorers.values()) {
                ConcurrentHashMap<String, Modification> changes = fileExplorer.modifications.get(file);

                if (changes != null) {
                    Modification modification = changes.get(key);

                    if (modification != null && modification.timestamp > mostRecentTime) {
                        mostRecentTime = modification.timestamp;
                        mostRecentObject = modification.value;
                    }
                }
            }

            if (mostRecentTime != 0L || mostRecentObject != null) {
                return mostRecentObject;
            }
        }
        return defaultValue;
    }

    /**
     * True if any explorer buffers this key for the file, not only this one.
     */
    public boolean hasChange(File file, String key) {
        if (explorers.size() > 0) {
            for (FileExplorer fileExplorer : explorers.values()) {
                ConcurrentHashMap<String, Modification> changes = fileExplorer.modifications.get(file);

                if (changes != null) {
                    Modification modification = changes.get(key);

                    if (modification != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Has no self check, so this explorer flushes again too if it still holds the key after its
     * own flush.
     */
    private void flushOthers(File file) {
        if (explorers.size() > 0) {
            for (FileExplorer fileExplorer : explorers.values()) {
                if (fileExplorer.modifications.containsKey(file)) {
                    fileExplorer.flushChanges();
                }
            }
        }
    }

    /**
     * Also runs when a start method finds the player offline, so leaving mid-prompt drops the
     * pending action but still flushes edits.
     */
    public void reset() {
        this.page = 1;
        clearSelected();
        clearSearch();
        clearPending();
        flushChanges();
    }
}
