/*
 * Reads an ISO 15693 (NfcV) tag in one pass and flattens its fixed memory layout into a
 * '#'-separated string of hex fields. parseDataString turns such a string back into a Bundle of
 * decoded text and numbers. readTag writes 13 fields in the order uid, magic/version, stored MD5
 * and recomputed MD5, followed by the nine body fields. parseDataString reads them by the same
 * positions, so the two methods must change together. Hex strings never contain '#', which keeps
 * the separator unambiguous.
 */
package com.galviza.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class TagReader {
	private static final String TAG = TagReader.class.getSimpleName();
	private static byte CMD_INVENTORY = (byte) 0x01;
	private static byte CMD_READ_SINGLE_BLOCK = (byte) 0x20;
	private static byte CMD_WRITE_SINGLE_BLOCK = (byte) 0x21;
	private static byte CMD_LOCK_BLOCK = (byte) 0x22;
	private static byte CMD_READ_MULTIPLE_BLOCKS = (byte) 0x23;
	private static byte CMD_GET_SYSTEM_INFO = (byte) 0x2B;
	private static byte CMD_VENDOR_CUSTOM_D5 = (byte) 0xD5;
	private static byte CMD_VENDOR_CUSTOM_90 = (byte) 0x90;
	/**
	 * 56 blocks of 4 bytes make the 224-byte data buffer that readTag slices at fixed offsets.
	 */
	private static int BLOCK_COUNT = 56;

	/**
	 * Returns null for null input. A missing trailing field keeps its default: empty, zero, or
	 * "02N " for the IC type. Fields 6–9 are UTF-8 text cut at the first zero byte. Fields 10 and
	 * 11 are two-byte little-endian IDs, and field 12 holds the product and customer names.
	 */
	public static Bundle parseDataString(String dataString) {
		Bundle bundle = null;
		if (null == dataString) {
			return null;
		} else {
			bundle = new Bundle();
			// String.split drops trailing empty strings, so a shortened string simply yields fewer
			// fields.
			String[] strs = dataString.split("#");
			String uidString = "";
			String magicAndVersionString = "";
			String bodyMD5String = "";
			String bodyRealMD5String = "";
			// body:
			String jxTagIDString = "";
			String tagCheckCodeString = "";
			String batchSerialNoString = "";
			String icTypeString = "02N ";
			String createOprString = "";
			String createDtTmString = "";
			short productIDShort = 0;
			short customerIDShort = 0;
			String productNameString = "";
			String customerNameString = "";

			if (strs.length > 0) {
				uidString = strs[0];
			}
			if (strs.length > 1) {
				magicAndVersionString = strs[1];
			}
			if (strs.length > 2) {
				bodyMD5String = strs[2];
			}
			if (strs.length > 3) {
				bodyRealMD5String = strs[3];
			}
			// body:
			if (strs.length > 4) {
				jxTagIDString = strs[4];
			}
			if (strs.length > 5) {
				tagCheckCodeString = strs[5];
			}
			if (strs.length > 6) {
				batchSerialNoString = HexUtils.decodeHexString(strs[6], "", "UTF-8");
			}
			if (strs.length > 7) {
				icTypeString = HexUtils.decodeHexString(strs[7], "", "UTF-8");
			}
			if (strs.length > 8) {
				createOprString = HexUtils.decodeHexString(strs[8], "", "UTF-8");
			}
			if (strs.length > 9) {
				createDtTmString = HexUtils.decodeHexString(strs[9], "", "UTF-8");
			}
			if (strs.length > 10) {
				productIDShort = HexUtils
						.readLittleEndianShort(HexUtils.hexToBytes(strs[10]), 0);
			}
			if (strs.length > 11) {
				customerIDShort = HexUtils
						.readLittleEndianShort(HexUtils.hexToBytes(strs[11]), 0);
			}
			if (strs.length > 12) {
				// utf8ToHex("#") is "23", so the name block is cut at byte-aligned 0x23 bytes into
				// the product name and the customer name before each is decoded.
				String[] tempStrs = HexUtils.splitByDelimiter(strs[12], HexUtils
						.utf8ToHex("#"));
				if (tempStrs != null) {
					if (tempStrs.length > 0) {
						productNameString = HexUtils.decodeHexString(
								tempStrs[0], "", "UTF-8");
					}
					if (tempStrs.length > 1) {
						customerNameString = HexUtils.decodeHexString(
								tempStrs[1], "", "UTF-8");
					}

				}

			}
			Log.i(TAG, " productNameString: " + productNameString);
			Log.i(TAG, " customerNameString: " + customerNameString);
			Log.i(TAG, " bodyMD5String: " + bodyMD5String);
			Log.i(TAG, " bodyRealMD5String: " + bodyRealMD5String);

			// The Bundle keys are the variable names. Callers must read them with these exact
			// strings and types, using getShort for the two IDs.
			bundle.putString("uidString", uidString);
			bundle.putString("magicAndVersionString",
					magicAndVersionString);
			bundle.putString("bodyMD5String", bodyMD5String);
			bundle.putString("bodyRealMD5String", bodyRealMD5String);
			// body:
			bundle.putString("jxTagIDString", jxTagIDString);
			bundle.putString("tagCheckCodeString", tagCheckCodeString);
			bundle.putString("batchSerialNoString", batchSerialNoString);
			bundle.putString("icTypeString", icTypeString);
			bundle.putString("createOprString", createOprString);
			bundle.putString("createDtTmString", createDtTmString);
			bundle.putShort("productIDShort", productIDShort);
			bundle.putShort("customerIDShort", customerIDShort);
			bundle.putString("productNameString", productNameString);
			bundle.putString("customerNameString", customerNameString);
			
		}
		return bundle;

	}

	/**
	 * Connects, takes the UID from an inventory response, reads all 56 blocks with one command,
	 * slices the data and joins the hex fields with '#'. Returns null on a short UID, an empty or
	 * error response, or an I/O failure. The finally block closes the connection on every path,
	 * early returns included.
	 */
	public static String readTag(Tag tag) {

		String result = null;

		NfcV nfcV = NfcV.get(tag);
		try {
			nfcV.connect();// 与 nfc 设备建立链接

			byte[] command = { (byte) 0x24, CMD_INVENTORY, (byte) 0x00 };
		
			byte[] uidBytes = nfcV.transceive(command); // Uid即为卡片的序列码
			// At least 10 bytes are needed because the first two are skipped and the read command
			// uses eight UID bytes.
			if (uidBytes == null || uidBytes.length < 10) {
				Log.i(TAG, "readTag() UID response too short");
				return null;
			}
			byte[] uidReal = new byte[uidBytes.length - 2];
			for (int i = 2; i < uidBytes.length; i++) {
				uidReal[i - 2] = uidBytes[i];
			}
			String uidResultString = HexUtils.bytesToHex(uidReal);
			Log.i(TAG, "readTag() UID result : " + uidResultString);// 输出卡的uid

			int blockSize = 4;
			int capacity = BLOCK_COUNT * blockSize;
			byte[] data = new byte[capacity];
			int bytesReceivedCount;
			// The read command ends with 0x00 and blocksCount - 1, which requests blocks 0 through
			// 55 from the tag addressed by its UID.
			int blocksCount = BLOCK_COUNT;// 默认为56个block

			// try to read all the blocks of data with one NFC command
			byte[] cmd = new byte[] { (byte) 0x22, CMD_READ_MULTIPLE_BLOCKS,
					uidReal[0], uidReal[1], uidReal[2],
					uidReal[3], uidReal[4], uidReal[5],
					uidReal[6], uidReal[7], 0x00,
					(byte) (blocksCount - 1) };

			byte[] responseBytes = nfcV.transceive(cmd);// transceive(cmd) 用于发送
			// 命令并接受反馈结果
			if (responseBytes == null || responseBytes.length < 1) {
				Log.i(TAG, "nfcV.transceive() returned empty response");
				return null;
			}
			if (responseBytes[0] != 0) {// status flag == 0: success, != 0 fail.
				String errorCode;
				// A one-byte error response has no code byte, so 0 is used and falls through to
				// "Other error".
				byte errorByte = responseBytes.length > 1 ? responseBytes[1] : (byte) 0x00;

				switch (errorByte) {
				case (byte) 0x0f:
					errorCode = "Unknown error";
					break;
				case (byte) 0x10:
					errorCode = "Block not available (out of range)";
					break;
				case (byte) 0x11:
					errorCode = "Block already locked (cannot be locked again)";
					break;
				case (byte) 0x12:
					errorCode = "Block already locked (contents cannot be changed)";
					break;
				case (byte) 0x13:
					errorCode = "Programming was unsuccessful";
					break;
				case (byte) 0x14:
					errorCode = "Locking/Kill was unsuccessful";
					break;
				case (byte) 0xB0:
					errorCode = "Read Access denied";
					break;
				case (byte) 0xA1:
					errorCode = "Start block must be even";
					break;
				case (byte) 0xA2:
					errorCode = "One or both blocks already locked";
					break;
				default:
					errorCode = "Other error";
					break;
				}
				Log.i(TAG, "nfcV.transceive() return response : " + errorCode);
				
				return null;
			} else {
				// The first byte is the status flag, the returning data begin
				// at the second byte.
				bytesReceivedCount = responseBytes.length - 1;
				if (bytesReceivedCount > 0) {// Make sure the responseBytes
					// fit into data.
					if (bytesReceivedCount > data.length)
						bytesReceivedCount = data.length;

					// A response shorter than 224 bytes leaves the rest of data zero-filled, so
					// later fields read as zeros rather than failing.
					System.arraycopy(responseBytes, 1, data, 0, bytesReceivedCount);
				}
			}

			

			Log.i(TAG, "readTag() responseBytes.length : "
					+ responseBytes.length);

			// Layout of data: bytes 0–3 hold magic/version, bytes 4–19 the stored MD5, and bytes
			// 20–223 a 204-byte body whose digest is recomputed.
			byte[] magicAndVersionBytes = new byte[4];
			byte[] bodyMD5Bytes = new byte[16];
			System.arraycopy(data, 0, magicAndVersionBytes, 0, 4);
			System.arraycopy(data, 4, bodyMD5Bytes, 0, 16);

			byte[] bodyBytes = new byte[204];
			System.arraycopy(data, 20, bodyBytes, 0, 204);

			// Body fields by offset and length: 20 JxTagID (16), 36 TagCheckCode (16), 52
			// BatchSerialNo (20), 72 IcType (4), 76 CreateOpr (4), 80 CreateDtTm (12), 92
			// ProductID (2), 94 CustomerID (2), and 96 names (128). The last field ends exactly at
			// 224.
			byte[] byteJxTagID = new byte[16];
			byte[] byteTagCheckCode = new byte[16];
			byte[] byteBatchSerialNo = new byte[20];
			byte[] byteIcType = new byte[4];
			byte[] byteCreateOpr = new byte[4];
			byte[] byteCreateDtTm = new byte[12];
			byte[] byteProductID = new byte[2];
			byte[] byteCustomerID = new byte[2];
			byte[] byteProductAndCustomerName = new byte[128];

			System.arraycopy(data, 20, byteJxTagID, 0, 16);
			System.arraycopy(data, 36, byteTagCheckCode, 0, 16);
			System.arraycopy(data, 52, byteBatchSerialNo, 0, 20);
			System.arraycopy(data, 72, byteIcType, 0, 4);
			System.arraycopy(data, 76, byteCreateOpr, 0, 4);
			System.arraycopy(data, 80, byteCreateDtTm, 0, 12);
			System.arraycopy(data, 92, byteProductID, 0, 2);
			System.arraycopy(data, 94, byteCustomerID, 0, 2);
			System.arraycopy(data, 96, byteProductAndCustomerName, 0, 128);

			String magicAndVersionString = HexUtils.bytesToHex(magicAndVersionBytes);
			String bodyMD5String = HexUtils.bytesToHex(bodyMD5Bytes);
			// md5Hex applies MD5 three times, so the stored 16 bytes must hold that triple digest
			// for the two strings to match. readTag itself does not compare them.
			String bodyRealMD5String = HexUtils.md5Hex(bodyBytes);

			Log.i(TAG, "MD5: " + HexUtils.bytesToHex(bodyMD5Bytes) + " realMD5:"
					+ bodyRealMD5String + "datalen:" + bodyBytes.length);
			Log.i(TAG, HexUtils.bytesToHex(bodyBytes));
			


			// body:
			String jxTagIDString = HexUtils.bytesToHex(byteJxTagID);
			String tagCheckCodeString = HexUtils.bytesToHex(byteTagCheckCode);
			String batchSerialNoString = HexUtils.bytesToHex(byteBatchSerialNo);
			String icTypeString = HexUtils.bytesToHex(byteIcType);
			String createOprString = HexUtils.bytesToHex(byteCreateOpr);
			String createDtTmString = HexUtils.bytesToHex(byteCreateDtTm);
			String productIDString = HexUtils.bytesToHex(byteProductID);
			String customerIDString = HexUtils.bytesToHex(byteCustomerID);
			String productAndCustomerNameString = HexUtils.bytesToHex(byteProductAndCustomerName);
			
			// These positions 0–12 are the ones parseDataString reads. Inserting a field shifts
			// every later position on both sides.
			result = uidResultString+"#"+magicAndVersionString+"#"+bodyMD5String+"#"+
			bodyRealMD5String+"#"+jxTagIDString+"#"+tagCheckCodeString+"#"+batchSerialNoString+"#"+
			icTypeString+"#"+createOprString+"#"+createDtTmString+"#"+productIDString+"#"+
			customerIDString+"#"+productAndCustomerNameString;
			Log.i(TAG, "read result : " + result);

		} catch (IOException e) {
			// Failures to connect or to transceive land here, leaving result null.
			Log.e(TAG, "IOException while reading tag...", e);// 建立链接失败
		} finally {
			try {
				nfcV.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException while closing tag...", e);
			}
		}

		return result;
	}
}
