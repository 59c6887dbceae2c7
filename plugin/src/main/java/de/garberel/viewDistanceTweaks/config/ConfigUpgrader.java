package de.garberel.viewDistanceTweaks.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Always-on config migration. Bukkit's saveDefaultConfig() never touches an existing file, so
 * settings added by newer releases would otherwise silently run on built-in defaults.
 *
 * Adding missing BLOCKS instead of rewriting the file keeps the configuration under the user's
 * hands: nothing is taken from them, comments survive, and the previous file is kept next to it.
 */
public final class ConfigUpgrader {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ConfigUpgrader() {}

    /** Every top-level feature BLOCK that is appended when missing from the user's file. */
    private static final List<String> KNOWN_BLOCKS = List.of(
            "update-notify", "auto-update",
            "idle-pregeneration",
            "predictive-preloading",
            "afk-player-throttling",
            "ping-throttling",
            "chunk-generation-safeguard",
            "density-based-scaling",
            "emergency-relief",
            "memory-safeguard",
            "diagnostics",
            "profiles",
            "startup-grace",
            "per-player-fixed-view-distance",
            "per-player-fixed-simulation-distance",
            "per-world-mspt",
            "client-view-distance-cap",
            "report-upload",
            "region-throttling"
    );

    /**
     * What an upgrade changed: missing keys that were added, retuned defaults that were moved,
     * whether the version marker changed, and a failure description if nothing could be done.
     */
    public record Result(List<String> added, List<String> retuned, boolean versionBumped, String failure) {

        /**
         * A version bump alone counts as a change. A failed result never counts.
         */
        public boolean changedAnything() {
            return !added.isEmpty() || !retuned.isEmpty() || versionBumped;
        }

        /**
         * Returned when the file is missing or already up to date; the file is not touched.
         */
        public static Result nothing() {
            return new Result(List.of(), List.of(), false, null);
        }

        public static Result failed(String why) {
            return new Result(List.of(), List.of(), false, why);
        }
    }

    /**
     * A built-in default that was deliberately changed. It is only moved where the file still
     * carries exactly the old value.
     *
     * @param block top-level block holding the key, or null for a top-level key
     */
    record Retune(int since, String release, String block, String key,
                  String oldValue, String newValue) {}

    /**
     * Each entry applies only when the file's version is below since and the key still holds
     * oldValue as the exact same text. Example: a file at version 5 gets only min-mspt 20 → 30.
     * Values such as "15.0" or '15' are never matched.
     */
    static final List<Retune> RETUNED = List.of(
            new Retune(4, "2.14", "reactive-mode-settings", "collection-period", "1200", "200"),
            new Retune(4, "2.14", "chunk-generation-safeguard", "enabled", "false", "true"),
            new Retune(4, "2.14", "chunk-generation-safeguard", "chunks-per-second-threshold", "15", "8"),
            new Retune(4, "2.14", "chunk-generation-safeguard", "emergency-view-distance", "-1", "8"),
            new Retune(6, "2.16", "chunk-generation-safeguard", "min-mspt", "20", "30")
    );

