/*
 * Replacement for the game's payment server, which is not part of this app. It listens on
 * 127.0.0.1, takes the receipt that ObterexGoogleiabHelper posts as a form, checks the signature of
 * signed_data against the billing public key it was given, and answers status 1 with the order's
 * data when it holds, status 0 when it does not.
 */
package com.obterex.paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the posted URL-encoded form and checks signed_data with SHA1withRSA against the key
 * decoded in the constructor. It then answers in JSON with status 1 plus the order fields, or
 * status 0. Every request, on any path, gets HTTP 200. A method other than POST, a missing field,
 * an undecodable signature or unparsable JSON all give status 0. The port is bound at
 * construction, so with port 0 getUrl reports the port the system chose.
 */
public class PaymentServer {
    private final HttpServer server;
    private final PublicKey publicKey;

    public PaymentServer(int port, String base64PublicKey) throws IOException, GeneralSecurityException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/payment/google";
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if ("POST".equals(exchange.getRequestMethod()) && verified(form.get("signed_data"), form.get("signature"))) {
                JSONObject purchase = new JSONObject(form.get("signed_data"));
                answer = new JSONObject().put("status", 1).put("data", new JSONObject()
                        .put("order_id", purchase.optString("orderId"))
                        .put("product_id", form.get("product_id"))
                        .put("uid", form.get("uid"))
                        .put("appid", form.get("appid"))
                        .put("amount", form.get("amount"))
                        .put("currency_code", form.get("currency_code"))
                        .put("through_cargo", form.get("through_cargo")));
            } else {
                answer = new JSONObject().put("status", 0).put("msg", "receipt refused");
            }
        } catch (JSONException | RuntimeException e) {
            answer = new JSONObject(Map.of("status", 0, "msg", String.valueOf(e)));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean verified(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
