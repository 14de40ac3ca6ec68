/*
 * Serves files held in memory over HTTP on loopback for the app's update requests. The constructor
 * binds a free port, starts serving and points AppConfig.updateUrl at it, so it must run before
 * the code reads that URL. Tests fill files (with put, or with zip for archives), advance the
 * looper with waitFor, and call stop at the end.
 */
package com.alvinex.aslclq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.common.config.AppConfig;

/** The update server for tests: files kept in memory, served on 127.0.0.1; a missing file is a 404. */
class UpdateServer {
    /**
     * Keyed by the URL path without its leading slash: "/a/b.zip" looks up "a/b.zip". The map is
     * concurrent because the server's own thread reads it while the test writes.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    UpdateServer() throws IOException {
        // Port 0 lets the OS pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is used, so a query string is ignored, and a request for "/" looks up
            // the empty name.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // The trailing slash lets the app append a file name straight onto the URL.
        AppConfig.updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void put(String name, String text) {
        files.put(name, text.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content: zip("a.txt","x","b.txt","y") gives two
            // entries. An odd count throws when it reads the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the main looper (its clock 100 ms a step) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 steps of 100 ms, which is 150 s of looper time plus at least 15 s of real
        // sleep. The condition is checked after each step, and the test fails if it never holds.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
