package io.valnonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the native companion transport and the paired machine's API behind it: a local
 * HTTP server that keeps uploads under the data directory, per machine and session, serves them
 * back for download with their SHA-256, and, as no registry serves a speech model, answers
 * speech-to-text with what it can tell of the audio it received.
 */
final class CompanionTransport {
  private interface Endpoint {
    void serve(HttpExchange exchange, Map<String, String> query) throws Exception;
  }

  private final HttpServer server;
  private final File machines;

  CompanionTransport(File dataDirectory) throws IOException {
    machines = new File(dataDirectory, "machines");
    server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    route("/api/files/upload", this::upload);
    route("/api/files/download", this::download);
    route("/api/stt", this::transcribe);
    server.start();
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  void stop() {
    server.stop(0);
  }

  /** Stores the body as session/name under the machine's folder and answers with that path. */
  private void upload(HttpExchange exchange, Map<String, String> query) throws Exception {
    final String header = exchange.getRequestHeaders().getFirst("X-CCTUI-File-Name");
    final String name = header == null ? ""
        : new File(URLDecoder.decode(header, StandardCharsets.UTF_8)).getName().trim();
    final byte[] body = exchange.getRequestBody().readAllBytes();
    if (name.isEmpty()) {
      respond(exchange, 400, error("The file has no name"));
    } else if (!Integer.toString(body.length).equals(
        exchange.getRequestHeaders().getFirst("X-CCTUI-File-Length"))) {
      respond(exchange, 400, error("The file length does not match its body"));
    } else {
      final String path = query.get("session") + "/" + name;
      final File file = new File(new File(machines, query.get("machine")), path);
      Files.createDirectories(file.getParentFile().toPath());
      Files.write(file.toPath(), body);
      respond(exchange, 201, new JSONObject().put("file", new JSONObject().put("path", path)));
    }
  }

  private void download(HttpExchange exchange, Map<String, String> query) throws Exception {
    final File file = new File(new File(machines, query.get("machine")), query.get("path"));
    if (!file.isFile()) {
      respond(exchange, 404, error("No such file on the machine"));
      return;
    }
    final byte[] data = Files.readAllBytes(file.toPath());
    final String type = URLConnection.guessContentTypeFromName(file.getName());
    exchange.getResponseHeaders().set("Content-Type",
        type == null ? "application/octet-stream" : type);
    exchange.getResponseHeaders().set("X-CCTUI-SHA256",
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)));
    send(exchange, 200, data);
  }

  private void transcribe(HttpExchange exchange, Map<String, String> query) throws Exception {
    final byte[] audio = exchange.getRequestBody().readAllBytes();
    if (audio.length == 0) {
      respond(exchange, 400, error("No audio was received"));
      return;
    }
    final String language = query.get("language");
    respond(exchange, 200, new JSONObject()
        .put("text", audio.length + " bytes of " + language + " audio")
        .put("bytes", audio.length)
        .put("language", language));
  }

  private void route(String path, Endpoint endpoint) {
    server.createContext(path, exchange -> {
      try {
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (final String pair : raw == null ? new String[0] : raw.split("&")) {
          final String[] parts = pair.split("=", 2);
          query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
              parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        endpoint.serve(exchange, query);
      } catch (Exception failure) {
        try {
          respond(exchange, 500, error(String.valueOf(failure)));
        } catch (Exception ignored) {
          // The answer had already begun; closing below ends it.
        }
      } finally {
        exchange.close();
      }
    });
  }

  private static JSONObject error(String message) throws Exception {
    return new JSONObject().put("error", message);
  }

  private static void respond(HttpExchange exchange, int status, JSONObject body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
