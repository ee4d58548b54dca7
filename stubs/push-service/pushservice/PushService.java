/*
 * Stand-in for the SDK's push service (its hosts sdk.notifyvendor.example, sdk.push-provider.example
 * and api.pushsdk.example can't be reached here): a small working replacement, reached by the SDK's
 * own URLs. It listens on 127.0.0.1 as an HTTPS proxy: it answers "CONNECT host:443" with 200, then
 * speaks TLS on that connection with push-service.p12 (a certificate for the three hosts) and
 * answers the one HTTP request that follows. The JVM that runs the SDK sets https.proxyHost and
 * https.proxyPort to it and trusts truststore.p12.
 *
 * It knows the apps given when it starts (api key and sender id pairs). Every endpoint answers
 * HTTP 200 with {"status_code": "SUCCESS" or "FAILURE", "data": ...}; an unknown path is a 404.
 * A GET takes its fields from the query string, a POST from its JSON body.
 *
 * Run (from the project's root): PushService PORT API_KEY=SENDER_ID [API_KEY=SENDER_ID ...]
 */
package pushservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PushService implements Closeable {
    static final String KEY_STORE = "stubs/push-service/push-service.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    static final Set<String> ENDPOINTS = Set.of("getSenderId", "addSubscriber", "addTags", "removeTags", "getTags",
            "updateVisit", "updateCampaignStats");

    /** One request the service answered. */
    public static final class Exchange {
        public final String host;
        public final String path;
        public final JsonObject body;
        public final String answer;

        Exchange(String host, String path, JsonObject body, String answer) {
            this.host = host;
            this.path = path;
            this.body = body;
            this.answer = answer;
        }
    }

    private static final class Subscriber {
        final String id;
        final Set<String> tags = new LinkedHashSet<>();
        final List<String> userIds = new ArrayList<>();
        int visits;

        Subscriber(String id) {
            this.id = id;
        }
    }

    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Map<String, String> senderIds;
    private final Map<String, Subscriber> subscribers = new HashMap<>();
    private final Map<String, Map<String, Integer>> campaignEvents = new HashMap<>();
    private final List<Exchange> exchanges = new ArrayList<>();

    /** Starts on the given port of 127.0.0.1 (0 for any free one), knowing the apps' sender ids. */
    public PushService(int port, Map<String, String> senderIds) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        this.senderIds = new HashMap<>(senderIds);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "push-service");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The requests answered so far on a path such as "addTags", oldest first. */
    public synchronized List<Exchange> exchanges(String path) {
        List<Exchange> found = new ArrayList<>();
        for (Exchange exchange : exchanges) {
            if (exchange.path.endsWith("/" + path)) {
                found.add(exchange);
            }
        }
        return found;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "push-service-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] connect = readHead(plain.getInputStream()).split("\r\n")[0].split(" ");
            OutputStream out = plain.getOutputStream();
            if (connect.length < 2 || !connect[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = connect[1].split(":")[0];
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, plain.getPort(), false)) {
                secure.setUseClientMode(false);
                answer(host, secure.getInputStream(), secure.getOutputStream());
            }
        } catch (IOException e) {
            System.out.println("push-service: connection failed: " + e);
        }
    }

    private void answer(String host, InputStream in, OutputStream out) throws IOException {
        String head = readHead(in);
        String[] requestLine = head.split("\r\n")[0].split(" ");
        int length = 0;
        for (String header : head.split("\r\n")) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String[] target = requestLine[1].split("\\?", 2);
        JsonObject fields = requestLine[0].equals("GET") ? query(target.length > 1 ? target[1] : "")
                : body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String path = target[0];
        String answer = handle(path.substring(path.lastIndexOf('/') + 1), fields);
        String status = answer == null ? "404 Not Found" : "200 OK";
        synchronized (this) {
            exchanges.add(new Exchange(host, path, fields, answer));
        }
        System.out.println("push-service: " + host + " " + requestLine[0] + " " + path + " " + fields);
        System.out.println("push-service:   -> " + status + " " + (answer == null ? "" : answer));
        byte[] bytes = (answer == null ? "{\"error\": \"not found\"}" : answer).getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** The answer for one endpoint, or null for a path the service doesn't have. */
    private synchronized String handle(String endpoint, JsonObject fields) {
        String apiKey = text(fields, fields.has("valdeVikApiKey") ? "valdeVikApiKey" : "platformId");
        if (!ENDPOINTS.contains(endpoint)) {
            return null;
        }
        if (!senderIds.containsKey(apiKey)) {
            return failure("unknown api key: " + apiKey);
        }
        if (endpoint.equals("getSenderId")) {
            JsonObject fcmDetails = new JsonObject();
            fcmDetails.addProperty("senderId", senderIds.get(apiKey));
            JsonObject data = new JsonObject();
            data.add("fcmDetails", fcmDetails);
            return success(data);
        }
        String identity = text(fields, "deviceId").isEmpty() ? text(fields, "fcmToken") : text(fields, "deviceId");
        if (identity.isEmpty()) {
            return failure("neither deviceId nor fcmToken given");
        }
        String key = apiKey + "\n" + identity;
        Subscriber subscriber = subscribers.get(key);
        if (endpoint.equals("addSubscriber")) {
            if (subscriber == null) {
                subscriber = new Subscriber("subscriber-" + (subscribers.size() + 1));
                subscribers.put(key, subscriber);
            }
            return success(new JsonPrimitive(subscriber.id));
        }
        if (subscriber == null) {
            return failure("unknown subscriber: " + identity);
        }
        switch (endpoint) {
            case "addTags":
                if (fields.has("userId")) {
                    subscriber.userIds.clear();
                    subscriber.userIds.addAll(strings(fields.get("userId")));
                } else {
                    subscriber.tags.addAll(strings(fields.get("tags")));
                }
                return success(tags(subscriber));
            case "removeTags":
                subscriber.tags.removeAll(strings(fields.get("tags")));
                return success(tags(subscriber));
            case "getTags":
                return success(tags(subscriber));
            case "updateVisit":
                subscriber.visits++;
                return success(new JsonPrimitive(subscriber.visits));
            default:
                JsonElement campaign = fields.get("campaignData");
                if (campaign == null || !campaign.isJsonObject() || !campaign.getAsJsonObject().has("campaignId")) {
                    return failure("campaignData has no campaignId");
                }
                String event = text(fields, "event");
                Map<String, Integer> counts = campaignEvents.computeIfAbsent(
                        campaign.getAsJsonObject().get("campaignId").getAsString(), id -> new LinkedHashMap<>());
                counts.merge(event, 1, Integer::sum);
                JsonObject data = new JsonObject();
                counts.forEach(data::addProperty);
                return success(data);
        }
    }

    private static JsonObject tags(Subscriber subscriber) {
        JsonObject data = new JsonObject();
        JsonArray tags = new JsonArray();
        subscriber.tags.forEach(tags::add);
        JsonArray userIds = new JsonArray();
        subscriber.userIds.forEach(userIds::add);
        data.add("tags", tags);
        data.add("userIds", userIds);
        return data;
    }

    /** A JSON array of strings, or one string, as a list. */
    private static List<String> strings(JsonElement value) {
        List<String> strings = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            value.getAsJsonArray().forEach(element -> strings.add(element.getAsString()));
        } else if (value != null && value.isJsonPrimitive()) {
            strings.add(value.getAsString());
        }
        return strings;
    }

    private static String text(JsonObject fields, String name) {
        JsonElement value = fields.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String success(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status_code", "SUCCESS");
        answer.add("data", data);
        return answer.toString();
    }

    private static String failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status_code", "FAILURE");
        answer.addProperty("data", message);
        return answer.toString();
    }

    private static JsonObject query(String query) {
        JsonObject fields = new JsonObject();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                String[] nameValue = pair.split("=", 2);
                fields.addProperty(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /** Reads a request's head, up to and without the blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) != -1) {
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.US_ASCII.name());
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> senderIds = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            senderIds.put(pair[0], pair[1]);
        }
        PushService service = new PushService(Integer.parseInt(args[0]), senderIds);
        System.out.println("push-service: listening on 127.0.0.1:" + service.port() + " for " + senderIds);
        Thread.currentThread().join();
    }
}
