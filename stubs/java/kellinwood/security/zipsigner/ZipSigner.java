// Stand-in for kellinwood.security.zipsigner.ZipSigner (kellinwood zip-signer, which no registry
// serves): signs a zip (an APK) with a v1 JAR signature: META-INF/MANIFEST.MF with a digest of each
// entry, META-INF/CERT.SF with digests of the manifest and its sections, and META-INF/CERT.RSA, a
// PKCS#7 SignedData block holding the RSA signature of CERT.SF and the certificate. The work is done
// with java.util.zip and the JDK's MessageDigest, Signature and KeyPairGenerator; Der writes the
// few DER structures. Only the members the project calls, and setKeys for CustomKeySigner.
package kellinwood.security.zipsigner;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kellinwood.security.zipsigner.optional.CertCreator;
import kellinwood.security.zipsigner.optional.DistinguishedNameValues;

public class ZipSigner {
	private static final String CREATED_BY = "1.0 (Android)";

	private String keymode = "auto";
	private String keyName;
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private String signatureAlgorithm = "SHA256withRSA";

	public ZipSigner() {
	}

	/**
	 * Names the built-in key to sign with when no key is set. No built-in keys come with this
	 * stand-in: signZip then makes a new RSA key and a self-signed certificate named after the mode
	 * for that signing.
	 */
	public void setKeymode(String mode) {
		keymode = mode;
	}

	/** The key and certificate to sign with, and the signature algorithm (SHA256withRSA or SHA1withRSA). */
	public void setKeys(String name, X509Certificate certificate, PrivateKey privateKey, String signatureAlgorithm) {
		this.keyName = name;
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/** Writes outputZipFilename: the entries of inputZipFilename, less any old signature, signed. */
	public void signZip(String inputZipFilename, String outputZipFilename)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, CertificateException {
		try {
			// The key and certificate made here are stored through setKeys, so later signZip calls
			// on this object sign with the same key instead of making a new one. The library
			// itself would load the bundled key for the mode rather than generating one.
			if (privateKey == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048, new SecureRandom());
				KeyPair keyPair = generator.generateKeyPair();
				DistinguishedNameValues dn = new DistinguishedNameValues();
				dn.setCommonName(keymode);
				// The certificate is valid for 30 years from now, and its common name is the mode
				// string, for example "auto".
				setKeys(keymode, CertCreator.createCertificate(keyPair, signatureAlgorithm, 30, dn), keyPair.getPrivate(), signatureAlgorithm);
			}
			sign(inputZipFilename, outputZipFilename);
		} catch (NoSuchAlgorithmException | InvalidKeyException | CertificateException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Signing failed: " + e.getMessage(), e);
		}
	}

	private void sign(String inputZipFilename, String outputZipFilename) throws IOException, GeneralSecurityException {
		String digestAlgorithm = digestAlgorithm(signatureAlgorithm);
		String digestHeader = digestAlgorithm.equals("SHA-1") ? "SHA1-Digest" : digestAlgorithm + "-Digest";
		Base64.Encoder base64 = Base64.getEncoder();

		ZipFile zip = new ZipFile(inputZipFilename);
		try {
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			ByteArrayOutputStream manifest = new ByteArrayOutputStream();
			attribute(manifest, "Manifest-Version: 1.0");
			attribute(manifest, "Created-By: " + CREATED_BY);
			crlf(manifest);
			ByteArrayOutputStream sfSections = new ByteArrayOutputStream();

			Enumeration<? extends ZipEntry> e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = e.nextElement();
				if (isSignatureFile(ze.getName())) {
					continue;
				}
				entries.add(ze);
				if (ze.isDirectory()) {
					continue;
				}
				MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
				InputStream in = zip.getInputStream(ze);
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						md.update(buf, 0, len);
					}
				} finally {
					in.close();
				}
				ByteArrayOutputStream section = new ByteArrayOutputStream();
				attribute(section, "Name: " + ze.getName());
				attribute(section, digestHeader + ": " + base64.encodeToString(md.digest()));
				crlf(section);
				byte[] sectionBytes = section.toByteArray();
				manifest.write(sectionBytes);

