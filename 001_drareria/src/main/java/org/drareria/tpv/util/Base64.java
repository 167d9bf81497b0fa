package org.drareria.tpv.util;

/**
 * MIME Base64: lines of at most 76 characters (or the given length) broken by CRLF; decoding
 * ignores line breaks, and text that is no Base64 decodes to no bytes.
 */
public class Base64 {

	private static final byte[] CRLF = {'\r', '\n'};

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getMimeEncoder().encodeToString(data);
	}

	public static String encode(byte[] data, int lineLength) {
		return java.util.Base64.getMimeEncoder(lineLength, CRLF).encodeToString(data);
	}

	public static byte[] decode(String data) {
		try {
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException ex) {
			return new byte[0];
		}
	}
}
