// STAND-IN for the remote challenge service, which can't be reached from here. It is not the real
// service: it serves small made-up rounds of writings from its data folder and answers submitted
// decisions back, so that the client programs can be run and tested on this machine. JDK only.
// Start it from the repository root: java stubs/ChallengeServer.java [port, default 8080] [data folder, default stubs/rounds]
//   GET  /challenge-service/getwritings/{token}  each call hands the token its next round (<data folder>/N.json), [] after the last
//   POST /challenge-service/submit/{token}/{run} prints token, run and the decisions received, and answers them back

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChallengeServer {

    private static final Pattern GET_WRITINGS = Pattern.compile("/challenge-service/getwritings/([^/]+)");
    private static final Pattern SUBMIT = Pattern.compile("/challenge-service/submit/([^/]+)/(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path rounds = Path.of(args.length > 1 ? args[1] : "stubs/rounds");
        Map<String, Integer> nextRound = new HashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/challenge-service/getwritings/", exchange -> {
            Matcher m = GET_WRITINGS.matcher(exchange.getRequestURI().getPath());
            if (!m.matches()) {
                answer(exchange, 404, "[]");
                return;
            }
            int round = nextRound.merge(m.group(1), 1, Integer::sum) - 1;
            Path file = rounds.resolve(round + ".json");
            boolean served = Files.exists(file);
            System.out.println("GET token=" + m.group(1) + " round=" + (served ? round : "none"));
            answer(exchange, 200, served ? Files.readString(file) : "[]");
        });
        server.createContext("/challenge-service/submit/", exchange -> {
            Matcher m = SUBMIT.matcher(exchange.getRequestURI().getPath());
            String decisions = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!m.matches() || !"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 404, "[]");
            } else if (!decisions.startsWith("[") || !decisions.endsWith("]")) {
                answer(exchange, 400, "[]");
            } else {
                System.out.println("SUBMIT token=" + m.group(1) + " run=" + m.group(2) + " decisions=" + decisions);
                answer(exchange, 200, decisions);
            }
        });
        server.start();
        System.out.println("Challenge service stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/challenge-service/ serving rounds from " + rounds);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
