/*
 * A small stand-in for the game's server, not the real one: an HTTP server on loopback (JDK's
 * com.sun.net.httpserver only) that does what the program expects from what it sends, for runs and
 * tests on this machine. Point the program at it with BaseActivity.SERVERS (or the system property
 * "solitaires.servers") set to getAddress().
 *
 * Folder layout (the folder given to the constructor or to main):
 *   games/     served as GET /games/<file>: catalog.xml, blacklist.xml, *.250sol, games.zip, catalog.zip.
 *              A missing games.zip (catalog.xml and its games) or catalog.zip (catalog.xml) is built
 *              on request; PUBLISH, UPDATE and REMOVE rewrite catalog.xml and both zips.
 *   rk/        served as GET /rk/<file> (the ads config, ads.xml).
 *   puzzles/   served as GET /puzzles/<gameId>-<number>: a puzzle's start layout (snapshot V2 text).
 *   codes.txt  "id:code" lines of the games published through this server (never served).
 *   posts.txt  the VICTORY and DEMO_V2 posts, one "COMMAND<TAB>data" line each (never served).
 *
 * Commands, POST /command/<COMMAND> with a UTF-8 body (BaseActivity.postDataSync); replies are text:
 *   CATALOG          -> the catalog's code: the CRC32 of catalog.xml (0 when there is none)
 *   PUBLISH <xml>    -> "SUCCESS\n<id>:<code>" (stored as games/<id>.250sol and listed), or "EXISTS"
 *                       when a listed game has the same Name, or "ERROR\n<message>"
 *   UPDATE <xml>     -> the game's PublishId/PublishCode must match: replaces it, "SUCCESS\n<id>:<code>"
 *   REMOVE <id:code> -> "SUCCESS" when the code matches (file and listing removed), else "ERROR\n..."
 *   VICTORY, DEMO_V2 -> recorded (getRecords() and posts.txt), "SUCCESS"
 * Any other command or a missing file answers 404.
 *
 * Start beside the program: java stubs/com/telsafen/android/server/StandInServer.java [port] [folder]
 */
