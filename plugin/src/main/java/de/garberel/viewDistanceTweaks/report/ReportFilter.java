package de.garberel.viewDistanceTweaks.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Reduces collected lines to the whitelist before they leave the
 *        server, and provides a stable pseudonym for every world name.
 */
public final class ReportFilter {

    /**
     * Accepts only UTC instants in Instant.toString form, with an optional 1–9 digit fraction.
     */
    private static final Pattern TIME = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?Z$");
    /**
     * Must start with a letter or digit; 1 to 40 characters in total.
     */
    private static final Pattern VERSION = Pattern.compile(
            "^[0-9A-Za-z][0-9A-Za-z.+_\\-]{0,39}$");
    private static final Pattern BAD_CHARS = Pattern.compile(
            "[^A-Za-z0-9 ()+.,:=%/_\\-]");
    // Network identifiers are masked if they show up in free text fields.
    private static final Pattern IPV4 = Pattern.compile(
            "\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
    /**
     * ':' survives BAD_CHARS, so IPv6 forms are still matchable after that step. The full form
     * needs at least four groups; the compressed form ("2001:db8::1", "::1") is matched by its
     * double colon.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)\\b(?:[0-9a-f]{1,4}:){3,7}[0-9a-f]{1,4}\\b"
                    + "|(?:\\b[0-9a-f]{1,4}(?::[0-9a-f]{1,4}){0,6})?::(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4}){0,6}\\b)?");
    private static final Pattern UUID = Pattern.compile(
            "(?i)\\b[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?"
                    + "[0-9a-f]{12}\\b");
    private static final Pattern MAIL = Pattern.compile(
            "[^\\s@]+@[^\\s@]+\\.[^\\s@]+");

    /** Pseudonymizes world names for exactly one report. */
    public static final class WorldMapper {

        /**
         * First-seen order fixes the pseudonyms; within one mapper the same real name always gets
         * the same world_N.
         */
        private final Map<String, String> names = new LinkedHashMap<>();
        private final Map<String, String> env;

        /**
         * @param envByRealName environment of the known worlds; unknown
         *                      worlds appear as {@code custom}.
         */
        public WorldMapper(Map<String, String> envByRealName) {
            this.env = envByRealName;
        }

        /** The order of the first appearance fixes {@code world_N}. */
        public String map(String real) {
            // size() is read before the new key is inserted, so the first name becomes world_1.
            return names.computeIfAbsent(real,
                    k -> "world_" + (names.size() + 1));
        }

        public String envOf(String real) {
            return env.getOrDefault(real, "custom");
        }

        /**
         * @brief Known real names ordered by length, longest first. Shorter
         *        names (e.g. {@code world}) often appear as substrings of
         *        longer ones (e.g. {@code world_nether}), which is why the
         *        longest one must be replaced first.
         */
        List<String> known() {
            // Names seen in lines but absent from env are masked too.
            List<String> all = new ArrayList<>(env.keySet());
            for (String n : names.keySet()) {
                if (!all.contains(n)) {
                    all.add(n);
                }
            }
            // The sort is stable, so names of equal length keep their insertion order.
            all.sort(Comparator
                    .comparingInt(String::length).reversed());
            return all;
        }

        public int count() {
            return names.size();
        }
    }

    private final JsonObject schema;

    /**
     * Loads {@code /report-schema.json} from the plugin jar.
     *
     * @throws IllegalStateException if the whitelist is missing from the jar.
     */
    public ReportFilter() {
        // getResourceAsStream returns null when the resource is missing. The reader then throws,
        // and the catch rethrows as IllegalStateException.
        try (InputStream in = ReportFilter.class
                .getResourceAsStream("/report-schema.json")) {
            schema = JsonParser.parseReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(
                    "report-schema.json missing", e);
        }
    }

    /** Whitelist version from the {@code format} field of the schema. */
    public int format() {
        // Throws if the schema has no "format" field.
        return schema.get("format").getAsInt();
    }

    /**
     * Filters one collected line against the whitelist; fields and types that
     * are not allowed are not included in the output.
     *
     * @param line   collected JSON object.
     * @param worlds pseudonymizer for this report; world names from the line
     *               are registered in its sequence here.
     * @return the clean object, or {@code null} if the type is not whitelisted
     *         or a required field ({@code time}, {@code type}) is missing.
     */
    public JsonObject filterLine(JsonObject line, WorldMapper worlds) {
        if (!line.has("type") || !line.get("type").isJsonPrimitive()) {
            return null;
        }
        String type = line.get("type").getAsString();
        // A spec is either a string naming a field set under "shared" or an inline object of
        // fields.
        JsonElement spec = schema.getAsJsonObject("types").get(type);
        if (spec == null) {
            return null;
        }
        JsonObject fields = spec.isJsonPrimitive()
                ? schema.getAsJsonObject("shared")
                .getAsJsonObject(spec.getAsString())
                : spec.getAsJsonObject();
        // The order of world pseudonyms follows the line, not the field order
        // in the output JSON.
        if (line.has("worlds") && line.get("worlds").isJsonArray()) {
            // Only array entries that are objects with a primitive "name" get registered here.
            for (JsonElement e : line.getAsJsonArray("worlds")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("name")
                        && e.getAsJsonObject().get("name")
                        .isJsonPrimitive()) {
                    worlds.map(e.getAsJsonObject().get("name")
                            .getAsString());
                }
            }
        }
        JsonObject out = filterObject(fields, line, worlds);
        // time and type must survive filtering, not just be present in the input.
        return out.has("time") && out.has("type") ? out : null;
    }

