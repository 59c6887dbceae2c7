/*
 * Checks UpdateChecker.compareVersions on numeric pieces, ignored prefixes, missing pieces and
 * build tags, and the ordering of pre-releases.
 */
package de.garberel.viewDistanceTweaks.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompareVersionsTest {

    /**
     * Asserts the order both ways, so each pair must compare with opposite signs.
     */
    private static void older(String a, String b) {
        assertTrue(UpdateChecker.compareVersions(a, b) < 0, a + " < " + b);
        assertTrue(UpdateChecker.compareVersions(b, a) > 0, b + " > " + a);
    }

    @Test
    void piecesCompareAsNumbers() {
        older("1.9.0", "1.10.0");
        older("1.2.3", "2.0");
        // Twenty-digit pieces exceed the range of a long, so they must compare without
        // overflowing.
        older("1.0.99999999999999999999", "1.0.100000000000000000000");
    }

    @Test
    void missingPiecesPrefixAndBuildDoNotCount() {
        assertEquals(0, UpdateChecker.compareVersions("1.2", "1.2.0"));
        assertEquals(0, UpdateChecker.compareVersions("v1.2.0", "1.2.0"));
        assertEquals(0, UpdateChecker.compareVersions("1.2.0+build.7", "1.2.0"));
    }

    @Test
    void preReleasesSortBelowTheirRelease() {
        older("1.2.0-beta.1", "1.2.0");
        older("1.2.0-alpha", "1.2.0-beta");
        older("1.2.0-beta.2", "1.2.0-beta.10");
        older("1.2.0-rc2", "1.2.0-rc10");
        older("1.2.0-beta", "1.2.0-beta.1");
        // A numeric pre-release tag sorts below a named one.
        older("1.2.0-1", "1.2.0-beta");
        older("1.1.9", "1.2.0-beta.1");
    }
}
