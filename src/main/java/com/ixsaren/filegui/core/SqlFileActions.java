/*
 * Mirrors file operations across servers through one shared SQL table. The queue methods insert a
 * row for each action, tagged with this server's IP-and-port key, and run off the main thread. A
 * repeating scheduled task counts down and then reads every row, applying those whose servers
 * column lacks this server's key and appending the key first, so each server handles a row once.
 * The connection, the table-exists flag and the config-valid flag are static and shared by all
 * methods. Each statement calls connect first, and disconnect resets the flags so settings are
 * checked again.
 */
package com.ixsaren.filegui.core;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigOptions;
import com.ixsaren.filegui.configuration.SqlSettings;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.cloud.CloudRequests;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.file.config.ConfigEditor;
import com.ixsaren.filegui.menu.FileChecker;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.Scheduler;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;

public class SqlFileActions {

    /**
     * One shared connection, opened lazily by connect and reused by every statement; after
     * disconnect it stays assigned but closed, so the next connect opens a new one.
     */
    private static Connection connection = null;
    /**
     * configValid turns false when connect finds a blank required setting, which stops both queue
     * methods; only disconnect sets it back to true. tableExistsFlag, once true, lets tableExists
     * skip the metadata lookup.
     */
    private static boolean configValid = true,
            tableExistsFlag = false;
    /**
     * Number of scheduled runs skipped between two refreshes, so a refresh happens on the first
     * run and then once every 601 runs.
     */
    private static final int REFRESH_DELAY = 600;
    private static int refreshCounter = 0;
    /**
     * These strings are stored in the user_action column and matched by the refresh switch;
     * MODIFICATION_ACTION is only used as the information type passed to ModificationNotifier.
     */
    public static final String CREATE_FILE_ACTION = "create_file",
            CHANGE_FILE_ACTION = "change_file",
            CREATE_FOLDER_ACTION = "create_folder",
            DELETE_ACTION = "delete",
            MODIFICATION_ACTION = "modification";

