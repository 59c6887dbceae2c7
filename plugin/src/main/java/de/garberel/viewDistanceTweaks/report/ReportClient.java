package de.garberel.viewDistanceTweaks.report;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Talks to the report site over plain HTTP: uploads a gzipped JSON Lines report and deletes one
 * with its delete key. Blocking; callers run it off the main thread.
 */
public final class ReportClient {

    /**
     * Outcome of an upload. On success {@code id}, {@code readUrl} and {@code deleteKey} are set;
     * otherwise only {@code error}.
     */
    public record Result(boolean ok, String id, String readUrl, String deleteKey, String error) {}

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String NO_URL = "report-upload.url is not set";

    private final String pluginVersion;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public ReportClient(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    /**
     * Sends {@code POST {base}/reports} with the gzipped report as body. The site answers with
     * {@code {"id", "readUrl", "deleteKey"}}. {@code baseUrl} has no trailing slash.
     */
    public Result upload(String baseUrl, byte[] gz, String trigger) {
        if (baseUrl.isEmpty()) return failed(NO_URL);
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/reports"))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/x-ndjson")
                    .header("Content-Encoding", "gzip")
                    .header("User-Agent", "ViewDistanceTweaks/" + pluginVersion)
                    .header("X-Plugin-Version", pluginVersion)
                    .header("X-Report-Trigger", trigger)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(gz))
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() / 100 != 2) return failed("HTTP " + res.statusCode());
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            // All three are needed later: the id and key to delete, the address to show.
            if (!o.has("id") || !o.has("readUrl") || !o.has("deleteKey")) return failed("unexpected answer from the report site");
            return new Result(true, o.get("id").getAsString(), o.get("readUrl").getAsString(),
                    o.get("deleteKey").getAsString(), null);
        } catch (Exception e) {
            return failed(reason(e));
        }
    }

    /**
     * Sends {@code DELETE {base}/reports/{id}} with the delete key in a header.
     * @return null when deleted, exactly "HTTP 404" when the site no longer has it, else the error.
     */
    public String delete(String baseUrl, String id, String deleteKey) {
        if (baseUrl.isEmpty()) return NO_URL;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/reports/"
                            + URLEncoder.encode(id, StandardCharsets.UTF_8)))
                    .timeout(TIMEOUT)
                    .header("User-Agent", "ViewDistanceTweaks/" + pluginVersion)
                    .header("X-Delete-Key", deleteKey)
                    .DELETE()
                    .build();
            int status = http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
            return status / 100 == 2 ? null : "HTTP " + status;
        } catch (Exception e) {
            return reason(e);
        }
    }

    private static Result failed(String error) {
        return new Result(false, null, null, null, error);
    }

    /** The type names what went wrong; a refused connection keeps its message on the cause. */
    private static String reason(Exception e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) t = t.getCause();
        return e.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
    }
}
