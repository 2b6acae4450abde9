/*
 * Unit checks of the tag helpers. They cover the splitting, terminator, little-endian and MD5
 * rules of HexUtils. They also check how TagReader.parseDataString turns a #-separated hex string
 * into a Bundle keyed by field.
 */
package com.galviza.nfc;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagRulesTest {

    @Test
    public void hexRules() {
        // "00" at an odd position is inside two bytes, not a delimiter
        assertArrayEquals(new String[]{"1002", "41"}, HexUtils.splitByDelimiter("1002004100", "00"));
        // Decoding stops at the first 00 byte, so the trailing 41 is dropped.
        assertEquals("JX20", HexUtils.decodeHexString("4A5832300041", "", "UTF-8"));
        assertEquals(0x0123, HexUtils.readLittleEndianShort(new byte[]{0x23, 0x01}, 0));
        // 0xFF is read unsigned, giving 255 rather than a negative value.
        assertEquals(0x00FF, HexUtils.readLittleEndianShort(new byte[]{(byte) 0xFF, 0x00}, 0));
        assertTrue(HexUtils.isRepeatedChar("0000", '0'));
        assertFalse(HexUtils.isRepeatedChar("0010", '0'));
        // An empty string does not count as repeated.
        assertFalse(HexUtils.isRepeatedChar("", '0'));
        assertEquals("8F354F270114BC87029306DB6B405E63", HexUtils.md5Hex("abc"));
        // The String and byte[] overloads agree for ASCII text, both giving upper-case hex.
        assertEquals("8F354F270114BC87029306DB6B405E63", HexUtils.md5Hex("abc".getBytes()));
    }

    @Test
    public void parseDataStringPutsEachFieldUnderItsKey() {
        // Text fields are the hex of their UTF-8 text, and the parser drops a trailing 0000 from
        // some of them. The last field holds both names, split at the encoded # (hex 23).
        Bundle b = TagReader.parseDataString("E004#01#AA#BB#4A583230#CC#" + HexUtils.utf8ToHex("B1") + "0000#"
                + HexUtils.utf8ToHex("02N ") + "#" + HexUtils.utf8ToHex("OP") + "#" + HexUtils.utf8ToHex("160801")
                + "#2301#4200#" + HexUtils.utf8ToHex("蜂蜜#嘉维") + "0000");
        assertEquals("E004", b.getString("uidString"));
        assertEquals("01", b.getString("magicAndVersionString"));
        assertEquals("AA", b.getString("bodyMD5String"));
        assertEquals("BB", b.getString("bodyRealMD5String"));
        assertEquals("4A583230", b.getString("jxTagIDString"));
        assertEquals("CC", b.getString("tagCheckCodeString"));
        assertEquals("B1", b.getString("batchSerialNoString"));
        assertEquals("02N ", b.getString("icTypeString"));
        assertEquals("OP", b.getString("createOprString"));
        assertEquals("160801", b.getString("createDtTmString"));
        // "2301" read little-endian is 0x0123.
        assertEquals(0x0123, b.getShort("productIDShort"));
        // "4200" gives 0x0042.
        assertEquals(0x42, b.getShort("customerIDShort"));
        assertEquals("蜂蜜", b.getString("productNameString"));
        assertEquals("嘉维", b.getString("customerNameString"));
    }
}
