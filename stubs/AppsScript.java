// Stand-in for the company's Google Apps Script: serves the sheet "e-mail,name,hours" on 127.0.0.1.
// ?email=E answers "hours,name,hours"; &ot=H adds H hours, &ft=H takes H off, answering the new hours.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

public class AppsScript {

    public static HttpServer start(int port, String sheet) throws IOException {
        Map<String, String[]> rows = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(sheet))) {
            rows.put(line.split(",")[0], line.split(","));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            }
            String[] row = rows.get(query.get("email"));
            String reply = "No such e-mail in the sheet";
            if (row != null) try {
                row[2] = new BigDecimal(row[2]).add(new BigDecimal(query.getOrDefault("ot", "0")))
                        .subtract(new BigDecimal(query.getOrDefault("ft", "0"))).toPlainString();
                reply = query.size() > 1 ? row[2] : row[2] + "," + row[1] + "," + row[2];
            } catch (NumberFormatException e) {
                reply = "Hours must be a number";
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
