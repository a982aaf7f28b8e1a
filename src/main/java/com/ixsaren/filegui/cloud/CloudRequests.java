/*
 * Sends HTTP requests to the cloud endpoint held in CloudState and turns the first line of each
 * reply into shared state or a return value. refreshStatus is started asynchronously by
 * CloudState.initialize and sets CloudState.maxLimitReached and CloudState.serverMessage, which
 * CloudState.sendLimitMessages later reads. getUserIdentification may store a token in
 * CloudState.token. Each request catches its own exceptions and reports them through
 * CloudState.logCloudError with a short function code, so callers get a fallback result instead of
 * an exception. Discord webhook requests are limited to one per second through a shared timestamp.
 */
package com.ixsaren.filegui.cloud;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.configuration.ConfigOptions;
import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.core.network.UpdateNotifier;
import com.ixsaren.filegui.file.util.HttpUtil;
import com.ixsaren.filegui.file.util.StringUtils;
import com.ixsaren.filegui.file.util.TextUtil;
import com.ixsaren.filegui.system.AsyncRunner;
import com.ixsaren.filegui.system.Platform;

import java.io.File;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;

public class CloudRequests {

    /**
     * Earliest time, in epoch milliseconds, at which the next webhook may start. It starts at 0,
     * so the first call is allowed, and it is atomic because callers may run on any thread.
     */
    private static final AtomicLong lastWebhookTime = new AtomicLong();

    /**
     * Makes two independent GET requests, each with its own try block, so a failure in the first
     * does not skip the second. The first sets the server-limit flag and the second checks whether
     * the plugin is outdated, which either announces an update or stores a server message.
     */
    static void refreshStatus() {
        String url = CloudState.cloudUrl + "?identification=" + CloudState.getIdentification() + "&action=get&version=" + CloudState.getPluginVersion();

        try {
            String[] reply = HttpUtil.get(
                    url + "&data=serverLimitations&value=" + Bukkit.getPort());
            // An empty reply leaves maxLimitReached at its previous value.
            if (reply.length > 0) {
                String line = reply[0];
                // The limit counts as reached when the reply contains "false" or is an integer
                // above 1. For example, "2" sets it true, while "1", "0" or "true" set it false.
                CloudState.maxLimitReached = (line.contains("false") || (StringUtils.isInteger(line) && Integer.parseInt(line) > 1));
            }
        } catch (Exception exception) {
            // A failed request clears the flag, so no limit message is shown on the strength of a
            // reply that never arrived.
            CloudState.maxLimitReached = false;
            CloudState.logCloudError(exception, "SL:GET");
        }

        try {
            String[] results = HttpUtil.get(
                    CloudState.cloudUrl + "?" + CloudState.getIdentification() + "&action=get" +
                            "&data=outdatedVersionCheck&version=" + CloudState.getPluginVersion());

            if (results.length > 0) {
                String data = results[0];

                // "true" means an update exists. It is announced only when getToken is non-null,
                // which needs a registered token and the cloud not disabled.
                if (data.equals("true")) {
                    String token = CloudState.getToken();

                    if (token != null) {
                        UpdateNotifier.notifyUpdate(token);
                    }
                } else if (!data.equals("false") && !data.equals("exception")) {
                    String token = CloudState.getToken();

                    if (token != null) {
                        CloudState.serverMessage = data;
                    }
                }
            }
        } catch (Exception exception) {
            CloudState.logCloudError(exception, "OVC:GET");
        }
    }

