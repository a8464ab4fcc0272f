/*
 * Checks that PerlRegex.matches handles named groups, inline flags and anchors, and that a bad
 * pattern raises PerlRegexException carrying the library's message.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerlRegexTest {

    @Test
    public void matchesPerlPatternsThroughTheNativeLibrary() {
        assertTrue(PerlRegex.matches("^\\d{3}-(?<code>[A-Z]+)$", "123-ABC"));
        // The pattern is not anchored and the flag is case-insensitive, so it matches inside the
        // longer text.
        assertTrue(PerlRegex.matches("(?i)smopa", "Device SMOPA 7"));
        assertFalse(PerlRegex.matches("^\\d+$", "12a"));
    }

    @Test
    public void badPatternRaisesTheLibrarysMessage() {
        try {
            PerlRegex.matches("(abc", "abc");
            fail();
        } catch (PerlRegex.PerlRegexException e) {
            // The message is passed to the assertion so a mismatch shows the actual text.
            assertTrue(e.getMessage(), e.getMessage().contains("missing )"));
        }
        // the error does not stay for the next call
        assertTrue(PerlRegex.matches("abc", "xabcx"));
    }
}
