// Stand-in for the servers the app names and that cannot be had here: the app's own
// (apps.elevation.example, apps.trainer.example, auth.example) and the sport sites. One small
// HTTP server does their work from what it is sent. It listens on port 80 (the app's URLs have
// none) of the address that apps.elevation.example resolves to: run the JVM with
// -Djdk.net.hosts.file pointing those names at this machine. Start it by hand as the README shows.
package com.lanmelix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {
    private static HttpServer server;

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            InetAddress address = InetAddress.getByName("apps.elevation.example");
            int port = Integer.getInteger("stub.port", 80);
            server = HttpServer.create(new InetSocketAddress(address, port), 50);
            WebSites.register(server);
            SportSites.register(server);
            server.start();
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers the exchange with this status and body (no body for an empty one). */
    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stub server on " + server.getAddress());
    }
}
