package com.melnenix.echos.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Password based encryption of secure field values (passwords and other secure properties).
 * <p>
 * The cipher text is the Base64 form of a random salt followed by the AES encrypted text; the
 * AES key and IV are derived from the password and the salt (PBKDF2). Without
 * {@link #setPassword(char[])} the built-in default password is used, the same one on the
 * server and on the agents, and the text is encoded as UTF-8 unless
 * {@link #setTextEncoding(String)} says otherwise.
 * <p>
 * {@link #decrypt(String)} gives back a value that is not cipher text of this password unchanged,
 * so that a value may be decrypted whether it was stored encrypted or not.
 */
public class EchosSecureFieldEncryptor {
	private static final char[] DEFAULT_PASSWORD = "EchOS-secure-field-Pa55w0rd".toCharArray();
	private static final String DEFAULT_TEXT_ENCODING = "UTF-8";

	private static final int SALT_LENGTH = 8;
	private static final int BLOCK_LENGTH = 16;
	private static final int ITERATIONS = 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private char[] password = DEFAULT_PASSWORD;
	private String textEncoding = DEFAULT_TEXT_ENCODING;

	public EchosSecureFieldEncryptor() {
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public void setTextEncoding(String textEncoding) {
		this.textEncoding = textEncoding;
	}

	/**
	 * @param text the text to encrypt, may be null
	 * @return the Base64 cipher text, or null for null
	 */
	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		try {
			byte[] encrypted = initCipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(text.getBytes(textEncoding));
			byte[] result = new byte[SALT_LENGTH + encrypted.length];
			System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
			System.arraycopy(encrypted, 0, result, SALT_LENGTH, encrypted.length);
			return Base64.encodeBase64String(result);
		} catch (Exception e) {
			throw new RuntimeException("Could not encrypt the secure field value", e);
		}
	}

	/**
	 * @param value cipher text made by {@link #encrypt(String)} with the same password, may be null
	 * @return the decrypted text; the value itself if it is not cipher text of this password
	 */
	public String decrypt(String value) {
		if (value == null) {
			return null;
		}
		byte[] data = Base64.decodeBase64(value);
		int length = data.length - SALT_LENGTH;
		if (length < BLOCK_LENGTH || length % BLOCK_LENGTH != 0 || !Base64.encodeBase64String(data).equals(value)) {
			return value;
		}
		byte[] decrypted;
		try {
			decrypted = initCipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, SALT_LENGTH)).doFinal(data, SALT_LENGTH, length);
		} catch (GeneralSecurityException e) {
			// not encrypted with this password
			return value;
		}
		try {
			CharBuffer text = Charset.forName(textEncoding).newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(decrypted));
			return text.toString();
		} catch (CharacterCodingException e) {
			// the padding matched by chance, but it is no text
			return value;
		}
	}

	/**
	 * @return the AES cipher whose key and IV are derived from the password and the salt (PBKDF2);
	 *         archives are encrypted with it as well
	 */
	public static Cipher initCipher(int mode, char[] password, byte[] salt) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyAndIv = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 2 * BLOCK_LENGTH * 8)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, BLOCK_LENGTH, "AES"),
				new IvParameterSpec(keyAndIv, BLOCK_LENGTH, BLOCK_LENGTH));
		return cipher;
	}
}
