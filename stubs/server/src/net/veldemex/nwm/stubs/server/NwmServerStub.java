/*
 * Stand-in for the NWM REST server (the host at NWM_API_URL in restapi/RestApi.kt). A small HTTP server
 * on loopback that answers the app's /v1 calls and the firmware download from the plain files of a data
 * folder (stubs/server/data):
 *   info/{id}/version.txt     GET /v1/info/{id}               (sent without surrounding whitespace)
 *   info/{id}/{lang}.html     GET /v1/info/{id}/{lang}
 *   news/{lang}.json          GET /v1/news/{lang}             (also with ?test=1)
 *   firmware/{type}.json      GET /v1/firmware/{type}         ("{server}" becomes this server's URL)
 *                             GET /v1/firmware/{type}/{lang}  (lang known when info/1/{lang}.html exists)
 *   files/{name}              GET /files/{name}               (the firmware image, no API key)
 * Every /v1 call needs the x-api-key header RestApi.kt sends (else 403); anything else answers 404.
 * Start: NwmServerStub.start(dataDir, port) in-process, or main [port] [dataDir] on its own.
 */
package net.veldemex.nwm.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NwmServerStub {

    /** The x-api-key value that restapi/RestApi.kt sends. */
    public static final String API_KEY = "secure_expected_api_key_value";

    private static final String NAME = "[A-Za-z0-9_-]+";
    private static final Pattern INFO = Pattern.compile("/v1/info/(\\d+)(?:/(" + NAME + "))?");
    private static final Pattern NEWS = Pattern.compile("/v1/news/(" + NAME + ")");
    private static final Pattern FIRMWARE = Pattern.compile("/v1/firmware/(\\d+)(?:/(" + NAME + "))?");
    private static final Pattern FILE = Pattern.compile("/files/(" + NAME + "(?:\\." + NAME + ")*)");

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String BINARY = "application/octet-stream";

    private final HttpServer server;
    private final Path dataDir;

    private NwmServerStub(HttpServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 takes any free port). */
    public static NwmServerStub start(Path dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        NwmServerStub stub = new NwmServerStub(server, dataDir);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /** The base URL to give the app (the nwm.api.url property), e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method not allowed");
            } else if (path.startsWith("/v1/") && !API_KEY.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                sendError(exchange, 403, "Invalid API key");
            } else {
                route(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path) throws IOException {
        Matcher m;
        if ((m = INFO.matcher(path)).matches()) {
            if (m.group(2) == null) {
                sendFile(exchange, TEXT, dataFile("info", m.group(1), "version.txt"), true);
            } else {
                sendFile(exchange, HTML, dataFile("info", m.group(1), m.group(2) + ".html"), false);
            }
        } else if ((m = NEWS.matcher(path)).matches()) {
            sendFile(exchange, JSON, dataFile("news", m.group(1) + ".json"), false);
        } else if ((m = FIRMWARE.matcher(path)).matches()) {
            Path file = dataFile("firmware", m.group(1) + ".json");
            if (file == null || (m.group(2) != null && dataFile("info", "1", m.group(2) + ".html") == null)) {
                sendError(exchange, 404, "Not found");
            } else {
                send(exchange, 200, JSON, Files.readString(file).replace("{server}", url()).getBytes(StandardCharsets.UTF_8));
            }
        } else if ((m = FILE.matcher(path)).matches()) {
            Path file = dataFile("files", m.group(1));
            if (file == null) {
                sendError(exchange, 404, "Not found");
            } else {
                exchange.getResponseHeaders().set("Content-Type", BINARY);
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    /** The file under the data folder, or null when there is none. */
    private Path dataFile(String... parts) {
        Path file = dataDir.resolve(String.join("/", parts));
        return Files.isRegularFile(file) ? file : null;
    }

    private void sendFile(HttpExchange exchange, String type, Path file, boolean strip) throws IOException {
        if (file == null) {
            sendError(exchange, 404, "Not found");
            return;
        }
        String body = Files.readString(file);
        send(exchange, 200, type, (strip ? body.strip() : body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        String body = "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
        send(exchange, code, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [port (0 or none: any free port)] [data folder (default stubs/server/data)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        NwmServerStub stub = start(dataDir, port);
        System.out.println("NWM server stand-in serving " + dataDir.toAbsolutePath() + " at " + stub.url());
    }
}
