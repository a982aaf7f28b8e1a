package com.ixsaren.filegui.api;

import com.ixsaren.filegui.menu.FileChecker;

import java.io.File;

import org.bukkit.entity.Player;

public class FileGUIAPI {

    // This method opens up the menu from start
    public static void openMenu(Player player) {
        FileChecker.openLastPath(player);
    }

    // This method opens up the menu to a specific path and page
    // String path: This is the path that you want FileGUI to open
    // int page: Pages lower than 1 are treated as the first page
    public static void openMenu(Player player, String path, int page) {
        // Passing true as the last argument is fixed for every API caller, and the page is clamped
        // so 0 or negative values open page 1.
        FileChecker.openPath(player, new File(path), Math.max(page, 1), true);
    }

    // This method checks if the specific file path is supported
    public static boolean isPathSupported(String path) {
        // The path string is wrapped in a File without checking that it exists, so any string can
        // be passed to the support check.
        return FileChecker.isAccessible(new File(path));
    }

}
