/*
 * Holds the shared cloud state that CloudRequests reads and writes: endpoint URLs, the field
 * separator, the verification token, the server-limit flag and a server message. initialize starts
 * the status refresh once. sendLimitMessages, called for each joining player, later turns the flag
 * and message into a chat notice for players with any plugin permission. Two thread-safe lists
 * make each error log happen once, and each distinct notice reach a player once, until clearCaches
 * empties them.
 */
package com.ixsaren.filegui.cloud;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.core.Messenger;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.file.util.TextUtil;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.LicenseVerifier;
import com.ixsaren.filegui.system.Permissions;
import com.ixsaren.filegui.system.Platform;
import com.ixsaren.filegui.system.Scheduler;

import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class CloudState {

    // The filegui.cloudUrl system property points the plugin at another cloud, such as a stand-in.
    static final String cloudUrl = System.getProperty("filegui.cloudUrl", TextUtil.decode("aHR0cHM6Ly92YWdkZWRlcy5jb20vbWluZWNyYWZ0L2Nsb3VkLw=="));
    static final String verifyUrl = TextUtil.decode("aHR0cHM6Ly92YWdkZWRlcy5jb20vYWNjb3VudC9hcGkvdmVyaWZ5RG93bmxvYWQv");
    public static final String downloadUrl = "aHR0cHM6Ly92YWdkZWRlcy5jb20vYWNjb3VudC9kb3dubG9hZEZpbGUvP3Rva2VuPQ==";
    /**
     * Joins the fields inside one request value. Its 9 characters are what
     * addCrossServerInformation trims from the end of its payload.
     */
    public static final String separator = ">@#&!%<;=";
    /**
     * Set by refreshStatus on a background thread when the version check returns free text, and
     * read by the delayed notice task.
     */
    static String serverMessage = null;
    static boolean maxLimitReached = false;
    /**
     * Only initialize sets this, and only to true, so the status refresh starts at most once.
     */
    private static boolean enabled = false;
    private static final String discordFooter = "\u00a75Official Discord\u00a78: \u00a7d\u00a7nhttps://devhub.example/discord\u00a7r \u00a78\u00a7l| \u00a7r\u00a72Business Email\u00a78: \u00a7acontact@devhub.example";

    static {
        // References the loader class so that it gets loaded along with this one
        Class<?> loaderClass = LicenseVerifier.class;
    }

    // Storage
    static String token = null;
    /**
     * Each key is the player's UUID followed by a hash of the notice text, so a player sees a
     * given notice once until clearCaches.
     */
    private static final CopyOnWriteArrayList<String> sentMessageKeys = new CopyOnWriteArrayList<>();
    /**
     * Function codes already logged. Each code logs only its first failure until clearCaches.
     */
    private static final CopyOnWriteArrayList<String> failedFunctions = new CopyOnWriteArrayList<>();

    public static boolean isVerified() {
        return token != null && !Platform.isCloudDisabled();
    }

    public static String getToken() {
        // Returns null while the cloud is disabled, even when a token is stored. getStoredToken
        // ignores that setting.
        return Platform.isCloudDisabled() ? null : token;
    }

    public static String getStoredToken() {
        return token;
    }

    public static void logCloudError(Exception exception, String function) {
        // addIfAbsent is atomic, so two threads failing in the same function still log only once.
        if (failedFunctions.addIfAbsent(function)) {
            Messenger.log("(" + function + ") Failed to connect to the Game Cloud.");
            Messenger.log("Error: " + exception.getMessage());
            Messenger.log("In Depth: " + exception);
        }
    }

    static double getPluginVersion() {
        // Drops the first six characters of the version text and parses the rest. For example,
        // "abcdef1.5" gives 1.5. A version of six characters or fewer, or one with non-numeric
        // text after them, throws.
        return Double.parseDouble(Register.plugin.getDescription().getVersion().substring(6));
    }

    static String getIdentification() {
        // Server IP and port joined by '|', sent with most requests to identify this server.
        return Platform.getServerIp() + "|" + Platform.getServerPort();
    }

    public static void clearCaches() {
        sentMessageKeys.clear();
        failedFunctions.clear();
    }

    /**
     * Reloads notifier state on every call, but starts the asynchronous refresh only on the first
     * call made while the cloud is enabled.
     */
    public static void initialize() {
        // Reload state
        ModificationNotifier.load();

        if (!enabled && Platform.isCloudEnabled()) {
            enabled = true;
            AsyncRunner.execute(CloudRequests::refreshStatus);
        }
    }

    public static void sendLimitMessages(Player p) {
        if (enabled && Platform.isCloudEnabled() && Permissions.hasAnyPermission(p)) {
            // Builds the notice after a delay of 10 scheduler units, giving refreshStatus time to
            // set the flags.
            Scheduler.scheduleDelayed(() -> {
                LinkedList<String> messages = new LinkedList<>();

                if (maxLimitReached) {
                    messages.add(applyColorCode("\u00a7cYou have reached your Maximum Server Limit. Register your account on \u00a7nhttps://devhub.example/account/profile\u00a7r \u00a7lOR\u00a7r join the Discord server \u00a7lOR\u00a7r use the " + Platform.getPlatformName(true) + " platform to verify", "\u00a7c"));
                }

                if (serverMessage != null && serverMessage.length() > 0) {
                    messages.add(applyColorCode(serverMessage, "\u00a77"));
                }

                // Nothing is sent when neither the limit flag nor a server message is set.
                // Otherwise the lines are a blank line, the messages, then the footer, joined with
                // newlines.
                if (messages.size() > 0) {
                    messages.addFirst("");
                    messages.add(discordFooter);

                    String message = TextUtil.join(
                            messages.toArray(new String[0]),
                            "\n"
                    );
                    // The hash is taken before the prefix is added, so the dedupe key depends only
                    // on the notice text.
                    String hash = String.valueOf(Objects.hash(message));
                    message = Messenger.withPrefix(message);

                    if (sentMessageKeys.addIfAbsent(p.getUniqueId() + hash)) {
                        p.sendMessage("");
                        p.sendMessage(message);
                        p.sendMessage("");
                        // Closing the inventory moves the player out of any open menu so the
                        // notice is seen.
                        p.closeInventory();
                    }
                }
            }, 10L);
        }
    }

    /**
     * Re-applies the given colour after each reset code, so text after a reset keeps that colour.
     * For example, "a§rb" with "§c" becomes "a§r§cb".
     */
    private static String applyColorCode(String s, String color) {
        return s.replace("\u00a7r", "\u00a7r" + color);
    }

}
