package com.meltenia.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A server on 127.0.0.1 that answers every request with one fixed status and JSON body, for the
 * answers the stand-in never gives; while open, the app's API host is routed to it.
 */
final class FakeApi implements AutoCloseable {
    final HttpServer server;

    FakeApi(int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        AppHarness.route(server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
        AppHarness.route(AppHarness.server.port());
    }
}
