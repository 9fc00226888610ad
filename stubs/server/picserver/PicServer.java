/*
 * Stand-in for the game's picture server, which can't be had here. JDK only; from the project's root:
 *   java stubs/server/picserver/PicServer.java PORT [FOLDER]
 * It listens on 127.0.0.1 and serves what the app asks its server for:
 *   allPicsJason.php?picNum=N  a JSON list of N pictures, picked at random from FOLDER
 *   playerImages/NAME          the picture file NAME from FOLDER, or 404
 * FOLDER defaults to stubs/server/playerImages, whose file names are the answers.
 */
package picserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PicServer {
    private static final Pattern PIC_NUM = Pattern.compile("(?:^|&)picNum=(\\d+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/playerImages"));
        System.out.println("picture server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving the pictures in folder; port 0 takes any free port. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/allPicsJason.php", exchange -> list(exchange, folder));
        server.createContext("/playerImages/", exchange -> picture(exchange, folder));
        server.start();
        return server;
    }

    /** N distinct pictures in random order, each with its place in the sorted folder as its id. */
    private static void list(HttpExchange exchange, File folder) throws IOException {
        Matcher picNum = PIC_NUM.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        int count = picNum.find() ? Integer.parseInt(picNum.group(1)) : 0;
        List<String> names = Arrays.asList(folder.list());
        Collections.sort(names);
        List<String> picked = new ArrayList<>(names);
        Collections.shuffle(picked);
        StringBuilder json = new StringBuilder("[");
        for (String name : picked.subList(0, Math.min(count, picked.size()))) {
            if (json.length() > 1) json.append(',');
            json.append("{\"id\":").append(names.indexOf(name) + 1)
                    .append(",\"pic_url\":\"").append(name).append("\",\"info_text\":\"\"}");
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void picture(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/playerImages/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
