/* Stand-in for the maker's web services (not the real servers): one local HTTP server answering
   only the HTTP contract this app uses - the glasses list, the per-app rule (always Disable), the
   controller activation and report (licence-type: always refused) and the firmware update (one
   firmware file it makes itself, with its real MD5). */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StandInServer {

    public static final int DEFAULT_PORT = 8730;
    public static final String FIRMWARE_VERSION = "V1.1.0";
    public static final String FIRMWARE_FILE_NAME = "mojing-motion_" + FIRMWARE_VERSION + ".zip";
    /** 4096 bytes of a fixed pattern: the same file, and so the same MD5, on every run. */
    public static final byte[] FIRMWARE = makeFirmware(4096);
    public static final String FIRMWARE_MD5 = md5(FIRMWARE);

    private static final String GLASSES = "{\"data\":["
            + glass("1", "1", "Mojing IV", "1", "1", "1")
            + "," + glass("2", "1", "Mojing V", "1", "2", "1")
            + "," + glass("3", "2", "Mojing S1", "1", "3", "2") + "]}";
    private static final String REFUSED = "{\"code\":1,\"msg\":\"refused\"}";

    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the running server. */
    public static StandInServer start(int port) {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("StandInServer cannot listen on port " + port, e);
        }
        final StandInServer standIn = new StandInServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.handle(exchange);
            }
        });
        http.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StandInServer on " + standIn.baseUrl() + ", firmware " + FIRMWARE_FILE_NAME + " md5 " + FIRMWARE_MD5);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            while (in.read() != -1) { /* drain the form body; nothing in it changes an answer */ }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "/glasses".equals(path)) {
                send(exchange, 200, "application/json; charset=utf-8", utf8(GLASSES));
            } else if ("GET".equals(method) && "/app/rule".equals(path)) {
                send(exchange, 200, "application/json; charset=utf-8", utf8("{\"code\":0,\"rule\":\"Disable\"}"));
            } else if ("POST".equals(method) && ("/controller/active".equals(path) || "/controller/report".equals(path))) {
                send(exchange, 200, "application/json; charset=utf-8", utf8(REFUSED));
            } else if ("GET".equals(method) && "/ota/check".equals(path)) {
                String firmware = query(exchange.getRequestURI().getRawQuery(), "firmware");
                String answer = compareVersions(FIRMWARE_VERSION, firmware) > 0
                        ? "{\"code\":0,\"version\":\"" + FIRMWARE_VERSION + "\",\"file_name\":\"" + FIRMWARE_FILE_NAME
                        + "\",\"md5\":\"" + FIRMWARE_MD5 + "\",\"url\":\"" + baseUrl() + "/ota/file/" + FIRMWARE_FILE_NAME + "\"}"
                        : "{\"code\":0}";
                send(exchange, 200, "application/json; charset=utf-8", utf8(answer));
            } else if ("GET".equals(method) && ("/ota/file/" + FIRMWARE_FILE_NAME).equals(path)) {
                send(exchange, 200, "application/octet-stream", FIRMWARE);
            } else if ("POST".equals(method) && "/ota/report".equals(path)) {
                send(exchange, 200, "application/json; charset=utf-8", utf8("{\"code\":0}"));
            } else {
                send(exchange, 404, "application/json; charset=utf-8", utf8("{\"code\":404,\"msg\":\"not found\"}"));
            }
        } finally {
            exchange.close();
        }
    }

    /** Compares the digit groups of two versions as numbers ("V1.1.0" > "1.0.9"); no digits = 0. */
    static int compareVersions(String a, String b) {
        String[] x = digitGroups(a), y = digitGroups(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }

    private static String[] digitGroups(String version) {
        String digits = version == null ? "" : version.replaceAll("[^0-9]+", " ").trim();
        return digits.isEmpty() ? new String[0] : digits.split(" ");
    }

    private static String query(String rawQuery, String name) throws IOException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String glass(String id, String type, String name, String company, String product, String lens) {
        return "{\"glass_id\":\"" + id + "\",\"glass_type\":\"" + type + "\",\"glass_name\":\"" + name
                + "\",\"glass_thumb\":\"\",\"glass_brand_id\":\"1\",\"glass_brand_name\":\"Mojing\",\"company_id\":\""
                + company + "\",\"product_id\":\"" + product + "\",\"lens_id\":\"" + lens + "\"}";
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] makeFirmware(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + (i >> 8) * 7 + 0x5A);
        return bytes;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
