/*
 * Static helpers that convert between bytes, uppercase hex strings and text for the tag data
 * format. decodeHexString chains splitByDelimiter and hexToBytes to read a zero-terminated text
 * field, and md5Hex hashes its input and returns the digest through bytesToHex.
 */
package com.galviza.nfc;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HexUtils {
	private static final String logTag = HexUtils.class.getSimpleName();

	/**
	 * Keeps the hex before the first byte-aligned "00", then decodes it, so "414200FF" with UTF-8
	 * gives "AB". Input under two characters makes the split return null, and then defaultStr
	 * itself is hex-decoded. Any decoding failure is logged and defaultStr is returned.
	 */
	public static String decodeHexString(String sHex, String defaultStr,
			String encoding) {
		if (sHex == null) {
			return null;
		}
		String[] strs = splitByDelimiter(sHex, "00");
		String hex = defaultStr;
		if (strs != null) {
			hex = strs[0];
		}
		String result = defaultStr;
		byte[] byteHex = hexToBytes(hex);
		try {
			result = new String(byteHex, encoding);
			return result;
		} catch (UnsupportedEncodingException e) {
			Log.e(logTag, "hex 转码 失败 " + encoding + e);

		} catch (Exception e) {
			Log.e(logTag, " hex 转码 失败 " + encoding + e);
		}
		return result;

	}

	private static byte charToNibble(char c) {
		String charStr = "0123456789ABCDEF";
		return (byte) charStr.indexOf(c);
	}

	/**
	 * 字节数组转成十六进制字符串
	 * 
	 * @param b byte数组
	 * @return String 大写十六进制字符串, 字节之间无分隔
	 */
	public static String bytesToHex(byte[] b) {
		if (b == null) {
			return null;
		}
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			// Masking maps negative bytes to 0–255, and single-digit results are zero-padded, so
			// {0x0A, (byte) 0xFF} gives "0AFF".
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString().toUpperCase().trim();
	}

	/**
	 * The low byte comes first. Because & binds tighter than |, only the low byte is masked and
	 * the high byte's sign carries through, so {0x34, 0x12} gives 0x1234.
	 */
	public static short readLittleEndianShort(byte[] bytes, int offset) {
		return (short) ((bytes[offset + 1] << 8) | bytes[offset + 0]
				& 0xFF);
	}

	public static boolean isRepeatedChar(String s, Character c) {
		boolean result = false;
		if (s != null && s.length() > 0 && c != null) {
			int len = s.length();
			for (int i = 0; i < len; i++) {
				if (s.charAt(i) != c) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Uppercasing lets charToNibble find lowercase digits. Two characters make one byte, so "abc"
	 * gives {0xAB} and the odd last character is dropped.
	 */
	public static byte[] hexToBytes(String sHex) {
		if (sHex == null || sHex.equals("")) {
			return null;
		}
		sHex = sHex.toUpperCase();
		int nLen = sHex.length();
		int nBytes = nLen / 2;
		byte[] bs = new byte[nBytes];
		char[] hexs = sHex.toCharArray();

		for (int i = 0; i < nBytes; i++) {
			bs[i] |= charToNibble(hexs[2 * i]) << 4;
			bs[i] |= charToNibble(hexs[2 * i + 1]);
		}
		return bs;
	}

	/**
	 * Cuts only at delimiter matches that start on an even index. For "100A00" with "00", the
	 * match at 1 is odd and the one at 4 is even, giving ["100A"] with no empty trailing piece. A
	 * null argument, or one shorter than two characters, returns null.
	 */
	public static String[] splitByDelimiter(String srcStr, String delimiter) {
		if (delimiter == null || delimiter.length() < 2 || srcStr == null
				|| srcStr.length() < 2) {
			return null;
		}

		delimiter = delimiter.substring(0, 2);
		List<String> tmpList = new ArrayList<String>();
		int srcLen = srcStr.length();
		int startIndex = 0;
		while ((startIndex + 1) < srcLen) {
			int i = srcStr.indexOf(delimiter, startIndex);
			// 只在字节边界(偶数位置)上切分
			if (i > 0 && i % 2 != 0) {
				int index = i + 1;
				while (i > 0 && i % 2 != 0) {
					i = srcStr.indexOf(delimiter, index);
					index = i + 1;
				}
			}
			// With no further aligned match, the remainder becomes the last piece.
			if (i < 0) {
				tmpList.add(srcStr.substring(startIndex, srcStr.length()));
				break;
			}
			if (i % 2 == 0) {
				tmpList.add(srcStr.substring(startIndex, i));
				startIndex = i + 2;
			}
		}

		String[] strArray = new String[tmpList.size()];
		int index = 0;
		Iterator<String> itr = tmpList.iterator();
		while (itr.hasNext()) {
			strArray[index] = itr.next();
			index++;
		}
		return strArray;

	}
	/**
	 * The MD5.algorithm system property can replace the algorithm name. The string is encoded with
	 * the platform default charset.
	 */
	public static String md5Hex(String input) {
       	byte[] out = new byte[16];
       	try {
	 		MessageDigest md5 = MessageDigest
 				.getInstance(System.getProperty("MD5.algorithm",
 						"MD5"));
 			// 连续三次 MD5
 			out = md5.digest(input.getBytes());
 			out = md5.digest(out);
 			out = md5.digest(out);
 		} catch (NoSuchAlgorithmException e) {
 			e.printStackTrace();
 		}	
       	return HexUtils.bytesToHex(out);
	}
	public static String md5Hex(byte[] input) {
       	byte[] out = new byte[16];
       	try {
	 		MessageDigest md5 = MessageDigest
 				.getInstance(System.getProperty("MD5.algorithm",
 						"MD5"));
 			// 连续三次 MD5
 			out = md5.digest(input);
 			out = md5.digest(out);
 			out = md5.digest(out);
 		} catch (NoSuchAlgorithmException e) {
 			e.printStackTrace();
 		}	
       	return HexUtils.bytesToHex(out);
	}
	public static String utf8ToHex(String utf8Str) {
		String result = null;
		if (utf8Str != null && utf8Str.length() > 0) {
			try {
				result = HexUtils.bytesToHex(utf8Str.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}
}
