/*
 * Stand-in for the quarantine tracking server, which can't be had here. It serves the app's paths
 * (util/Parameters.kt) on 127.0.0.1 with the JDK and Gson, for tests and for the README's start:
 *
 *   java -cp <gson jar> stubs/server/TrackerServer.java <port> <people-file>
 *
 * The people file registers one person a line as "<phone> <code>"; '#' starts a comment.
 * Login answers {"AccessToken": ...} with a new token; every other path needs a signed-in person's
 * "Authorization: Bearer <token>". Each request prints one line of what came and from whom.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TrackerServer {
    /** What the server keeps of one registered person. */
    public static class Person {
        public final String phone;
        public final String code;
        public volatile Map<?, ?> quarantineLocation;
        public final List<Object> trackedPoints = new ArrayList<>();
        public volatile String secretCode;
        public volatile List<?> contacts = List.of();

        Person(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();

    private final Map<String, Person> people = new ConcurrentHashMap<>();
    private final Map<String, Person> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private TrackerServer(int port, Path peopleFile) throws IOException {
        for (String line : Files.readAllLines(peopleFile)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length == 2) {
                people.put(fields[0], new Person(fields[0], fields[1]));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/quarantine/person/", this::handle);
    }

    /** Starts serving on the port, or on a free one for 0. */
    public static TrackerServer start(int port, Path peopleFile) throws IOException {
        TrackerServer trackerServer = new TrackerServer(port, peopleFile);
        trackerServer.server.start();
        return trackerServer;
    }

    public static void main(String[] args) throws IOException {
        TrackerServer trackerServer = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("tracking server on http://127.0.0.1:" + trackerServer.port() + " with "
                + trackerServer.people.size() + " people");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Person person(String phone) {
        return people.get(phone);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("only POST is served"), "refused " + exchange.getRequestMethod() + " " + path);
                return;
            }
            Object json = Objects.requireNonNull(GSON.fromJson(body, Object.class), "no JSON");
            if (path.equals("/quarantine/person/login")) {
                Map<?, ?> login = (Map<?, ?>) json;
                Person person = people.get(String.valueOf(login.get("Phone")));
                if (person == null || !person.code.equals(login.get("Code"))) {
                    answer(exchange, 401, error("Wrong phone number or code"), "login refused for " + login.get("Phone"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, person);
                answer(exchange, 200, "{\"AccessToken\":\"" + token + "\"}", "login of " + person.phone);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Person person = authorization != null && authorization.startsWith("Bearer ")
                    ? tokens.get(authorization.substring("Bearer ".length())) : null;
            if (person == null) {
                answer(exchange, 401, error("Not signed in"), "refused " + path + " without a valid token");
                return;
            }
            switch (path) {
                case "/quarantine/person/otp" -> person.secretCode = String.valueOf(((Map<?, ?>) json).get("Code"));
                case "/quarantine/person/quarantine_location" -> person.quarantineLocation = (Map<?, ?>) json;
                case "/quarantine/person/locations" -> {
                    synchronized (person.trackedPoints) {
                        person.trackedPoints.addAll((List<?>) json);
                    }
                }
                case "/quarantine/person/contacted_persons" -> person.contacts = (List<?>) json;
                default -> {
                    answer(exchange, 404, error("No such path"), "unknown path " + path + " from " + person.phone);
                    return;
                }
            }
            answer(exchange, 200, "", path + " from " + person.phone + ": " + body);
        } catch (RuntimeException badBody) {
            answer(exchange, 400, error("Bad request: " + badBody.getMessage()), "bad request to " + path + ": " + body);
        }
    }

    private static String error(String message) {
        return GSON.toJson(Map.of("message", message));
    }

    private static void answer(HttpExchange exchange, int status, String body, String log) throws IOException {
        System.out.println("[tracker] " + status + " " + log);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