    /**
     * @param userConfig    the {@code config.yml} in the data folder; untouched unless there is
     *                      something to change
     * @param shippedYaml   the bundle's own {@code config.yml}, which knows every block the user
     *                      might be missing
     * @param targetVersion the version number written on success
     */
    public static Result upgrade(Path userConfig, String shippedYaml, int targetVersion) {
        // Everything runs inside one try block, so malformed YAML or an unwritable file becomes a
        // failed Result instead of an exception.
        try {
            // No file means nothing to upgrade. saveDefaultConfig() creates the file on a first
            // start.
            if (!Files.isRegularFile(userConfig)) return Result.nothing();
            String existing = Files.readString(userConfig, StandardCharsets.UTF_8);

            Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);
            // What the file lacks, in KNOWN_BLOCKS order
            List<String> missing = new ArrayList<>();
            for (String key : KNOWN_BLOCKS) {
                // A block is appended only if the shipped file has it and the user's file has no
                // column-0 "key:" line. A commented-out key counts as missing.
                if (shippedBlocks.containsKey(key) && !declaresKey(existing, key)) {
                    missing.add(key);
                }
            }
            // Children added inside existing sections are reported as added keys too
            List<String> addedKeys = new ArrayList<>(missing);
            // Only sections that already exist are extended here. Missing blocks are appended
            // whole further down, so nothing is added twice.
            // Retuning reads the version from the original text and edits it before the merge, so
            // children added from the shipped file, which already hold the new values, are left
            // as they are.
            List<String> retuned = new ArrayList<>();
            String merged = mergeMissingChildren(retune(existing, readVersion(existing), retuned),
                    shippedYaml, addedKeys);

            // A file without a marker counts as version 1, so it always gets the marker.
            boolean needsVersion = readVersion(existing) < targetVersion;
            // Comparing merged with existing also catches added children and retuned values.
            if (missing.isEmpty() && !needsVersion && merged.equals(existing)) return Result.nothing();

            // Never write without a recoverable copy of what was there before
            Files.copy(userConfig,
                    userConfig.resolveSibling(userConfig.getFileName() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);

            // setVersion replaces the marker line, or puts a marker first when there is none.
            StringBuilder out = new StringBuilder(setVersion(merged, targetVersion));
            if (!missing.isEmpty()) {
                // The banner must start on its own line even when the file lacks a final newline.
                if (out.charAt(out.length() - 1) != '\n') out.append('\n');
                // One block comment for everything added, each entry's own documentation after it
                out.append("\n\n# ============================================================\n");
                out.append("#   ADDED BY AN UPDATE\n");
                out.append("#   These blocks were missing from this file and were running on\n");
                out.append("#   built-in defaults. They are appended here with their original\n");
                out.append("#   comments; move them wherever you like.\n");
                out.append("# ============================================================\n");
                for (String key : missing) {
                    // Each appended block carries the comment lines directly above it in the
                    // shipped file.
                    out.append('\n').append(shippedBlocks.get(key));
                    if (out.charAt(out.length() - 1) != '\n') out.append('\n');
                }
            }
            Files.writeString(userConfig, out.toString(), StandardCharsets.UTF_8);
            // addedKeys holds both whole blocks and "section.child" entries.
            return new Result(addedKeys, retuned, needsVersion, null);
        } catch (IOException | RuntimeException e) {
            // An unwritable or malformed file must never stop the server from starting
            return Result.failed(e.toString());
        }
    }

