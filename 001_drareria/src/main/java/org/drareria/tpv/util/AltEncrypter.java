package org.drareria.tpv.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic AES encryption with a key taken from SHA-256 of the passphrase: the same text and
 * passphrase always give the same bytes.
 */
public class AltEncrypter {

	private AltEncrypter() {
	}

	public static byte[] encrypt(String text, String passphrase) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException("AES is not available", ex);
		}
	}
}
