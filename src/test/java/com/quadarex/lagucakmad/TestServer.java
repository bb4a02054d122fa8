package com.quadarex.lagucakmad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: /song.mp3 is audio, /page.html is HTML, /slow.mp3
 * trickles audio for up to four seconds, anything else is 404.
 */
final class TestServer {
    /**
     * Each entry holds the low eight bits of its index, so index 300 holds 44. The array is
     * static, so every constructor refills the same array.
     */
    static final byte[] SONG = new byte[40000];

    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TestServer() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();

        requests.incrementAndGet();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/song.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                out.write(SONG);
            } else if (path.equals("/page.html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // A response length of 0 makes HttpServer use chunked transfer, so the client gets
                // no Content-Length.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html></html>".getBytes());
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                // 200 chunks of 1024 bytes with 20 ms pauses give 204800 bytes over about four
                // seconds.
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }
}
