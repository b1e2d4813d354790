/*
 * Requests are handled under the instance lock, as insert and rows are. PATCH changes the stored
 * row objects themselves, since rows copies only the list.
 */
package com.belvobex.printrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Supabase, a hosted server that can't be had here: a small HTTP server on this
 * machine answering the PostgREST requests that SupabaseClient sends (GET with eq. filters,
 * select and order; PATCH with eq. filters, merging the JSON body) from rows held in memory.
 * Tests add rows and read them back here, as the point-of-sale would.
 */
public class SupabaseStub {

    private final HttpServer server;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();

    public SupabaseStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/v1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void insert(String table, JSONObject row) {
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    public synchronized List<JSONObject> rows(String table) {
        return new ArrayList<>(tables.getOrDefault(table, new ArrayList<>()));
    }

    /**
     * Any apikey, or none, is accepted, unlike Supabase, which refuses requests without a valid
     * one.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String table = exchange.getRequestURI().getPath().substring("/rest/v1/".length());
        String select = null;
        String order = null;
        List<JSONObject> hits = rows(table);
        String query = exchange.getRequestURI().getRawQuery();
        // Only eq. filters narrow the result; other operators such as gt. are ignored here,
        // whereas PostgREST applies them.
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] kv = param.split("=", 2);
            String value = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("select")) select = value;
            else if (kv[0].equals("order")) order = value;
            else if (value.startsWith("eq.")) hits.removeIf(row -> !value.substring(3).equals(row.optString(kv[0], null)));
        }
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                if (order != null) {
                    String[] by = order.split("\\.");
                    Comparator<JSONObject> c = Comparator.comparing(row -> row.optString(by[0]));
                    hits.sort(by.length > 1 && by[1].equals("desc") ? c.reversed() : c);
                }
                JSONArray result = new JSONArray();
                for (JSONObject row : hits) result.put(select == null ? row : new JSONObject(row, select.split(",")));
                reply(exchange, 200, result.toString());
            } else if (exchange.getRequestMethod().equals("PATCH")) {
                JSONObject changes = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (JSONObject row : hits) {
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        row.put(key, changes.get(key));
                    }
                }
                reply(exchange, 204, null);
            } else {
                reply(exchange, 405, null);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
