/*
 * A stand-in for Discord, for running the bot on a machine that can't reach Discord. It is not
 * Discord: it serves the few REST calls that the bot makes through Discord4J (the gateway URL, the
 * bot user, creating a message) and a gateway websocket (zlib-stream compressed JSON: HELLO,
 * READY for IDENTIFY, heartbeat ACKs), with one channel and one user. Each line typed at it is sent
 * to the bot as a MESSAGE_CREATE from that user; a line that starts with "@" mentions the bot. The
 * bot's messages are printed and sent back through the gateway, as Discord does.
 *
 * Run with the project's classpath (README): java -cp "$(cat cp.txt)" stubs/DiscordStandIn.java PORT
 * and start the bot with DISCORD_API_URL=http://127.0.0.1:PORT/api/v9
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

public class DiscordStandIn {

    static final ObjectMapper json = new ObjectMapper();
    static final String botId = "1000", userId = "2000", channelId = "3000";
    static final AtomicLong messageIds = new AtomicLong(4000);
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static int port;

    /** one gateway connection: its outgoing payloads, compressed with one zlib stream */
    static class Session {
        final Sinks.Many<String> payloads = Sinks.many().unicast().onBackpressureBuffer();
        final Deflater deflater = new Deflater();
        final AtomicInteger sequence = new AtomicInteger();

        void send(int op, String type, JsonNode data) {
            ObjectNode payload = json.createObjectNode().put("op", op);
            payload.set("d", data);
            if (type != null) {
                payload.put("t", type).put("s", sequence.incrementAndGet());
            } else {
                payload.putNull("t").putNull("s");
            }
            payloads.emitNext(payload.toString(), Sinks.EmitFailureHandler.busyLooping(java.time.Duration.ofSeconds(1)));
        }

        BinaryWebSocketFrame compress(String payload) {
            deflater.setInput(payload.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            do {
                length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                out.write(buffer, 0, length);
            } while (length == buffer.length);
            return new BinaryWebSocketFrame(Unpooled.wrappedBuffer(out.toByteArray()));
        }
    }

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        HttpServer.create().host("127.0.0.1").port(port).handle(DiscordStandIn::handle).bindNow();
        System.out.println("Discord stand-in on 127.0.0.1:" + port + "; type a line to chat, start it with @ to mention the bot");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            boolean mention = line.startsWith("@");
            String content = mention ? "<@" + botId + "> " + line.substring(1).trim() : line;
            broadcast(message(user(userId, "user"), content, mention));
        }
        Thread.currentThread().join();
    }

    static ObjectNode user(String id, String username) {
        return json.createObjectNode().put("id", id).put("username", username).put("discriminator", "0000")
                .putNull("avatar").put("bot", id.equals(botId));
    }

    static ObjectNode message(ObjectNode author, String content, boolean mentionsBot) {
        ObjectNode message = json.createObjectNode().put("id", String.valueOf(messageIds.incrementAndGet()))
                .put("channel_id", channelId).put("content", content).put("timestamp", Instant.now().toString())
                .putNull("edited_timestamp").put("tts", false).put("mention_everyone", false)
                .put("pinned", false).put("type", 0);
        message.set("author", author);
        ArrayNode mentions = message.putArray("mentions");
        if (mentionsBot) {
            mentions.add(user(botId, "bot"));
        }
        message.putArray("mention_roles");
        message.putArray("attachments");
        message.putArray("embeds");
        return message;
    }

    static void broadcast(ObjectNode message) {
        sessions.forEach(session -> session.send(0, "MESSAGE_CREATE", message));
    }

    static org.reactivestreams.Publisher<Void> handle(HttpServerRequest request, HttpServerResponse response) {
        if (request.requestHeaders().containsValue("Upgrade", "websocket", true)) {
            return response.sendWebsocket((in, out) -> {
                Session session = new Session();
                sessions.add(session);
                // HELLO goes out at once with a fixed interval, and this stub never checks that
                // heartbeats arrive in time, unlike Discord, which closes a connection that misses
                // them.
                session.send(10, null, json.createObjectNode().put("heartbeat_interval", 41250));
                in.receive().asString().subscribe(text -> {
                    try {
                        JsonNode payload = json.readTree(text);
                        // Any IDENTIFY gets READY without a token check, unlike Discord, which
                        // closes with code 4004 on a bad token; opcodes other than 2 and 1, RESUME
                        // included, get no answer here.
                        if (payload.path("op").asInt() == 2) {
                            ObjectNode ready = json.createObjectNode().put("v", 9).put("session_id", "stand-in")
                                    .put("resume_gateway_url", "ws://127.0.0.1:" + port + "/gateway");
                            ready.set("user", user(botId, "bot"));
                            ready.putArray("guilds");
                            ready.putArray("private_channels");
                            ready.putArray("trace");
                            ready.putObject("application").put("id", botId).put("flags", 0);
                            System.out.println("stand-in: the bot logged in");
                            session.send(0, "READY", ready);
                        } else if (payload.path("op").asInt() == 1) {
                            session.send(11, null, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, error -> sessions.remove(session), () -> sessions.remove(session));
                // Every payload is zlib-compressed whatever the gateway URL asks for, while
                // Discord compresses only when compress=zlib-stream is requested.
                return out.sendObject(session.payloads.asFlux().map(session::compress));
            });
        }
        String path = request.path();
        if (path.endsWith("gateway") || path.endsWith("gateway/bot")) {
            ObjectNode gateway = json.createObjectNode().put("url", "ws://127.0.0.1:" + port + "/gateway").put("shards", 1);
            gateway.putObject("session_start_limit").put("total", 1000).put("remaining", 1000)
                    .put("reset_after", 0).put("max_concurrency", 1);
            return reply(response, gateway);
        }
        if (path.contains("users/")) {
            // Any users/ path returns the bot user, whatever id it names, unlike Discord, which
            // returns the requested user.
            return reply(response, user(botId, "bot"));
        }
        // No Authorization header is checked, unlike Discord, which answers 401 without a valid
        // token; only content is read from the body, so other fields sent with the message are
        // dropped.
        if (path.endsWith("channels/" + channelId + "/messages") && request.method().name().equals("POST")) {
            return request.receive().aggregate().asString().flatMap(body -> {
                try {
                    String content = json.readTree(body).path("content").asText();
                    System.out.println("bot: " + content);
                    ObjectNode message = message(user(botId, "bot"), content, false);
                    broadcast(message);
                    return Mono.from(reply(response, message));
                } catch (Exception ex) {
                    return Mono.error(ex);
                }
            });
        }
        System.out.println("stand-in: no answer for " + request.method() + " " + request.uri());
        return response.status(HttpResponseStatus.NOT_FOUND).header("Content-Type", "application/json")
                .sendString(Mono.just("{\"message\":\"not served by the stand-in\",\"code\":0}"));
    }

    static org.reactivestreams.Publisher<Void> reply(HttpServerResponse response, JsonNode body) {
        return response.header("Content-Type", "application/json").sendString(Mono.just(body.toString()));
    }
}
