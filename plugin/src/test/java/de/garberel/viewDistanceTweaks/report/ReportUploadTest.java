/*
 * Boots the plugin on the test server with report-upload pointed at a local ReportSiteStandIn,
 * which is started once for the class and serves every test. Each test waits until the diagnostics
 * writer thread has put a sample into a file, then drives /vdt diagnose commands and checks the
 * console, the reports the site holds and the local reports.json. upload() runs the two-step send
 * and confirm, then reads the report id from the delete hint that the console prints.
 */
package de.garberel.viewDistanceTweaks.report;

import de.garberel.viewDistanceTweaks.TestServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.reportsite.ReportSiteStandIn;

/** /vdt diagnose send, send confirm, reports, delete and the daily report, against the report site stand-in. */
class ReportUploadTest extends TestServer {

    /**
     * find() takes the first such hint in the console, which is the id of the first upload.
     */
    private static final Pattern DELETE_ID = Pattern.compile("diagnose delete (\\S+)");

    @TempDir
    static File siteFolder;
    private static ReportSiteStandIn site;
    private static String siteUrl;

    @BeforeAll
    static void startSite() throws IOException {
        site = new ReportSiteStandIn(siteFolder);
        // The returned base URL goes into each config and into the expected privacy and report
        // links.
        siteUrl = site.start(0);
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    @Test
    void sendShowsThePreview() throws Exception {
        boot(true, false);
        // Without a recorded sample, send has nothing to preview, as
        // sendWithDiagnosticsNeverOnHasNothing shows.
        awaitRecorded("\"type\":\"sample\"");
        String out = plain(server.run("vdt diagnose send"));
        assertTrue(out.contains("entries"), out);
        assertTrue(out.contains(siteUrl + "/privacy"), out);
        assertTrue(out.contains("/vdt diagnose send confirm"), out);
    }

    @Test
    void confirmUploadsTheFilteredReport() throws Exception {
        boot(true, false);
        // The player name, the note text and the raw world names must all stay out of the uploaded
        // report.
        server.run("join Alex world 0 0");
        server.run("vdt diagnose note Alex saw lag near spawn");
        // One writer thread writes in order: the note is queued before the first tick's sample.
        awaitRecorded("\"type\":\"sample\"");
        String id = upload();
        assertTrue(plain(server.console()).contains(siteUrl + "/reports/" + id));

        String held = site.report(id);
        assertNotNull(held);
        assertTrue(held.contains("\"world_1\""), held);
        // "world" not followed by a colon is a world name used as a value; the key "world": is
        // allowed.
        assertFalse(Pattern.compile("\"world\"(?!:)|world_nether|world_the_end").matcher(held).find(), held);
        assertFalse(held.contains("Alex"), held);
        assertFalse(held.contains("saw lag"), held);
    }

    @Test
    void reportsListsTheUpload() throws Exception {
        boot(true, false);
        awaitRecorded("\"type\":\"sample\"");
        String id = upload();
        String out = plain(server.run("vdt diagnose reports"));
        // Manual uploads are listed with the kind manual; the daily test looks for the kind daily.
        assertTrue(out.contains(id) && out.contains("manual"), out);
    }

    @Test
    void deleteRemovesItOnTheSiteAndLocally() throws Exception {
        boot(true, false);
        awaitRecorded("\"type\":\"sample\"");
        String id = upload();
        server.run("vdt diagnose delete " + id);
        // The delete result is awaited, and then both the site and reports.json must have dropped
        // the id.
        assertTrue(server.awaitLine("Report " + id + " deleted", 200));
        assertFalse(site.ids().contains(id));
        assertFalse(Files.readString(new File(dataFolder(), "reports.json").toPath()).contains(id));
    }

    @Test
    void confirmWithoutPreviewHasExpired() throws Exception {
        boot(true, false);
        // confirm with no preceding send finds no pending report.
        assertTrue(plain(server.run("vdt diagnose send confirm")).contains("Nothing to confirm"));
    }

    @Test
    void sendWithDiagnosticsNeverOnHasNothing() throws Exception {
        boot(false, false);
        server.tick(20);
        assertTrue(plain(server.run("vdt diagnose send")).contains("Nothing recorded"));
    }

    @Test
    void dailyReportIsSentOnce() throws Exception {
        // Diagnostics is off, yet a sample must be recorded, so daily reporting alone has to start
        // recording.
        boot(false, true);
        awaitRecorded("\"type\":\"sample\"");
        // The daily check runs every 600 ticks; 00:00 has always passed.
        server.tick(600);
        assertTrue(server.awaitLine("Daily report sent", 200));
        // Two more daily checks pass; the count of one console line and one daily entry shows
        // there was no resend.
        server.tick(1200);
        assertEquals(1, server.console().stream().filter(l -> l.contains("Daily report sent")).count());
        String stored = Files.readString(new File(dataFolder(), "reports.json").toPath());
        // The \s* allows the space that formatted JSON puts after the colon.
        Matcher daily = Pattern.compile("\"kind\":\\s*\"daily\"").matcher(stored);
        assertEquals(1, daily.results().count(), stored);
    }

    /**
     * Each call writes a fresh config into folder and starts a new server, which replaces the
     * field.
     */
    private void boot(boolean diagnostics, boolean daily) {
        server = start(folder,
                "update-notify: false",
                "diagnostics:",
                "  enabled: " + diagnostics,
                "report-upload:",
                "  url: '" + siteUrl + "'",
                "  daily:",
                "    enabled: " + daily,
                "    time: '00:00'");
    }

    private File dataFolder() {
        return dataFolder(folder);
    }

    /** Ticks until today's diagnostics file holds {@code fragment}; the file is written on its own thread. */
    private void awaitRecorded(String fragment) throws Exception {
        // Gives up after 200 rounds of one tick plus a 20 ms sleep; listFiles is null until the
        // folder exists, and every file is read in each round.
        File diagnostics = new File(dataFolder(), "diagnostics");
        for (int i = 0; i < 200; i++) {
            File[] files = diagnostics.listFiles();
            if (files != null) for (File f : files) if (Files.readString(f.toPath()).contains(fragment)) return;
            server.tick(1);
            Thread.sleep(20);
        }
        throw new AssertionError("never recorded: " + fragment);
    }

    /** Previews, confirms and returns the id the site gave. */
    private String upload() {
        server.run("vdt diagnose send");
        server.run("vdt diagnose send confirm");
        // Failure prints the whole console to show what went wrong.
        assertTrue(server.awaitLine("Report sent", 400), String.join("\n", server.console()));
        Matcher m = DELETE_ID.matcher(plain(server.console()));
        assertTrue(m.find());
        return m.group(1);
    }
}
