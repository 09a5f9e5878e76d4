// Stand-in for the door record server (the vendor's server can't be had): a small HTTP server on
// this machine's loopback that keeps openings in memory. For a url such as
// http://127.0.0.1:8090/ it answers
//   <url>recordAdd?account&pawd&userno&pwd&time&token  token = MD5(userno+pwd+time): stores time
//   <url>selRecord?account&pawd&userno&pwd&token       token = MD5(userno+pwd): lists the times
// with one line of JSON: {"error":0} and {"error":0,"data":[{"ltime":t},...]}, {"error":4} when
// the user has no openings, {"error":1} for a wrong token or a bad time.
package recordserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordServer {

    private final HttpServer server;
    private final Map<String, List<Long>> times = new HashMap<>();

    private RecordServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given loopback port (0 takes a free one). */
    public static RecordServer start(int port) throws IOException {
        return new RecordServer(port);
    }

    /** The url that the module is given: requests go to url + "recordAdd" and url + "selRecord". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String userno = q.get("userno");
        String pwd = q.get("pwd");
        String answer;
        if (path.endsWith("/recordAdd")) {
            answer = recordAdd(userno, pwd, q.get("time"), q.get("token"));
        } else if (path.endsWith("/selRecord")) {
            answer = selRecord(userno, pwd, q.get("token"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String recordAdd(String userno, String pwd, String time, String token) {
        if (userno == null || pwd == null || time == null || !md5(userno + pwd + time).equals(token)) {
            return "{\"error\":1}";
        }
        long seconds;
        try {
            seconds = Long.parseLong(time);
        } catch (NumberFormatException e) {
            return "{\"error\":1}";
        }
        times.computeIfAbsent(userno, k -> new ArrayList<>()).add(seconds);
        return "{\"error\":0}";
    }

    private synchronized String selRecord(String userno, String pwd, String token) {
        if (userno == null || pwd == null || !md5(userno + pwd).equals(token)) {
            return "{\"error\":1}";
        }
        List<Long> list = times.get(userno);
        if (list == null) {
            return "{\"error\":4}";
        }
        StringBuilder sb = new StringBuilder("{\"error\":0,\"data\":[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append("{\"ltime\":").append(list.get(i)).append('}');
        }
        return sb.append("]}").toString();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
