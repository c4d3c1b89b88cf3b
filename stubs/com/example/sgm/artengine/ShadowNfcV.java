package com.example.sgm.artengine;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the NfcV tag, a device: a Robolectric shadow of android.nfc.tech.NfcV that answers
 * transceive as an ISO 15693 tag with 4-byte blocks, as far as NfcVHelper sends commands to it.
 * Block numbers are 16 bits, low byte first after the command code; the flags byte is not checked.
 * Sectors are 32 blocks; a sector whose status byte is not zero can only be read once the password
 * that bits 3-4 of that byte name was presented on the same connection. Memory is kept per tag id.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    public static final int BLOCKS = 64;
    public static final int SECTOR_BLOCKS = 32;

    private static final Map<String, Memory> tags = new HashMap<>();

    private static class Memory {
        final byte[] blocks = new byte[BLOCKS * 4];
        final byte[] sectors = new byte[BLOCKS / SECTOR_BLOCKS];
        final Map<Integer, byte[]> passwords = new HashMap<>();
        boolean inField = true;
    }

    @RealObject private NfcV realNfcV;
    private final Set<Integer> presented = new HashSet<>();

    /**
     * A new tag with this id, blank and in the field, with NfcV as its technology, as the NFC
     * service hands it to an app.
     */
    public static Tag createTag(byte[] id) {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        tags.put(Arrays.toString(id), new Memory());
        return Tag.createMockTag(id, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 0);
    }

    /** The tag's memory, four bytes a block; writes to it are what the tag holds. */
    public static byte[] blocks(Tag tag) {
        return memory(tag.getId()).blocks;
    }

    /** Takes the tag out of the field (false), or brings it back. */
    public static void setInField(Tag tag, boolean inField) {
        memory(tag.getId()).inField = inField;
    }

    private static Memory memory(byte[] id) {
        return tags.computeIfAbsent(Arrays.toString(id), k -> new Memory());
    }

    private static int number(byte[] frame, int at) {
        return (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8;
    }

    @Override
    @Implementation
    protected void close() {
        presented.clear();
        super.close();
    }

    /**
     * Unlike Android's NfcV, this stub answers without a prior connect(); there, transceive throws
     * IllegalStateException when not connected.
     */
    @Implementation
    protected byte[] transceive(byte[] frame) throws IOException {
        Memory memory = memory(realNfcV.getTag().getId());
        if (!memory.inField) {
            throw new TagLostException("Tag was lost.");
        }
        switch (frame[1] & 0xFF) {
            case 0x20: { // read single block
                int block = number(frame, 2);
                if (block >= BLOCKS) return new byte[] {0x01, 0x10};
                int status = memory.sectors[block / SECTOR_BLOCKS];
                if (status != 0 && !presented.contains(status >> 3 & 3)) {
                    return new byte[] {0x01, 0x15};
                }
                byte[] answer = new byte[5];
                System.arraycopy(memory.blocks, block * 4, answer, 1, 4);
                return answer;
            }
            case 0x21: { // write single block
                int block = number(frame, 2);
                if (block >= BLOCKS) return new byte[] {0x01, 0x10};
                System.arraycopy(frame, 4, memory.blocks, block * 4, 4);
                return new byte[] {0x00};
            }
            case 0x2C: { // get multiple block security status; the count field is blocks - 1
                int first = number(frame, 2);
                int count = number(frame, 4) + 1;
                if (first + count > BLOCKS) return new byte[] {0x01, 0x10};
                byte[] answer = new byte[count + 1];
                for (int i = 0; i < count; i++) {
                    answer[i + 1] = memory.sectors[(first + i) / SECTOR_BLOCKS];
                }
                return answer;
            }
            case 0xB1: // write password: 0x02, number, four bytes
                memory.passwords.put(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, 8));
                return new byte[] {0x00};
            case 0xB2: { // lock sector: 0x02, sector, status
                int sector = number(frame, 3);
                if (sector >= memory.sectors.length) return new byte[] {0x01, 0x10};
                memory.sectors[sector] = frame[5];
                return new byte[] {0x00};
            }
            case 0xB3: // present password: 0x02, number, four bytes
                if (!Arrays.equals(memory.passwords.get(frame[3] & 0xFF), Arrays.copyOfRange(frame, 4, 8))) {
                    return new byte[] {0x01, 0x0F};
                }
                presented.add(frame[3] & 0xFF);
                return new byte[] {0x00};
            default:
                return new byte[] {0x01, 0x01};
        }
    }
}
