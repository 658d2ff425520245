/*
 * Stand-in for the remote JScrambler API, which these machines can't reach: it keeps projects in
 * memory and answers the requests of the client in stubs/ on 127.0.0.1. It does not obfuscate: a
 * project's zip holds the files as they were uploaded, once the project is finished, a fixed
 * short while after its upload.
 */
package standin;

import com.auditmark.jscrambler.client.JScrambler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The stand-in API server: {@code java -cp target/classes standin.JscramblerApiServer PORT ACCESS_KEY SECRET_KEY}.
 */
public class JscramblerApiServer implements HttpHandler {

    /** How long a project takes to finish after its upload, in milliseconds. */
    private static final long WORK_MILLIS = 500;

    private static final Pattern PROJECT = Pattern.compile("/code/([^/]+)\\.(json|zip)");

    /** An uploaded project: its zip and when it is finished. */
    private record Project(byte[] zip, long finishedAt) {
    }

    /** The projects by id. */
    public final Map<String, Project> projects = new ConcurrentHashMap<String, Project>();

    private final String accessKey;
    private final String secretKey;
    private HttpServer http;

    private JscramblerApiServer(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     */
    public static JscramblerApiServer start(int port, String accessKey, String secretKey) throws IOException {
        JscramblerApiServer server = new JscramblerApiServer(accessKey, secretKey);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/v3", server);
        server.http.start();
        return server;
    }

    /** @return the port it listens on */
    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        JscramblerApiServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("JScrambler stand-in API listening on 127.0.0.1:" + server.port());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring("/v3".length());
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        int mark = query.lastIndexOf("&signature=");
        Matcher matcher = PROJECT.matcher(path);
        String id = matcher.matches() ? matcher.group(1) : null;
        Project project = id == null ? null : projects.get(id);
        if (mark < 0
                || !Arrays.asList(query.substring(0, mark).split("&")).contains("access_key="
                        + URLEncoder.encode(accessKey, StandardCharsets.UTF_8))
                || !JScrambler.sign(secretKey, method + ";" + host + ";" + path + ";" + query.substring(0, mark))
                        .equals(URLDecoder.decode(query.substring(mark + "&signature=".length()), StandardCharsets.UTF_8))) {
            send(exchange, 401, "{\"error\": \"Invalid access key or signature\"}");
        } else if (method.equals("POST") && path.equals("/code.json")) {
            id = UUID.randomUUID().toString().replace("-", "");
            projects.put(id, new Project(exchange.getRequestBody().readAllBytes(), System.currentTimeMillis() + WORK_MILLIS));
            send(exchange, 200, "{\"id\": \"" + id + "\"}");
        } else if (method.equals("GET") && path.equals("/code.json")) {
            send(exchange, 200, projects.keySet().stream().map(key -> "{\"id\": \"" + key + "\"}")
                    .collect(Collectors.joining(", ", "[", "]")));
        } else if (project == null) {
            send(exchange, 404, "{\"error\": \"Project " + id + " not found\"}");
        } else if (method.equals("GET") && path.endsWith(".json")) {
            boolean finished = System.currentTimeMillis() >= project.finishedAt();
            send(exchange, 200, "{\"id\": \"" + id + "\"" + (finished
                    ? ", \"finished_at\": \"" + Instant.ofEpochMilli(project.finishedAt()) + "\"}" : "}"));
        } else if (method.equals("GET") && System.currentTimeMillis() < project.finishedAt()) {
            send(exchange, 409, "{\"error\": \"Project " + id + " is not finished\"}");
        } else if (method.equals("GET")) {
            send(exchange, 200, "application/zip", project.zip());
        } else if (method.equals("DELETE") && path.endsWith(".zip")) {
            projects.remove(id);
            send(exchange, 200, "{\"id\": \"" + id + "\"}");
        } else {
            send(exchange, 405, "{\"error\": \"Method not allowed\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
