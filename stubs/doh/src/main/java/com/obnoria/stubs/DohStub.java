package com.obnoria.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for a public DNS-over-HTTPS resolver, which can't be had here. It answers JSON DNS
 * queries ({@code GET <any path>?name=<name>&type=A}) over HTTPS from a hosts file (lines of
 * {@code <IPv4 address> <name>...}, {@code #} comments), with Status 3 for a name it does not hold.
 *
 * <p>Usage: {@code java -jar doh-stub.jar <port> <keystore.p12> <store password> <hosts file>}
 */
public final class DohStub {
    private DohStub() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: doh-stub <port> <keystore.p12> <store password> <hosts file>");
            System.exit(2);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            store.load(in, args[2].toCharArray());
        }
        HttpsServer server = start(Integer.parseInt(args[0]), tls(store, args[2].toCharArray()), hosts(Files.readAllLines(Paths.get(args[3]))));
        System.out.println("DNS-over-HTTPS stand-in on https://127.0.0.1:" + server.getAddress().getPort() + "/dns-query");
    }

    /** A server context for the key pair in [store]. */
    public static SSLContext tls(KeyStore store, char[] password) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Names (lower case) to their addresses, read from hosts-file lines. */
    public static Map<String, List<String>> hosts(List<String> lines) {
        Map<String, List<String>> zone = new HashMap<>();
        for (String line : lines) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                zone.computeIfAbsent(words[i].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(words[0]);
            }
        }
        return zone;
    }

    /** Serves [zone] on 127.0.0.1:[port] (0 picks a free port) until the server is stopped. */
    public static HttpsServer start(int port, SSLContext tls, Map<String, List<String>> zone) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String name = query.getOrDefault("name", "").toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
            // Any type but A, even the numeric 1, gets Status 3 here, unlike public resolvers,
            // which answer other types and numeric ones.
            List<String> found = "A".equalsIgnoreCase(query.getOrDefault("type", "A")) ? zone.get(name) : null;
            StringBuilder body = new StringBuilder("{\"Status\":").append(found == null ? 3 : 0)
                .append(",\"Question\":[{\"name\":\"").append(name).append("\",\"type\":1}]");
            if (found != null) {
                body.append(",\"Answer\":[");
                for (int i = 0; i < found.size(); i++) {
                    body.append(i > 0 ? "," : "").append("{\"name\":\"").append(name)
                        .append("\",\"type\":1,\"TTL\":60,\"data\":\"").append(found.get(i)).append("\"}");
                }
                body.append("]");
            }
            byte[] bytes = body.append("}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/dns-json");
            exchange.sendResponseHeaders(name.isEmpty() ? 400 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
