/*
 * Stand-in for the ad servers (RTB ads, house ads, click reports, notice popup configs): a small
 * HTTP server on loopback that answers from a JSON data file. It is not the real service.
 *
 * Data file: {"rtb":   {ax_key: {ad_shape: body}},   for /view and /view_ex
 *             "house": {ax_key: {ad_shape: body}},   for /AxImpress
 *             "popup": {ax_key: body}}               for /AxCustomPopup
 * /AxClick takes the report. A key or shape with nothing in the file gets error_code 1.
 */
package com.admixer.stubs;

import com.admixer.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub implements HttpHandler {
    public static final String SAMPLE_DATA = "stubs/ads-sample.json";

    final JSONObject data;
    final HttpServer server;
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on a free loopback port (0) or the port given. */
    public AdServerStub(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static AdServerStub fromFile(String path) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return new AdServerStub(new JSONObject(text), 0);
    }

    /** Points the library's server settings at this stand-in. */
    public void useForCommonUrls() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Common.AP_AD_REQUEST_URL = base + "/view";
        Common.AP_AD_NCPI_REQUEST_URL = base + "/view_ex";
        Common.HOUSE_AD_IMPRESS_URL = base + "/AxImpress";
        Common.HOUSE_AD_CLICK_URL = base + "/AxClick";
        Common.POPUP_CONFIG_URL = base + "/AxCustomPopup";
    }

    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = path + (query == null ? "" : "?" + query);
        requests.add(line);
        System.out.println("[ad-server stub] GET " + line);

        Map<String, String> params = parseQuery(query);
        String key = params.get("ax_key");
        JSONObject body;
        if (path.equals("/view") || path.equals("/view_ex")) {
            body = find("rtb", key, params.get("ad_shape"));
        } else if (path.equals("/AxImpress")) {
            body = find("house", key, params.get("ad_shape"));
        } else if (path.equals("/AxCustomPopup")) {
            body = find("popup", key, null);
        } else if (path.equals("/AxClick")) {
            body = new JSONObject();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        JSONObject reply = new JSONObject();
        try {
            reply.put("error_code", body == null ? 1 : 0);
            reply.put("error_msg", body == null ? "No ad for " + key + " " + params.get("ad_shape") : "OK");
            reply.put("body", body == null ? new JSONObject() : body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    JSONObject find(String section, String key, String shape) {
        JSONObject byKey = data.optJSONObject(section);
        JSONObject entry = byKey == null || key == null ? null : byKey.optJSONObject(key);
        if (entry == null || shape == null)
            return entry;
        return entry.optJSONObject(shape);
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
