package com.ixsaren.filegui.core.network;

import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.core.Messenger;
import com.ixsaren.filegui.file.util.TextUtil;
import com.ixsaren.filegui.system.Permissions;

import org.bukkit.entity.Player;

public class UpdateNotifier {

    /**
     * Tells the admin players and the console where the update is downloaded with this token.
     */
    public static void notifyUpdate(String token) {
        // The stored address is Base64 and the token is appended to it with nothing between, so
        // the decoded address must end where the token belongs.
        String message = "An update is available: " + TextUtil.decode(CloudState.downloadUrl) + token;

        for (Player player : Permissions.getAdminPlayers()) {
            player.sendMessage(Messenger.withPrefix(message));
        }
        Messenger.log(message);
    }

}
