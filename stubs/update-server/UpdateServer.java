/*
 * Stand-in for the update server at downloads.example: an HTTPS server that serves the files of a
 * folder by their paths, with 404 for anything that is not a file there. Make its stores with
 * make-stores.sh, then run, as root for port 443:
 *   java --source 17 stubs/update-server/UpdateServer.java FOLDER STORES-DIR [PORT]
 * With FOLDER/programs/.SeltalorAndroid.json in place it answers the app's metadata request.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  public static void main(final String[] args) throws Exception {
    final Path root = Paths.get(args[0]).toAbsolutePath().normalize();
    final char[] password = "seltalor".toCharArray();
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(Paths.get(args[1], "server.p12").toFile())) {
      keys.load(input, password);
    }
    final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, password);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    final int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
    final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      final boolean found = file.startsWith(root) && Files.isRegularFile(file);
      final byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    System.out.println("Serving " + root + " on https://downloads.example:" + port + "/");
  }
}
