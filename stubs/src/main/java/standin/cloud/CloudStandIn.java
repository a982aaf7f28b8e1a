// Stand-in of the plugin maker's cloud service, for local testing only (answers from its input, no canned data).
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class CloudStandIn {

    public static final String SEPARATOR = ">@#&!%<;=";
    private static final String EXCEPTION = "exception";

    private final HttpServer server;
    private final double newestVersion;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final Set<String> askingServers = ConcurrentHashMap.newKeySet();
    /** "type SEP name" -> values in the order they were added, each with the identification that added it. */
    private final Map<String, List<String[]>> shared = new LinkedHashMap<>();
    /** "asker SEP type SEP name" -> how many entries of that list the asker has already been given. */
    private final Map<String, Integer> delivered = new HashMap<>();
    private final List<String[]> tickets = new ArrayList<>();

    private CloudStandIn(HttpServer server, double newestVersion) {
        this.server = server;
        this.newestVersion = newestVersion;
    }

    public static CloudStandIn start(int port, double newestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudStandIn standIn = new CloudStandIn(server, newestVersion);
        server.createContext("/cloud/", standIn::handle);
        server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 47615;
        double newest = 1.0;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": port = Integer.parseInt(args[++i]); break;
                    case "--newest-version": newest = Double.parseDouble(args[++i]); break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("usage: CloudStandIn [--port <n>] [--newest-version <number>]");
            System.exit(2);
        }
        CloudStandIn standIn = start(port, newest);
        System.out.println("Cloud stand-in listening on http://localhost:" + standIn.getPort() + "/cloud/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            exchange.getRequestBody().readAllBytes();
            reply = answer(parseQuery(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            reply = EXCEPTION;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits the raw query on '&' and '='; a first element without '=' is the identification. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        String[] pairs = rawQuery.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                if (i == 0 && !pairs[i].isEmpty()) {
                    params.put("identification", URLDecoder.decode(pairs[i], StandardCharsets.UTF_8));
                }
                continue;
            }
            params.put(URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private String answer(Map<String, String> p) {
        String id = p.get("identification"), action = p.get("action"), data = p.get("data"), value = p.get("value");
        if (id == null || id.isBlank() || action == null || data == null) {
            return EXCEPTION;
        }
        String[] fields = value == null ? new String[0] : value.split(Pattern.quote(SEPARATOR), -1);
        switch (action + ":" + data) {
            case "get:serverLimitations":
                askingServers.add(id);
                return String.valueOf(askingServers.size());
            case "get:outdatedVersionCheck":
                return String.valueOf(Double.parseDouble(p.get("version")) < newestVersion);
            case "get:userIdentification":
                return "";
            case "add:crossServerInformation":
                return addShared(id, fields);
            case "get:crossServerInformation":
                return getShared(id, fields);
            case "add:customerSupport":
                return keepTicket(id, fields);
            case "add:discordWebhooks":
                return postWebhook(fields);
            default:
                return EXCEPTION;
        }
    }

    private String addShared(String id, String[] f) {
        if (f.length < 4 || String.join("", f).matches("(?s).*[\\r\\n].*")) {
            return EXCEPTION; // values go back one per line, so a line break in one cannot be kept
        }
        Integer.parseInt(f[0].trim());
        synchronized (shared) {
            List<String[]> list = shared.computeIfAbsent(f[1] + SEPARATOR + f[2], k -> new ArrayList<>());
            for (int i = 3; i < f.length; i++) {
                list.add(new String[]{id, f[i]});
            }
        }
        return "true";
    }

    private String getShared(String id, String[] f) {
        if (f.length < 2 || f.length > 3) {
            return EXCEPTION;
        }
        Integer.parseInt(f[0].trim());
        StringBuilder out = new StringBuilder();
        synchronized (shared) {
            for (Map.Entry<String, List<String[]>> entry : shared.entrySet()) {
                String key = entry.getKey();
                if (f.length == 3 ? !key.equals(f[1] + SEPARATOR + f[2]) : !key.startsWith(f[1] + SEPARATOR)) {
                    continue;
                }
                List<String[]> list = entry.getValue();
                String cursorKey = id + SEPARATOR + key;
                for (int i = delivered.getOrDefault(cursorKey, 0); i < list.size(); i++) {
                    if (!list.get(i)[0].equals(id)) {
                        out.append(list.get(i)[1]).append('\n');
                    }
                }
                delivered.put(cursorKey, list.size());
            }
        }
        return out.length() == 0 ? "" : out.substring(0, out.length() - 1);
    }

    private String keepTicket(String id, String[] f) {
        if (f.length != 6 || f[1].isBlank() || f[4].isBlank()) {
            return "false";
        }
        int count;
        synchronized (tickets) {
            tickets.add(new String[]{id, f[0], f[1], f[2], f[3], f[4]});
            count = tickets.size();
        }
        System.out.println(("Kept customer support ticket #" + count + " from " + f[3] + " (contact " + f[1] + ", server " + id + ")")
                .replaceAll("[\\r\\n\\t]+", " "));
        return "true";
    }

    /** Fields: 3, webhook url, hex colour, server name or NULL, player name, uuid, purpose, information, show ecosystem. */
    private String postWebhook(String[] f) {
        if (f.length != 9 || !f[0].equals("3") || !(f[1].startsWith("https://") || f[1].startsWith("http://"))) {
            return "false";
        }
        String hex = f[2].startsWith("#") ? f[2].substring(1) : f[2];
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            return "false";
        }
        int color = Integer.parseInt(hex, 16);
        String serverName = f[3].equals("NULL") ? "(unnamed server)" : f[3];
        String description = f[7] + "\n\nServer: " + serverName + "\nPlayer: " + f[4] + " (" + f[5] + ")";
        String json = "{\"embeds\":[{\"title\":" + quote(cut(f[6], 256)) + ",\"description\":" + quote(cut(description, 4096))
                + ",\"color\":" + color + "}]}";
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(f[1])).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            return String.valueOf(status >= 200 && status < 300);
        } catch (IOException | IllegalArgumentException e) {
            return "false";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "false";
        }
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }
}
