// Stand-in for the league schedule server (https://league-schedule.example/api/schedule), which
// can't be had here. It answers GET /api/schedule on 127.0.0.1 with the body of the schedule file
// it is given, read afresh on each request (200), and 404 for any other path.
// By hand: java stubs/ScheduleServer.java schedule.json 8089
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ScheduleServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("schedule stub on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(Path scheduleFile, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean schedule = "GET".equals(exchange.getRequestMethod())
                    && "/api/schedule".equals(exchange.getRequestURI().getPath());
            byte[] body = schedule ? Files.readAllBytes(scheduleFile) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(schedule ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
