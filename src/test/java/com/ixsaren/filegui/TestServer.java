package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.ixsaren.filegui.menu.FileChecker;

import org.bukkit.Bukkit;

import standin.StandInServer;

/**
 * The stand-in server with the plugin, run in the test JVM's working folder (target/server), which
 * is emptied first. Each test class gets a JVM of its own, since the plugin keeps static state.
 */
class TestServer {

    final StandInServer server;

    private TestServer(StandInServer server) {
        this.server = server;
    }

    /**
     * Files are given as path and text pairs, written before the plugin starts.
     */
    static TestServer start(int port, boolean onlineMode, String... files) throws IOException {
        // Deletes everything in the JVM's working folder, so tests must run with it set to
        // target/server.
        emptyFolder(new File("."));

        // Paths and texts alternate; an odd count throws on the last path.
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        return new TestServer(StandInServer.start("", port, onlineMode));
    }

    static void emptyFolder(File folder) throws IOException {
        for (File file : folder.listFiles()) {
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                // Deepest paths first, so each folder is empty when it is deleted; a failed delete
                // is ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    static void write(String path, String text) throws IOException {
        Path file = Path.of(path);
        // The absolute path always has a parent, even for a bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
    }

    static String read(String path) throws IOException {
        return Files.readString(Path.of(path));
    }

    static int slotOf(List<String> menu, String name) {
        for (String line : menu) {
            // A line like " 12: 1 x a | 1" splits into "12" and "a | 1", so name a gives slot 12.
            String[] parts = line.trim().split(": \\d+ x ", 2);

            if (parts.length == 2 && parts[1].split(" \\| ")[0].equals(name)) {
                return Integer.parseInt(parts[0]);
            }
        }
        throw new AssertionError(name + " not in " + menu);
    }

    List<String> click(String player, List<String> menu, String name, String clickType) {
        return run("click " + player + " " + slotOf(menu, name) + " " + clickType);
    }

    // Clicks the option, types the value in chat and waits for the menu that shows it.
    List<String> edit(String player, List<String> menu, String key, String value) {
        click(player, menu, key, "left");
        await("[to " + player + "] Type the value of the " + key + " option.");
        run("chat " + player + " " + value);
        // The trailing " |" keeps value 2 from matching a menu that shows 20.
        return awaitMenu(player, "x " + key + " | " + value + " |");
    }

    /**
     * Runs a console line and returns what it printed while it ran.
     */
    List<String> run(String line) {
        int start = server.output().size();
        server.console(line);
        List<String> output = server.output();
        return output.subList(start, output.size());
    }

    /**
     * Waits until an output line printed from index start on contains the text.
     */
    String await(int start, String text) {
        // The output is taken again on each poll, so lines printed while waiting count.
        return awaitLine(() -> {
            List<String> output = server.output();
            return output.subList(start, output.size());
        }, line -> line.contains(text), text);
    }

    String await(String text) {
        // Searches from the first line ever printed, so a line from before this call also matches.
        return await(0, text);
    }

    /**
     * Waits until the player's open menu has a line containing the text, and returns the menu.
     */
    List<String> awaitMenu(String player, String text) {
        // The menu is asked for once more, so the one returned may be newer than the one that
        // matched.
        awaitLine(() -> run("menu " + player), line -> line.contains(text), "menu with " + text);
        return run("menu " + player);
    }

    /**
     * Waits until no menu of the player is being built or waiting to open, since the plugin
     * ignores a menu asked for meanwhile.
     */
    void awaitIdle(String player) {
        // The answer becomes a one-line list for awaitLine; a player who is not online counts as
        // idle.
        awaitLine(() -> List.of(String.valueOf(Bukkit.getOnlinePlayers().stream()
                .anyMatch(p -> p.getName().equals(player) && FileChecker.isMenuPending(p)))), "false"::equals, "menu of " + player + " to open");
    }

    void awaitFile(String path, Predicate<String> test) {
        awaitLine(() -> {
            try {
                return List.of(read(path));
            } catch (IOException exception) {
                // A missing or unreadable file gives no line, so waiting goes on.
                return List.of();
            }
        }, test, "the content of " + path);
    }

    private static String awaitLine(java.util.function.Supplier<List<String>> lines, Predicate<String> test, String what) {
        // Polls every 50 ms for up to 20 s; an interrupt ends the wait early and fails as well.
        long end = System.currentTimeMillis() + 20_000;

        while (System.currentTimeMillis() < end) {
            for (String line : lines.get()) {
                if (test.test(line)) {
                    return line;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                break;
            }
        }
        fail("Timed out waiting for " + what);
        // Never reached, since fail throws.
        return null;
    }

}
