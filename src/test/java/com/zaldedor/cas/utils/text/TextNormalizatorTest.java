/*
 * Checks that TextNormalizator turns accented and other non-ASCII text into plain ASCII through a
 * table it writes into the application directory as smopa_normalizer_table.dat.
 */
package com.zaldedor.cas.utils.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TextNormalizatorTest {

    @Test
    public void printsAsciiForAccentedTextFromTheShippedTable() {
        // Letters lose their marks, the sharp s becomes ss and the euro sign becomes EUR.
        assertEquals("Zlutoucky kun, Lodz, Strasse 5 EUR", TextNormalizator.normalize("\u017dlu\u0165ou\u010dk\u00fd k\u016f\u0148, \u0141\u00f3d\u017a, Stra\u00dfe 5 \u20ac"));
        assertTrue(new File(CASConf.getApplicationDir(), "smopa_normalizer_table.dat").exists());
        // the two ligatures longer than a table entry
        assertEquals("jl jlalh", TextNormalizator.normalize("\ufdfb"));
        // This one maps to nothing, so normalize returns an empty string.
        assertEquals("", TextNormalizator.normalize("\ufe7b"));
    }
}
