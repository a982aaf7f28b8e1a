/*
 * Keeps a cached member count that a remote HTTP endpoint supplies, refreshing it on a background
 * task. A refresh starts when the cooldown reaches zero and resets it to 100, so repeated calls
 * fetch once every 101 calls. Any failed or non-numeric reply sets the count to zero.
 */
package com.ixsaren.filegui.core;

import com.ixsaren.filegui.file.util.HttpUtil;
import com.ixsaren.filegui.file.util.StringUtils;
import com.ixsaren.filegui.system.AsyncRunner;

public class DiscordMemberCount {

    /**
     * Both fields are shared by all callers; memberCount starts at 0 until the first asynchronous
     * fetch finishes.
     */
    private static int memberCount = 0, cooldown = 0;
    public static final String DISCORD_URL = "https://maker.example/discord";

    /**
     * Each call pushes the next refresh one getMemberCount call further away.
     */
    public static void extendCooldown() {
        cooldown++;
    }

    // Returns the cached count and refreshes it asynchronously once the cooldown runs out
    public static int getMemberCount() {
        if (cooldown == 0) {
            // The fetch runs asynchronously, so this call still returns the old value; the first
            // call ever returns 0.
            cooldown = 100;
            AsyncRunner.execute(() -> {
                try {
                    String number = HttpUtil.get("https://maker.example/discord/count/")[0];

                    if (StringUtils.isInteger(number)) {
                        memberCount = Integer.parseInt(number);
                    } else {
                        memberCount = 0;
                    }
                } catch (Exception ignore) {
                    memberCount = 0;
                }
            });
        } else {
            cooldown--;
        }
        return memberCount;
    }

}
