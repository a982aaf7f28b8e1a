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
        // Passes false, so each settings file that already existed is queued with
        // ModificationNotifier.
        reload(false);
        CloudState.initialize();
        // Runs after the reload, which may have just queued configurations.
        ModificationNotifier.clearPending();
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
