/*
 * Exposes AES encryption and decryption and message hashing to the script runtime, with ciphertext
 * and digests carried as Base64 text. Both AES methods derive the same key: the 16-byte MD5 digest
 * of the password's bytes in the default charset, used with ECB mode and PKCS5 padding. Output of
 * encryptAes therefore decrypts with decryptAes given the same password.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import java.util.Locale;

public class CryptoBridge implements IBase {
	public IEvent event;

	public CryptoBridge(IEvent e, String name) {
		event = e;
		name.toLowerCase();
	}

	@Override
	public void SetId(String id) {}

	public String decryptAes(String str, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (DebugFlags.enabled) Log.d("Nxt", "Decrypting...");
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());
		// MD5 always yields 16 bytes, so the key is always AES-128.
		byte[] dkey = md.digest();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dkey, "AES"));
		// Base64.DEFAULT decoding accepts the line breaks that encryptAes's DEFAULT output
		// contains.
		byte[] encrypted = Base64.decode(str, Base64.DEFAULT);
		// A wrong password usually surfaces here as BadPaddingException; the plaintext bytes are
		// turned into text with the default charset.
		return new String(cipher.doFinal(encrypted));
	}

	public String encryptAes(String str, String password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (DebugFlags.enabled) Log.d("Nxt", "Encrypting...");
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());
		byte[] dkey = md.digest();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dkey, "AES"));
		byte[] encrypted = cipher.doFinal(str.getBytes());
		// DEFAULT breaks the Base64 output into lines with newline characters.
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}

	public String digest(String str, String method, String opts) throws NoSuchAlgorithmException {
		// A null method falls back to MD5; an unknown algorithm name throws
		// NoSuchAlgorithmException.
		if (method == null) method = "MD5";
		MessageDigest md = MessageDigest.getInstance(method);
		md.update(str.getBytes());
		// opts must be non-null. Any value containing "wrap" in any case, such as "Wrap" or even
		// "nowrap", keeps DEFAULT line breaks; any other value gives a single line through
		// NO_WRAP.
		if (opts.toLowerCase(Locale.ROOT).contains("wrap")) return Base64.encodeToString(md.digest(), Base64.DEFAULT);
		else return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
	}
}