package com.telsafen.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    private static final Pattern GAME_ENTRY = Pattern.compile("<Game\\s([^>]*?)/?>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ROOT_TAG = Pattern.compile("<Solitaire(\\s[^>]*)?>");
    private static final Pattern PUBLISH_ATTRS = Pattern.compile("\\s+Publish(Id|Code|Revision)\\s*=\\s*\"[^\"]*\"");

    private final HttpServer server;
    private final File folder;
    private final File games;
    private final SecureRandom random = new SecureRandom();
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());
    /** main sets it: each request is printed with its status. */
    private boolean log;

    /** Binds to 127.0.0.1:port (0 picks a free port) and starts serving folder. */
    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        games = new File(folder, "games");
        games.mkdirs();
        new File(folder, "rk").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/games/", exchange -> handle(exchange, () -> getFile("games", name(exchange))));
        server.createContext("/rk/", exchange -> handle(exchange, () -> getFile("rk", name(exchange))));
        server.createContext("/puzzles/", exchange -> handle(exchange, () -> getFile("puzzles", name(exchange))));
        server.createContext("/command/", exchange -> handle(exchange, () -> command(name(exchange),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base address to put in BaseActivity.SERVERS, e.g. "http://127.0.0.1:41234". */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The VICTORY and DEMO_V2 posts received, as "COMMAND<TAB>data", oldest first. */
    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private interface Reply {
        byte[] get() throws IOException;
    }

    private static String name(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.indexOf('/', 1) + 1);
    }

    /** A null reply is a 404. One request at a time, so the folder needs no other lock. */
    private synchronized void handle(HttpExchange exchange, Reply reply) throws IOException {
        try {
            byte[] body = reply.get();
            if (log)
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] getFile(String dir, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            return null;
        File file = new File(new File(folder, dir), name);
        if (file.isFile())
            return Files.readAllBytes(file.toPath());
        if (dir.equals("games") && new File(games, "catalog.xml").isFile()) {
            if (name.equals("games.zip"))
                return zip(true);
            if (name.equals("catalog.zip"))
                return zip(false);
        }
        return null;
    }

    private byte[] command(String command, String data) throws IOException {
        switch (command) {
            case "CATALOG":
                File catalog = new File(games, "catalog.xml");
                CRC32 crc = new CRC32();
                if (catalog.isFile())
                    crc.update(Files.readAllBytes(catalog.toPath()));
                return text(Long.toString(crc.getValue()));
            case "PUBLISH":
            case "UPDATE":
                return text(publish(command.equals("UPDATE"), data));
            case "REMOVE":
                return text(remove(data.trim()));
            case "VICTORY":
            case "DEMO_V2":
                records.add(command + "\t" + data);
                Files.write(new File(folder, "posts.txt").toPath(),
                        (command + "\t" + data + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return text("SUCCESS");
            default:
                return null;
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private String publish(boolean update, String xml) throws IOException {
        Map<String, String> root = rootAttributes(xml);
        String name = root == null ? null : root.get("Name");
        if (name == null || name.isEmpty())
            return "ERROR\nNot a game file";

        Map<Integer, Map<String, String>> catalog = loadCatalog();
        Map<Integer, Long> codes = loadCodes();
        int id;
        long code;
        if (update) {
            try {
                id = Integer.parseInt(root.getOrDefault("PublishId", ""));
                code = Long.parseLong(root.getOrDefault("PublishCode", ""));
            } catch (NumberFormatException e) {
                return "ERROR\nNo publish id or code";
            }
            if (!codes.containsKey(id) || !catalog.containsKey(id))
                return "ERROR\nUnknown game";
            if (codes.get(id) != code)
                return "ERROR\nWrong code";
        } else {
            id = 1;
            for (int known : catalog.keySet())
                id = Math.max(id, known + 1);
            for (int known : codes.keySet())
                id = Math.max(id, known + 1);
            code = 100000000 + random.nextInt(900000000);
        }

        for (Map.Entry<Integer, Map<String, String>> entry : catalog.entrySet()) {
            if (entry.getKey() != id) {
                Map<String, String> other = rootAttributes(readGame(entry.getValue().get("filename")));
                if (other != null && name.equals(other.get("Name")))
                    return "EXISTS";
            }
        }

        // The catalog's copy is a plain game: the publisher's id and secret code stay here.
        String fileName = update ? catalog.get(id).get("filename") : id + ".250sol";
        Files.write(new File(games, fileName).toPath(), text(PUBLISH_ATTRS.matcher(xml).replaceAll("")));
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("filename", fileName);
        entry.put("id", Integer.toString(id));
        entry.put("type", root.getOrDefault("Type", "0"));
        entry.put("revision", root.getOrDefault("Revision", "0"));
        catalog.put(id, entry);
        codes.put(id, code);
        save(catalog, codes);
        return "SUCCESS\n" + id + ":" + code;
    }

    private String remove(String data) throws IOException {
        String[] parts = data.split(":");
        Map<Integer, Map<String, String>> catalog = loadCatalog();
        Map<Integer, Long> codes = loadCodes();
        int id;
        long code;
        try {
            id = Integer.parseInt(parts[0]);
            code = Long.parseLong(parts.length == 2 ? parts[1] : "");
        } catch (NumberFormatException e) {
            return "ERROR\nBad request";
        }
        if (!codes.containsKey(id))
            return "ERROR\nUnknown game";
        if (codes.get(id) != code)
            return "ERROR\nWrong code";
        Map<String, String> entry = catalog.remove(id);
        if (entry != null)
            new File(games, entry.get("filename")).delete();
        codes.remove(id);
        save(catalog, codes);
        return "SUCCESS";
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find())
            attributes.putIfAbsent(matcher.group(1), matcher.group(2)
                    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&"));
        return attributes;
    }

    private static Map<String, String> rootAttributes(String xml) {
        if (xml == null)
            return null;
        Matcher matcher = ROOT_TAG.matcher(xml);
        return matcher.find() ? attributes(matcher.group(1) == null ? "" : matcher.group(1)) : null;
    }

    private String readGame(String fileName) throws IOException {
        File file = new File(games, fileName);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** The catalog's Game entries by id, in file order. */
    private Map<Integer, Map<String, String>> loadCatalog() throws IOException {
        Map<Integer, Map<String, String>> catalog = new LinkedHashMap<>();
        File file = new File(games, "catalog.xml");
        if (file.isFile()) {
            Matcher matcher = GAME_ENTRY.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (matcher.find()) {
                Map<String, String> entry = attributes(matcher.group(1));
                try {
                    if (entry.containsKey("filename"))
                        catalog.put(Integer.parseInt(entry.get("id")), entry);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return catalog;
    }

    private Map<Integer, Long> loadCodes() throws IOException {
        Map<Integer, Long> codes = new LinkedHashMap<>();
        File file = new File(folder, "codes.txt");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(":");
                if (parts.length == 2)
                    codes.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            }
        }
        return codes;
    }

    private void save(Map<Integer, Map<String, String>> catalog, Map<Integer, Long> codes) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Catalog>\n");
        for (Map<String, String> entry : catalog.values()) {
            xml.append("\t<Game");
            for (Map.Entry<String, String> attribute : entry.entrySet())
                xml.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()
                        .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
            xml.append(" />\n");
        }
        xml.append("</Catalog>\n");
        Files.write(new File(games, "catalog.xml").toPath(), text(xml.toString()));

        StringBuilder lines = new StringBuilder();
        for (Map.Entry<Integer, Long> entry : codes.entrySet())
            lines.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
        Files.write(new File(folder, "codes.txt").toPath(), text(lines.toString()));

        Files.write(new File(games, "games.zip").toPath(), zip(true));
        Files.write(new File(games, "catalog.zip").toPath(), zip(false));
    }

    /** catalog.xml, and with withGames every game file it lists. */
    private byte[] zip(boolean withGames) throws IOException {
        List<String> names = new ArrayList<>();
        names.add("catalog.xml");
        if (withGames)
            for (Map<String, String> entry : loadCatalog().values())
                names.add(entry.get("filename"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                File file = new File(games, name);
                if (file.isFile() && file.getParentFile().equals(games)) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Arguments: [port, default 8250] [folder, default "server"]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8250;
        File folder = new File(args.length > 1 ? args[1] : "server");
        StandInServer server = new StandInServer(port, folder);
        server.log = true;
        System.out.println("Stand-in game server at " + server.getAddress() + ", folder " + folder.getAbsolutePath());
        System.out.println("Start the program with -Dsolitaires.servers=" + server.getAddress());
    }
}
