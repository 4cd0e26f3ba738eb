package com.dranovan.appoi.tool;

import java.io.UnsupportedEncodingException;

public class StringTool {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * The UTF-8 bytes of the text as lowercase hex, two digits a byte, so "A" gives "41".
	 */
	public static String toHexString(String str) {
		byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			String hex = Integer.toHexString(b & 0xff);
			if (hex.length() < 2)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}
}
