/*
 * Stand-in for the two outside services that Catalog calls, for runs on this machine: the TVGarden
 * API (files under api/) and the radio-browser API (json/stations/bycountrycodeexact/{CC} under
 * any mirror prefix, filtered from radio-browser.jsonl), plus the streams and logos under media/.
 * "{base}" in the served JSON becomes this server's address.
 * Run from the project's root: java stubs/StubServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    private static final Pattern RADIO_BROWSER = Pattern.compile("/[^/]+/json/stations/bycountrycodeexact/([A-Za-z]+)");
    private static final Pattern LIMIT = Pattern.compile("(?:^|&)limit=(\\d+)");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String base = "http://127.0.0.1:" + port;
        Path root = Path.of("stubs").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            Matcher radio = RADIO_BROWSER.matcher(path);
            byte[] body = null;
            if (radio.matches()) {
                Matcher limit = LIMIT.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                String code = "\"countrycode\":\"" + radio.group(1).toUpperCase() + "\"";
                body = Files.readAllLines(root.resolve("radio-browser.jsonl")).stream()
                    .filter(line -> line.contains(code))
                    .limit(limit.find() ? Long.parseLong(limit.group(1)) : Long.MAX_VALUE)
                    .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(root.resolve("api")) || file.startsWith(root.resolve("media"))) {
                body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
            if (body != null && (radio.matches() || path.endsWith(".json"))) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body == null ? " 404" : ""));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stub services on " + base);
    }
}
