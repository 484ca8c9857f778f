// Stand-in for the servers MOL-LIVE names and that can't be had here: the playlist server
// (channels.example), the update server (updates.example) and the stream host (stream.example).
// Serves the files of stubs/data over http on 127.0.0.1:80 and https on 127.0.0.1:443; its
// certificate is made with keytool when it starts (target/stub.p12, which the app's JVM trusts).
// Run from the project folder: java stubs/StubServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Path DATA = Path.of("stubs", "data").toAbsolutePath().normalize();
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File keyStoreFile = new File("target/stub.p12");
        keyStoreFile.getParentFile().mkdirs();
        keyStoreFile.delete();
        int made = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-dname", "CN=stub", "-validity", "30",
                "-ext", "SAN=dns:channels.example,dns:updates.example,dns:stream.example")
                .inheritIO().start().waitFor();
        if (made != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) { keyStore.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::serve);
            server.start();
        }
        System.out.println("stub server: serving " + DATA + " on 127.0.0.1:80 and :443");
    }

    static void serve(HttpExchange exchange) throws java.io.IOException {
        Path file = DATA.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
        exchange.close();
    }
}
