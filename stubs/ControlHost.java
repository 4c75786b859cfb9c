/*
 * Stand-in for the control host media-control.example (remote config, channel list, launch ad
 * media, update, usage, live lines), a server this machine lacks. It serves the files of a folder
 * over HTTPS on port 443 with ETags, records POSTs, and refuses the device ids listed in the
 * folder's "blocked" file with 403. The test JVMs reach it through the hosts file and trust store
 * that build-android.sh makes.
 */
package com.ralsatix.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControlHost implements AutoCloseable {
    public record Request(String method, String path, String device, String body, int status) {
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Path site;
    private final HttpsServer server;

    public ControlHost(Path site) throws Exception {
        this.site = site.toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/tls/host.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Path blocked = site.resolve("blocked");
        Path file = site.resolve(path.substring(1)).normalize();
        byte[] answer = null;
        int status;
        if (device != null && Files.isRegularFile(blocked) && Files.readAllLines(blocked).contains(device)) {
            status = 403;
        } else if (method.equals("POST")) {
            status = 204;
        } else if (!file.startsWith(site) || !Files.isRegularFile(file)) {
            status = 404;
        } else {
            answer = Files.readAllBytes(file);
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(answer)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
        }
        requests.add(new Request(method, path, device, body, status));
        System.out.println("control host: " + method + " " + path + " " + status + " device=" + device
                + (body.isEmpty() ? "" : " " + body));
        exchange.sendResponseHeaders(status, status == 200 ? answer.length : -1);
        if (status == 200) exchange.getResponseBody().write(answer);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
