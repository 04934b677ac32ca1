/*
 * Runs a JDK HttpServer on the loopback address so tests can fetch playlists over real HTTP. Each
 * serve call registers a fixed handler for one path, and url builds the address that the code
 * under test is given. close stops the server when a try-with-resources block ends.
 */
package com.torvevio.mahraganat.komtyndrii;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** A small HTTP server on 127.0.0.1 (a free port) that serves fixed answers to the tests. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back later; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Answers GET path with the given status, content type and body. */
    LocalServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpExchange that no body follows; 0 would instead mean a
            // chunked body of unknown size.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LocalServer serve(String path, int status, String contentType, String body) {
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers GET path with 200 and the first half of body, and the rest once release opens. */
    LocalServer serveInHalves(String path, String contentType, byte[] body, CountDownLatch release) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // With no executor set, handlers run on the server's own thread, so while this
                // waits no other request to this server is answered.
                release.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored, and the stream closes after only half of the
                // declared length has been sent.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    /** http://127.0.0.1:port + path */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
