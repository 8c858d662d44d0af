/*
 * Stand-in for another device of the network (source, target, HUB, parent or client): answers the
 * pages that the application calls on other devices, doing the work on files under DIR:
 * DIR/studies/<uid>/ holds a study (a shortcut holds the file "source"), DIR/folders/<user>/<folder>/<uid>
 * marks a study in a folder.
 * Run: java stubs/RemoteDevice.java PORT DIR   (it listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class RemoteDevice {
    static Path dir;
    static int counter;

    public static void main(String[] args) throws IOException {
        dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", RemoteDevice::handle);
        server.start();
        System.out.println("RemoteDevice on port " + args[0] + " with " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = parse(ex.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        try {
            body = switch (ex.getRequestURI().getPath()) {
                case "/iface/folderOper.jsp" -> folderOper(q).getBytes(StandardCharsets.UTF_8);
                case "/dotcom/syncStudy.jsp" -> syncStudy(q).getBytes(StandardCharsets.UTF_8);
                default -> { status = 404; yield "not found\n".getBytes(); }
            };
        } catch (Exception e) {
            body = ("#ERROR: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> q = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    static String get(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null ? null : v.get(0);
    }

    /** A path under DIR, refusing names that leave it. */
    static Path under(String first, String... more) throws IOException {
        Path p = dir.resolve(Path.of(first, more)).normalize();
        if (!p.startsWith(dir.normalize()) || p.equals(dir.normalize()))
            throw new IOException("bad name " + first);
        return p;
    }

    static Path study(String uid) throws IOException {
        Path p = under("studies", uid);
        if (!Files.isDirectory(p))
            throw new IOException("unknown study " + uid);
        return p;
    }

    static void delete(Path p) throws IOException {
        if (Files.exists(p))
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.sorted(Comparator.reverseOrder()).toList())
                    Files.delete(f);
            }
    }

    static String folderOper(Map<String, List<String>> q) throws IOException {
        String uid = get(q, "cStudyUid"), folder = get(q, "cFolder");
        switch (String.valueOf(get(q, "cOper"))) {
            case "addToFolder": {
                Path source = study(uid);
                String newUid = uid + "." + System.currentTimeMillis() + (++counter);
                Path copy = under("studies", newUid);
                if ("true".equals(get(q, "cStatically"))) {
                    try (Stream<Path> s = Files.walk(source)) {
                        for (Path f : s.toList())
                            Files.copy(f, copy.resolve(source.relativize(f).toString()));
                    }
                } else {
                    Files.createDirectories(copy);
                    Files.writeString(copy.resolve("source"), uid);
                }
                return "#STYIUID: " + newUid + "\nOK\n";
            }
            case "removeFromFolder":
                if (!Files.deleteIfExists(under("folders", folder, uid)))
                    throw new IOException("The folder " + folder + " doesn't contain study " + uid + "!");
                return "OK\n";
            case "detachShortcut":
                if (!Files.exists(study(uid).resolve("source")))
                    throw new IOException(uid + " is not a shortcut");
                delete(study(uid));
                return "#STYIUID: " + uid + "\nOK\n";
            case "createFolder":
                if (Files.isDirectory(under("folders", folder)) && !"true".equals(get(q, "cAcceptExisting")))
                    throw new IOException("A folder with this name already exists!");
                Files.createDirectories(under("folders", folder));
                return "OK\n";
            case "deleteFolder":
                delete(under("folders", folder));
                return "OK\n";
            case "renameFolder": {
                Path target = under("folders", folder.split("/")[0], get(q, "cNewName"));
                if (Files.exists(target))
                    throw new IOException("A folder with this name already exists!");
                Files.move(under("folders", folder), target);
                return "OK\n";
            }
            default:
                throw new IOException("Unknown operation " + get(q, "cOper"));
        }
    }

    /** The study's record from a DB-only parent's client: its folder. */
    static String syncStudy(Map<String, List<String>> q) throws IOException {
        String uid = get(q, "cStudy"), folder = get(q, "cFolder");
        Files.createDirectories(under("studies", uid));
        Files.writeString(under("studies", uid, "folder"), folder == null ? "" : folder);
        if (folder != null && !folder.isEmpty()) {
            Files.createDirectories(under("folders", folder));
            Files.writeString(under("folders", folder, uid), "");
        }
        return "#RESULT: OK\n";
    }
}
