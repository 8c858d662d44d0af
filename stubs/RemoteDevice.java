/*
 * Stand-in for another device of the network (source, target, HUB, parent or client): answers the
 * pages that the application calls on other devices, doing the work on files under DIR:
 * DIR/studies/<uid>/ holds a study: its images, its report (the file "report"), and the marks
 * "source" (a shortcut's source), "folder", "lock" and "obsolete"; DIR/folders/<user>/<folder>/<uid>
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
                case "/dotcom/lockStudy.jsp" -> lockStudy(q).getBytes(StandardCharsets.UTF_8);
                case "/dotcom/getObjects.jsp" -> getObjects(q);
                case "/dotcom/putObjects.jsp" -> putObjects(ex).getBytes(StandardCharsets.UTF_8);
                case "/dotcom/obsoleteStudy.jsp" -> obsoleteStudy(q).getBytes(StandardCharsets.UTF_8);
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
                if (folder != null)
                    Files.createFile(Files.createDirectories(under("folders", folder)).resolve(newUid));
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

    static final List<String> MARKS = List.of("source", "folder", "lock", "obsolete");

    static String lockStudy(Map<String, List<String>> q) throws IOException {
        Path lock = study(get(q, "cStudy")).resolve("lock");
        if ("Unlock".equals(get(q, "cMode")))
            Files.deleteIfExists(lock);
        else
            Files.writeString(lock, String.valueOf(get(q, "cSession")));
        return "#RESULT: OK\n";
    }

    /** A gzipped tar of the study's images (cImages, less each cExcept) and report (cReport). */
    static byte[] getObjects(Map<String, List<String>> q) throws Exception {
        Path study = study(get(q, "cStudy"));
        List<String> files = new ArrayList<>();
        List<String> except = q.getOrDefault("cExcept", List.of());
        try (Stream<Path> s = Files.list(study)) {
            for (Path f : s.toList()) {
                String name = f.getFileName().toString();
                boolean report = name.equals("report");
                if (!MARKS.contains(name) && (report ? "true".equals(get(q, "cReport"))
                        : "true".equals(get(q, "cImages")) && !except.contains(name)))
                    files.add(name);
            }
        }
        if (files.isEmpty())
            return new byte[0];
        List<String> cmd = new ArrayList<>(List.of("tar", "czf", "-", "-C", study.toString()));
        cmd.addAll(files);
        Process tar = new ProcessBuilder(cmd).start();
        byte[] archive = tar.getInputStream().readAllBytes();
        if (tar.waitFor() != 0)
            throw new IOException("tar failed");
        return archive;
    }

    /** Stores each file of a multipart form under DIR/incoming and unpacks it into the study cStudy. */
    static String putObjects(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = ex.getRequestBody().readAllBytes();
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        String study = null;
        List<Path> files = new ArrayList<>();
        for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0)
                continue;
            String head = part.substring(0, end), content = part.substring(end + 4);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
            if (!name.find())
                continue;
            if (name.group(3) == null) {
                if (name.group(1).equals("cStudy"))
                    study = content;
            } else {
                Path file = under("incoming", System.nanoTime() + "-" + Path.of(name.group(3)).getFileName());
                Files.createDirectories(file.getParent());
                Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
                files.add(file);
            }
        }
        Path target = under("studies", String.valueOf(study));
        Files.createDirectories(target);
        for (Path file : files)
            if (Files.size(file) > 0 && new ProcessBuilder("tar", "xzf", file.toString(), "-C", target.toString()).start().waitFor() != 0)
                throw new IOException(file.getFileName() + " could not be unpacked");
        return "#RESULT: OK\n";
    }

    static String obsoleteStudy(Map<String, List<String>> q) throws IOException {
        Path study = under("studies", get(q, "cStudy"));
        if (!Files.isDirectory(study))
            return "true".equals(get(q, "cNoCheck")) ? "#RESULT: OK\n" : "#RESULT: FAILED unknown study\n";
        Files.writeString(study.resolve("obsolete"), "");
        return "#RESULT: OK\n";
    }
}
