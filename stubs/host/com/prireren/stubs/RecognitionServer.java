// Stand-in for the recognition web API (POST <base>/latex), for local runs and tests: no canned answers,
// every answer is computed from the posted picture itself.
package com.prireren.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

public final class RecognitionServer {
    private static final Gson GSON = new Gson();
    /** Headers of the last request, so a run can see what the client sent. */
    public static volatile Headers lastRequestHeaders;
    private final HttpServer server;

    private RecognitionServer(HttpServer server) { this.server = server; }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static RecognitionServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RecognitionServer::handle);
        server.start();
        return new RecognitionServer(server);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        RecognitionServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl()); // the server's own (non-daemon) thread keeps the JVM alive
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            lastRequestHeaders = exchange.getRequestHeaders();
            if (!"/v3/latex".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    /** Computes the answer for one request body; never throws. */
    static JsonObject answer(String requestBody) {
        JsonObject request;
        try {
            request = GSON.fromJson(requestBody, JsonObject.class);
        } catch (RuntimeException e) { // malformed JSON, or JSON that is not an object
            return error("body is not a JSON object");
        }
        JsonElement src = request == null ? null : request.get("src");
        if (src == null || !src.isJsonPrimitive() || !src.getAsJsonPrimitive().isString()) {
            return error("src missing");
        }
        String uri = src.getAsString();
        int comma = uri.indexOf(',');
        if (!uri.startsWith("data:") || comma < 0) {
            return error("src is not a data URI");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(uri.substring(comma + 1))));
        } catch (IllegalArgumentException e) {
            return error("src is not Base64");
        } catch (IOException | RuntimeException e) { // a reader was found but the data is broken
            image = null;
        }
        if (image == null) {
            return error("src is not a decodable image");
        }
        JsonObject result = new JsonObject();
        if (isFlat(image)) {
            return result; // nothing to recognise on a picture of one flat colour: no latex_list
        }
        int w = image.getWidth(), h = image.getHeight();
        JsonElement formats = request.get("formats");
        if (wants(formats, "latex_list")) {
            JsonArray list = new JsonArray();
            list.add(w + " \\times " + h);
            result.add("latex_list", list);
        }
        if (wants(formats, "wolfram")) {
            result.addProperty("wolfram", w + "*" + h);
        }
        return result;
    }

    /** True if every pixel has the same RGB value. */
    private static boolean isFlat(BufferedImage image) {
        int first = image.getRGB(0, 0) & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != first) return false;
        return true;
    }

    /** A missing (or non-array) "formats" asks for every format. */
    private static boolean wants(JsonElement formats, String format) {
        if (formats == null || !formats.isJsonArray()) return true;
        for (JsonElement f : formats.getAsJsonArray())
            if (f.isJsonPrimitive() && format.equals(f.getAsString())) return true;
        return false;
    }

    private static JsonObject error(String reason) {
        JsonObject result = new JsonObject();
        result.addProperty("error", reason);
        return result;
    }
}
