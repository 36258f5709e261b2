// Stand-in for the vendor's server (own code, plain JDK): keeps what the program posts, answers test-file
// requests from a folder a tester fills, and serves the update file. Listens on 127.0.0.1 only.
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Endpoints, as the program sends them:
 * <ul>
 * <li>POST /receive/biochemistry/receiveUploadData, deleteUploadData: JSON {"cmd":...,"msg":...};
 * kept, answered {"code":200,"msg":"ok"}.</li>
 * <li>POST /receive/biochemistry/uploadLog: multipart/form-data; kept (each part's name, file name
 * and bytes), answered {"code":200,"msg":"ok"}.</li>
 * <li>POST /receive/biochemistry/getTestFile: {"cmd":"GetHexFile","msg":{"productNo":...}}; answers
 * the file &lt;testFiles&gt;/&lt;productNo&gt;.json as it is, or {"code":500,"msg":...} when there is none.</li>
 * <li>HEAD and GET /Biochemical/Biochemical.apk: the update folder's files are named by version
 * (e.g. 1.0.3.apk); the highest version is served, with its version as the Content-Disposition
 * header (the value MainActivity.upgradeDetection compares), and GET sends its bytes.</li>
 * </ul>
 * The program reaches it when the "config" preference "serverAddress" is http://127.0.0.1:PORT.
 */
public class VendorServer {
    /** One multipart part: its form name, file name (null for a plain field) and bytes. */
    public static final class Part {
        public final String name, fileName;
        public final byte[] data;
        Part(String name, String fileName, byte[] data) { this.name = name; this.fileName = fileName; this.data = data; }
    }

    /** One kept POST: its content type, raw body, and the parts when it was multipart. */
    public static final class Post {
        public final String contentType;
        public final byte[] body;
        public final List<Part> parts;
        Post(String contentType, byte[] body, List<Part> parts) { this.contentType = contentType; this.body = body; this.parts = parts; }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private static final Pattern PRODUCT_NO = Pattern.compile("\"productNo\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private final Map<String, List<Post>> posts = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final Path testFiles, updates;

    private VendorServer(int port, Path testFiles, Path updates) throws IOException {
        this.testFiles = testFiles;
        this.updates = updates;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/receive/biochemistry/", this::receive);
        server.createContext("/Biochemical/Biochemical.apk", this::update);
    }

    /** Starts on 127.0.0.1:port (0 for any free port). */
    public static VendorServer start(int port, Path testFiles, Path updates) throws IOException {
        VendorServer s = new VendorServer(port, testFiles, updates);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    /** http://127.0.0.1:PORT, the value for the "serverAddress" preference. */
    public String address() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** The posts kept so far for an endpoint (receiveUploadData, deleteUploadData, uploadLog, getTestFile). */
    public List<Post> posts(String endpoint) {
        List<Post> list = posts.getOrDefault(endpoint, new ArrayList<>());
        synchronized (list) { return new ArrayList<>(list); }
    }

    /** Waits until an endpoint has at least count posts or millis pass; returns what it has. */
    public List<Post> await(String endpoint, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (posts(endpoint).size() < count && System.currentTimeMillis() < end) Thread.sleep(20);
        return posts(endpoint);
    }

    private void receive(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", new byte[0]); return; }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        posts.computeIfAbsent(endpoint, k -> new ArrayList<>());
        List<Post> list = posts.get(endpoint);
        synchronized (list) { list.add(new Post(type, body, parts(type, body))); }
        if (!"getTestFile".equals(endpoint)) {
            boolean known = endpoint.equals("receiveUploadData") || endpoint.equals("deleteUploadData") || endpoint.equals("uploadLog");
            send(ex, known ? 200 : 404, "application/json;charset=utf-8", known ? json(200, "ok") : new byte[0]);
            return;
        }
        Matcher m = PRODUCT_NO.matcher(new String(body, StandardCharsets.UTF_8));
        Path file = m.find() && m.group(1).matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? testFiles.resolve(m.group(1) + ".json") : null;
        if (file != null && Files.isRegularFile(file)) send(ex, 200, "application/json;charset=utf-8", Files.readAllBytes(file));
        else send(ex, 200, "application/json;charset=utf-8", json(500, "no test file for this product number"));
    }

    private void update(HttpExchange ex) throws IOException {
        Path newest = null;
        if (Files.isDirectory(updates)) try (Stream<Path> s = Files.list(updates)) {
            newest = s.filter(p -> Files.isRegularFile(p) && version(p).matches("\\d+(\\.\\d+)*"))
                    .max(Comparator.comparing(VendorServer::version, VendorServer::compareVersions)).orElse(null);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (newest == null || !(head || "GET".equals(ex.getRequestMethod()))) { send(ex, 404, "text/plain", new byte[0]); return; }
        ex.getResponseHeaders().set("Content-Disposition", version(newest));
        if (head) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(newest));
    }

    /** The version a file in the update folder carries: its name without the last extension. */
    private static String version(Path p) {
        String n = p.getFileName().toString();
        return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return x.length - y.length;
    }

    /** Splits a multipart/form-data body into its parts; empty for any other body. */
    private static List<Part> parts(String type, byte[] body) {
        List<Part> parts = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase().startsWith("multipart/") || !b.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + b.group(1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher name = Pattern.compile("[^e]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : null, file.find() ? file.group(1) : null,
                    data.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static byte[] json(int code, String msg) {
        return ("{\"code\":" + code + ",\"msg\":\"" + msg + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** java vendorserver.VendorServer PORT TEST_FILE_FOLDER UPDATE_FOLDER */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: VendorServer PORT TEST_FILE_FOLDER UPDATE_FOLDER");
            System.exit(2);
        }
        VendorServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("vendor server stand-in on " + s.address() + " (set the \"serverAddress\" preference to this)");
    }
}
