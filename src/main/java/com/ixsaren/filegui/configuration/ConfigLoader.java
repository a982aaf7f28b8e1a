package com.ixsaren.filegui.configuration;

import com.ixsaren.filegui.core.cloud.ModificationNotifier;
import com.ixsaren.filegui.cloud.CloudState;
import com.ixsaren.filegui.explorer.FileExplorer;
import com.ixsaren.filegui.menu.FileChecker;

public class ConfigLoader {

    public static void reload(boolean local) {
        ConfigOptions.reload(local);
        MessageCache.reload(local);
        SqlSettings.reload(local);
    }

    public static void loadAll() {
        FileExplorer.closeAll();
        // Drops what an earlier load queued and the cached server name, so the files are sent as
        // they are now, under the name they now give.
        ModificationNotifier.reset();
        // Passes false, so each settings file that already existed is queued with
        // ModificationNotifier.
        reload(false);
        CloudState.initialize();
    }

    public static void unloadAll() {
        CloudState.clearCaches();
        FileExplorer.closeAll();
        ConfigOptions.clearCaches();
        MessageCache.clearCache();
        SqlSettings.clearCaches();
        ModificationNotifier.clearPending();
        FileChecker.closeAll();
    }

}
