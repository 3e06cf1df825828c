/*
 * Stand-in for the maker's update server, which cannot be reached from here. It does the real work
 * on a folder of plain files, with no canned answers:
 *  - POST /serverinfo with {"identifier": ...} answers the updater URL of the tree that
 *    serverinfo.properties (in the root) names for that identifier, or an error that says why;
 *  - every folder under the root is an update tree: GET <tree>/<path> gives the file,
 *    GET <tree>/.dir.files.meta a JSON object of each file's path to the lowercase hex SHA-256 of
 *    its bytes, computed when asked (or the listing that the tree publishes in that file), and
 *    GET <tree>/.dir.hash.meta the SHA-256 of that listing.
 * Run: java stubs/updateserver/UpdateServer.java [root [port]]  (defaults: stubs/site 18380)
 * It also makes the bundled res/raw data: --pack <tree> <out file> <data_hash> zips the tree with its
 * two meta files (each folder with an entry of its own) and encrypts the zip with AES/ECB/PKCS5 under SHA-256(data_hash).
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class UpdateServer {
    public static final String FILES_META = ".dir.files.meta";
    public static final String HASH_META = ".dir.hash.meta";

    private final File root;
    private final HttpServer server;
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try (exchange) {
            if ("POST".equals(exchange.getRequestMethod()) && "/serverinfo".equals(path)) {
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, serverInfo(body, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            final File file = new File(root, path).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.toPath().startsWith(root.toPath())) {
                send(exchange, 404, new byte[0]);
            } else if (file.getName().equals(FILES_META) && file.getParentFile().isDirectory()) {
                send(exchange, 200, filesMeta(file.getParentFile()).getBytes(StandardCharsets.UTF_8));
            } else if (file.getName().equals(HASH_META) && file.getParentFile().isDirectory()) {
                send(exchange, 200, sha256(filesMeta(file.getParentFile()).getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private String serverInfo(String body, String host) throws IOException {
        final Matcher m = Pattern.compile("\"identifier\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!m.find()) {
            return error("BAD_REQUEST", "no identifier in the request", body);
        }
        final Properties apps = new Properties();
        final File config = new File(root, "serverinfo.properties");
        if (config.isFile()) {
            try (InputStream in = new FileInputStream(config)) {
                apps.load(in);
            }
        }
        final String app = apps.getProperty(m.group(1));
        if (app == null) {
            return error("IDENTIFIER_UNKNOWN", "this server has no tree for the identifier", m.group(1));
        }
        final String[] treeAndOrg = app.split(",", 2);
        return "{\"error\":\"SERVICE_SUCCEED\",\"result\":{\"updaterurl\":" + quote("http://" + host + "/" + treeAndOrg[0].trim())
                + ",\"org\":" + quote(treeAndOrg.length > 1 ? treeAndOrg[1].trim() : "") + "}}";
    }

    private static String error(String error, String message, String desc) {
        return "{\"error\":" + quote(error) + ",\"message\":" + quote(message) + ",\"errordesc\":" + quote(desc) + "}";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The listing of a tree: each file's path relative to the tree, sorted, to the SHA-256 of its bytes. */
    public static String filesMeta(File tree) throws IOException {
        final File published = new File(tree, FILES_META);
        if (published.isFile()) {
            return Files.readString(published.toPath());
        }
        final TreeMap<String, String> items = new TreeMap<>();
        list(tree, "", items);
        return json(items);
    }

    private static String json(TreeMap<String, String> items) {
        final StringBuilder json = new StringBuilder("{");
        for (var e : items.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return json.append('}').toString();
    }

    private static void list(File dir, String prefix, TreeMap<String, String> items) throws IOException {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", items);
            } else if (!f.getName().equals(FILES_META) && !f.getName().equals(HASH_META)) {
                items.put(prefix + f.getName(), sha256(Files.readAllBytes(f.toPath())));
            }
        }
    }

    public static String sha256(byte[] data) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Writes the tree, with its two meta files, as a zip encrypted the way the app's bundled data is read. */
    public static void pack(File tree, File out, String dataHash) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(dataHash.getBytes(StandardCharsets.UTF_8)), "AES"));
        final TreeMap<String, String> items = new TreeMap<>();
        list(tree, "", items);
        final String meta = json(items);
        final Set<String> folders = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(out), cipher))) {
            for (String name : items.keySet()) {
                // each folder has an entry of its own before its files, as zip tools write them
                for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                    if (folders.add(name.substring(0, i + 1))) zip.putNextEntry(new ZipEntry(name.substring(0, i + 1)));
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(tree, name).toPath()));
            }
            zip.putNextEntry(new ZipEntry(FILES_META));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(HASH_META));
            zip.write(sha256(meta.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 4 && "--pack".equals(args[0])) {
            pack(new File(args[1]), new File(args[2]), args[3]);
            return;
        }
        final File root = new File(args.length > 0 ? args[0] : "stubs/site");
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 18380;
        new UpdateServer(root, port).start();
        System.out.println("update server on http://localhost:" + port + "/ serving " + root);
    }
}
