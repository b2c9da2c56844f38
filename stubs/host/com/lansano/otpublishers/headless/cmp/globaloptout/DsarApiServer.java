/*
 * Stand-in for the remote DSAR API that OTCMPDSARWorker posts global opt-outs to: a small HTTP server on this
 * machine's loopback address (a free port), for tests and the example; its url() is the domainUrl to give
 * GlobalOptOutData. It accepts the JWT it was created with, records each opt-out and answers from its
 * records: the purposes the email has opted out of so far, as an OT consent string with each at 0 and as
 * the OT_GlobalOptOut storage key. A wrong token, or a request without email or purposes, gets an error
 * answer with a message.
 */
package com.lansano.otpublishers.headless.cmp.globaloptout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class DsarApiServer implements AutoCloseable {
    /** One recorded opt-out: the request body as received. */
    public final List<JSONObject> optOuts = new CopyOnWriteArrayList<>();

    private final String acceptedToken;
    private final HttpServer server;

    public DsarApiServer(String acceptedToken) throws IOException {
        this.acceptedToken = acceptedToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dsar/v1/global-opt-out", this::handle);
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        try {
            JSONObject reply = new JSONObject();
            status = reply(exchange.getRequestHeaders().getFirst("Authorization"), body, reply);
            answer = reply.toString();
        } catch (JSONException e) {
            status = 400;
            answer = "{\"message\":" + JSONObject.quote("Malformed request: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int reply(String authorization, String body, JSONObject answer) throws JSONException {
        if (!("Bearer " + acceptedToken).equals(authorization)) {
            answer.put("message", "Invalid or expired token");
            return 401;
        }
        JSONObject request = new JSONObject(body);
        JSONArray purposes = request.optJSONArray("purposeIds");
        String email = request.optString("email").trim();
        if (email.isEmpty() || purposes == null || purposes.length() == 0) {
            answer.put("message", "An email and at least one purpose are required");
            return 400;
        }
        optOuts.add(request);
        Set<String> optedOut = new TreeSet<>();
        for (JSONObject recorded : optOuts) {
            if (email.equals(recorded.optString("email").trim())) {
                JSONArray ids = recorded.getJSONArray("purposeIds");
                for (int i = 0; i < ids.length(); i++) optedOut.add(ids.getString(i));
            }
        }
        JSONObject consent = new JSONObject();
        for (String id : optedOut) consent.put(id, 0);
        answer.put("message", "Global opt-out recorded for " + email)
                .put("otConsentString", consent.toString())
                .put("storageKeys", new JSONObject().put("OT_GlobalOptOut", new JSONObject()
                        .put("email", email).put("purposeIds", new JSONArray(optedOut))));
        return 200;
    }
}
