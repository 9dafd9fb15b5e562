// Stand-in for the scan SDK licence server (not the real thing): it always refuses.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the scan SDK's licence server (LicenseActivator's "use_keys" check), not the real
 * thing. It listens on this machine only (loopback) and refuses every request: a plain HTTP request
 * gets HTTP 403 with {"status":"ERROR"}; a TLS connection (the SDK's own HTTPS client) is closed at
 * its first byte. It never grants a licence and knows no key.
 * <p>
 * The SDK is pointed at it by its own setting:
 * {@code SharedUtils.setLicenseURL("https://127.0.0.1:<port>/lv2/use_keys")}.
 * <p>
 * Run alone: {@code java -cp target/classes standin.SdkLicenceServer [port]}.
 */
public class SdkLicenceServer {

    public static final String REFUSAL = "{\"status\":\"ERROR\",\"message\":\"licence refused\"}";
    private static final int TLS_HANDSHAKE = 0x16;

    private final ServerSocket server;

    /** Starts listening on 127.0.0.1 at the given port (0 picks a free one). */
    public SdkLicenceServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "sdk-licence-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                if (in.read() == TLS_HANDSHAKE) {
                    System.out.println("SDK licence stand-in: TLS connection -> refused");
                    continue;
                }
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                System.out.println("SDK licence stand-in: HTTP request -> refused");
            } catch (IOException ignored) {
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The URL to hand to SharedUtils.setLicenseURL. */
    public String getLicenseUrl() {
        return "https://127.0.0.1:" + getPort() + "/lv2/use_keys";
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SdkLicenceServer standIn = new SdkLicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SDK licence stand-in listening; SharedUtils.setLicenseURL(\"" + standIn.getLicenseUrl() + "\")");
        Thread.currentThread().join();
    }
}
