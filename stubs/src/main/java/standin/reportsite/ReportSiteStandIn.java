// Stand-in for the report site that receives the plugin's diagnostics reports (see README).
package standin.reportsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Plain HTTP on 127.0.0.1:
 * <ul>
 *   <li>{@code POST /reports}: a JSON Lines report, gzipped when {@code Content-Encoding: gzip};
 *       stored as {@code <id>.jsonl} beside its delete key {@code <id>.key}; answers 201 with
 *       {@code {"id", "readUrl", "deleteKey"}};</li>
 *   <li>{@code GET /reports/<id>}: the stored report, 404 for an unknown id;</li>
 *   <li>{@code DELETE /reports/<id>} with {@code X-Delete-Key}: 204 when deleted, 403 for a wrong
 *       key, 404 for an unknown id;</li>
 *   <li>{@code GET /privacy}: what a report holds and what it never holds.</li>
 * </ul>
 * Everything lives in the storage folder, so a restart keeps the reports.
 */
public final class ReportSiteStandIn {

    /** Ids are lower-case letters and digits only, so an id can never name a path outside the folder. */
    private static final Pattern ID = Pattern.compile("[a-z0-9]{1,32}");
    private static final int MAX_UPLOAD = 32 * 1024 * 1024;
    private static final String PRIVACY = """
            Diagnostics reports
            A report holds the plugin's own measurements: tick times, player counts, chunk counts,
            view and simulation distances, the plugin's settings, and the plugin, server, Minecraft
            and Java versions.
            It never holds player names, IP addresses, world names (they read world_1, world_2 ...),
            notes written with /vdt diagnose note, or anything about other plugins.
            Every report can be deleted with /vdt diagnose delete <id>, or with its delete key.
            """;

    private final File folder;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String base;

    public ReportSiteStandIn(File folder) {
        this.folder = folder;
    }

    /** {@code [port] [storage folder]}, 8089 and report-site by default; runs until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "report-site");
        String url = new ReportSiteStandIn(folder).start(port);
        System.out.println("Report site stand-in at " + url + " (report-upload.url), reports in " + folder.getAbsolutePath());
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. Returns the base URL. */
    public synchronized String start(int port) throws IOException {
        Files.createDirectories(folder.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reports", this::reports);
        server.createContext("/privacy", ex -> answer(ex, 200, "text/plain; charset=utf-8", PRIVACY));
        server.createContext("/", ex -> answer(ex, 404, "text/plain; charset=utf-8", "not found"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Ids of the reports it holds. */
    public List<String> ids() {
        List<String> out = new ArrayList<>();
        String[] names = folder.list((d, n) -> n.endsWith(".jsonl"));
        if (names != null) for (String n : names) out.add(n.substring(0, n.length() - ".jsonl".length()));
        return out;
    }

    /** The stored report as uploaded (uncompressed JSON Lines), or null for an unknown id. */
    public String report(String id) throws IOException {
        File f = reportFile(id);
        return f != null && f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : null;
    }

    private void reports(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/reports") || path.equals("/reports/")) {
            if (method.equals("POST")) upload(ex);
            else answer(ex, 405, "text/plain; charset=utf-8", "POST a report here");
            return;
        }
        String id = path.substring("/reports/".length());
        File report = reportFile(id);
        if (report == null || !report.isFile()) {
            answer(ex, 404, "text/plain; charset=utf-8", "no such report");
            return;
        }
        switch (method) {
            case "GET" -> answer(ex, 200, "application/x-ndjson; charset=utf-8", Files.readString(report.toPath(), StandardCharsets.UTF_8));
            case "DELETE" -> {
                File keyFile = new File(folder, id + ".key");
                String given = ex.getRequestHeaders().getFirst("X-Delete-Key");
                byte[] key = Files.readAllBytes(keyFile.toPath());
                if (given == null || !MessageDigest.isEqual(key, given.getBytes(StandardCharsets.UTF_8))) {
                    answer(ex, 403, "text/plain; charset=utf-8", "wrong delete key");
                    return;
                }
                Files.delete(report.toPath());
                Files.delete(keyFile.toPath());
                answer(ex, 204, null, "");
            }
            default -> answer(ex, 405, "text/plain; charset=utf-8", "GET or DELETE a report here");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readNBytes(MAX_UPLOAD + 1);
        }
        try {
            if (body.length <= MAX_UPLOAD && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = in.readNBytes(MAX_UPLOAD + 1);
                }
            }
        } catch (IOException badGzip) {
            answer(ex, 400, "text/plain; charset=utf-8", "body is not gzip");
            return;
        }
        // Checked on the sent and on the unpacked size alike.
        if (body.length > MAX_UPLOAD) {
            answer(ex, 413, "text/plain; charset=utf-8", "report too large");
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        // A report is one JSON object per line.
        if (text.isBlank() || text.lines().anyMatch(l -> !l.isBlank() && !(l.startsWith("{") && l.endsWith("}")))) {
            answer(ex, 400, "text/plain; charset=utf-8", "body is not JSON Lines");
            return;
        }
        String id = token(5);
        String key = token(16);
        Files.writeString(new File(folder, id + ".jsonl").toPath(), text, StandardCharsets.UTF_8);
        Files.writeString(new File(folder, id + ".key").toPath(), key, StandardCharsets.UTF_8);
        answer(ex, 201, "application/json", "{\"id\":\"" + id + "\",\"readUrl\":\"" + base + "/reports/" + id
                + "\",\"deleteKey\":\"" + key + "\"}");
    }

    /** {@code bytes} random bytes as lower-case hex. */
    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private File reportFile(String id) {
        return ID.matcher(id).matches() ? new File(folder, id + ".jsonl") : null;
    }

    private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells the exchange there is no body at all, as a 204 requires.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
