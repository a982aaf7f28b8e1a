package com.ixsaren.filegui.file.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class HttpUtil {

    /**
     * Milliseconds. get uses it as the timeout of the whole request.
     */
    public static final int TIMEOUT = 10_000;
    private static final String uriCharacters = "-._~:/?#[]@!$&'()*+,;=%";
    /**
     * One client is reused by every request. It sets no connect timeout, so the per-request
     * timeout is the only bound.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public static String[] get(String url) throws Exception {
        return request(url, "GET", null, TIMEOUT);
    }

    /**
     * Returns the reply's lines, none for an empty body. Data, when given, is sent as the body.
     */
    public static String[] request(String url, String method, String data, int timeoutMillis) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(toUri(url))
                .timeout(Duration.ofMillis(timeoutMillis))
                .method(method, data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(data))
                .build();
        String body = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        // Splits on "\n" or "\r\n", and split drops trailing empty lines, so "a\r\nb\n" gives
        // {"a", "b"}.
        return body.isEmpty() ? new String[0] : body.split("\r?\n");
    }

    /**
     * The host of the address, lower-cased; with withoutWww a leading "www." is dropped. Null when
     * the address has none.
     */
    public static String getDomain(String url, boolean withoutWww) {
        try {
            String host = toUri(url).getHost();

            if (host == null) {
                return null;
            }
            host = host.toLowerCase();
            return withoutWww && host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception exception) {
            // An address that cannot be parsed gives null, the same as one without a host.
            return null;
        }
    }

    /**
     * Addresses carry characters such as "|" that a URI does not allow, so those are
     * percent-encoded, as is a "%" that starts no escape; what is already encoded stays.
     */
    private static URI toUri(String url) {
        StringBuilder builder = new StringBuilder(url.length());

        // Works on UTF-8 bytes, so a non-ASCII character becomes one escape per byte: "é" becomes
        // "%C3%A9".
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);

            // The c < 128 test keeps bytes of multi-byte characters from passing as Latin-1
            // letters. "|" is not in the list, so it becomes "%7C".
            if (c < 128 && (Character.isLetterOrDigit(c) || uriCharacters.indexOf(c) >= 0)) {
                builder.append(c);
            } else {
                builder.append(String.format("%%%02X", b & 0xFF));
            }
        }
        // Every "%" was kept in the first pass. Here one that starts no two-digit escape is
        // encoded: "50%" becomes "50%25" and "%zz" becomes "%25zz", while "%7C" stays.
        return URI.create(builder.toString().replaceAll("%(?![0-9A-Fa-f]{2})", "%25"));
    }

}
