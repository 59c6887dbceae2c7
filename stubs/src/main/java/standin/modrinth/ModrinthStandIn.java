// Stand-in for Modrinth's API (v2), which the plugin's update check and auto-update talk to (see README).
package standin.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:
 * <ul>
 *   <li>{@code GET /v2/project/{id}/version} (any id: the folder is the one project): every jar in the folder that has a descriptor
 *       {@code NAME.jar.properties} beside it ({@code version_number}, {@code version_type}
 *       (default release), {@code game_versions} comma separated), newest file first. File name,
 *       size, URL and SHA-512 are computed from the jar; an optional {@code sha512} in the
 *       descriptor replaces the published hash, to simulate a tampered file.</li>
 *   <li>{@code GET /files/{name}}: the jar itself.</li>
 * </ul>
 * The folder is read on every request, so a jar dropped in is offered at once. The certificate
 * (CN localhost, SAN localhost and 127.0.0.1) is made with the JDK's keytool when the keystore
 * does not exist yet; the same PKCS12 file is the clients' trust store.
 */
public final class ModrinthStandIn {

    /** Password of the generated keystore, which is also the clients' trust store. */
    public static final String STORE_PASSWORD = "standin";

    private final File keystore;
    private HttpsServer server;
    private File folder;

    public ModrinthStandIn(File keystore) {
        this.keystore = keystore;
    }

    /** Usage: ModrinthStandIn FOLDER PORT KEYSTORE (port 0 = any free port). */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ModrinthStandIn <folder of jars> <port> <keystore.p12>");
            System.exit(2);
        }
        ModrinthStandIn standIn = new ModrinthStandIn(new File(args[2]));
        String api = standIn.start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Modrinth stand-in: " + api + " serving " + new File(args[0]).getAbsolutePath());
        System.out.println("Server JVM flags: -Dvdt.modrinth.api=" + api
                + " -Djavax.net.ssl.trustStore=" + standIn.keystore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    /** Starts serving {@code folder}; returns the API's base URL (https://127.0.0.1:PORT/v2). */
    public String start(File folder, int port) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder.toPath());
        if (!keystore.isFile()) makeKeystore();

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v2/project/", this::versions);
        server.createContext("/files/", this::file);
        server.start();
        return origin() + "/v2";
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void makeKeystore() throws Exception {
        File parent = keystore.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "modrinth-standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void versions(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")
                || !exchange.getRequestURI().getPath().matches("/v2/project/[^/]+/version")) {
            send(exchange, 404, null, null);
            return;
        }
        File[] jars = folder.listFiles(f -> f.isFile() && f.getName().endsWith(".jar")
                && new File(folder, f.getName() + ".properties").isFile());
        if (jars == null) jars = new File[0];
        Arrays.sort(jars, Comparator.comparingLong(File::lastModified).reversed());

        JsonArray versions = new JsonArray();
        for (File jar : jars) {
            Properties descriptor = new Properties();
            try (Reader in = Files.newBufferedReader(new File(folder, jar.getName() + ".properties").toPath())) {
                descriptor.load(in);
            }
            JsonObject version = new JsonObject();
            version.addProperty("id", jar.getName());
            version.addProperty("version_number", descriptor.getProperty("version_number", ""));
            version.addProperty("version_type", descriptor.getProperty("version_type", "release"));
            JsonArray gameVersions = new JsonArray();
            for (String gameVersion : descriptor.getProperty("game_versions", "").split(",")) {
                if (!gameVersion.isBlank()) gameVersions.add(gameVersion.trim());
            }
            version.add("game_versions", gameVersions);

            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha512", descriptor.getProperty("sha512", sha512(jar)));
            JsonObject file = new JsonObject();
            file.addProperty("url", origin() + "/files/"
                    + URLEncoder.encode(jar.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            file.addProperty("filename", jar.getName());
            file.addProperty("primary", true);
            file.addProperty("size", jar.length());
            file.add("hashes", hashes);
            JsonArray files = new JsonArray();
            files.add(file);
            version.add("files", files);
            versions.add(version);
        }
        send(exchange, 200, versions.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File jar = new File(folder, name);
        if (!exchange.getRequestMethod().equals("GET") || name.contains("/") || !name.endsWith(".jar") || !jar.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        send(exchange, 200, Files.readAllBytes(jar.toPath()), "application/java-archive");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static String sha512(File jar) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(jar.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
