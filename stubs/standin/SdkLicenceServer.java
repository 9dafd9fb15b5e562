package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the scan SDK's licence server (LicenseActivator's "use_keys" check), not the real
 * thing. It listens on this machine only (loopback) and refuses every request with HTTP 403 and
 * {"status":"ERROR"}; it never grants a licence and knows no key. It speaks plain HTTP, so the
 * SDK's HTTPS client fails its handshake there, which the SDK counts as a refusal too.
 * <p>
 * The SDK is pointed at it by its own setting:
 * {@code SharedUtils.setLicenseURL("https://127.0.0.1:<port>/lv2/use_keys")}.
 * <p>
 * Run alone: {@code java -cp target/classes standin.SdkLicenceServer [port]}.
 */
public class SdkLicenceServer {

    public static final String REFUSAL = "{\"status\":\"ERROR\",\"message\":\"licence refused\"}";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public SdkLicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        requests.incrementAndGet();
        System.out.println("SDK licence stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> refused");
        byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to hand to SharedUtils.setLicenseURL. */
    public String getLicenseUrl() {
        return "https://127.0.0.1:" + getPort() + "/lv2/use_keys";
    }

    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SdkLicenceServer standIn = new SdkLicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SDK licence stand-in listening; SharedUtils.setLicenseURL(\"" + standIn.getLicenseUrl() + "\")");
    }
}
