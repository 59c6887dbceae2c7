package de.garberel.viewDistanceTweaks.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void colorizeTurnsOnlyCodesIntoSectionSigns() {
        // Upper-case codes are sent lowercase; an '&' before a non-code and a trailing '&' stay.
        assertEquals("\u00a7aOK \u00a7lbold R&W &", TextUtil.colorize("&aOK &Lbold R&W &"));
    }

    @Test
    void parseIntFallsBackOnAnythingButAWholeNumber() {
        assertEquals(12, TextUtil.parseInt(" 12 ", -1));
        assertEquals(-1, TextUtil.parseInt("12.5", -1));
        assertEquals(-1, TextUtil.parseInt(null, -1));
    }
}
