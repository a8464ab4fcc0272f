/*
 * Checks CompressUtil's format against the five compressors it can use: one header byte naming the
 * compression, followed by the payload. Payloads are built with each compressor directly and
 * framed by header, so decompress is tested apart from compress. compress is then checked to pick
 * the smallest result and round-trip, and corrupt or unknown data must raise TechnicalException.
 */
package com.zaldedor.cas.utils.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zaldedor.cas.log.app.exception.TechnicalException;

@RunWith(RobolectricTestRunner.class)
public class CompressUtilTest {

    @Test
    public void everyCompressionTypeComesBackThroughDecompress() throws Exception {
        byte[] text = "the user and the receipt of the day".getBytes(StandardCharsets.UTF_8);
        // Types 0 to 4 index the compressor table in compressWith.
        for (int type = 0; type <= 4; type++) {
            // header: first pass none, second pass this type
            assertArrayEquals("type " + type, text, CompressUtil.decompress(header(type, compressWith(type, text))));
        }
    }

    @Test
    public void compressPicksTheSmallestAndRoundTrips() throws Exception {
        byte[] random = new byte[300];
        new Random(7).nextBytes(random);
        byte[][] inputs = { "the and the".getBytes(StandardCharsets.UTF_8), random,
                // text that is not UTF-8 (Latin-1) must come back byte for byte
                "the\u00e9 and the".getBytes(StandardCharsets.ISO_8859_1) };
        for (byte[] in : inputs) {
            // Short text, random bytes and Latin-1 bytes that are not valid UTF-8 must all survive
            // unchanged.
            byte[] c = CompressUtil.compress(in);
            assertArrayEquals(in, CompressUtil.decompress(c));
        }
        // Header 0 means no compression; random bytes don't shrink, so compress keeps them as they
        // are.
        assertEquals(0, CompressUtil.compress(random)[0]); // nothing beats no compression here
    }

    @Test
    public void corruptOrUnknownDataIsRefused() throws Exception {
        byte[] corrupt = compressWith(1, new byte[100]);
        // Flipping bits in the deflate output leaves it undecodable.
        corrupt[3] ^= 0x55;
        // Headers 0x11, 0x22 and 0x33 name the same type for both passes, and 0x05 names type 5,
        // which has no compressor here; each must be refused.
        for (byte[] c : new byte[][] { header(0x11, corrupt), header(0x22, corrupt), header(0x33, corrupt), header(0x05, corrupt) }) {
            try {
                CompressUtil.decompress(c);
                fail();
            } catch (TechnicalException expected) {
            }
        }
    }

    private static byte[] compressWith(int type, byte[] data) throws TechnicalException {
        // The array order matches the type numbers used in the header byte.
        CompressInterface[] table = { new CompressionNone(), new CompressionDeflate(), new CompressionGZIP(),
                new CompressionBZip2(), new CompressionSmaz() };
        return table[type].compress(data);
    }

    private static byte[] header(int header, byte[] data) {
        // One extra byte at the front holds the header, and the payload is copied after it.
        byte[] ret = new byte[data.length + 1];
        ret[0] = (byte) header;
        System.arraycopy(data, 0, ret, 1, data.length);
        return ret;
    }
}
