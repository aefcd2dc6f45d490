package com.melsaro.payment;

import com.melsaro.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's payment server (not the real server): it listens on this machine at
 * Constants.getPaymentServer() and answers the two verification requests that the purchase
 * managers send. A request whose "data" parameter is JSON holding every field that its manager
 * sends, none of them empty, is accepted with {"code":0}; any other is rejected with
 * {"code":1,"error_code":10000}. It checks no signature and keeps no record.
 */
public class PaymentServerStub {
    private static final String ACCEPTED = "{\"code\":0}";
    private static final String REJECTED = "{\"code\":1,\"error_code\":10000}";

    public static void main(String[] args) throws IOException {
        start();
    }

    public static HttpServer start() throws IOException {
        URI address = URI.create(Constants.getPaymentServer());
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/google_iab_verify_v2", verifier("package_name", "product_id", "token", "payload"));
        server.createContext("/huawei_iab_verify", verifier("purchase_data", "signature", "algorithm", "package_name"));
        server.start();
        return server;
    }

    private static HttpHandler verifier(final String... fields) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String reply = ACCEPTED;
                try {
                    JSONObject data = new JSONObject(parameter(exchange.getRequestURI().getRawQuery(), "data"));
                    for (String field : fields) {
                        if (data.optString(field).isEmpty()) {
                            reply = REJECTED;
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    reply = REJECTED;
                }
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0 && pair.substring(0, split).equals(name)) {
                return URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