    /**
     * The top-level blocks of a YAML document: each key with the comment lines directly above
     * it and its body, without trailing blank or comment lines.
     */
    static Map<String, String> topLevelBlocks(String yaml) {
        Map<String, String> blocks = new LinkedHashMap<>();
        String[] lines = yaml.split("\n", -1);
        // Only unindented keys made of letters, digits, "_" or "-" open a block. Quoted, dotted or
        // indented keys never do.
        Pattern topLevel = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        for (int i = 0; i < lines.length; ) {
            Matcher m = topLevel.matcher(lines[i]);
            if (!m.matches()) { i++; continue; }
            String key = m.group(1);
            int start = i;
            while (start > 0 && lines[start - 1].startsWith("#")) start--;
            // A block's body runs to the next top-level key.
            int end = i + 1;
            while (end < lines.length && !topLevel.matcher(lines[end]).matches()) end++;
            // Trailing blank and comment lines are dropped because they introduce the next block.
            // Example: "# a / foo: / x: 1 / (blank) / # b / bar: 2" gives foo = "# a / foo: / x:
            // 1" and bar = "# b / bar: 2".
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].startsWith("#"))) stop--;
            // If a key appears twice, the later block replaces the earlier one.
            blocks.put(key, String.join("\n", Arrays.copyOfRange(lines, start, stop)));
            i = end;
        }
        return blocks;
    }

    /**
     * Adds missing direct children to every top-level mapping the user already has, splicing
     * them in at the end of the section rather than after it. Indentation found in the user's
     * section is kept, so a four-space block is never reindented to look like a two-space one.
     */
    static String mergeMissingChildren(String userYaml, String shippedYaml, List<String> addedKeys) {
        Map<String, String> shippedBlocks = topLevelBlocks(shippedYaml);
        // One CRLF anywhere makes the whole result use CRLF.
        boolean crlf = userYaml.contains("\r\n");
        // -1 keeps trailing empty strings; \r is handled by hand
        String[] lines = userYaml.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Trailing \r is stripped so the key patterns see clean lines.
            if (lines[i].endsWith("\r")) lines[i] = lines[i].substring(0, lines[i].length() - 1);
        }
        List<int[]> at = new ArrayList<>();
        List<List<String>> insert = new ArrayList<>();

        for (var block : topLevelRanges(lines).entrySet()) {
            String shipped = shippedBlocks.get(block.getKey());
            if (shipped == null) continue;
            // A key with an inline value is not a mapping; there are no children to extend
            int start = block.getValue()[0], stop = block.getValue()[1];
            // Example: "foo: bar" leaves "bar", so foo is skipped. "foo:  # note" leaves a comment
            // and is treated as a mapping.
            String afterColon = lines[start].replaceFirst("^[^:]*:", "").trim();
            if (!afterColon.isEmpty() && !afterColon.startsWith("#")) continue;
            Map<String, String> want = childBlocks(shipped);
            if (want.isEmpty()) continue;
            Map<String, String> have = childBlocks(String.join("\n",
                    Arrays.copyOfRange(lines, start, stop)));
            // The user's own child indentation wins. Example: user at 4 spaces, shipped at 2, so
            // added children shift right by 2.
            int targetIndent = have.isEmpty()
                    ? indentOf(want.values().iterator().next())
                    : indentOf(have.values().iterator().next());
            List<String> add = new ArrayList<>();
            for (var child : want.entrySet()) {
                // Only missing direct children are added. Existing children and their nested keys
                // are never altered or filled in.
                if (have.containsKey(child.getKey())) continue;
                addedKeys.add(block.getKey() + "." + child.getKey());
                add.add(reindent(child.getValue(), targetIndent));
            }
            if (add.isEmpty()) continue;
            // Children go after the section's last content line, before any trailing banner
            // comments of the next section.
            at.add(new int[]{stop});
            insert.add(add);
        }
        // The untouched original string is returned, line endings included.
        if (at.isEmpty()) return userYaml;

        // Bottom-up, so inserting a section's children never invalidates another's position
        List<String> out = new ArrayList<>(Arrays.asList(lines));
        // The positions rise in file order, because the ranges come from one top-down scan.
        for (int i = at.size() - 1; i >= 0; i--) {
            List<String> block = new ArrayList<>();
            for (String text : insert.get(i)) {
                block.add("");  // one blank line before the block, like everywhere else in the file
                block.addAll(Arrays.asList(text.split("\n", -1)));
            }
            // Inserting at this index shifts only the lines below it.
            out.addAll(at.get(i)[0], block);
        }
        return String.join(crlf ? "\r\n" : "\n", out);
    }

    /** Ranges of all top-level blocks; same rules as topLevelBlocks(), without the copying. */
    static Map<String, int[]> topLevelRanges(String[] lines) {
        Map<String, int[]> ranges = new LinkedHashMap<>();
        Pattern topLevel = Pattern.compile("^([A-Za-z0-9_-]+):.*$");
        for (int i = 0; i < lines.length; ) {
            if (!topLevel.matcher(lines[i]).matches()) { i++; continue; }
            int end = i + 1;
            while (end < lines.length && !topLevel.matcher(lines[end]).matches()) end++;
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].strip().startsWith("#"))) stop--;
            // Comment-only lines at the end are the banner of the NEXT section
            ranges.put(topLevel.matcher(lines[i]).replaceFirst("$1"), new int[]{i, stop});
            // A range is [key line, stop), with stop exclusive. Unlike topLevelBlocks(), indented
            // comments are also trimmed here.
            i = end;
        }
        return ranges;
    }

    /** Direct-child blocks (comments included) of one section's text. */
    static Map<String, String> childBlocks(String blockText) {
        Map<String, String> children = new LinkedHashMap<>();
        String[] lines = blockText.split("\n", -1);
        // The section's own key line has no indentation, so it never counts as a child.
        Pattern child = Pattern.compile("^(\\s+)([A-Za-z0-9_-]+):.*$");
        // The smallest indentation of any key line marks the direct-child level. Example: keys at
        // 2 and 4 spaces give depth 2.
        int depth = Integer.MAX_VALUE;
        for (String line : lines) {
            Matcher m = child.matcher(line);
            if (m.matches()) depth = Math.min(depth, m.group(1).length());
        }
        // Without any indented key the section has no children.
        if (depth == Integer.MAX_VALUE) return children;

        for (int i = 0; i < lines.length; ) {
            Matcher m = child.matcher(lines[i]);
            // Deeper keys are skipped here; they belong to the body of the current child.
            if (!m.matches() || m.group(1).length() != depth) { i++; continue; }
            int start = i;
            while (start > 0 && lines[start - 1].strip().startsWith("#")) start--;
            int end = i + 1;
            while (end < lines.length) {
                Matcher next = child.matcher(lines[end]);
                if (next.matches() && next.group(1).length() == depth) break;
                end++;
            }
            int stop = end;
            while (stop > i + 1 && (lines[stop - 1].isBlank() || lines[stop - 1].strip().startsWith("#"))) stop--;
            // If a child key appears twice, the later one wins.
            children.put(m.group(2), String.join("\n", Arrays.copyOfRange(lines, start, stop)));
            i = end;
        }
        return children;
    }

    /** Indentation of the first non-comment line, i.e. the key itself. */
    private static int indentOf(String text) {
        for (String line : text.split("\n", -1)) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            return line.length() - line.stripLeading().length();
        }
        // 2 is the fallback when the text has only blanks or comments.
        return 2;
    }

    /** Shifts a block to the indentation of the children it is joining. */
    private static String reindent(String text, int indent) {
        int shift = indent - indentOf(text);
        if (shift == 0) return text;
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (out.length() > 0) out.append('\n');
            // Blank lines are copied as they are.
            if (line.isBlank()) { out.append(line); continue; }
            if (shift > 0) {
                out.append(" ".repeat(shift)).append(line);
            } else {
                // A line is never cut past its own leading whitespace. Example: shift -2 on a
                // one-space line drops only 1.
                int drop = Math.min(-shift, line.length() - line.stripLeading().length());
                out.append(line.substring(drop));
            }
        }
        return out.toString();
    }

    /**
     * Moves defaults changed after {@code fileVersion}, only where the file still holds the old
     * value. Every moved key is added to {@code changed}.
     */
    static String retune(String yaml, int fileVersion, List<String> changed) {
        boolean crlf = yaml.contains("\r\n");
        // Lines are split without \r, and the original line ending is restored on the way out.
        String[] lines = yaml.split("\r?\n", -1);
        // ticks-per-check went from 600 to 200, so passed-checks-for-increase is tripled to keep its duration
        if (fileVersion < 4 && setIfEquals(lines, null, "ticks-per-check", "600", "200", "2.14")) {
            changed.add("ticks-per-check");
            // Computed once. Editing values never changes the number of lines, so the ranges stay
            // valid.
            Map<String, int[]> ranges = topLevelRanges(lines);
            for (int i = 0; i < lines.length; i++) {
                boolean topLevel = lines[i].startsWith("passed-checks-for-increase:");
                int[] profiles = ranges.get("profiles");
                // Matches any depth strictly inside profiles, excluding the profiles line itself.
                boolean inProfiles = profiles != null && i > profiles[0] && i < profiles[1];
                if (topLevel || inProfiles) {
                    Matcher m = valueLine("passed-checks-for-increase").matcher(lines[i]);
                    if (m.matches()) {
                        try {
                            int tripled = Integer.parseInt(m.group(2)) * 3;
                            lines[i] = m.group(1) + tripled
                                    + note(m.group(3), "tripled in 2.14 with ticks-per-check, was " + m.group(2));
                            changed.add(topLevel ? "passed-checks-for-increase" : "profiles: passed-checks-for-increase");
                        } catch (NumberFormatException e) {
                            // Not a plain number; left as written
                        }
                    }
                }
            }
        }
        // Entries apply in list order. Each one is independent of the others.
        for (Retune r : RETUNED) {
            if (fileVersion < r.since()
                    && setIfEquals(lines, r.block(), r.key(), r.oldValue(), r.newValue(), r.release())) {
                changed.add(r.block() == null ? r.key() : r.block() + "." + r.key());
            }
        }
        return String.join(crlf ? "\r\n" : "\n", lines);
    }

    /** Matches "key: value  # comment", capturing prefix, value and trailing part. */
    private static Pattern valueLine(String key) {
        // Example: "  min-mspt: 20  # ms" splits into "  min-mspt: ", "20" and "  # ms". A value
        // containing spaces never matches.
        return Pattern.compile("^(\\s*" + Pattern.quote(key) + ":\\s*)([^\\s#]+)(\\s*(?:#.*)?)$");
    }

    /** Keeps an existing trailing comment, otherwise adds one with the given text. */
    private static String note(String trailing, String text) {
        // An existing comment is kept as it is, and no note is added to it.
        return trailing.isBlank() ? "  # " + text : trailing;
    }

    /**
     * Sets the first occurrence of {@code key} (inside {@code block}, or at top level when it is
     * null) to {@code newValue}, but only if it currently holds {@code oldValue}.
     */
    private static boolean setIfEquals(String[] lines, String block, String key, String oldValue, String newValue,
            String release) {
        int from = 0;
        int to = lines.length;
        if (block != null) {
            int[] range = topLevelRanges(lines).get(block);
            if (range == null) return false;
            // The search covers only the lines after the block's key, up to the exclusive end of
            // its range.
            from = range[0] + 1;
            to = range[1];
        }
        Pattern p = valueLine(key);
        for (int i = from; i < to; i++) {
            // At top level only unindented lines are considered. Inside a block, a key at any
            // depth matches.
            if (block != null || !Character.isWhitespace(lines[i].isEmpty() ? 'x' : lines[i].charAt(0))) {
                Matcher m = p.matcher(lines[i]);
                if (m.matches()) {
                    // The first matching line decides. If it holds another value, nothing is
                    // changed and later occurrences are not examined.
                    if (!m.group(2).equals(oldValue)) return false;
                    lines[i] = m.group(1) + newValue
                            + note(m.group(3), "new default since " + release + ", was " + oldValue);
                    return true;
                }
            }
        }
        return false;
    }

    static boolean declaresKey(String yaml, String key) {
        // Only a key at column 0 counts, so indented or commented-out keys are not declarations.
        return Pattern.compile("^" + Pattern.quote(key) + ":", Pattern.MULTILINE).matcher(yaml).find();
    }

    /** The file's version marker, or 1 when it has none. */
    static int readVersion(String yaml) {
        Matcher m = Pattern.compile("^version:\\s*(\\d+)", Pattern.MULTILINE).matcher(yaml);
        // Only the first marker is read. Digits beyond int range throw, and upgrade() turns that
        // into a failed result.
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    static String setVersion(String yaml, int version) {
        // The whole marker line is replaced, including any trailing comment on it.
        Matcher m = Pattern.compile("^version:\\s*\\d+.*$", Pattern.MULTILINE).matcher(yaml);
        if (m.find()) {
            return m.replaceFirst(Matcher.quoteReplacement("version: " + version));
        }
        return "version: " + version + "\n" + yaml;
    }
}
