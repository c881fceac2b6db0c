/*
 * A test HTTP server that maps each request path onto a file under the given root folder,
 * answering 200 with the file's bytes or 404 with no body. It starts in the constructor and close
 * stops it at once, so a try-with-resources block frees the port before the next test binds it.
 */
package com.mellelix.dev3;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Serves a folder of guide files over HTTP on 127.0.0.1:8642 (the app's serverHost), 404 for what is missing. */
public class GuideServer implements AutoCloseable {
    public static final File STUB_GUIDE = new File("stubs/guide-server");
    private final HttpServer server;

    public GuideServer(File root) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body, so writing the empty array
            // afterwards sends nothing.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
