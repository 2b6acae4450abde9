/*
 * Stand-in for an ISO 15693 (NfcV) tag, which this machine has none of: the tag service
 * behind an android.nfc.Tag, over a memory image. It answers inventory and read multiple
 * blocks, the two commands TagReader sends, and gives an error to any other.
 * Image file (stubs/tags/): plain hex, the 8-byte UID first in the order the tag sends it,
 * then the memory, 4 bytes a block; whitespace ignored.
 */
package stub;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.IBinder;

import com.galviza.nfc.HexUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class TagStub implements INfcTag {

    private static final int NFC_V = 5;
    private static final int BLOCK_SIZE = 4;

    private final byte[] uid;
    private final byte[] memory;

    private TagStub(byte[] image) {
        uid = Arrays.copyOf(image, 8);
        memory = Arrays.copyOfRange(image, 8, image.length);
    }

    /** The tag of an image file, as the NFC service hands it to the app. */
    public static Tag load(Path imageFile) throws IOException {
        return of(new String(Files.readAllBytes(imageFile)));
    }

    /** The tag of an image given as hex text. */
    public static Tag of(String imageHex) {
        TagStub stub = new TagStub(HexUtils.hexToBytes(imageHex.replaceAll("\\s", "")));
        Tag tag = new Tag(stub.uid, new int[]{NFC_V}, new Bundle[]{new Bundle()}, 0, 0L, stub);
        // Robolectric's connect() does not mark the technology connected; the tag service would
        tag.setConnectedTechnology(NFC_V);
        return tag;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] response = {0x01, 0x01}; // error: command not supported
        // Only an unaddressed one-slot inventory and an addressed read multiple blocks are
        // answered. Any other command, even ISO 15693's mandatory read single block, gets
        // not-supported here, unlike a real tag.
        if (Arrays.equals(data, new byte[]{0x24, 0x01, 0x00})) { // inventory, one slot, no mask
            response = new byte[2 + uid.length];
            System.arraycopy(uid, 0, response, 2, uid.length);
        } else if (data.length == 12 && (data[0] & 0x20) != 0 && data[1] == 0x23
                && Arrays.equals(Arrays.copyOfRange(data, 2, 10), uid)) { // addressed read multiple blocks
            int from = (data[10] & 0xFF) * BLOCK_SIZE;
            int to = from + ((data[11] & 0xFF) + 1) * BLOCK_SIZE;
            response = new byte[]{0x01, 0x10}; // error: block not available
            if (to <= memory.length) {
                response = new byte[1 + to - from];
                System.arraycopy(memory, from, response, 1, to - from);
            }
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        // True for any cookie here; the real tag service answers false for a tag from an earlier
        // discovery.
        return true;
    }

    /**
     * Always true here, whereas the real tag service reports false once the tag leaves the field.
     */
    @Override public boolean isPresent(int handle) { return true; }
    @Override public int connect(int handle, int technology) { return 0; }
    @Override public int reconnect(int handle) { return 0; }
    @Override public int[] getTechList(int handle) { return new int[]{NFC_V}; }
    @Override public boolean isNdef(int handle) { return false; }
    @Override public NdefMessage ndefRead(int handle) { return null; }
    @Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
    @Override public int ndefMakeReadOnly(int handle) { return -1; }
    @Override public boolean ndefIsWritable(int handle) { return false; }
    @Override public int formatNdef(int handle, byte[] key) { return -1; }
    @Override public Tag rediscover(int handle) { return null; }
    @Override public int setTimeout(int technology, int timeout) { return 0; }
    @Override public int getTimeout(int technology) { return 0; }
    @Override public void resetTimeouts() { }
    @Override public boolean canMakeReadOnly(int ndefType) { return false; }
    @Override public int getMaxTransceiveLength(int technology) { return 253; }
    @Override public boolean getExtendedLengthApdusSupported() { return false; }
    @Override public IBinder asBinder() { return null; }
}
