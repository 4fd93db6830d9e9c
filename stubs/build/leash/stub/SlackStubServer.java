/*
 * Stand-in for the integration platform's server, which runs the tools
 * against a Slack workspace and can't be had here. It serves the eight
 * Slack tools from a workspace file and keeps posted messages in memory.
 * It checks no key: sign-in is not rebuilt.
 */
package build.leash.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class SlackStubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final List<Map<String, Object>> channels;
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final HttpServer server;

    /**
     * Serves on the given port of this machine, 0 for a free one.
     */
    public SlackStubServer(int port, Path workspace) throws IOException {
        Map<String, List<Map<String, Object>>> data = GSON.fromJson(Files.readString(workspace),
                new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
        channels = data.get("channels");
        users = data.get("users");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/integrations/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SlackStubServer stub = new SlackStubServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in platform at http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> params = GSON.fromJson(body, Map.class);
            answer = run(exchange.getRequestURI().getPath().split("/"), params == null ? Map.of() : params);
        } catch (NoSuchElementException | IllegalArgumentException e) {
            status = e instanceof NoSuchElementException ? 404 : 400;
            answer = Map.of("error", e.getMessage());
        }
        byte[] json = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    /** The path is /integrations/INTEGRATION/TOOL. */
    @SuppressWarnings("unchecked")
    private Object run(String[] path, Map<String, Object> p) {
        if (path.length != 4 || !path[2].equals("slack")) {
            throw new NoSuchElementException("Unknown integration: " + String.join("/", path));
        }
        switch (path[3]) {
            case "slack_list_channels":
                return page("channels", channels, p);
            case "slack_get_users":
                return page("members", users, p);
            case "slack_post_message":
                return post(p, null);
            case "slack_reply_to_thread":
                return post(p, message(p, "thread_ts").get("ts"));
            case "slack_add_reaction":
                Map<String, Object> reacted = message(p, "timestamp");
                ((List<String>) reacted.get("reactions")).add(required(p, "reaction"));
                return reacted;
            case "slack_get_channel_history":
                String channel = channel(p);
                int limit = limit(p, 10);
                List<Map<String, Object>> history = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0 && history.size() < limit; i--) {
                    Map<String, Object> m = messages.get(i);
                    if (channel.equals(m.get("channel")) && !m.containsKey("thread_ts")) {
                        Map<String, Object> shown = new LinkedHashMap<>(m);
                        shown.put("reply_count", thread(m.get("ts")).size() - 1);
                        history.add(shown);
                    }
                }
                return Map.of("messages", history);
            case "slack_get_thread_replies":
                return Map.of("messages", thread(message(p, "thread_ts").get("ts")));
            case "slack_get_user_profile":
                return find(users, required(p, "user_id"), "user");
            default:
                throw new NoSuchElementException("Unknown tool: " + path[3]);
        }
    }

    /** A cursor is the index of the first item of its page. */
    private static Object page(String key, List<Map<String, Object>> all, Map<String, Object> p) {
        int start = p.get("cursor") == null ? 0 : Integer.parseInt(p.get("cursor").toString());
        int end = Math.min(all.size(), start + limit(p, all.size()));
        Map<String, Object> answer = new LinkedHashMap<>(Map.of(key, all.subList(start, end)));
        if (end < all.size()) answer.put("next_cursor", String.valueOf(end));
        return answer;
    }

    private Map<String, Object> post(Map<String, Object> p, Object threadTs) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("channel", channel(p));
        message.put("text", required(p, "text"));
        message.put("ts", String.format("%d.%06d", Instant.now().getEpochSecond(), messages.size()));
        if (threadTs != null) message.put("thread_ts", threadTs);
        message.put("reactions", new ArrayList<String>());
        messages.add(message);
        return message;
    }

    /** The thread's first message and its replies, oldest first. */
    private List<Map<String, Object>> thread(Object ts) {
        return messages.stream()
                .filter(m -> ts.equals(m.get("ts")) || ts.equals(m.get("thread_ts")))
                .toList();
    }

    private Map<String, Object> message(Map<String, Object> p, String tsKey) {
        String channel = channel(p);
        String ts = required(p, tsKey);
        return messages.stream()
                .filter(m -> channel.equals(m.get("channel")) && ts.equals(m.get("ts")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Unknown message: " + ts));
    }

    private String channel(Map<String, Object> p) {
        return find(channels, required(p, "channel_id"), "channel").get("id").toString();
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id, String what) {
        return items.stream()
                .filter(item -> id.equals(item.get("id")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Unknown " + what + ": " + id));
    }

    private static String required(Map<String, Object> p, String key) {
        Object value = p.get(key);
        if (value == null) throw new IllegalArgumentException("Missing required value: " + key);
        return value.toString();
    }

    private static int limit(Map<String, Object> p, int otherwise) {
        return p.get("limit") == null ? otherwise : ((Number) p.get("limit")).intValue();
    }
}
