package com.ixsaren.filegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsaren.filegui.file.util.TextUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.cloud.CloudStandIn;

/**
 * The cloud jobs through the cloud stand-in; the test itself plays a second server named "lobby"
 * too, on port 25566.
 */
class CloudJobsTest {

    /**
     * Joins the fields of a cross-server value. The plugin splits on this same string.
     */
    static final String SEPARATOR = ">@#&!%<;=";
    static final String SETTINGS = "plugins/FileGUI/settings.yml";
    static CloudStandIn cloud;
    static TestServer server;
    static HttpServer receiver;
    static Connection database;
    static final List<String> webhooks = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("filegui.cloudUrl")).getPort(), 2.0);
        // The second server asked for its limits first.
        assertEquals("1", ask("GET", "serverLimitations", "25566"));

        // Port 0 takes a free port. The real port is written into webhook_url below.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/hook", exchange -> {
            webhooks.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();

        database = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/filegui", "filegui", "filegui");
        database.createStatement().executeUpdate("DROP TABLE IF EXISTS file_gui");
        // server_name lobby matches the second server's name, so configuration passes between the
        // two.
        server = TestServer.start(25565, true, SETTINGS, "server_name: lobby\nDiscord:\n  webhook_url: http://localhost:"
                + receiver.getAddress().getPort() + "/hook\n", "plugins/FileGUI/sql.yml", SqlSyncTest.SETTINGS);
    }

    @AfterAll
    static void stop() {
        server.server.stop();
        receiver.stop(0);
        cloud.stop();
    }

    // A request of the second server.
    static String ask(String method, String data, String value) throws Exception {
        String url = System.getProperty("filegui.cloudUrl") + "?identification=%7C25566&action=" + (method.equals("GET") ? "get" : "add")
                + "&data=" + data + "&version=1.0&value=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void limitNoticeShowsAtAnEligiblePlayersJoin() throws Exception {
        SqlSyncTest.await(() -> ask("GET", "serverLimitations", "25566").equals("2"));
        Thread.sleep(500);
        server.run("join guest");
        server.run("join owner op");
        // The prefix and the limit message arrive as separate lines.
        server.await("[to owner] [FileGUI] ");
        server.await("[to owner] You have reached your Maximum Server Limit.");
        // The guest has no op, so no limit line may reach it.
        assertFalse(server.server.output().stream().anyMatch(line -> line.startsWith("[to guest]") && line.contains("Limit")));
    }

    @Test
    void customerSupportSendsTheTicketAndShowsTheAnswer() {
        // Both awaits search only output after this index.
        int start = server.server.output().size();
        server.run("filegui customer-support Steve#1234 the menu does not open");
        server.await(start, "Thanks for reporting Steve, we will get back to you if needed.");
        // A two-digit discriminator fails the four-digit rule of parseDiscordTag.
        server.run("filegui customer-support Steve#12 the menu does not open");
        server.await(start, "The Discord tag you provided is incorrect");
    }

    @Test
    void settingsPassBetweenServersOfTheSameName() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Polled until server_name arrives. Answers are Base64 lines, with empty lines skipped,
        // and they are gathered across polls.
        SqlSyncTest.await(() -> {
            Arrays.stream(ask("GET", "crossServerInformation", "25566" + SEPARATOR + "configuration" + SEPARATOR + "lobby").split("\n"))
                    .filter(line -> !line.isEmpty()).map(TextUtil::decode).forEach(received::add);
            return received.contains(SETTINGS + SEPARATOR + "server_name" + SEPARATOR + "lobby");
        });
        // Checked only after server_name arrived, so the plugin has already sent its settings.
        assertTrue(received.contains(SETTINGS + SEPARATOR + "debug_mode" + SEPARATOR + "false"), received.toString());

        // A pushed value is sent Base64 encoded and must end up written into this server's
        // settings file.
        assertEquals("true", ask("POST", "crossServerInformation", "25566" + SEPARATOR + "configuration" + SEPARATOR + "lobby" + SEPARATOR
                + TextUtil.encode(SETTINGS + SEPARATOR + "hide_files_that_contain" + SEPARATOR + "fromLobby")));
        server.awaitFile(SETTINGS, text -> text.contains("hide_files_that_contain: fromLobby"));
    }

    @Test
    void menuActionsReachTheWebhook() throws Exception {
        // Waits until the plugin has created its table in the emptied database.
        SqlSyncTest.awaitTable(database);
        new File("hooked").mkdirs();
        server.run("join hooker op");
        // The limit notice closes the menu 10 ticks after a join.
        Thread.sleep(500);
        // Opened after the notice's close, so the notice does not shut this menu.
        server.run("chat hooker /filegui modify hooked");
        List<String> menu = server.awaitMenu("hooker", "x Create Folder");
        server.click("hooker", menu, "Create Folder", "left");
        server.run("chat hooker made");
        SqlSyncTest.await(() -> !webhooks.isEmpty());
        // The webhook body must name the action and the created path.
        assertTrue(webhooks.stream().anyMatch(body -> body.contains("Creation") && body.contains("hooked/made")), webhooks.toString());
    }

}
