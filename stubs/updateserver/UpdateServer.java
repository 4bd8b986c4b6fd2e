/*
 * Stand-in for the app's update server, which can't be had here: not the real server. It serves the
 * files of one folder over HTTP on a loopback port, by the last part of the requested path. The app's
 * URLs stay as they are: start the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
 * and http://any.host/jqmq/update.html is answered with the folder's update.html.
 * Run: java -cp target/classes updateserver.UpdateServer FOLDER PORT
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
