/*
 * Keeps configuration files and file modifications in step across servers through the cloud. When
 * the plugin is enabled at class load, a task is scheduled that counts down SYNC_PERIOD runs. Each
 * time the countdown reaches zero, it works on an async thread: it pushes configuration lines
 * queued by queueConfiguration, then pulls configuration entries and modification actions sent by
 * other servers and applies them. sendInformation is a separate, throttled path that sends
 * immediately instead of queuing. The static fields are shared between the scheduler thread and
 * async threads, and the server name is cached until load() clears it.
 */
package com.ixsaren.filegui.core.cloud;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigLoader;
import com.ixsaren.filegui.configuration.ConfigOptions;
import com.ixsaren.filegui.cloud.CloudRequests;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.core.SqlFileActions;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.Platform;
import com.ixsaren.filegui.system.Scheduler;
import com.ixsaren.filegui.file.util.StringUtil;
import com.ixsaren.filegui.file.util.StringUtils;
import com.ixsaren.filegui.file.config.ConfigEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

public class ModificationNotifier {

    /**
     * One type tag is used both for pushing the queue and for pulling configuration entries, so
     * both directions share a single channel.
     */
    private static final String configurationType = "configuration";
    public static final String SERVER_NAME_KEY = "server_name";
    private static String cachedServerName = null;
    /**
     * The scheduled task resets the countdown to 1200 and then decrements it once per run, so a
     * sync happens every 1201 runs.
     */
    private static final int SYNC_PERIOD = 20 * 60;
    /**
     * Starts at zero, so the first online run after class load syncs at once.
     */
    private static int syncCountdown = 0;
    /**
     * Epoch milliseconds before which sendInformation drops calls; 0 lets the first call through.
     */
    private static long lastSendTime = 0L;
    /**
     * Written by queueConfiguration and read or cleared from the async sync task; copy-on-write
     * lets toArray take a consistent snapshot while other threads add lines.
     */
    private static final CopyOnWriteArrayList<String> pendingInformation = new CopyOnWriteArrayList<>();

