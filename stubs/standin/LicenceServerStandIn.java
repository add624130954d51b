/*
 * STAND-IN for the licence server, which cannot be had: it listens on this machine only, keeps
 * the last request it got and always refuses the activation (HTTP 403). It makes no key.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStandIn implements AutoCloseable {
    private final HttpServer server;
    public volatile String lastPath;
    public volatile String lastContentType;
    public volatile String lastBody;

    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"error\":\"activation refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    /** The address to give the app as its licence URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/transponder";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
