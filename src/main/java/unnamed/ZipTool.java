/*
 * Gives scripts zip and APK tools: building an archive, reading entries out of one, creating RSA
 * key stores and signing APKs with the zipsigner library. Every file argument is first mapped
 * against IOIOScript.mainDir through AndroidUtils.mapPath. createZip sets output, which addEntry
 * and addStringEntry then write to. openZip sets input, which extractEntry and listEntries read,
 * so each of those calls needs its matching open call first; close shuts whichever of the two
 * exists.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.security.zipsigner.optional.CertCreator;
import kellinwood.security.zipsigner.optional.CustomKeySigner;
import kellinwood.security.zipsigner.optional.DistinguishedNameValues;
import kellinwood.zipio.ZioEntry;
import kellinwood.zipio.ZipInput;
import kellinwood.zipio.ZipOutput;

public class ZipTool implements IBase {

	public IEvent event;
	/**
	 * Set by createZip; it is null until then, so adding entries before that fails with
	 * NullPointerException.
	 */
	public ZipOutput output;
	/**
	 * Set by openZip, which closes any previous archive first.
	 */
	public ZipInput input;

	public ZipTool(IEvent event) {
		this.event = event;
	}

	@Override
	public void SetId(String id) {
		// Blank
	}

	public void close() throws IOException {
		if (output != null) {
			output.close();
		}
		if (input != null) {
			input.close();
		}
	}

	public void addEntry(String entryName, String filename) throws IOException {
		String fn = AndroidUtils.mapPath(filename,
				IOIOScript.mainDir);
		ZioEntry entry;
		String compareFn = entryName.toLowerCase();
		// Do not compress PNG/JPG/ARSC files, and other common files.
		boolean doNotCompress = (compareFn.indexOf(".png") > -1|| compareFn.indexOf(".jpg") > -1
				|| compareFn.indexOf(".arsc") > -1|| compareFn.indexOf(".mp3") > -1
				|| compareFn.indexOf(".ogg") > -1);
		// The match is a substring test on the lowercased entry name, so "Icon.PNG" and
		// "a.png.bak" both count. Matching entries are built from the file path; all others are
		// read fully into memory and written through the entry's stream.
		if (doNotCompress) {
			entry = new ZioEntry(entryName, fn);
		} else {
			byte[] buf = AndroidUtils.readFileBytes(fn);
			entry = new ZioEntry(entryName);
			OutputStream os = entry.getOutputStream();
			os.write(buf);
		}
		output.write(entry);
	}

	public void addStringEntry(String entryName, String stringVal)
			throws IOException {
		ZioEntry entry = new ZioEntry(entryName);
		OutputStream os = entry.getOutputStream();
		// getBytes uses the platform default charset, so non-ASCII text is encoded in whatever
		// that charset is.
		os.write(stringVal.getBytes());
		output.write(entry);
	}

	public void createZip(String filename) throws FileNotFoundException {
		String newfn = AndroidUtils.mapPath(filename,
				IOIOScript.mainDir);
		if (DebugFlags.enabled) {
			StringUtils.debugLog("Creating zip file ", newfn, "Nxt");
		}

		File f = new File(newfn);
		output = new ZipOutput(f);
	}

	/**
	 * Writes an RSA 2048 key pair with a SHA256withRSA certificate under alias androiddebugkey,
	 * with the store and key passwords both android. This matches the alias signApk picks for a
	 * path containing debug.keystore.
	 */
	public void createDebugKeystore(String filename) {
		String fn = AndroidUtils.mapPath(filename,
				IOIOScript.mainDir);

		char[] keyStorePW = "android".toCharArray();
		char[] subjectPW = "android".toCharArray();
		String subjectAlias = "androiddebugkey";
		DistinguishedNameValues subject = new DistinguishedNameValues();
		subject.setCommonName("Android Debug");
		subject.setOrganization("Android");
		subject.setCountry("US");
		if (DebugFlags.enabled) {
			StringUtils.debugLog("Creating debug key store: ", fn, "Nxt");
		}
		// Create a public/private key pair. Store the certificate chain and
		// private key
		// in a key store file.
		CertCreator.createKeystoreAndKey(fn, keyStorePW, "RSA", 2048,
				subjectAlias, subjectPW, "SHA256withRSA", 30, subject);
	}


	/**
	 * Builds a key store under alias alias_name, the alias signApk uses for any other key store
	 * path, and uses one password for both the store and the key. organisationUnit fills both the
	 * organisational unit and the organisation fields.
	 */
	public void createKeystore(String filename, String password, String keySubject, String organisationUnit) {
		String fn = AndroidUtils.mapPath(filename,
				IOIOScript.mainDir);

		char[] keyStorePW = password.toCharArray();
		char[] subjectPW = password.toCharArray();
		String subjectAlias = "alias_name";;
		DistinguishedNameValues subject = new DistinguishedNameValues();
		subject.setCommonName(keySubject);
		subject.setOrganizationalUnit(organisationUnit);
		subject.setOrganization(organisationUnit);
		subject.setCountry("US");
		if (DebugFlags.enabled) {
			StringUtils.debugLog("Creating key store: ", fn, "Nxt");
		}

		// Create a public/private key pair. Store the certificate chain and
		// private key
		// in a key store file.
		CertCreator.createKeystoreAndKey(fn, keyStorePW, "RSA", 2048,
				subjectAlias, subjectPW, "SHA256withRSA", 30, subject);
	}

	public void extractEntry(String entry, String filename) throws IOException {
		String fn = AndroidUtils.mapPath(filename,
				IOIOScript.mainDir);
		if (DebugFlags.enabled) {
			StringUtils.debugLog("Fetching zip entry", entry, "Nxt");
		}
		// Reads from the archive opened by openZip and streams the entry to the mapped file in
		// 1024-byte chunks.
		ZioEntry ze = input.getEntry(entry);
		InputStream in = ze.getInputStream();
		try {
			if (DebugFlags.enabled) {
				StringUtils.debugLog("Creating new file", fn, "Nxt");
			}
			OutputStream out = new FileOutputStream(fn);
			try {
				if (DebugFlags.enabled) {
					Log.d("Nxt", "Writing file...");
				}
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public String listEntries(String path) {
		String ret = "";
		// A null or empty path lists every entry; any other path is passed to input.list. Names
		// are joined with commas, and a separator is added only once ret is non-empty, so entries
		// a.txt and b/c.txt give "a.txt,b/c.txt" and no entries give an empty string.
		if (path == null || path.equals("")) {
			Collection<ZioEntry> entries = input.getEntries().values();
			for (ZioEntry zipEntry : entries) {
				if (ret.length() > 0) {
					ret = StringUtils.concat(ret, ",");
				}
				ret = StringUtils.startBuilder(ret)
						.append(zipEntry.getName())
						.toString();
			}
		} else {
			for (String fn : input.list(path)) {
				if (ret.length() > 0) {
					ret = StringUtils.concat(ret, ",");
				}
				ret = StringUtils.concat(ret, fn);
			}
		}
		return ret;
	}

	public void openZip(String filename) throws IOException {
		String newfn = AndroidUtils.mapPath(filename, IOIOScript.mainDir);
		if (DebugFlags.enabled) {
			StringUtils.debugLog("Opening zip file ", newfn, "Nxt");
		}
		// Closing and clearing the previous archive first means only one input is open at a time,
		// and a failed read leaves input null.
		if (input != null) {
			input.close();
			input = null;
		}
		input = ZipInput.read(newfn);
		int count = input.getEntries().size();
		if (DebugFlags.enabled) {
			Log.d("Nxt", "zip entry count = " + count);
		}

	}

	public boolean signApk(String inputFn, String outputFn, String keyStore, String password)
			throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, CertificateException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		String inputFileName = AndroidUtils.mapPath(inputFn, IOIOScript.mainDir);
		String outputFileName = AndroidUtils.mapPath(outputFn, IOIOScript.mainDir);
		String keyStoreFileName = AndroidUtils.mapPath(keyStore, IOIOScript.mainDir);

		// A null mapped key store path takes the simple route with ZipSigner in media key mode,
		// and its exceptions reach the caller. A failure on the custom key route is logged and
		// reported as false instead.
		if (keyStoreFileName == null) {
			/*** The simple case ***/
			ZipSigner zipSigner = new ZipSigner();
			zipSigner.setKeymode("media");
			zipSigner.signZip(inputFileName, outputFileName);
		} else {
			ZipSigner zipSigner = new ZipSigner();
			char[] keyStorePW = password.toCharArray();
			String entryAlias = "alias_name";
			// Any key store path containing debug.keystore is read with the alias
			// createDebugKeystore writes; all others use the alias createKeystore writes. The
			// given password opens both the store and the entry.
			if(keyStoreFileName.indexOf("debug.keystore") > -1) {
				entryAlias = "androiddebugkey";
			}
			char[] entryPassword = password.toCharArray();

			if(DebugFlags.enabled) {
				StringUtils.debugLog("Signing APK: ", keyStoreFileName, "Nxt");
			}
			try {
				CustomKeySigner.signZip(zipSigner, keyStoreFileName, keyStorePW, entryAlias, entryPassword, "SHA256withRSA", inputFileName, outputFileName);
			}catch(Exception e) {
				Log.e("Nxt", "Failed to sign APK", e);
				return false;
			}

		}

		if(DebugFlags.enabled) {
			Log.d("Nxt", "Signed OK");
		}

		return true;
	}


	public void processEntry(String inputFn, String outputFn, String binDiff, String ipsDiff, String source, String type) throws IOException {
		String inputFileName, outputFileName;
		inputFileName = AndroidUtils.mapPath(inputFn, IOIOScript.mainDir);
		outputFileName = AndroidUtils.mapPath(outputFn, IOIOScript.mainDir);
		type = type.toLowerCase();
		AndroidUtils.readFileBytes(inputFileName);
		AndroidUtils.writeBytesToFile(outputFileName, null);
	}
}
