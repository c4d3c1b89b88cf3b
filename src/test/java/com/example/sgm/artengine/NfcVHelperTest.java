/*
 * Tests NfcVHelper's reads, writes, password and lock commands against ShadowNfcV, which answers
 * transceive like a tag of 64 four-byte blocks in 32-block sectors. Each test starts with a fresh
 * blank tag; put writes straight into the shadow's memory so the helper reads prepared data, and
 * setInField(false) makes every transceive throw TagLostException. The getters that take an NfcV
 * and the New variants that parse one ReadAllMemory buffer are checked against the same layout.
 */
package com.example.sgm.artengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NfcVHelperTest {
    private static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44};

    private Tag tag;
    private NfcV nfcV;
    private byte[] memory;

    @Before
    public void presentTag() {
        tag = ShadowNfcV.createTag(new byte[] {9});
        nfcV = NfcV.get(tag);
        // This is the shadow's own array, so what put writes is what the tag holds, and the
        // helper's writes show up here.
        memory = ShadowNfcV.blocks(tag);
    }

    /**
     * Values are given as ints and cast, so 0xFF and other bytes above 127 can be written.
     */
    private void put(int at, int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            memory[at + i] = (byte) bytes[i];
        }
    }

    private void put(int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, memory, at, bytes.length);
    }

    @Test
    public void fieldsFromTheTagAndFromOneReadAllMemoryBuffer() {
        // Multi-byte numbers are low byte first: 0x2C, 0x01 is 44 + 256 = 300, and 0x10, 0x27 is
        // 0x2710 = 10000. Type 5 at byte 8 must come out as the name MP-5.
        put(1, 0x2C, 0x01, 0x03);                               // DMX address 300, mode 3
        put(8, 0x05, 0x00);                                      // type 5
        put(10, "Stage left");
        put(44, 0x10, 0x27, 0x00, 0x00);                        // 10000 hours
        put(60, "SN0123456789ABCD");

        assertEquals("MP-5", NfcVHelper.getProductName(nfcV));
        assertEquals(300, NfcVHelper.getDMXaddress(nfcV));
        assertEquals(10000, NfcVHelper.getRunningHours(nfcV));
        assertEquals(3, NfcVHelper.getOperationMode(nfcV));
        // getLabel's result is trimmed before the comparison, while getLabelNew's result is
        // compared as it is.
        assertEquals("Stage left", NfcVHelper.getLabel(nfcV).trim());
        assertEquals("SN0123456789ABCD", NfcVHelper.getSerialNumber(nfcV));

        byte[] all = NfcVHelper.ReadAllMemory(nfcV);
        assertEquals("MP-5", NfcVHelper.getProductNameNew(all));
        assertEquals(300, NfcVHelper.getDMXaddressNew(all));
        assertEquals(10000, NfcVHelper.getRunningHoursNew(all));
        assertEquals(3, NfcVHelper.getOperationModeNew(all));
        assertEquals("Stage left", NfcVHelper.getLabelNew(all));
        assertEquals("SN0123456789ABCD", NfcVHelper.getSerialNumberNew(all));
    }

    @Test
    public void unknownTypeAndLostTagGiveTheFallbacks() {
        // Type 9 has no name, so both getters fall back to Unknown.
        put(1, 0x01, 0x00, 0x02);
        put(8, 0x09, 0x00);
        put(44, 0x01, 0x00, 0x00, 0x00);
        assertEquals("Unknown", NfcVHelper.getProductName(nfcV));
        assertEquals("Unknown", NfcVHelper.getProductNameNew(NfcVHelper.ReadAllMemory(nfcV)));

        put(8, 0x05, 0x00);
        // With the tag gone, each getter returns its fallback of Unknown or 0 instead of throwing.
        ShadowNfcV.setInField(tag, false);
        assertEquals("Unknown", NfcVHelper.getProductName(nfcV));
        assertEquals(0, NfcVHelper.getDMXaddress(nfcV));
        assertEquals(0, NfcVHelper.getRunningHours(nfcV));
        assertEquals(0, NfcVHelper.getOperationMode(nfcV));
    }

    @Test
    public void readMultipleBlocksMarksWhatItCouldNotRead() {
        // Reading blocks 62-64 reaches past the last block, 63: the first two blocks come back,
        // the third stays zero and the trailing byte 0xFF marks the failure.
        put(62 * 4, 1, 2, 3, 4, 5, 6, 7, 8);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, (byte) 0xFF},
                NfcVHelper.ReadMultipleBlocks(62, 3, nfcV));

        ShadowNfcV.setInField(tag, false);
        // A lost tag and a null NfcV end differently: the lost tag fills the data with 0x3F and
        // ends with 0, the null leaves zeros and ends with 0xFF.
        assertArrayEquals(new byte[] {0x3F, 0x3F, 0x3F, 0x3F, 0}, NfcVHelper.ReadMultipleBlocks(0, 1, nfcV));
        assertArrayEquals(new byte[] {0, 0, 0, 0, (byte) 0xFF}, NfcVHelper.ReadMultipleBlocks(0, 1, null));
    }

    @Test
    public void lockedSectorReadsOnlyWithItsPassword() throws Exception {
        // Block 32 is the first block of sector 1.
        put(32 * 4, 1, 2, 3, 4);
        NfcVHelper.setPassword((byte) 1, PASSWORD, nfcV);
        // Status 0x09 gives (9 >> 3) & 3 = 1, so sector 1 needs password 1. Unread, the block
        // comes back filled with the tag's error code 0x15.
        NfcVHelper.setLockSector(new byte[] {1, 0}, (byte) 0x09, nfcV);   // password 1 guards sector 1
        assertArrayEquals(new byte[] {0x15, 0x15, 0x15, 0x15, 0}, NfcVHelper.ReadMultipleBlocks(32, 1, nfcV));
        // ReadSingleBlock presents the password before it reads; the address is high byte first,
        // so {0, 32} is block 32, and the answer is a status byte 0 followed by the four data
        // bytes.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4},
                NfcVHelper.ReadSingleBlock(new byte[] {0, 32}, nfcV, (byte) 1, PASSWORD));
    }

    @Test
    public void passwordsAndSecurityStatus() throws Exception {
        NfcVHelper.setPassword((byte) 2, PASSWORD, nfcV);
        assertArrayEquals(new byte[] {0}, NfcVHelper.presentPassword((byte) 2, PASSWORD, nfcV));
        // A wrong password gets the tag's error answer 1, 0x0F.
        assertArrayEquals(new byte[] {1, 0x0F}, NfcVHelper.presentPassword((byte) 2, new byte[4], nfcV));

        NfcVHelper.setLockSector(new byte[] {0, 0}, (byte) 0x11, nfcV);
        // The answer is status byte 0 and then one security byte for each of four blocks, all in
        // sector 0.
        assertArrayEquals(new byte[] {0, 0x11, 0x11, 0x11, 0x11}, NfcVHelper.getSecurityStatus(nfcV));
    }

    @Test
    public void writes() {
        // Block 4 starts at byte 16; the eight bytes fill two blocks, and one zero status byte
        // comes back for each of them.
        assertArrayEquals(new byte[] {0, 0},
                NfcVHelper.WriteMemory(4, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 2, nfcV));
        // The helper closes the connection once the write is done.
        assertFalse(nfcV.isConnected());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(memory, 16, 24));

        assertArrayEquals(new byte[] {0}, NfcVHelper.SendWriteMultipleBlockCommand(8, new byte[] {9, 9, 9, 9, 9, 9}, nfcV));
        // Six bytes starting at block 8 are padded with 0xFF to fill the second block.
        assertArrayEquals(new byte[] {9, 9, 9, 9, 9, 9, (byte) 0xFF, (byte) 0xFF}, Arrays.copyOfRange(memory, 32, 40));
        assertFalse(nfcV.isConnected());
    }

    @Test
    public void lostTagGetsThreeTriesOnTheFirstBlockAndNoMore() {
        ShadowNfcV.setInField(tag, false);
        // With the tag gone the write gives up with 0xFF; the log under the tag WRITE must hold
        // exactly three tries, all on block 8, so no later block is tried.
        assertArrayEquals(new byte[] {(byte) 0xFF}, NfcVHelper.SendWriteMultipleBlockCommand(8, new byte[8], nfcV));
        List<String> tries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WRITE")) {
            tries.add(item.msg);
        }
        assertEquals(Collections.nCopies(3, "**ERROR WRITE SINGLE** at address 00 08 "), tries);
    }

    @Test
    public void writePastTheMemoryReturnsTheTagsError() throws Exception {
        FutureTask<byte[]> write = new FutureTask<>(
                () -> NfcVHelper.SendWriteMultipleBlockCommand(ShadowNfcV.BLOCKS, new byte[] {1, 2, 3, 4}, nfcV));
        Thread writer = new Thread(write);
        writer.setDaemon(true);   // a write that never ends must not keep the test run alive
        writer.start();
        // If the write has not returned within ten seconds, get throws TimeoutException and the
        // test fails.
        assertArrayEquals(new byte[] {1, 0x10}, write.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void hexStrings() {
        // Each byte becomes two lowercase hex digits followed by a space, the last byte included;
        // convertHexToString turns each pair of hex digits into one character.
        assertEquals("0a ff ", NfcVHelper.ConvertHexByteArrayToString(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("Hi", NfcVHelper.convertHexToString("4869"));
    }
}
