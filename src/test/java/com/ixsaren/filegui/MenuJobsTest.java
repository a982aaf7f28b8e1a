package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsaren.filegui.api.FileGUIAPI;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The menu jobs as players run them in the stand-in server: each test has its own folder and
 * players.
 */
class MenuJobsTest {

    /**
     * One server serves every test, so each test keeps to its own folder and player names.
     */
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(25565, true);
    }

    @AfterAll
    static void stop() {
        server.server.stop();
    }

    /**
     * Reads the file from disk, so it shows what was saved, not what the menu holds.
     */
    static Map<String, Object> yaml(String path) throws Exception {
        try (FileReader reader = new FileReader(path)) {
            return new Yaml().load(reader);
        }
    }

    // Opens a path as the player and waits for its menu.
    static List<String> open(String player, String path, String expected) {
        server.awaitIdle(player);
        // An empty path runs "/filegui modify" with no argument.
        server.run("chat " + player + " /filegui modify" + (path.isEmpty() ? "" : " " + path));
        return server.awaitMenu(player, expected);
    }

    static List<String> click(String player, List<String> menu, String name, String clickType, String expected) {
        server.click(player, menu, name, clickType);
        return server.awaitMenu(player, expected);
    }

    @Test
    void helpAndReloadFollowPermissions() {
        server.run("join helpop op");
        server.run("join helpnone");
        List<String> help = server.run("chat helpop /filegui");
        assertTrue(help.contains("[to helpop] /filegui modify [file/folder]"), help.toString());
        assertTrue(help.contains("[to helpop] /filegui search <name>"), help.toString());

        // Without permission an unknown subcommand shows only the version line, with no command
        // listed.
        help = server.run("chat helpnone /filegui unknown");
        assertTrue(help.stream().anyMatch(line -> line.startsWith("[to helpnone] FileGUI [(Version: Phase 1.0)")), help.toString());
        assertFalse(help.stream().anyMatch(line -> line.contains("/filegui")), help.toString());

        // "rl" works the same as "reload".
        assertTrue(server.run("chat helpop /filegui rl").contains("[to helpop] Config successfully reloaded."));
        assertTrue(server.run("chat helpnone /filegui reload").contains("[to helpnone] You do not have access to do this."));
        assertTrue(server.run("chat helpnone /filegui modify").contains("[to helpnone] You do not have access to do this."));
    }

    @Test
    void browsingPagesReturnsAndRefusesBadPaths() throws Exception {
        // 50 files: f00 to f44 fill page 1 in slots 0 to 44, and f45 to f49 go to page 2 in slots
        // 0 to 4.
        for (int i = 0; i < 50; i++) {
            TestServer.write(String.format("browse/many/f%02d.yml", i), "key: " + i + "\n");
        }
        TestServer.write("browse/many/notes.txt", "not listed");
        server.run("join browser op");
        List<String> menu = open("browser", "browse/many", "FileGUI (Page 1)");
        assertEquals(44, TestServer.slotOf(menu, "f44.yml"));
        assertTrue(menu.toString().contains("x f44.yml | Last Modified: "), menu.toString());
        assertTrue(menu.toString().contains(" | Contents: | key: 44 |  | Left Click to modify | Right Click to copy | Shift Click to delete"), menu.toString());
        // The first page shows "No Previous Page" in slot 47.
        assertEquals(47, TestServer.slotOf(menu, "No Previous Page"));
        // Only .yml files are listed.
        assertFalse(menu.toString().contains("notes.txt"));

        menu = click("browser", menu, "Page 2", "left", "FileGUI (Page 2)");
        assertTrue(menu.get(1).startsWith("  0: 1 x f45.yml"), menu.toString());
        assertEquals(4, TestServer.slotOf(menu, "f49.yml"));
        TestServer.slotOf(menu, "Page 1");

        // Return from browse/many opens browse.
        menu = click("browser", menu, "Return", "left", "x many |");
        // "browse" has no parent folder, so the search compass stands where the arrow would.
        assertEquals(49, TestServer.slotOf(menu, "Search File/Directory"));
        assertTrue(server.run("chat browser /filegui modify browse/none").contains("[to browser] Directory/File not found or unsupported."));
    }

    @Test
    void editedValuesKeepTheirTypesAndAreWrittenWhenTheMenuCloses() throws Exception {
        TestServer.write("edit/values.yml", "count: 1\nsection:\n  ratio: 1.5\n  flag: true\n  text: old\n");
        server.run("join editor op");
        // Nested keys are listed by their dotted path.
        List<String> menu = open("editor", "edit/values.yml", "x section.text");
        String[][] edits = {{"count", "5"}, {"section.ratio", "2.5"}, {"section.flag", "false"}, {"section.text", "two words"}};

        for (String[] edit : edits) {
            menu = server.edit("editor", menu, edit[0], edit[1]);
        }
        // Before the menu closes the file still holds the old value, since edits are written on
        // close.
        assertEquals(1, yaml("edit/values.yml").get("count"));
        server.run("close editor");
        server.awaitFile("edit/values.yml", text -> text.contains("count: 5") && text.contains("ratio: 2.5") && text.contains("flag: false") && text.contains("two words"));
        Map<String, Object> values = yaml("edit/values.yml");
        assertEquals(5, values.get("count"));
        // Each edited value keeps its type: int, double, boolean and string.
        assertEquals(Map.of("ratio", 2.5, "flag", false, "text", "two words"), values.get("section"));
    }

    @Test
    void optionsAreCreatedAndDeleted() throws Exception {
        TestServer.write("options/file.yml", "keep: 1\ndrop: 2\n");
        server.run("join optioner op");
        List<String> menu = open("optioner", "options/file.yml", "x drop");
        server.click("optioner", menu, "Create Option", "left");
        server.await("[to optioner] Type the value of the file.yml option.");
        server.run("chat optioner added");
        menu = server.awaitMenu("optioner", "x drop | 2");

        // Shift-clicking empties the option, and an emptied option is left out of the file on
        // close.
        menu = click("optioner", menu, "drop", "shift", "x drop | (Empty)");
        server.run("close optioner");
        server.awaitFile("options/file.yml", text -> text.contains("added") && !text.contains("drop"));
        // The typed text becomes the key, and its value is the empty string.
        assertEquals(Map.of("keep", 1, "added", ""), yaml("options/file.yml"));
        open("optioner", "options/file.yml", "x added | (Empty)");
    }

    @Test
    void filesAndFoldersAreCreatedInsideTheFolderOnly() throws Exception {
        new File("create").mkdirs();
        server.run("join creator op");
        List<String> menu = open("creator", "create", "x Create File");
        server.click("creator", menu, "Create File", "left");
        server.await("[to creator] Type the name of the new File.");
        server.run("chat creator made.yml");
        menu = server.awaitMenu("creator", "x made.yml");
        assertTrue(new File("create/made.yml").isFile());

        server.click("creator", menu, "Create Folder", "left");
        server.await("[to creator] Type the name of the new Folder.");
        // "sub/inner" creates both folders, and the menu lists the top one.
        server.run("chat creator sub/inner");
        server.awaitMenu("creator", "x sub");
        assertTrue(new File("create/sub/inner").isDirectory());

        // Names leading out with "../" are refused, for files and folders alike.
        for (String[] refused : new String[][]{{"Create File", "../escape.yml", "file"}, {"Create Folder", "../escape", "directory"}}) {
            menu = server.awaitMenu("creator", "x Create File");
            server.click("creator", menu, refused[0], "left");
            server.run("chat creator " + refused[1]);
            server.await("[to creator] [FileGUI] Failed to create " + refused[2] + " 'create/" + refused[1] + "'.");
            // substring(3) drops "../", so the check looks for the name beside "create", where an
            // escape would land.
            assertFalse(new File(refused[1].substring(3)).exists());
        }
    }

    @Test
    void filesAreCopiedWithNumberedNamesAndDeleted() throws Exception {
        TestServer.write("copy/data.yml", "a: 1\n");
        TestServer.write("copy/old.yml", "b: 2\n");
        server.run("join copier op");
        List<String> menu = open("copier", "copy", "x old.yml");
        // Right click copies to the first free numbered name, data1.yml. The next copy becomes
        // data2.yml.
        menu = click("copier", menu, "data.yml", "right", "x data1.yml");
        assertEquals("a: 1\n", TestServer.read("copy/data1.yml"));

        menu = click("copier", menu, "data.yml", "left", "x Copy File");
        server.click("copier", menu, "Copy File", "left");
        server.awaitFile("copy/data2.yml", text -> text.contains("a: 1"));

        menu = open("copier", "copy", "x old.yml");
        // Shift click deletes the file.
        server.click("copier", menu, "old.yml", "shift");
        server.awaitMenu("copier", "x data2.yml");
        assertFalse(new File("copy/old.yml").exists());
    }

    @Test
    void itemsOfThePlayersOwnInventoryAreNoEntries() throws Exception {
        TestServer.write("own/kept.yml", "a: 1\n");
        server.run("join holder op");
        open("holder", "own", "x kept.yml");
        // An item named like an entry sits in the player's own inventory, and slot 54 is the first
        // slot below the 54-slot menu.
        server.run("give holder 0 &akept.yml");
        server.run("click holder 54 shift");
        // No message confirms that nothing happened, so the test waits before checking the file is
        // still there.
        Thread.sleep(500);
        assertTrue(new File("own/kept.yml").exists());
    }

    @Test
    void searchFindsFilesInSubfoldersAndOpensAResult() throws Exception {
        TestServer.write("search/deep/inner/needle.yml", "found: here\n");
        TestServer.write("search/other/hay.yml", "x: 1\n");
        server.run("join searcher op");
        List<String> menu = open("searcher", "", "x Search File/Directory");
        server.click("searcher", menu, "Search File/Directory", "left");
        server.await("[to searcher] Type the name of the file/directory you wish to find.");
        server.run("chat searcher needle");
        menu = server.awaitMenu("searcher", "x needle.yml");
        assertFalse(menu.toString().contains("hay.yml"), menu.toString());

        click("searcher", menu, "needle.yml", "left", "x found | here");

        // "HAY" finds hay.yml, so search ignores case.
        server.run("chat searcher /filegui search HAY");
        menu = server.awaitMenu("searcher", "x hay.yml");
        assertFalse(menu.toString().contains("needle.yml"), menu.toString());
    }

    @Test
    void hiddenEntriesAreLeftOutForPlayersWithoutTheAdminPermission() throws Exception {
        TestServer.write("hide/shown.yml", "password: secret\nname: visible\n");
        TestServer.write("hide/hiddenFile1.yml", "a: 1\n");
        new File("hide/hiddenFolder1").mkdirs();
        // The viewer may modify but has no op, so hidden entries and admin items must not show.
        server.run("join viewer filegui.modify");
        server.run("join admin op");

        List<String> menu = open("viewer", "hide", "x shown.yml");
        assertFalse(menu.toString().contains("hiddenFile1"), menu.toString());
        assertFalse(menu.toString().contains("hiddenFolder1"), menu.toString());
        assertFalse(menu.toString().contains("Live Customer Support"), menu.toString());
        menu = open("viewer", "hide/shown.yml", "x name | visible");
        // The password key still shows while its value does not.
        assertFalse(menu.toString().contains("secret"), menu.toString());
        TestServer.slotOf(menu, "password");

        menu = open("admin", "hide", "x hiddenFolder1");
        TestServer.slotOf(menu, "hiddenFile1.yml");
        open("admin", "hide/shown.yml", "x password | secret");
    }

    @Test
    void adminItemsAnswerWithTheirLinks() throws Exception {
        new File("admin").mkdirs();
        server.run("join supporter op");
        List<String> menu = open("supporter", "admin", "x Live Customer Support");
        List<String> said = server.click("supporter", menu, "Live Customer Support", "left");
        assertTrue(said.contains("[to supporter] Discord Invite URL: https://support-invite.example/discord"), said.toString());
        // The support item answers with its link and asks for no value.
        assertFalse(said.toString().contains("Type the value"), said.toString());

        menu = open("supporter", "admin", "x Ultimate Stats");
        said = server.click("supporter", menu, "Ultimate Stats", "left");
        assertTrue(said.contains("[to supporter] Ultimate Stats: https://www.spigotmc.org/resources/60868/"), said.toString());
    }

    @Test
    void tabCompletionFollowsPermissions() {
        server.run("join tabop op");
        server.run("join tabsearch filegui.modify");
        server.run("join tabnone");
        assertTrue(server.run("tab tabop filegui re").contains("completions: reload"));
        assertTrue(server.run("tab tabsearch filegui ").stream().anyMatch(line -> line.startsWith("completions: ")
                && line.contains("modify") && line.contains("search") && !line.contains("reload")));
        // Without permission the completion list is empty.
        assertTrue(server.run("tab tabnone filegui ").stream().anyMatch(line -> line.trim().equals("completions:")));
        // The console is offered customer-support.
        assertTrue(server.run("tab console filegui customer").contains("completions: customer-support"));
    }

    @Test
    void quittingWritesTheEditsOfTheExplorer() throws Exception {
        TestServer.write("quit/file.yml", "a: 1\nb: 2\n");
        server.run("join quitter op");
        List<String> menu = open("quitter", "quit/file.yml", "x b | 2");
        menu = server.edit("quitter", menu, "a", "9");
        server.click("quitter", menu, "b", "left");
        // The explorer's edits are written on quit even while a value prompt is open.
        server.await("[to quitter] Type the value of the b option.");
        assertEquals(1, yaml("quit/file.yml").get("a"));
        server.run("quit quitter");
        server.awaitFile("quit/file.yml", text -> text.contains("a: 9"));
    }

    @Test
    void otherPluginsOpenMenusThroughTheApi() throws Exception {
        TestServer.write("api/one.yml", "a: 1\n");
        server.run("join apiuser op");
        Player player = Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("apiuser")).findFirst().get();
        AtomicBoolean supported = new AtomicBoolean();
        // API calls run on the main thread. Only the .yml path counts as supported.
        server.server.onMainThread(() -> {
            supported.set(FileGUIAPI.isPathSupported("api/one.yml") && !FileGUIAPI.isPathSupported("api/two.txt"));
            // Page 0 here is shown as "Page 1" in the title.
            FileGUIAPI.openMenu(player, "api", 0);
        });
        assertTrue(supported.get());
        assertEquals("menu of apiuser: FileGUI (Page 1)", server.awaitMenu("apiuser", "x one.yml").get(0));
        server.run("close apiuser");
        // Without a path the menu still lists one.yml.
        server.server.onMainThread(() -> FileGUIAPI.openMenu(player));
        server.awaitMenu("apiuser", "x one.yml");
    }

    @Test
    void withPermissionsOffEveryPlayerMayBrowse() throws Exception {
        new File("open").mkdirs();
        server.run("join everyone");
        assertTrue(server.run("chat everyone /filegui modify open").contains("[to everyone] You do not have access to do this."));
        String settings = TestServer.read("plugins/FileGUI/settings.yml");
        // Permissions are switched off only by editing the file, and they are restored in finally
        // so later tests keep them.
        TestServer.write("plugins/FileGUI/settings.yml", settings.replace("enable_permissions: true", "enable_permissions: false"));
        server.run("filegui reload");
        try {
            open("everyone", "open", "x Create File");
        } finally {
            TestServer.write("plugins/FileGUI/settings.yml", settings);
            server.run("filegui reload");
        }
    }

}
