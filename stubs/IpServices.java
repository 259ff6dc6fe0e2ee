/*
 * Stand-in for the four outside services that the library reads: cip.cc, ip.cn, PCOnline and
 * DouYaCun, which can't be reached here. `java stubs/IpServices.java PORT`, run from the project
 * root, serves all four on 127.0.0.1:PORT (0 takes a free port) and prints "listening on PORT".
 * Each answer comes from stubs/ip-services.tsv: the row of that service whose network holds the
 * asked address (for cip.cc, the caller's own); an address that no row holds gets empty fields.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class IpServices {
    private static List<String[]> rows;

    public static void main(String[] args) throws IOException {
        rows = Files.readAllLines(Path.of("stubs", "ip-services.tsv")).stream()
                .filter(line -> !line.isBlank()).map(line -> line.split("\t", -1)).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String[] row = find("cip", ip);
            send(ex, "text/html; charset=UTF-8", StandardCharsets.UTF_8, "<html><body><pre>IP\t: " + ip
                    + "\n地址\t: " + cell(row, 2) + "\n\nURL\t: http://www.cip.cc/" + ip + "</pre></body></html>");
        });
        server.createContext("/api/index", ex -> {
            String ip = param(ex, "ip");
            String[] row = find("ipcn", ip);
            send(ex, "application/json; charset=UTF-8", StandardCharsets.UTF_8, "{\"rs\":1,\"code\":0,\"address\":\"中国  "
                    + cell(row, 2) + "  " + cell(row, 3) + "\",\"ip\":\"" + ip + "\",\"isDomain\":0}");
        });
        server.createContext("/ipJson.jsp", ex -> {
            String ip = param(ex, "ip");
            String[] row = find("pconline", ip);
            send(ex, "application/json; charset=GBK", Charset.forName("GBK"), "{\"ip\":\"" + ip + "\",\"pro\":\""
                    + cell(row, 2) + "\",\"city\":\"" + cell(row, 3) + "\",\"err\":\"\"}");
        });
        server.createContext("/api/v1/ip", ex -> {
            String ip = param(ex, "ip");
            String[] row = find("douyacun", ip);
            send(ex, "application/json; charset=UTF-8", StandardCharsets.UTF_8, "{\"code\":0,\"data\":{\"ip\":\"" + ip
                    + "\",\"country\":\"中国\",\"province\":\"" + cell(row, 2) + "\",\"city\":\"" + cell(row, 3) + "\"}}");
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    // The row of the service whose network (CIDR) holds the address, or null.
    private static String[] find(String service, String ip) {
        long addr = toLong(ip);
        for (String[] row : rows) {
            String[] net = row[1].split("/");
            long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(net[1]))) & 0xFFFFFFFFL;
            if (row[0].equals(service) && addr >= 0 && (addr & mask) == (toLong(net[0]) & mask)) return row;
        }
        return null;
    }

    // A dotted IPv4 address as a number, or -1 when the text is not one.
    private static long toLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) return -1;
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }

    private static String cell(String[] row, int index) {
        return row == null || row.length <= index ? "" : row[index];
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, String type, Charset charset, String body) throws IOException {
        byte[] bytes = body.getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
