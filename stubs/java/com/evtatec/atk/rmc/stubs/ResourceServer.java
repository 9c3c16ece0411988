package com.evtatec.atk.rmc.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the resource server: plain static files (stubs/server) served over HTTP on this
 * machine, at the address that rmc_server names. It uses the JDK's own HTTP server.
 * By hand: java stubs/java/com/evtatec/atk/rmc/stubs/ResourceServer.java stubs/server
 */
public final class ResourceServer {

    public static final int PORT = 8080;

    private static HttpServer sServer;
    private static volatile Path sRoot;

    private ResourceServer() {
    }

    /** Serves the files under root, starting the server on the first call. */
    public static synchronized void serve(Path root) throws IOException {
        sRoot = root.toAbsolutePath().normalize();
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            sServer.createContext("/", exchange -> {
                final Path file = sRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(sRoot) && Files.isRegularFile(file)) {
                    final byte[] body = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            sServer.start();
        }
    }

    public static void main(String[] args) throws IOException {
        serve(Paths.get(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("Serving " + sRoot + " on http://localhost:" + PORT + "/");
    }
}
