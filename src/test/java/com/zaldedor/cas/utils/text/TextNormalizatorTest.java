package com.zaldedor.cas.utils.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zaldedor.cas.configuration.CASConf;

@RunWith(RobolectricTestRunner.class)
public class TextNormalizatorTest {

    @Test
    public void printsAsciiForAccentedTextFromTheShippedTable() {
        CASConf.setAppContext(RuntimeEnvironment.getApplication());

        assertEquals("Zlutoucky kun, Lodz, Strasse 5 EUR", TextNormalizator.normalize("\u017dlu\u0165ou\u010dk\u00fd k\u016f\u0148, \u0141\u00f3d\u017a, Stra\u00dfe 5 \u20ac"));
        assertTrue(new File(CASConf.getApplicationDir(), "smopa_normalizer_table.dat").exists());
        // the two ligatures longer than a table entry
        assertEquals("jl jlalh", TextNormalizator.normalize("\ufdfb"));
        assertEquals("", TextNormalizator.normalize("\ufe7b"));
    }
}
