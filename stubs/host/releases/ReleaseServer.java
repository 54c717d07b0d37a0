/*
 * Stand-in for the release server the updater talks to (the releases API, the release-file
 * fallback and the asset downloads), which can't be reached from here. It serves, on 127.0.0.1
 * only, the releases kept in a folder laid out as <folder>/<owner>/<repo>/<tag>/<files>:
 *
 *   GET /repos/<owner>/<repo>/releases/latest             the newest tag's answer: tag_name and
 *                                                          its assets (name, size, digest
 *                                                          "sha256:<hex>" computed from the file,
 *                                                          browser_download_url)
 *   GET /<owner>/<repo>/releases/latest/download/<name>   that file of the newest tag; a release
 *                                                          file the tag lacks is answered with the
 *                                                          same answer as the API
 *   GET /<owner>/<repo>/releases/download/<tag>/<name>    the file's bytes, from a Range offset
 *
 * The newest tag is the highest version among the repository's folders. Anything else is 404.
 */
package releases;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReleaseServer implements AutoCloseable {
    private static final Pattern LATEST = Pattern.compile("/repos/([^/]+/[^/]+)/releases/latest");
    private static final Pattern LATEST_FILE = Pattern.compile("/([^/]+/[^/]+)/releases/latest/download/([^/]+)");
    private static final Pattern ASSET = Pattern.compile("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private volatile File folder;
    private final HttpServer server;

    /** Serves {@code folder} on 127.0.0.1 at {@code port}; 0 takes a free port. */
    public ReleaseServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "release-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Serves another folder from now on. */
    public void serve(File folder) {
        this.folder = folder;
    }

    /** The address to hand the app's release setting, e.g. http://127.0.0.1:41234. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = LATEST.matcher(path)).matches()) {
                File tag = newest(m.group(1));
                if (tag == null) {
                    send(exchange, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, releaseJson(m.group(1), tag).getBytes(StandardCharsets.UTF_8));
                }
            } else if ((m = LATEST_FILE.matcher(path)).matches()) {
                File tag = newest(m.group(1));
                File file = tag == null ? null : new File(tag, m.group(2));
                if (file != null && file.isFile()) {
                    sendFile(exchange, file);
                } else if (tag != null && m.group(2).endsWith(".json")) {
                    send(exchange, 200, releaseJson(m.group(1), tag).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else if ((m = ASSET.matcher(path)).matches()) {
                File file = new File(new File(new File(folder, m.group(1)), m.group(2)), m.group(3));
                if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    sendFile(exchange, file);
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** The folder of the repository's highest version tag, or null. */
    private File newest(String repo) {
        File[] tags = new File(folder, repo).listFiles(File::isDirectory);
        if (tags == null || tags.length == 0) return null;
        return Arrays.stream(tags).max((a, b) -> compare(a.getName(), b.getName())).orElse(null);
    }

    /** Version order of two tags such as v1.2.0 and 1.10. */
    static int compare(String a, String b) {
        String[] x = a.replaceFirst("^v", "").split("\\."), y = b.replaceFirst("^v", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The API's answer for a tag folder, with each file's size and digest computed. */
    private static String releaseJson(String repo, File tag) throws IOException {
        File[] files = tag.listFiles(File::isFile);
        List<String> assets = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                assets.add("{\"name\":\"" + f.getName() + "\",\"size\":" + f.length()
                        + ",\"digest\":\"sha256:" + sha256(f) + "\",\"browser_download_url\":\"https://github.com/"
                        + repo + "/releases/download/" + tag.getName() + "/" + f.getName() + "\"}");
            }
        }
        return "{\"tag_name\":\"" + tag.getName() + "\",\"assets\":[" + String.join(",", assets) + "]}";
    }

    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The file from the Range's offset: 206 with Content-Range, or 200 whole. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    /** Serves a folder until the process is stopped: ReleaseServer <folder> [port]. */
    public static void main(String[] args) throws Exception {
        ReleaseServer server = new ReleaseServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("releases of " + args[0] + " at " + server.address());
        Thread.currentThread().join();
    }
}
