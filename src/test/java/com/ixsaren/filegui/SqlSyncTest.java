package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL sync through the MariaDB that scripts/mariadb-start runs on this machine.
 */
class SqlSyncTest {

    /**
     * Written as sql.yml before the start and restored by each test that changes it, since all
     * tests of the class share one server.
     */
    static final String SETTINGS = "enabled: true\nhost: 127.0.0.1\nport: '3306'\ndatabase: filegui\nuser: filegui\npassword: filegui\ntable: file_gui\n";
    static TestServer server;
    static Connection database;

    @BeforeAll
    static void start() throws Exception {
        database = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/filegui", "filegui", "filegui");
        // Dropped so the plugin must make the table itself and no rows from an earlier run are
        // left in it.
        database.createStatement().executeUpdate("DROP TABLE IF EXISTS file_gui");
        server = TestServer.start(25565, false, "plugins/FileGUI/sql.yml", SETTINGS);
        server.await("[FileGUI] SQL connected.");
        awaitTable(database);
    }

    // The first refresh makes the table.
    static void awaitTable(Connection database) throws Exception {
        await(() -> database.getMetaData().getTables(null, null, "file_gui", null).next());
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 30 s; the condition is checked once more after the loop, so
        // a timeout fails at the assertion.
        long end = System.currentTimeMillis() + 30_000;

        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @AfterAll
    static void stop() throws Exception {
        server.server.stop();
        database.close();
    }

    static String servers(String path) throws Exception {
        PreparedStatement statement = database.prepareStatement("SELECT servers FROM file_gui WHERE file_path = ?");
        statement.setString(1, path);
        ResultSet result = statement.executeQuery();
        // Null when no row has this path; with several, only the first returned is read.
        return result.next() ? result.getString(1) : null;
    }

    static void insert(String action, String path, String key, String value) throws Exception {
        PreparedStatement statement = database.prepareStatement("INSERT INTO file_gui (executor, user_action, file_path, option_key, option_value, servers) VALUES (?, ?, ?, ?, ?, ?)");
        // The servers field "[other25566]" marks the row as from another server; this one applies
        // it and appends its own "[25565]".
        Object[] values = {"00000000-0000-0000-0000-000000000001", action, path, key, value, "[other25566]"};

        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        statement.executeUpdate();
    }

    static void awaitRow(String path, String servers) throws Exception {
        await(() -> servers.equals(servers(path)));
    }

    @Test
    void menuActionsBecomeRows() throws Exception {
        new File("local").mkdirs();
        TestServer.write("local/file.yml", "a: 1\n");
        server.run("join op op");
        server.run("chat op /filegui modify local/file.yml");
        List<String> menu = server.awaitMenu("op", "x a | 1");
        server.edit("op", menu, "a", "2");
        server.run("close op");
        // A row made here carries only this server's mark.
        awaitRow("local/file.yml", "[25565]");

        ResultSet row = database.createStatement().executeQuery("SELECT user_action, option_key, option_value FROM file_gui WHERE file_path = 'local/file.yml'");
        assertTrue(row.next());
        // The three columns are joined with spaces, so the action, key and value are checked in
        // one assertion.
        assertEquals("change_file a 2", row.getString(1) + " " + row.getString(2) + " " + row.getString(3));
    }

    @Test
    void theFirstChangeIntoANewTableIsKept() throws Exception {
        // Dropped first so the reload has to make the new table before the first change reaches
        // it.
        database.createStatement().executeUpdate("DROP TABLE IF EXISTS file_gui_new");
        TestServer.write("first/file.yml", "a: 1\n");
        try {
            TestServer.write("plugins/FileGUI/sql.yml", SETTINGS.replace("table: file_gui", "table: file_gui_new"));
            server.run("filegui reload");
            server.run("join first op");
            server.run("chat first /filegui modify first/file.yml");
            server.edit("first", server.awaitMenu("first", "x a | 1"), "a", "2");
            server.run("close first");
            await(() -> database.getMetaData().getTables(null, null, "file_gui_new", null).next()
                    && database.createStatement().executeQuery("SELECT * FROM file_gui_new WHERE option_value = '2'").next());
        } finally {
            // Restored even on failure, since the other tests expect the file_gui table on the
            // shared server.
            TestServer.write("plugins/FileGUI/sql.yml", SETTINGS);
            server.run("filegui reload");
        }
    }

    @Test
    void rowsOfOtherServersAreAppliedOnceAndMarked() throws Exception {
        TestServer.write("remote/changed.yml", "a: 1\n");
        TestServer.write("remote/gone.yml", "a: 1\n");
        insert("create_folder", "remote/folder", null, null);
        insert("create_file", "remote/made.yml", null, "b: 2\n");
        insert("change_file", "remote/changed.yml", "a", "3");
        insert("delete", "remote/gone.yml", null, null);

        // A row is marked once applied, so after these marks the files can be checked.
        awaitRow("remote/made.yml", "[other25566][25565]");
        awaitRow("remote/gone.yml", "[other25566][25565]");
        await(() -> !new File("remote/gone.yml").exists());
        assertTrue(new File("remote/folder").isDirectory());
        assertEquals("b: 2\n", TestServer.read("remote/made.yml"));
        // The value comes back quoted, as text.
        assertTrue(TestServer.read("remote/changed.yml").contains("a: '3'"));

        // Applied once: a file removed here after its row was marked stays removed.
        new File("remote/made.yml").delete();
        // A new row makes the plugin read the table again; once it is marked, the made.yml row has
        // been passed over a second time without being applied again.
        insert("create_folder", "remote/later", null, null);
        awaitRow("remote/later", "[other25566][25565]");
        assertFalse(new File("remote/made.yml").exists());
    }

    @Test
    void blankSettingsAreReportedAsWritten() throws Exception {
        try {
            TestServer.write("plugins/FileGUI/sql.yml", SETTINGS.replace("password: filegui", "password: ''"));
            server.run("filegui reload");
            // await searches all output from the start, so each awaited message must differ from
            // anything printed before.
            server.await("SQL Configuration Error: Password is blank");
            TestServer.write("plugins/FileGUI/sql.yml", SETTINGS + "driver: ''\n");
            server.run("filegui reload");
            server.await("Database Configuration Error: Driver is blank");
        } finally {
            TestServer.write("plugins/FileGUI/sql.yml", SETTINGS);
            server.run("filegui reload");
        }
    }

}