    // Periodically applies queued actions that this server has not yet processed
    static {
        // The repeating task is registered only if the plugin is enabled when this class is first
        // loaded.
        if (Register.isPluginEnabled()) {
            Scheduler.scheduleTask(() -> {
                if (SqlSettings.isEnabled()) {
                    if (refreshCounter == 0) {
                        refreshCounter = REFRESH_DELAY;
                        AsyncRunner.execute(() -> {
                            // Runs on a background task, so the query and the file operations
                            // below stay off the main thread.
                            String table = SqlSettings.getTable();

                            // When the table is missing, this cycle only creates it; rows are
                            // applied on the next refresh.
                            if (!tableExists(table)) {
                                createTable(table);
                            } else {
                                String keyToCheck = "[" + Bukkit.getIp() + Bukkit.getPort() + "]";

                                // If executeQuery failed and returned null, the next call throws
                                // and the catch below logs it; closing the result set also closes
                                // its statement.
                                try (ResultSet resultSet = executeQuery("SELECT * FROM " + table + ";")) {
                                    while (resultSet.next()) {
                                        String servers = resultSet.getString("servers");
                                        boolean run = false;

                                        // A null or empty servers column means no server has
                                        // handled the row yet, so this key becomes the whole list.
                                        if (servers == null || servers.length() <= 0) {
                                            run = true;
                                            servers = keyToCheck;
                                        } else {
                                            // This is a substring test on the bracketed key: a
                                            // list "[10.0.0.525565][10.0.0.625565]" already
                                            // contains "[10.0.0.525565]", so the row is skipped.
                                            if (!servers.contains(keyToCheck)) {
                                                run = true;
                                                servers += keyToCheck;
                                            }
                                        }

                                        if (run) {
                                            String action = resultSet.getString("user_action");

                                            // Rows with a null action or path are never marked
                                            // with this server's key, so every refresh reads them
                                            // again.
                                            if (action != null) {
                                                String path = resultSet.getString("file_path");

                                                if (path != null) {
                                                    String id = resultSet.getString("id");
                                                    // The row is marked for this server before the file
                                                    // work, so an action that fails partway is not
                                                    // attempted again here.
                                                    executeUpdate("UPDATE " + table + " SET servers = ? WHERE id = ?;", servers, id);
                                                    File file = new File(path);

                                                    // An existing path can only be deleted or have a
                                                    // config key set; create actions on it are ignored.
                                                    if (file.exists()) {
                                                        switch (action) {
                                                            case DELETE_ACTION:
                                                                // File.delete removes a directory only when it is
                                                                // empty, and its result is not checked.
                                                                file.delete();
                                                                break;
                                                            case CHANGE_FILE_ACTION:
                                                                String key = resultSet.getString("option_key");

                                                                if (key != null) {
                                                                    // When the row was queued without a value, getString
                                                                    // returns null and that null is passed on.
                                                                    ConfigEditor.set(
                                                                            file,
                                                                            key,
                                                                            resultSet.getString("option_value")
                                                                    );
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        // A missing path can only be created; delete and
                                                        // change rows for it do nothing.
                                                        switch (action) {
                                                            case CREATE_FILE_ACTION:
                                                                // Contents are written only if this call actually
                                                                // created the file and FileChecker accepts it.
                                                                if (file.createNewFile()) {
                                                                    if (FileChecker.isAccessible(file)) {
                                                                        String value = resultSet.getString("option_value");

                                                                        if (value != null && value.length() > 0) {
                                                                            // PrintWriter writes the stored text with the
                                                                            // platform default charset.
                                                                            PrintWriter writer = new PrintWriter(path);
                                                                            writer.print(value);
                                                                            writer.close();
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case CREATE_FOLDER_ACTION:
                                                                file.mkdirs();
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception here ends the whole loop, so the remaining rows
                                    // wait until the next refresh.
                                    Messenger.log("SQL Refresh Error: " + e.getMessage());
                                }
                            }
                        });
                    } else {
                        refreshCounter--;
                    }
                }
            }, 1L, 1L);
        }
    }

    /**
     * With connect true it first tries to open a connection; message decides whether an isClosed
     * failure is logged. It returns true only for a non-null connection that reports open.
     */
    private static boolean isConnected(boolean connect, boolean message) {
        if (connect) {
            connect(true);
        }

        if (connection != null) {
            try {
                return !connection.isClosed();
            } catch (Exception e) {
                if (message) {
                    Messenger.log(ChatColor.RED + "SQL Connection Error (2): " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Opens the connection if needed, logging the outcome, and reports whether it is now open.
     */
    public static boolean checkConnection() {
        return isConnected(true, true);
    }

    public static void disconnect() {
        // Resetting both flags makes the next connect check the settings again and the next
        // tableExists query the metadata again.
        tableExistsFlag = false;
        configValid = true;

        if (isConnected(false, false)) {
            try {
                connection.close();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Synchronized so that background tasks calling it at the same time cannot both see no open
     * connection and open two. Settings are checked in order: host, user, password, database. The
     * first blank one is logged, disables queuing and stops the check, so only one error shows per
     * call. The port is not checked. A successful call does not set configValid back to true.
     */
    public static synchronized void connect(boolean message) {
        String host = SqlSettings.getHost(),
                user = SqlSettings.getUser(),
                password = SqlSettings.getPassword(),
                database = SqlSettings.getDatabase(),
                port = SqlSettings.getPort();

        if (host.length() == 0) {
            configValid = false;
            tableExistsFlag = false;
            Messenger.log("SQL Configuration Error: Host is blank");
        } else if (user.length() == 0) {
            configValid = false;
            tableExistsFlag = false;
            Messenger.log("SQL Configuration Error: User is blank");
        } else if (password.length() == 0) {
            configValid = false;
            tableExistsFlag = false;
            Messenger.log("SQL Configuration Error: Password is blank");
        } else if (database.length() == 0) {
            configValid = false;
            tableExistsFlag = false;
            Messenger.log("SQL Configuration Error: Database is blank");
        } else {
            // The existing connection is reused whenever it is still open.
            if (!isConnected(false, true)) {
                openConnection(host, user, password, database, port, message);
            }
        }
    }

    private static void openConnection(String host, String user, String password, String database, String port, boolean message) {
        String driver = SqlSettings.getDriver();

        try {
            // A blank driver or a failed attempt leaves the connection field unchanged, so it may
            // stay null or closed.
            if (driver.length() == 0) {
                Messenger.log("Database Configuration Error: Driver is blank");
            } else {
                String tlsVersion = SqlSettings.getTlsVersion();
                connection = DriverManager.getConnection("jdbc:" + driver + "://" + host + ":" + port + "/" + database + "?autoReconnect=true&maxReconnects=10" + (tlsVersion != null && tlsVersion.length() > 0 ? "&enabledTLSProtocols=TLSv" + tlsVersion : "") + "&useSSL=" + SqlSettings.useSsl(), user, password);

                if (message) {
                    Messenger.log("SQL connected.");
                }
            }
        } catch (SQLException e) {
            Messenger.log("SQL Connection Error (1): " + e.getMessage());
        }
    }

    /**
     * Each parameter is bound as text through String.valueOf, so a UUID is stored in its standard
     * string form and a null parameter is stored as the text "null". If the connection is still
     * null, preparing the statement throws and the error is logged like any other.
     */
    private static void executeUpdate(String command, Object... parameters) {
        connect(false);

        try (PreparedStatement statement = connection.prepareStatement(command)) {
            // Values are bound as parameters so quotes in paths or values cannot alter the query
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, String.valueOf(parameters[i]));
            }
            statement.executeUpdate();
        } catch (Exception e) {
            String msg = e.getMessage();

            // The "already exists" error for the configured table is recorded in the flag instead
            // of being logged.
            if (msg != null && msg.equalsIgnoreCase("Table '" + SqlSettings.getTable() + "' already exists")) {
                tableExistsFlag = true;
            } else {
                Messenger.log("SQL Command: " + command);
                Messenger.log("Error: " + msg);
            }
        }
    }

    /**
     * Returns null when the statement fails or no connection is open; on success the caller must
     * close the result set.
     */
    public static ResultSet executeQuery(String command) {
        connect(false);
        ResultSet result = null;

        try {
            Statement statement = connection.createStatement();
            // Closing the result set closes the statement too.
            statement.closeOnCompletion();
            result = statement.executeQuery(command);
        } catch (Exception e) {
            Messenger.log("SQL Command: " + command);
            Messenger.log("Error: " + e.getMessage());
        }
        return result;
    }


    /**
     * Answers from the cached flag when it is set, and otherwise asks the database metadata. JDBC
     * treats the name as a pattern, so '_' and '%' in it act as wildcards. A null connection, null
     * metadata or any exception gives false, and a positive lookup does not set the flag, so the
     * lookup runs again on each call.
     */
    public static boolean tableExists(String table) {
        if (tableExistsFlag) {
            return true;
        } else {
            try {
                if (connection == null) {
                    return false;
                } else {
                    DatabaseMetaData metadata = connection.getMetaData();

                    if (metadata == null) {
                        return false;
                    } else {
                        try (ResultSet resultSet = metadata.getTables(null, null, table, null)) {
                            return resultSet.next();
                        }
                    }
                }
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Each row holds the acting player's UUID, the action name, the path, an optional config key
     * and value, and the growing list of server keys that have handled the row.
     */
    public static void createTable(String table) {
        executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" +
                "id INT(11) NOT NULL AUTO_INCREMENT, " +
                "executor VARCHAR(36), " +
                "user_action VARCHAR(128), " +
                "file_path TEXT, " +
                "option_key TEXT, " +
                "option_value LONGTEXT, " +
                "servers LONGTEXT, " +
                "primary key (id)" +
                ");");
    }

    /**
     * Records a change to one config key. A call on the main thread is handed to a background
     * task, and a call from any other thread runs inline. Nothing is queued while the settings are
     * invalid or SQL is turned off.
     */
    public static void queueFileChange(UUID uuid, String path, String key, Object newValue, boolean local) {
        if (configValid) {
            if (SqlSettings.isEnabled()) {
                Runnable runnable = () -> {
                    String table = SqlSettings.getTable();

                    if (!tableExists(table)) {
                        createTable(table);
                    }
                    // Checked again after createTable, so if creation failed nothing is inserted
                    // and nothing is logged.
                    if (tableExists(table)) {
                        // A null value leaves out the option_value column, so the row stores SQL
                        // NULL rather than the text "null".
                        boolean hasValue = newValue != null;
                        // The row starts out marked with this server's key, so this server's own
                        // refresh skips the change it already made.
                        String servers = "[" + Bukkit.getIp() + Bukkit.getPort() + "]";

                        if (hasValue) {
                            executeUpdate("INSERT INTO " + table + "(executor, user_action, file_path, option_key, option_value, servers) VALUES (?, ?, ?, ?, ?, ?);", uuid, CHANGE_FILE_ACTION, path, key, newValue, servers);
                        } else {
                            executeUpdate("INSERT INTO " + table + "(executor, user_action, file_path, option_key, servers) VALUES (?, ?, ?, ?, ?);", uuid, CHANGE_FILE_ACTION, path, key, servers);
                        }
                        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                        String name = player.getName();
                        boolean hasName = name != null;

                        // With local set, the modification log and the webhook are skipped; only
                        // the row and the debug line remain.
                        if (!local) {
                            logModification(uuid, CHANGE_FILE_ACTION, path, key, newValue);
                            CloudRequests.sendDiscordWebhook(
                                    uuid,
                                    hasName ? name : "Unknown",
                                    "Modification",
                                    "File Path: '" + path + "', Option Key: '" + key + "'" + (hasValue ? ", Option Value: '" + newValue + "'" : "")
                            );
                        }

                        if (ConfigOptions.getBoolean("debug_mode")) {
                            Messenger.log("Queued '" + CHANGE_FILE_ACTION + "' user-action by player '" + player.getName() + "' with file-path '" + path + "', option-key '" + key + "'" + (hasValue ? " and option-value '" + newValue + "'." : "."));
                        }
                    }
                };

                if (Bukkit.isPrimaryThread()) {
                    AsyncRunner.execute(runnable);
                } else {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Queues a create, delete or change action; for file creation optionValue carries the text the
     * refresh writes into the new file. It uses the same threading and table checks as
     * queueFileChange.
     */
    public static void queueUserAction(UUID uuid, String path, String optionValue, String action, boolean local) {
        if (configValid) {
            if (SqlSettings.isEnabled()) {
                Runnable runnable = () -> {
                    String table = SqlSettings.getTable();

                    if (!tableExists(table)) {
                        createTable(table);
                    }
                    if (tableExists(table)) {
                        boolean hasValue = optionValue != null;
                        String servers = "[" + Bukkit.getIp() + Bukkit.getPort() + "]";

                        if (hasValue) {
                            executeUpdate("INSERT INTO " + table + "(executor, user_action, file_path, option_value, servers) VALUES (?, ?, ?, ?, ?);", uuid, action, path, optionValue, servers);
                        } else {
                            executeUpdate("INSERT INTO " + table + "(executor, user_action, file_path, servers) VALUES (?, ?, ?, ?);", uuid, action, path, servers);
                        }
                        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                        String name = player.getName();
                        boolean hasName = name != null;

                        if (!local) {
                            logModification(uuid, action, path, null, optionValue);

                            // Action strings outside these four cases send no webhook.
                            switch (action) {
                                case CREATE_FILE_ACTION:
                                case CREATE_FOLDER_ACTION:
                                    CloudRequests.sendDiscordWebhook(
                                            uuid,
                                            hasName ? name : "Unknown",
                                            "Creation",
                                            "File Path: '" + path + "'" + (hasValue ? ", Option Value: '" + optionValue + "'" : "")
                                    );
                                    break;
                                case DELETE_ACTION:
                                    CloudRequests.sendDiscordWebhook(
                                            uuid,
                                            hasName ? name : "Unknown",
                                            "Deletion",
                                            "File Path: '" + path + "'" + (hasValue ? ", Option Value: '" + optionValue + "'" : "")
                                    );
                                    break;
                                case CHANGE_FILE_ACTION:
                                    CloudRequests.sendDiscordWebhook(
                                            uuid,
                                            hasName ? name : "Unknown",
                                            "Modification",
                                            "File Path: '" + path + "'" + (hasValue ? ", Option Value: '" + optionValue + "'" : "")
                                    );
                                    break;
                            }
                        }

                        if (ConfigOptions.getBoolean("debug_mode")) {
                            // Falls back to the UUID when the player has no known name.
                            Messenger.log("Queued '" + action + "' user-action by " + (hasName ? "player '" + name : "uuid '" + uuid) + "' with file-path '" + path + "'" + (hasValue ? " and option-value '" + optionValue + "'." : "."));
                        }
                    }
                };

                if (Bukkit.isPrimaryThread()) {
                    AsyncRunner.execute(runnable);
                } else {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Joins UUID, action, path, key and value with CloudState.separator into one string, writing
     * "NULL" for a missing key or value. It sends that string as a single-element array under the
     * modification type.
     */
    private static void logModification(UUID uuid, String userAction, String filePath, String optionKey, Object optionValue) {
        ModificationNotifier.sendInformation(
                MODIFICATION_ACTION,
                new String[]{
                        uuid + CloudState.separator
                                + userAction + CloudState.separator
                                + filePath + CloudState.separator
                                + (optionKey != null ? optionKey : "NULL") + CloudState.separator
                                + (optionValue != null ? optionValue : "NULL")
                }
        );
    }

}
