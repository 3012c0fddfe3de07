package kr.co.dorlavo.munseo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the app's update server: a static HTTP server on 127.0.0.1 for one folder that
 * holds version.json and the package it names. It answers GET <base>/munseo/version.json with
 * the folder's version.json and GET <base>/files/NAME with the folder's file NAME, each with its
 * length; anything else is 404. Files are read per request, so a test may rewrite them.
 *
 * Command line: java stubs/src/kr/co/dorlavo/munseo/stubs/UpdateServer.java PORT FOLDER
 * (port 0 picks a free one); it prints the port it listens on. Tests call start(folder, 0).
 */
public final class UpdateServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[1]), Integer.parseInt(args[0]));
        System.out.println(server.getAddress().getPort());
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.equals("/munseo/version.json") ? "version.json"
                : path.startsWith("/files/") ? path.substring("/files/".length()) : null;
        Path file = name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")
                ? null : folder.resolve(name);
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET") || file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
