package ruleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the accessibility rule server (not in this repo): a small HTTP server on this machine's loopback
 * address that answers GET /rules with the rule JSON file it is given (the container format AccessibilityRuleV3Sync
 * reads, see README). With a token set, a request without "Authorization: Bearer <token>" gets 401.
 * The file is read on every request, so editing it changes what the next sync sees.
 * Run: java ruleserver.LocalRuleServer <rules.json> [port] [token]; the app's nativeConfig then names
 * http://localhost:<port>/rules as accessibility_rule_v3_api.
 */
public final class LocalRuleServer {
    public final HttpServer server;
    public final File rules;
    public final String token;

    public LocalRuleServer(File rules, int port, String token) throws IOException {
        this.rules = rules;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rules", this::handle);
        server.start();
    }

    /** The URL to put into nativeConfig's accessibility_rule_v3_api. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/rules";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = new byte[0];
        } else if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = new byte[0];
        } else if (!rules.isFile()) {
            status = 404;
            body = new byte[0];
        } else {
            body = Files.readAllBytes(rules.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalRuleServer server = new LocalRuleServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765, args.length > 2 ? args[2] : null);
        System.out.println("serving " + args[0] + " at " + server.url());
    }
}
