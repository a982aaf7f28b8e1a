package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsaren.filegui.system.Scheduler;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void enablesWritesItsSettingsAndAnswersItsCommand() throws Exception {
        // Starting empties the working folder first, so the files read below can only have been
        // written by the plugin as it enabled.
        TestServer server = TestServer.start(25565, true);

        assertTrue(TestServer.read("plugins/FileGUI/settings.yml").contains("enable_permissions: true"));
        assertTrue(TestServer.read("plugins/FileGUI/messages.yml").contains("no_permission"));
        assertTrue(TestServer.read("plugins/FileGUI/sql.yml").contains("enabled: false"));

        List<String> help = server.run("filegui");
        assertTrue(help.stream().anyMatch(line -> line.startsWith("FileGUI [(Version: Phase 1.0)")), help.toString());
        assertTrue(help.contains("/filegui reload/rl"), help.toString());
        // The stand-in offers the region schedulers, as region-threaded servers do.
        assertTrue(Scheduler.regionSchedulerAvailable);

        // Stopping disables the plugin but leaves its data folder on disk.
        server.server.stop();
        assertFalse(Register.isPluginEnabled());
        assertTrue(new File("plugins/FileGUI").isDirectory());
    }

}
