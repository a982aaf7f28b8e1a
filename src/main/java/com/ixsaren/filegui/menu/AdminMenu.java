/*
 * Fills a player's inventory menu with admin-only promotional items and handles clicks on them by
 * messaging the player a link. populateAdminItems adds one item for each entry in productNames
 * whose plugin is not installed, then always adds a support item whose lore and stack size depend
 * on the Discord member count. handleProductClick matches a clicked item's plain name against the
 * support name and the same productNames entries, so display names and click handling stay linked
 * through that shared array.
 */
package com.ixsaren.filegui.menu;

import com.ixsaren.filegui.core.DiscordMemberCount;
import com.ixsaren.filegui.system.Permissions;
import com.ixsaren.filegui.system.Permissions.PermissionType;
import com.ixsaren.filegui.system.Platform;
import com.ixsaren.filegui.utils.server.InventoryItems;
import com.ixsaren.filegui.utils.server.PluginUtils;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class AdminMenu {

    /**
     * Order matters: index 0, 1 and 2 are each used both to derive the plugin name checked in
     * populateAdminItems and to match clicks in handleProductClick.
     */
    private static final String[] productNames = {
            "Spartan AntiCheat",
            "Ultimate Stats",
            "Anti Alt Account"
    };

    /**
     * Does nothing unless the player has the admin permission. One lore list is reused for every
     * item, so each item clears it before adding its own lines.
     */
    static void populateAdminItems(Player player, Inventory inventory) {
        if (Permissions.hasPermission(player, PermissionType.admin)) {
            ArrayList<String> array = new ArrayList<>(8);

            // Plugin names are derived from the display names: the first word of entry 1 plus
            // "Statistics", and entry 2 with spaces removed, so a name "A B C" becomes "ABC".
            boolean ultimateStats = PluginUtils.isPluginInstalled(productNames[1].split(" ")[0] + "Statistics"),
                    antiAltAccount = PluginUtils.isPluginInstalled(productNames[2].replace(" ", ""));

            // Only the first word of entry 0 is checked as the plugin name.
            if (!PluginUtils.isPluginInstalled(productNames[0].split(" ")[0])) {
                ItemStack itemStack = new ItemStack(Material.COMPASS);
                // The unsafe variant is needed because these items cannot normally hold this
                // enchantment; it only adds the enchanted glint.
                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                array.add("§cONLY ADMINS SEE THIS");
                array.add("");
                array.add("§7Get the Spartan anti-cheat to protect");
                array.add("§7your server and players from hackers.");
                array.add("");
                array.add("§aClick to enable this feature");
                InventoryItems.addItem(inventory, "§3" + productNames[0], array, itemStack, -1);
            }

            if (!ultimateStats) {
                // Older server versions only know the legacy material name
                ItemStack itemStack = new ItemStack(FileChecker.modernMaterials ? Material.ENCHANTING_TABLE : Material.getMaterial("ENCHANTMENT_TABLE"));
                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                // Without this clear, the previous item's lore lines would remain at the top of
                // this item's lore.
                array.clear();
                array.add("§cONLY ADMINS SEE THIS");
                array.add("");
                array.add("§7Get Ultimate Stats to offer");
                array.add("§7statistics to your players and");
                array.add("§7give them something to run for.");
                array.add("");
                array.add("§aClick to enable this feature");
                InventoryItems.addItem(inventory, "§3" + productNames[1], array, itemStack, -1);
            }

            if (!antiAltAccount) {
                // Material.getMaterial returns null for a name the server does not know, so the
                // legacy name must exist on older servers.
                ItemStack itemStack = new ItemStack(FileChecker.modernMaterials ? Material.IRON_BARS : Material.getMaterial("IRON_BARDING"));
                itemStack.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
                array.clear();
                array.add("§cONLY ADMINS SEE THIS");
                array.add("");
                array.add("§7Get Anti Alt Account to prevent");
                array.add("§7thousands of hackers banned globally");
                array.add("§7from evading their punishments.");
                array.add("");
                array.add("§aClick to enable this feature");
                InventoryItems.addItem(inventory, "§3" + productNames[2], array, itemStack, -1);
            }

            // The support item is added for admins whatever plugins are installed.
            array.clear();
            array.add("§cONLY ADMINS SEE THIS");
            array.add("");
            array.add("§7Get support for your purchases");
            array.add("§7via the official Discord server.");
            array.add("");

            int discordMemberCount = DiscordMemberCount.getMemberCount();
            // Only a positive count is shown; zero or a negative value uses the generic line. A
            // count of 1 gives "join 1 online Discord member".
            if (discordMemberCount > 0) {
                array.add("§7Click this item to §ajoin " + discordMemberCount + " online Discord " + (discordMemberCount == 1 ? "member" : "members") + "§7.");
            } else {
                array.add("§7Click this item to §ajoin the Discord server§7.");
            }

            // The stack amount is clamped between 1 and FileChecker.maxStackSize, so a count of 0
            // gives 1 emerald and a count of 300 gives 64 if the maximum is 64.
            ItemStack supportItem = new ItemStack(Material.EMERALD, Math.max(Math.min(discordMemberCount, FileChecker.maxStackSize), 1));
            supportItem.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
            InventoryItems.addItem(inventory, "§aLive Customer Support", array, supportItem, -1);
        }
    }

    /**
     * Returns true when the name matches the support item or a product entry. itemName is compared without the
     * colour prefixes added in populateAdminItems, so callers must pass the plain name.
     */
    public static boolean handleProductClick(Player player, String itemName) {
        // The support item closes the inventory before sending its message, while the product
        // branches below send first and close afterwards.
        String name = "Live Customer Support";
        if (itemName.equals(name)) {
            player.closeInventory();
            player.sendMessage("");
            player.sendMessage("§6Discord Invite URL§8: §e§nhttps://support-invite.example/discord");
            player.sendMessage("");
            return true;
        } else {
            name = productNames[0];
            if (itemName.equals(name)) {
                player.sendMessage("");

                // The link depends on which marketplace Platform reports, with the last branch as
                // the default when neither check is true.
                if (Platform.isBuiltByBit()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://builtbybit.com/resources/11196/");
                } else if (Platform.isPolymart()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://polymart.org/resource/350/");
                } else {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://www.spigotmc.org/resources/25638/");
                }

                player.sendMessage("");
                player.closeInventory();
                return true;
            }

            name = productNames[1];
            if (itemName.equals(name)) {
                player.sendMessage("");

                if (Platform.isBuiltByBit()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://builtbybit.com/resources/12576/");
                } else if (Platform.isPolymart()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://polymart.org/resource/982/");
                } else {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://www.spigotmc.org/resources/60868/");
                }

                player.sendMessage("");
                player.closeInventory();
                return true;
            }

            name = productNames[2];
            if (itemName.equals(name)) {
                player.sendMessage("");

                if (Platform.isBuiltByBit()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://builtbybit.com/resources/20142/");
                } else if (Platform.isPolymart()) {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://polymart.org/resource/1096/");
                } else {
                    player.sendMessage("§6" + name + "§8: §e§nhttps://www.spigotmc.org/resources/73105/");
                }

                player.sendMessage("");
                player.closeInventory();
                return true;
            }
        }
        // False lets the caller treat the click as an ordinary menu item rather than an admin
        // entry.
        return false;
    }

}
