/*
 * Stand-in for the app's update server, on this machine. Over HTTPS on localhost, with the key
 * that the build makes for this machine in target/update.p12, it serves the update manifest JSON
 * file given at start at /update.json and the APK file given at start at /update.apk. Each request
 * reads the file again; a missing file answers 404.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    public UpdateServer(int port, File json, File apk) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/update.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/update.json", e -> send(e, json, "application/json"));
        server.createContext("/update.apk", e -> send(e, apk, "application/vnd.android.package-archive"));
        server.start();
    }

    private static void send(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, manifest JSON file, APK file. */
    public static void main(String[] args) throws Exception {
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("update server on https://localhost:" + args[0] + "/update.json");
    }
}
