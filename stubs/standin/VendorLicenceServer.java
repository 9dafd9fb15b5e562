// Stand-in for the vendor registration and licence server (not the real thing): it always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for the vendor's registration and licence server, not the real thing. The real server
 * can't be had. This one listens on this machine only (loopback) and refuses every request: each
 * answer is HTTP 200 with the body "NOTLICENSED", the refusal the app's licence code reads. It
 * never grants a licence and knows no key.
 * <p>
 * The app is pointed at it by a setting: the server address and port entered on the registration
 * screen (prefs "server_string" and "server_port"), e.g. 127.0.0.1 and the port printed at start.
 * <p>
 * Run alone: {@code java -cp target/classes standin.VendorLicenceServer [port]}.
 */
public class VendorLicenceServer {

    public static final String REFUSAL = "NOTLICENSED";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts listening on 127.0.0.1 at the given port (0 picks a free one).
     */
    public VendorLicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("licence stand-in: " + line + " -> " + REFUSAL);
        byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Every request received so far, as "METHOD uri [body]".
     */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VendorLicenceServer standIn = new VendorLicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence stand-in listening on 127.0.0.1:" + standIn.getPort());
    }
}