    private JsonObject filterObject(JsonObject fields, JsonObject in,
                                    WorldMapper worlds) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
            JsonElement v = in.get(f.getKey());
            // Absent and JSON-null fields are omitted rather than written as null.
            if (v == null || v.isJsonNull()) {
                continue;
            }
            JsonElement clean = filterValue(f.getValue(), v, worlds);
            if (clean != null) {
                out.add(f.getKey(), clean);
            }
        }
        return out;
    }

    private JsonElement filterValue(JsonElement spec, JsonElement v,
                                    WorldMapper worlds) {
        if (spec.isJsonObject()) {
            JsonObject s = spec.getAsJsonObject();
            if (s.has("obj")) {
                if (!v.isJsonObject()) {
                    return null;
                }
                return filterObject(schema.getAsJsonObject("objects")
                        .getAsJsonObject(s.get("obj").getAsString()),
                        v.getAsJsonObject(), worlds);
            }
            if (s.has("list")) {
                if (!v.isJsonArray()) {
                    return null;
                }
                JsonObject item = schema.getAsJsonObject("objects")
                        .getAsJsonObject(s.get("list").getAsString());
                JsonArray arr = new JsonArray();
                for (JsonElement e : v.getAsJsonArray()) {
                    // At most 64 entries are kept; non-object entries are skipped and do not count
                    // toward the cap.
                    if (e.isJsonObject() && arr.size() < 64) {
                        arr.add(filterWorldEntry(item,
                                e.getAsJsonObject(), worlds));
                    }
                }
                return arr;
            }
            // An object spec with neither "obj" nor "list" drops the field.
            return null;
        }
        // Spec strings have the form kind:arg, e.g. "text:80" or "enum:a|b". The limit of 2 lets
        // arg itself contain colons.
        String[] parts = spec.getAsString().split(":", 2);
        String kind = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        switch (kind) {
            case "time":
                if (!v.isJsonPrimitive()) {
                    return null;
                }
                String t = v.getAsString();
                return TIME.matcher(t).matches()
                        ? new JsonPrimitive(t) : null;
            case "int":
                if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive()
                        .isNumber()) {
                    return null;
                }
                double d = v.getAsDouble();
                // Truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3. The 9e15 bound stays
                // below 2^53, so the long is exact. NaN fails the comparison and is dropped.
                return Math.abs(d) < 9e15
                        ? new JsonPrimitive((long) d) : null;
            case "num":
                if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive()
                        .isNumber()) {
                    return null;
                }
                d = v.getAsDouble();
                // Rejects NaN and infinities as well as very large magnitudes.
                return Double.isFinite(d) && Math.abs(d) < 9e15
                        ? new JsonPrimitive(d) : null;
            case "bool":
                return v.isJsonPrimitive()
                        && v.getAsJsonPrimitive().isBoolean() ? v : null;
            case "text":
                if (!v.isJsonPrimitive()) {
                    return null;
                }
                return new JsonPrimitive(cleanText(v.getAsString(),
                        Integer.parseInt(arg), worlds));
            case "version":
                if (!v.isJsonPrimitive()) {
                    return null;
                }
                String s = v.getAsString();
                // A version that fails the pattern is kept as "unknown" instead of dropping the
                // field.
                return new JsonPrimitive(
                        VERSION.matcher(s).matches() ? s : "unknown");
            case "world":
                return v.isJsonPrimitive()
                        ? new JsonPrimitive(worlds.map(v.getAsString()))
                        : null;
            case "worldlist":
                if (!v.isJsonArray()) {
                    return null;
                }
                JsonArray a = new JsonArray();
                for (JsonElement e : v.getAsJsonArray()) {
                    // At most 64 names; non-primitive entries are skipped and do not count.
                    if (e.isJsonPrimitive() && a.size() < 64) {
                        a.add(worlds.map(e.getAsString()));
                    }
                }
                return a;
            case "numlist":
                if (!v.isJsonArray()) {
                    return null;
                }
                JsonArray n = new JsonArray();
                for (JsonElement e : v.getAsJsonArray()) {
                    // At most 256 values; non-numeric and non-finite entries are skipped.
                    if (e.isJsonPrimitive() && e.getAsJsonPrimitive()
                            .isNumber()
                            && Double.isFinite(e.getAsDouble())
                            && n.size() < 256) {
                        n.add(e.getAsDouble());
                    }
                }
                return n;
            case "enum":
                if (!v.isJsonPrimitive()) {
                    return null;
                }
                String value = v.getAsString();
                // Exact, case-sensitive match against the |-separated options.
                for (String o : arg.split("\\|")) {
                    if (o.equals(value)) {
                        return new JsonPrimitive(value);
                    }
                }
                return null;
            case "const":
                // Compares the string form, so the number 1 matches "const:1".
                return v.isJsonPrimitive()
                        && v.getAsString().equals(arg) ? v : null;
            default:
                return null;
        }
    }

    private JsonObject filterWorldEntry(JsonObject fields, JsonObject in,
                                        WorldMapper worlds) {
        JsonObject out = filterObject(fields, in, worlds);
        // env is looked up by the real name and only added when the schema lists it. It overwrites
        // whatever the field filter produced for env.
        if (in.has("name") && in.get("name").isJsonPrimitive()
                && fields.has("env")) {
            out.addProperty("env",
                    worlds.envOf(in.get("name").getAsString()));
        }
        return out;
    }

    /**
     * @brief Masks free text for which there is no list of known values:
     *        pseudonymized world names (longest first), network and mail
     *        addresses, UUIDs, characters outside the whitelist; cut off at
     *        {@code limit} characters.
     */
    private String cleanText(String s, int limit, WorldMapper worlds) {
        for (String real : worlds.known()) {
            // An empty name would match at every position; the contains check also skips compiling
            // a regex for absent names.
            if (real.isEmpty() || !s.contains(real)) {
                continue;
            }
            // not inside a longer word ("world" inside "myworld" remains)
            s = Pattern.compile("(?<![A-Za-z0-9_])"
                    + Pattern.quote(real)
                    + "(?![A-Za-z0-9_])")
                    .matcher(s)
                    .replaceAll(Matcher.quoteReplacement(
                            worlds.map(real)));
        }
        // Mail addresses are masked before '@' is replaced as a bad character.
        s = MAIL.matcher(s).replaceAll("x");
        // Runs after mail masking. Digits, dots, ':' and '-' survive this step, so the IPv4, IPv6
        // and UUID patterns below still match.
        s = BAD_CHARS.matcher(s).replaceAll("_");
        s = IPV4.matcher(s).replaceAll("x");
        s = IPV6.matcher(s).replaceAll("x");
        s = UUID.matcher(s).replaceAll("x");
        // Truncation runs last, so the limit counts masked text, and a cut can split a pseudonym.
        return s.length() > limit ? s.substring(0, limit) : s;
    }

}
