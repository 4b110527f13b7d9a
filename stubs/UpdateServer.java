// Stand-in for the base update server (update-server.example), which can't be had here.
// Serves the files of a folder by the request's path, on loopback; the MIDlet reaches it
// when the emulator runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Start: java stubs/UpdateServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // through a proxy setting the request names the whole URL: serve by its path
            File file = new File(folder, exchange.getRequestURI().getPath());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + file);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server stand-in on 127.0.0.1:" + port + ", serving " + folder);
    }
}
