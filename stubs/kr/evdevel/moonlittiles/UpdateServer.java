package kr.evdevel.moonlittiles;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the maker's update server, for the tests only: serves the files of one folder
 * (release.json and the release file) over HTTP on loopback at a free port, with Content-Length,
 * and 404 for anything else.
 */
final class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    UpdateServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }
}
