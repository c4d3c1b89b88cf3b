/*
 * Checks the two CRC routines in Crc16 against fixed results for the ASCII string 123456789, and
 * checks that calc_crc over data followed by its own complemented CRC gives Crc16.CHECK_VALUE.
 */
package com.example.sgm.artengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Crc16Test {
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void bothRoutinesOnTheCheckString() {
        assertEquals(0x4B37, Crc16.calc_crc16(CHECK));
        assertEquals(0x6F91L, Crc16.calc_crc(CHECK));
    }

    @Test
    public void dataFollowedByItsComplementedCrcGivesTheCheckValue() {
        long crc = ~Crc16.calc_crc(CHECK);
        byte[] framed = Arrays.copyOf(CHECK, CHECK.length + 2);
        // The complemented CRC is appended low byte first: the byte cast keeps bits 0-7, and the
        // shift by 8 then gives bits 8-15.
        framed[CHECK.length] = (byte) crc;
        framed[CHECK.length + 1] = (byte) (crc >> 8);
        assertEquals(Crc16.CHECK_VALUE, Crc16.calc_crc(framed));
    }
}