    static {
        // If the plugin is not enabled when the class loads, the task is never scheduled, and
        // queued lines are never pushed by this class.
        if (Register.isPluginEnabled()) {
            // Every SYNC_PERIOD ticks, pushes queued configurations and applies changes received from other servers
            Scheduler.scheduleTask(() -> {
                if (Platform.isOnlineMode()) {
                    if (syncCountdown == 0) {
                        // The countdown is reset before the async work starts, so the next run
                        // does not start a second sync while this request is still in flight.
                        syncCountdown = SYNC_PERIOD;
                        AsyncRunner.execute(() -> {
                            String serverName = getServerName();

                            if (isValidServerName(serverName)) {
                                if (pendingInformation.size() > 0) {
                                    // A snapshot is used so that lines added during the request
                                    // stay queued; removeAll still drops any later duplicate that
                                    // equals a sent line.
                                    String[] configurationsArray = pendingInformation.toArray(new String[0]);

                                    // Kept for the next round when the cloud did not take them.
                                    if (!CloudRequests.addCrossServerInformation(configurationType, serverName, configurationsArray)) {
                                        // A failed push also skips both pulls for this round.
                                        return;
                                    }
                                    pendingInformation.removeAll(Arrays.asList(configurationsArray));
                                }

                                String[] incomingInformation = CloudRequests.getCrossServerInformation(configurationType, serverName);

                                // A null reply clears the whole queue, including lines added after
                                // the snapshot, and skips the modification pull; an empty array
                                // skips only the apply step.
                                if (incomingInformation == null) {
                                    pendingInformation.clear();
                                    return;
                                }
                                if (incomingInformation.length > 0) {
                                    for (String information : incomingInformation) {
                                        // The expected form is path, key and value, as built by
                                        // queueConfiguration; limit 4 makes a value that contains
                                        // the separator produce four parts, so that line is
                                        // skipped.
                                        String[] split = information.split(CloudState.separator, 4);

                                        if (split.length == 3) {
                                            File file = new File(split[0]);

                                            // Entries are applied only to files that already exist
                                            // on this server.
                                            if (file.exists()) {
                                                String key = split[1];

                                                // server_name is never copied, so each server keeps
                                                // its own name.
                                                if (!key.equals(SERVER_NAME_KEY)) {
                                                    String value = split[2];

                                                    // "NULL" is the marker that queueConfiguration
                                                    // writes for null values.
                                                    if (value.equals("NULL")) {
                                                        ConfigEditor.set(file, key, null);
                                                    } else if (value.equals("true") || value.equals("false")) {
                                                        ConfigEditor.set(file, key, Boolean.parseBoolean(value));
                                                    } else if (StringUtils.isDouble(value)) {
                                                        ConfigEditor.set(file, key, Double.parseDouble(value));
                                                    } else if (StringUtils.isInteger(value)) {
                                                        ConfigEditor.set(file, key, Integer.parseInt(value));
                                                    } else {
                                                        ConfigEditor.set(file, key, value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // One reload covers all entries in the batch, and it runs only
                                    // when something arrived.
                                    ConfigLoader.reload(true);
                                }

                                incomingInformation = CloudRequests.getCrossServerInformation(SqlFileActions.MODIFICATION_ACTION, serverName);

                                if (incomingInformation == null) {
                                    return;
                                }
                                if (incomingInformation.length > 0) {
                                    for (String information : incomingInformation) {
                                        // Five fields are expected: executor UUID, action, file
                                        // path, option key and option value; limit 6 turns an
                                        // extra separator into a sixth part, and that line is
                                        // skipped.
                                        String[] split = information.split(CloudState.separator, 6);

                                        if (split.length == 5) {
                                            String executor = split[0];

                                            // 36 is the length of the dashed 8-4-4-4-12 text form
                                            // of a UUID.
                                            if (executor.length() == 36) {
                                                UUID uuid = UUID.fromString(executor);
                                                String userAction = split[1];
                                                String filePath = split[2];
                                                String optionKey = split[3];
                                                String optionValue = split[4];

                                                // A "NULL" key marks a user action on the file, not
                                                // a change to an option value.
                                                if (optionKey.equals("NULL")) {
                                                    SqlFileActions.queueUserAction(uuid, filePath, optionValue, userAction, true);
                                                } else if (optionValue.equals("true") || optionValue.equals("false")) {
                                                    SqlFileActions.queueFileChange(uuid, filePath, optionKey, Boolean.parseBoolean(optionValue), true);
                                                } else if (StringUtils.isDouble(optionValue)) {
                                                    SqlFileActions.queueFileChange(uuid, filePath, optionKey, Double.parseDouble(optionValue), true);
                                                } else if (StringUtils.isInteger(optionValue)) {
                                                    SqlFileActions.queueFileChange(uuid, filePath, optionKey, Integer.parseInt(optionValue), true);
                                                } else {
                                                    SqlFileActions.queueFileChange(uuid, filePath, optionKey, optionValue, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        syncCountdown--;
                    }
                } else {
                    // While offline, the countdown is held at its full value and the queue is
                    // discarded, so after going online the first sync waits a full period.
                    syncCountdown = SYNC_PERIOD;
                    clearPending();
                }
            }, 1L, 1L);
        }
    }

    /**
     * Drops the cached server name, so a changed server_name counts after a reload.
     */
    public static void load() {
        cachedServerName = null;
    }

    public static void clearPending() {
        pendingInformation.clear();
    }

    /**
     * Clears both the queue and the cached name, so the next sync reads server_name again.
     */
    public static void reset() {
        clearPending();
        load();
    }

    public static boolean isServerConfigured() {
        return isValidServerName(getServerName());
    }

    public static boolean isValidServerName(String option) {
        // Rejects an empty name, the "specify server name" placeholder, "false" and the key text
        // itself.
        return option.length() > 0 && !option.equals("specify server name") && !option.equals("false") && !option.equals(SERVER_NAME_KEY);
    }

    public static String getServerName() {
        if (cachedServerName != null) {
            return cachedServerName;
        }
        String option = ConfigOptions.getString(SERVER_NAME_KEY);
        int length = option.length();

        if (length > 0) {
            // The name is cut to its first 32 characters before normalizing; for example, a
            // 40-character name keeps only characters 1 to 32.
            if (length > 32) {
                option = option.substring(0, 32);
            }
            return cachedServerName = StringUtil.normalize(option);
        }
        // An empty result is cached too, so an unset name is not read again until load() runs.
        cachedServerName = "";
        return "";
    }

    public static void sendInformation(String type, String[] information) {
        if (Platform.isOnlineMode()) {
            String serverName = getServerName();

            if (isValidServerName(serverName)) {
                long currentTime = System.currentTimeMillis();

                // At most one send per second is allowed, and calls inside the window are dropped,
                // not queued; for example, a send at t=1000 sets 2000, a call at 1500 is ignored
                // and a call at 2000 passes.
                if (lastSendTime <= currentTime) {
                    lastSendTime = currentTime + 1000L;
                    AsyncRunner.execute(() -> CloudRequests.addCrossServerInformation(type, serverName, information));
                }
            }
        }
    }

    public static void queueConfiguration(File file) {
        // The configuration check runs first, so the file is not parsed when no valid server name
        // is set.
        if (isServerConfigured() && file.exists()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
            // Bukkit deep keys include parent sections as well as leaves (for example both "a" and
            // "a.b"), so a section is sent as its toString text.
            Set<String> keys = configuration.getKeys(true);
            int size = keys.size();

            if (size > 0) {
                ArrayList<String> list = new ArrayList<>(size);

                for (String key : keys) {
                    Object value = configuration.get(key);

                    // Builds the path-separator-key-separator-value line that the sync task later
                    // splits into three parts.
                    list.add(file.getPath() + CloudState.separator + key + CloudState.separator + (value == null ? "NULL" : value.toString()));
                }
                // Lines are appended without deduplication, so queuing the same file twice before
                // a sync sends its lines twice.
                pendingInformation.addAll(list);
            }
        }
    }

}