    /**
     * Returns an identification number from the cloud. It first looks for a jar in plugins/ named
     * after the plugin with a suffix, and tries to verify that suffix as a token. If no jar
     * verifies, it asks the cloud directly. It returns 0 after an exception and -1 when no reply's
     * first line is an integer.
     */
    public static int getUserIdentification() {
        try {
            File path = new File("plugins/");

            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                String pluginName = Register.plugin.getName();
                String fileType = ".jar";

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            String name = file.getName();

                            if (name.startsWith(pluginName) && name.endsWith(fileType)) {
                                // The text between the plugin name and ".jar" is the candidate
                                // token. For example, plugin "Name" and file "Nameabc.jar" give
                                // "abc". replace removes every occurrence of both strings, not
                                // just the prefix and suffix.
                                name = name.replace(pluginName, "").replace(fileType, "");

                                // A jar named exactly after the plugin leaves an empty suffix and
                                // is skipped without a request.
                                if (name.length() > 0) {
                                    String[] reply = HttpUtil.get(
                                            CloudState.verifyUrl + "?token=" + name);

                                    if (reply.length > 0) {
                                        String line = reply[0];

                                        // Only an integer reply counts as verified. The first jar
                                        // that verifies wins, and the remaining files are not
                                        // checked.
                                        if (StringUtils.isInteger(line)) {
                                            // Register token
                                            CloudState.token = name;

                                            // Override limitation
                                            CloudState.maxLimitReached = false;

                                            // Return identification number
                                            return Integer.parseInt(line);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached when no jar verified, including when plugins/ is missing or empty.
            String[] reply = HttpUtil.get(
                    CloudState.cloudUrl + "?action=get&data=userIdentification&value=" +
                            Register.plugin.getName() + "&version=" + CloudState.getPluginVersion() +
                            "&identification=" + CloudState.getIdentification());

            if (reply.length > 0) {
                String line = reply[0];

                if (StringUtils.isInteger(line)) {
                    return Integer.parseInt(line);
                }
            }
        } catch (Exception exception) {
            CloudState.logCloudError(exception, "UI:GET");
            // An exception gives 0, which callers can tell apart from the -1 returned when the
            // replies held no integer.
            return 0;
        }
        return -1;
    }

    public static void sendDiscordWebhook(UUID uuid, String name, String purpose, String information) {
        if (Platform.isCloudEnabled()) {
            final String url = ConfigOptions.getString(ConfigOptions.WEBHOOK_URL_PATH);

            if (url.startsWith("https://") || url.startsWith("http://")) {
                String color = ConfigOptions.getString("Discord.webhook_hex_color");

                if (color.length() >= 3 && color.length() <= 6) {
                    // Example: with last = 5000, a call at 4200 fails time >= last and is dropped.
                    // A call at 6000 passes and sets the next allowed time to 7000.
                    long time = System.currentTimeMillis(), last = lastWebhookTime.get();

                    // The timestamp is reserved before the request runs, so a failed send still
                    // blocks others for one second; of two callers at once only one reserves it.
                    if (time >= last && lastWebhookTime.compareAndSet(last, time + 1000L)) {

                        // The value is one URL-encoded string whose fields are joined by
                        // CloudState.separator in this order: format version 3, URL, colour,
                        // server name or "NULL", player name, UUID, unescaped purpose, unescaped
                        // information, and the show_ecosystem flag.
                        Runnable runnable = () -> {
                            try {
                                int webhookVersion = 3;
                                // A server name that ModificationNotifier does not accept is sent
                                // as the literal "NULL".
                                String serverName = ModificationNotifier.getServerName();

                                HttpUtil.get(CloudState.cloudUrl + "?" + CloudState.getIdentification() +
                                        "&action=add&data=discordWebhooks&version=" + CloudState.getPluginVersion() + "&value=" +
                                        URLEncoder.encode(webhookVersion + CloudState.separator + url + CloudState.separator +
                                                color + CloudState.separator + (ModificationNotifier.isValidServerName(serverName) ? serverName : "NULL") +
                                                CloudState.separator + name + CloudState.separator + uuid + CloudState.separator +
                                                TextUtil.unescape(purpose) + CloudState.separator + TextUtil.unescape(information) +
                                                CloudState.separator + ConfigOptions.getBoolean("show_ecosystem"), "UTF-8"));
                            } catch (Exception exception) {
                                CloudState.logCloudError(exception, "DW:ADD");
                            }
                        };

                        // HttpUtil.get waits for the reply, so on the main server thread the
                        // request is handed to AsyncRunner. On any other thread it runs inline.
                        if (Bukkit.isPrimaryThread()) {
                            AsyncRunner.execute(runnable);
                        } else {
                            runnable.run();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the values stored for this server's port under a type and an optional name, using
     * half the usual timeout. It returns every reply line decoded with TextUtil.decode, null on an
     * "exception" reply or on an error, and an empty array when the reply has no lines.
     */
    public static String[] getCrossServerInformation(String type, String name) {
        try {
            String[] results = HttpUtil.request(
                    CloudState.cloudUrl + "?identification=" + CloudState.getIdentification() + "&action=get" +
                            "&data=crossServerInformation&version=" + CloudState.getPluginVersion() + "&value=" +
                            URLEncoder.encode(Bukkit.getPort() + CloudState.separator +
                                    type + (name != null ? CloudState.separator + name : ""), "UTF-8"),
                    "GET", null, HttpUtil.TIMEOUT / 2);

            if (results.length > 0) {
                String data = results[0];

                // Only the first line is checked for the error marker. Otherwise every line, the
                // first included, is decoded into the result.
                if (data.equals("exception")) {
                    return null;
                } else {
                    LinkedList<String> list = new LinkedList<>();

                    for (String result : results) {
                        list.add(TextUtil.decode(result));
                    }
                    return list.toArray(new String[0]);
                }
            }
        } catch (Exception exception) {
            CloudState.logCloudError(exception, "CSI:GET");
            return null;
        }
        return new String[0];
    }

    /**
     * Stores the array under type and name for this server's port, sending it by POST with half
     * the usual timeout. Each element is encoded and followed by the separator, and the trailing
     * separator is cut off before sending.
     */
    public static boolean addCrossServerInformation(String type, String name, String[] array) {
        try {
            StringBuilder information = new StringBuilder();

            for (String string : array) {
                information.append(TextUtil.encode(string)).append(CloudState.separator);
            }
            int length = information.length();
            int separatorLength = CloudState.separator.length();

            // With the 9-character separator, an empty array, or one whose single element encodes
            // to "", leaves at most 9 characters, so nothing is sent and false is returned. One
            // element encoding to "a" gives length 10 and is trimmed to "a". A null array throws
            // inside the try and also yields false.
            if (length <= separatorLength) {
                return false;
            } else {
                information = new StringBuilder(information.substring(0, length - separatorLength));
                String[] results = HttpUtil.request(CloudState.cloudUrl + "?identification=" + CloudState.getIdentification() + "&action=add" +
                                "&data=crossServerInformation&version=" + CloudState.getPluginVersion() + "&value=" + URLEncoder.encode(Bukkit.getPort() + CloudState.separator
                                + type + CloudState.separator + name + CloudState.separator + information, "UTF-8"),
                        "POST", null, HttpUtil.TIMEOUT / 2);

                // Success unless the first reply line is "exception". An empty reply counts as
                // success.
                return results.length <= 0 || !results[0].equals("exception");
            }
        } catch (Exception exception) {
            CloudState.logCloudError(exception, "CSI:ADD");
            return false;
        }
    }

    /**
     * Sends a support request with the full timeout and returns the text to show the player. That
     * text is a fixed error or thanks message, or any other non-empty reply the server sends.
     */
    public static String submitCustomerSupport(String contactInformation, String player, String userInformation) {
        String[] discordTag;

        // Contact information containing '#' must parse as a Discord tag, and the tag's first part
        // becomes the name in the thanks message. Otherwise the whole string is used as that name.
        // The request itself always carries the contact information as typed.
        if (contactInformation.contains("#")) {
            discordTag = TextUtil.parseDiscordTag(contactInformation);

            if (discordTag == null) {
                return "The Discord tag you provided is incorrect";
            }
        } else {
            discordTag = new String[]{contactInformation};
        }
        String name = discordTag[0];

        try {
            // Fields are the literal "discord", the contact information, the literal "user", the
            // player, the user information and the literal "NULL", joined by the separator.
            String[] results = HttpUtil.request(
                    CloudState.cloudUrl + "?identification=" + CloudState.getIdentification() + "&action=add" +
                            "&data=customerSupport&version=" + CloudState.getPluginVersion() + "&value=" +
                            URLEncoder.encode("discord" + CloudState.separator
                                    + contactInformation + CloudState.separator + "user" + CloudState.separator + player +
                                    CloudState.separator + userInformation + CloudState.separator + "NULL", "UTF-8")

                    , "POST", null, HttpUtil.TIMEOUT);

            if (results.length <= 0) {
                return "No results were returned from the server, try updating and reach support if this continues.";
            }
            String data = results[0];

            if (data.equals("exception")) {
                return "A server exception has occurred while completing this request.";
            } else if (data.equals("false")) {
                return "Failed to complete request, reach support if this continues.";
            } else if (data.equals("true")) {
                return "Thanks for reporting " + name + ", we will get back to you if needed. "
                        + "You can join our Discord server at: https://devhub.example/discord";
            } else {
                // Any other reply is shown to the player unchanged, except that an empty one falls
                // back to the no-results message.
                return data.length() == 0 ? "No results were returned from the server, try updating and reach support if this continues." : data;
            }
        } catch (Exception exception) {
            CloudState.logCloudError(exception, "CS:ADD");
            return "A programming exception has occurred, reach support if this continues.";
        }
    }

}
