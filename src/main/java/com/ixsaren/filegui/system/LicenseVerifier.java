/*
 * Decides some minutes after class load whether the plugin stays enabled. The static block chooses
 * a user id, starts a repeating task that gathers online admin entries, runs verify once on the
 * executor, and later cancels the gathering and disables the plugin when the state is invalid.
 * verify checks the site format and plugin descriptor fields, sends one GET request that carries
 * the license, nonce, platform, port and gathered entries, and treats a "false" reply as failure.
 */
package com.ixsaren.filegui.system;

import com.ixsaren.filegui.Register;
import com.ixsaren.filegui.core.PlayerTracker;
import com.ixsaren.filegui.cloud.CloudRequests;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.file.util.HttpUtil;
import com.ixsaren.filegui.file.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

public class LicenseVerifier {

    static final int DEFAULT_USER_ID = 0;
    static int userId = DEFAULT_USER_ID;

    private static final HashSet<String> adminEntries = new HashSet<>(20);
    /**
     * True only when the resource string parses as an integer; when it is false, the static block
     * falls back to the cloud user id.
     */
    public static final boolean enabled = StringUtils.isInteger("%%__RESOURCE__%%");

    /**
     * Starts true and is only ever set to false, by a missing cloud id or a failed verify.
     */
    private static boolean valid = true;
    private static final String pluginName = Register.plugin.getName();

    static {
        // Without a resource id, fall back to the cloud user id
        if (!enabled) {
            int id = CloudRequests.getUserIdentification();

            if (id <= 0) {
                valid = false;
            } else {
                userId = id;
            }
        }

        // 20 ticks × 60 gives 1200 ticks, a minute at 20 ticks per second, so verify runs after
        // 2400 ticks and the decision after 3600.
        long delay = 20L * 60L;
        // Starts after 1 tick and repeats every 20 ticks; the set removes duplicate entries
        // between runs, and the handle is kept so the decision task can cancel it.
        Object scheduledTask = Scheduler.scheduleTask(() -> adminEntries.addAll(Arrays.asList(getAdminInfo())), 1L, 20L);

        // Scheduled on the server scheduler, then handed to the executor so the HTTP request runs
        // off the server thread.
        Scheduler.scheduleDelayed(() -> AsyncRunner.execute(() -> {
            boolean result = verify(Platform.getSiteUrl(), Platform.getLicense(), Platform.getNonce());

            if (!result) {
                valid = false;
            }
        }), delay * 2L);

        // Decision when to disable the plugin
        Scheduler.scheduleDelayed(() -> {
            Scheduler.cancelTask(scheduledTask);

            // The plugin is disabled only when it is invalid and either the resource string was
            // numeric or the cloud state is verified.
            if (!valid && (enabled || CloudState.isVerified())) {
                Register.disablePlugin();
            }
        }, delay * 3L);
    }

    /**
     * Requires a 12-character domain made of two fixed labels, a 61-character site that is not
     * numeric, and a fixed remainder after the first eight characters; any failed step returns
     * false.
     */
    private static boolean verifySite(String site) {
        String domain = HttpUtil.getDomain(site, true);
        boolean validDomain = domain != null && domain.length() == 12;

        if (validDomain) {
            String[] split = domain.split("\\.");
            boolean validSite = split.length == 2 && split[0].equals("fgui") && split[1].equals("example") && site.length() == 61 && !StringUtils.isInteger(site);

            if (validSite) {
                site = site.substring(8);
                return site.equals("fgui.example/minecraft/cloud/verification/?id=&nonce=");
            } else {
                return validSite;
            }
        } else {
            return validDomain;
        }
    }

    private static boolean verify(String site, String license, String nonce) {
        PluginDescriptionFile description;
        // Combines the current state, the site check and the descriptor checks; the request below
        // is sent even when this is already false.
        boolean trusted = valid && verifySite(site)
                && pluginName.equalsIgnoreCase("FileGUI")
                && (description = Register.plugin.getDescription()).getVersion().startsWith("Phase " + description.getVersion().substring(6))
                && description.getDescription().equals("Modify Your Server & Plugin Configurations With Ease")
                && description.getWebsite().startsWith("https://fgui.example/")
                && description.getAuthors().toString().equalsIgnoreCase("[Jane Doe @JaneDoe]");

        try {
            // The license goes in before the final seven characters and the nonce after them, so a
            // site ending "?id=&nonce=" becomes "?id=<license>&nonce=<nonce>".
            int number = site.length() - 7;
            String platformName = Platform.getPlatformName(false);
            String platform = platformName != null ? "&platform=" + platformName : "";
            String port = "&port=" + Bukkit.getPort();
            String website = site.substring(0, number) + license + site.substring(number) + nonce + platform + port;
            String[] administrators = adminEntries.toArray(new String[0]);
            String additional;

            // Arrays.toString gives "[a, b]", which is trimmed to "a, b"; the set is cleared once
            // the list is built, so each entry is sent in one request only.
            if (administrators.length > 0) {
                additional = Arrays.toString(administrators);
                additional = additional.substring(1, additional.length() - 1);
                adminEntries.clear();
            } else {
                additional = null;
            }
            String[] reply = HttpUtil.request(website, "GET", additional, HttpUtil.TIMEOUT / 2);

            // An empty reply leaves the result at trusted; a numeric first line is stored as the
            // user id when the cloud state is verified.
            if (reply.length > 0) {
                String line = reply[0];

                if (!line.equalsIgnoreCase("false")) {
                    if (CloudState.isVerified() && StringUtils.isInteger(line)) {
                        Platform.storeUserId(Integer.parseInt(line));
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Exceptions never change the result; the trace is printed only when
            // Scheduler.disabled is set.
            if (Scheduler.disabled) {
                e.printStackTrace();
            }
        }
        return trusted;
    }

    private static String getPlayerIp(Player p) {
        if (p != null && p.isOnline()) {
            InetSocketAddress ip = p.getAddress();
            InetAddress address;

            return ip != null && (address = ip.getAddress()) != null ? address.toString().substring(1) : null;
        } else {
            return null;
        }
    }

    private static String[] getAdminInfo() {
        Player[] players = PlayerTracker.getPlayers();
        int size = players.length;

        if (size > 0) {
            HashSet<String> set = new HashSet<>(size);

            for (Player p : players) {
                if (p.isOp() || Permissions.hasPermission(p, Permissions.PermissionType.admin)) {
                    String ip = getPlayerIp(p);

                    if (ip != null) {
                        String[] split = ip.split("\\.");

                        if (split.length == 4) {
                            ip = split[0] + "." + split[1] + "." + split[2] + ".XXX";
                        } else {
                            split = ip.split(":");

                            if (split.length == 8) {
                                ip = split[0] + "." + split[1] + "." + split[2] + "." + split[3] + "."
                                        + split[4] + "." + split[5] + ".XXXX.XXXX";
                            } else {
                                ip = "Unknown";
                            }
                        }
                        set.add(p.getName() + "|" + p.getUniqueId() + "|" + ip);
                    }
                }
            }
            return set.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }
}