				attribute(sfSections, "Name: " + ze.getName());
				attribute(sfSections, digestHeader + ": "
						+ base64.encodeToString(MessageDigest.getInstance(digestAlgorithm).digest(sectionBytes)));
				crlf(sfSections);
			}
			byte[] manifestBytes = manifest.toByteArray();

			ByteArrayOutputStream sf = new ByteArrayOutputStream();
			attribute(sf, "Signature-Version: 1.0");
			attribute(sf, "Created-By: " + CREATED_BY);
			attribute(sf, digestHeader + "-Manifest: "
					+ base64.encodeToString(MessageDigest.getInstance(digestAlgorithm).digest(manifestBytes)));
			crlf(sf);
			sf.write(sfSections.toByteArray());
			byte[] sfBytes = sf.toByteArray();
			byte[] block = signatureBlock(sfBytes, digestAlgorithm);

			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputZipFilename));
			try {
				long now = System.currentTimeMillis();
				putEntry(out, "META-INF/MANIFEST.MF", manifestBytes, now);
				putEntry(out, "META-INF/CERT.SF", sfBytes, now);
				putEntry(out, "META-INF/CERT.RSA", block, now);
				for (ZipEntry ze : entries) {
					copyEntry(zip, ze, out);
				}
			} finally {
				out.close();
			}
		} finally {
			zip.close();
		}
	}

	// PKCS#7 ContentInfo of a SignedData with detached content: the certificate and one SignerInfo.
	private byte[] signatureBlock(byte[] signedBytes, String digestAlgorithm) throws GeneralSecurityException {
		Signature signer = Signature.getInstance(signatureAlgorithm);
		signer.initSign(privateKey);
		signer.update(signedBytes);
		byte[] signature = signer.sign();

		byte[] digestAlgId = Der.sequence(Der.oid(digestOid(digestAlgorithm)), Der.nul());
		byte[] signerInfo = Der.sequence(
				Der.integer(BigInteger.ONE),
				Der.sequence(certificate.getIssuerX500Principal().getEncoded(), Der.integer(certificate.getSerialNumber())),
				digestAlgId,
				Der.sequence(Der.oid("1.2.840.113549.1.1.1"), Der.nul()),
				Der.octetString(signature));
		byte[] signedData = Der.sequence(
				Der.integer(BigInteger.ONE),
				Der.set(digestAlgId),
				Der.sequence(Der.oid("1.2.840.113549.1.7.1")),
				Der.tagged(0xA0, certificate.getEncoded()),
				Der.set(signerInfo));
		return Der.sequence(Der.oid("1.2.840.113549.1.7.2"), Der.tagged(0xA0, signedData));
	}

	private static boolean isSignatureFile(String name) {
		String upper = name.toUpperCase(Locale.ROOT);
		if (upper.equals("META-INF/MANIFEST.MF")) {
			return true;
		}
		if (!upper.startsWith("META-INF/") || upper.indexOf('/', 9) != -1) {
			return false;
		}
		return upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
	}

	private static void putEntry(ZipOutputStream out, String name, byte[] data, long time) throws IOException {
		ZipEntry ze = new ZipEntry(name);
		ze.setTime(time);
		out.putNextEntry(ze);
		out.write(data);
		out.closeEntry();
	}

	// Copies an entry, keeping stored entries stored (APK resources and native libraries rely on it).
	private static void copyEntry(ZipFile zip, ZipEntry ze, ZipOutputStream out) throws IOException {
		ZipEntry copy = new ZipEntry(ze.getName());
		copy.setTime(ze.getTime());
		if (ze.getMethod() == ZipEntry.STORED) {
			copy.setMethod(ZipEntry.STORED);
			copy.setSize(ze.getSize());
			copy.setCompressedSize(ze.getSize());
			copy.setCrc(ze.getCrc());
		}
		out.putNextEntry(copy);
		InputStream in = zip.getInputStream(ze);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	// One manifest attribute line, wrapped at 72 bytes with continuation lines that start with a space.
	private static void attribute(ByteArrayOutputStream out, String line) {
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		int pos = 0;
		int max = 72;
		while (bytes.length - pos > max) {
			int end = pos + max;
			while (end > pos + 1 && (bytes[end] & 0xC0) == 0x80) {
				end--;
			}
			out.write(bytes, pos, end - pos);
			crlf(out);
			out.write(' ');
			pos = end;
			max = 71;
		}
		out.write(bytes, pos, bytes.length - pos);
		crlf(out);
	}

	private static void crlf(ByteArrayOutputStream out) {
		out.write('\r');
		out.write('\n');
	}

	private static String digestAlgorithm(String signatureAlgorithm) throws NoSuchAlgorithmException {
		String alg = signatureAlgorithm.toUpperCase(Locale.ROOT);
		if (alg.equals("SHA256WITHRSA")) return "SHA-256";
		if (alg.equals("SHA1WITHRSA")) return "SHA-1";
		throw new NoSuchAlgorithmException("Unsupported signature algorithm " + signatureAlgorithm);
	}

	private static String digestOid(String digestAlgorithm) {
		return digestAlgorithm.equals("SHA-1") ? "1.3.14.3.2.26" : "2.16.840.1.101.3.4.2.1";
	}

	/** The object identifier of an RSA signature algorithm (SHA256withRSA or SHA1withRSA). */
	public static String signatureOid(String signatureAlgorithm) throws NoSuchAlgorithmException {
		return digestAlgorithm(signatureAlgorithm).equals("SHA-1") ? "1.2.840.113549.1.1.5" : "1.2.840.113549.1.1.11";
	}

	/** Writes the DER encodings the certificate and the signature block are made of. */
	public static class Der {
		public static byte[] tagged(int tag, byte[] content) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tag);
			int len = content.length;
			if (len < 0x80) {
				out.write(len);
			} else {
				int bytes = 0;
				for (int l = len; l > 0; l >>= 8) bytes++;
				out.write(0x80 | bytes);
				for (int i = bytes - 1; i >= 0; i--) out.write((len >> (8 * i)) & 0xFF);
			}
			out.write(content, 0, content.length);
			return out.toByteArray();
		}

		private static byte[] concat(byte[]... parts) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] part : parts) out.write(part, 0, part.length);
			return out.toByteArray();
		}

		public static byte[] sequence(byte[]... parts) {
			return tagged(0x30, concat(parts));
		}

		public static byte[] set(byte[]... parts) {
			return tagged(0x31, concat(parts));
		}

		public static byte[] integer(BigInteger value) {
			return tagged(0x02, value.toByteArray());
		}

		public static byte[] nul() {
			return new byte[] { 0x05, 0x00 };
		}

		public static byte[] octetString(byte[] value) {
			return tagged(0x04, value);
		}

		public static byte[] bitString(byte[] value) {
			return tagged(0x03, concat(new byte[] { 0 }, value));
		}

		public static byte[] utf8String(String value) {
			return tagged(0x0C, value.getBytes(StandardCharsets.UTF_8));
		}

		public static byte[] printableString(String value) {
			return tagged(0x13, value.getBytes(StandardCharsets.US_ASCII));
		}

		public static byte[] oid(String dotted) {
			String[] arcs = dotted.split("\\.");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			base128(out, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
			for (int i = 2; i < arcs.length; i++) base128(out, Long.parseLong(arcs[i]));
			return tagged(0x06, out.toByteArray());
		}

		private static void base128(ByteArrayOutputStream out, long value) {
			int groups = 1;
			for (long v = value >> 7; v > 0; v >>= 7) groups++;
			for (int i = groups - 1; i >= 0; i--) {
				int b = (int) ((value >> (7 * i)) & 0x7F);
				out.write(i > 0 ? (b | 0x80) : b);
			}
		}

		/** UTCTime up to 2049, GeneralizedTime from 2050 on (RFC 5280). */
		public static byte[] time(Date date) {
			SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.ROOT);
			year.setTimeZone(TimeZone.getTimeZone("UTC"));
			boolean utc = Integer.parseInt(year.format(date)) < 2050;
			SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return tagged(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
		}
	}
}
