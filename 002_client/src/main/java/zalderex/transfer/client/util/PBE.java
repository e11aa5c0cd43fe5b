package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Password-based encryption of configuration values and of the preferences file. The passphrase
 * is the bundle's pbe.passphrase resource unless a caller passes one; salt, iteration count and
 * IV are fixed, so the same passphrase always gives the same bytes.
 */
public class PBE {
	private static final Log log = LogFactory.getLog(PBE.class);

	public static final String PASSPHRASE = "pbe.passphrase";
	private static final String ALGORITHM = "PBEWithHmacSHA256AndAES_128";
	private static final byte[] SALT = { (byte) 0x5a, (byte) 0x61, (byte) 0x6c, (byte) 0x64,
			(byte) 0x65, (byte) 0x52, (byte) 0x65, (byte) 0x78 };
	private static final int ITERATIONS = 1000;
	private static final byte[] IV = { 0x0f, 0x1e, 0x2d, 0x3c, 0x4b, 0x5a, 0x69, 0x78,
			(byte) 0x87, (byte) 0x96, (byte) 0xa5, (byte) 0xb4, (byte) 0xc3, (byte) 0xd2,
			(byte) 0xe1, (byte) 0xf0 };

	private Conf conf = null;

	public PBE(Conf conf) {
		this.conf = conf;
	}

	public byte[] cipher(String passphrase, byte[] data, int off, int len) throws GeneralSecurityException {
		return getCipher(Cipher.ENCRYPT_MODE, passphrase).doFinal(data, off, len);
	}

	public byte[] decipher(String passphrase, byte[] data, int off, int len) throws GeneralSecurityException {
		return getCipher(Cipher.DECRYPT_MODE, passphrase).doFinal(data, off, len);
	}

	/**
	 * Hex of enciphered bytes to the deciphered UTF-8 text; null (logged) when that fails.
	 */
	public String decipherHexString(String hex) {
		try {
			byte[] data = HexFormat.of().parseHex(hex);
			return new String(decipher(null, data, 0, data.length), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * A null passphrase means the configuration's one.
	 */
	private Cipher getCipher(int mode, String passphrase) throws GeneralSecurityException {
		if (passphrase == null && conf != null) {
			passphrase = conf.getResource(PASSPHRASE);
		}
		if (passphrase == null) {
			throw new InvalidKeyException("No " + PASSPHRASE + " resource");
		}
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(
				new PBEKeySpec(passphrase.toCharArray())),
				new PBEParameterSpec(SALT, ITERATIONS, new IvParameterSpec(IV)));
		return cipher;
	}
}
