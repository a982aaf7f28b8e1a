package com.ixsaren.filegui.system;

import com.ixsaren.filegui.file.util.StringUtils;

import org.bukkit.Bukkit;

/**
 * Facts of the server and of the marketplace copy. The marketplace values are placeholders that a
 * marketplace fills when the plugin is downloaded there.
 */
public class Platform {

    /**
     * An unfilled placeholder keeps its literal text. Then isBuiltByBit and isPolymart are false
     * and getSecondaryId gives 0.
     */
    private static final String builtByBit = "%%__BUILTBYBIT__%%",
            polymart = "%%__POLYMART__%%",
            license = "%%__LICENSE__%%",
            nonce = "%%__NONCE__%%";
    private static final String siteUrl = "https://fgui.example/minecraft/cloud/verification/?id=&nonce=";

    public static String getServerIp() {
        return Bukkit.getIp();
    }

    public static int getServerPort() {
        return Bukkit.getPort();
    }

    public static boolean isOnlineMode() {
        return Bukkit.getOnlineMode();
    }

    // The cloud is used only by servers in online mode.
    public static boolean isCloudEnabled() {
        return isOnlineMode();
    }

    public static boolean isCloudDisabled() {
        return !isCloudEnabled();
    }

    /**
     * Reads the id shared in LicenseVerifier.userId, which storeUserId sets.
     */
    public static int getPrimaryId() {
        return LicenseVerifier.userId;
    }

    public static void storeUserId(int id) {
        LicenseVerifier.userId = id;
    }

    /**
     * The download's nonce, 0 while no marketplace filled it.
     */
    public static int getSecondaryId() {
        // The literal placeholder is not an integer, so an unfilled nonce gives 0 rather than an
        // exception.
        return StringUtils.isInteger(nonce) ? Integer.parseInt(nonce) : 0;
    }

    public static String formatId(int id) {
        return String.valueOf(id);
    }

    /**
     * With alwaysName, a copy from no known marketplace is named as the default one; otherwise it
     * gives null.
     */
    public static String getPlatformName(boolean alwaysName) {
        // BuiltByBit is tested before Polymart, so a copy with both filled is named BuiltByBit.
        if (isBuiltByBit()) {
            return "BuiltByBit";
        } else if (isPolymart()) {
            return "Polymart";
        } else if (alwaysName || LicenseVerifier.enabled) {
            return "SpigotMC";
        }
        return null;
    }

    public static boolean isBuiltByBit() {
        // Only "true", in any case, counts. Any other filled value reads as false.
        return Boolean.parseBoolean(builtByBit);
    }

    public static boolean isPolymart() {
        return polymart.equals("1");
    }

    public static String getLicense() {
        return license;
    }

    public static String getNonce() {
        return nonce;
    }

    public static String getSiteUrl() {
        return siteUrl;
    }

    // A server that gives no port cannot be told apart from others.
    public static boolean isUnsupportedServer() {
        // Bukkit's port must be positive for the server to count as supported.
        return getServerPort() <= 0;
    }

    // Offline-mode servers are kept from the cloud.
    public static boolean isRestrictedServer() {
        return !isOnlineMode();
    }

    public static boolean isIncompatiblePlatform() {
        // Incompatible means no marketplace placeholder is filled and LicenseVerifier.enabled is
        // false.
        return getPlatformName(false) == null;
    }

}
