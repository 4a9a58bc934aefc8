package com.melnenix.echos.apptemplatesdk.archive;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import com.melnenix.echos.common.EchosSecureFieldEncryptor;

/**
 * Password based encryption of appliance archives.
 * <p>
 * An encrypted archive is a header (the bytes of {@code ECHOSENC}), a random salt, and the AES
 * encrypted bytes of the plain archive, with the cipher of {@link EchosSecureFieldEncryptor}.
 */
public class EncryptedArchiveUtil {

	private static final byte[] HEADER = { 'E', 'C', 'H', 'O', 'S', 'E', 'N', 'C' };
	private static final int SALT_LENGTH = 8;

	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptedArchiveUtil() {
	}

	/**
	 * @return true if the file starts with the header of an encrypted archive
	 */
	public static boolean isEchosEncryptedArchive(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return hasHeader(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Tells whether the stream holds an encrypted archive. A stream that supports mark/reset is
	 * reset to where it was; the header of any other stream is consumed.
	 */
	public static boolean isEchosEncryptedArchive(InputStream in) throws IOException {
		if (!in.markSupported()) {
			return hasHeader(in);
		}
		in.mark(HEADER.length);
		try {
			return hasHeader(in);
		} finally {
			in.reset();
		}
	}

	/**
	 * Writes the header and a new salt to the stream and returns the stream the plain archive is
	 * to be written to. Closing the returned stream closes the given one.
	 */
	public static OutputStream encrypt(OutputStream out, char[] password) throws IOException {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		out.write(HEADER);
		out.write(salt);
		return new CipherOutputStream(out, initCipher(Cipher.ENCRYPT_MODE, password, salt));
	}

	/**
	 * Reads the header and the salt of an encrypted archive and returns the stream of the plain
	 * archive. A wrong password gives no valid archive.
	 */
	public static InputStream decrypt(InputStream in, char[] password) throws IOException {
		DataInputStream dataIn = new DataInputStream(in);
		if (!hasHeader(dataIn)) {
			throw new IOException("Not an encrypted appliance archive");
		}
		byte[] salt = new byte[SALT_LENGTH];
		dataIn.readFully(salt);
		return new BufferedInputStream(new CipherInputStream(in, initCipher(Cipher.DECRYPT_MODE, password, salt)));
	}

	private static boolean hasHeader(InputStream in) throws IOException {
		byte[] header = new byte[HEADER.length];
		try {
			new DataInputStream(in).readFully(header);
		} catch (EOFException e) {
			return false;
		}
		return Arrays.equals(HEADER, header);
	}

	private static Cipher initCipher(int mode, char[] password, byte[] salt) throws IOException {
		try {
			return EchosSecureFieldEncryptor.initCipher(mode, password, salt);
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not set up the archive cipher", e);
		}
	}
}
