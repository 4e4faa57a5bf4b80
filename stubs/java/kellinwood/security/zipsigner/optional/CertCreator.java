// Stand-in for kellinwood.security.zipsigner.optional.CertCreator (kellinwood zip-signer, which no
// registry serves): makes an RSA key pair and a self-signed X.509 certificate and keeps them in a
// PKCS#12 key store file. The certificate is DER-encoded here (ZipSigner.Der) and signed with the
// JDK's Signature; KeyPairGenerator, CertificateFactory and KeyStore do the rest.
package kellinwood.security.zipsigner.optional;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.security.zipsigner.ZipSigner.Der;

public class CertCreator {

	/**
	 * Creates the key store file storePath holding one private key (keyAlgorithm of keySize bits)
	 * under keyName, with a self-signed certificate for dn valid for certValidityYears. Failures
	 * are thrown as RuntimeException.
	 */
	public static void createKeystoreAndKey(String storePath, char[] storePass, String keyAlgorithm, int keySize,
			String keyName, char[] keyPass, String certSignatureAlgorithm, int certValidityYears,
			DistinguishedNameValues dn) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm);
			generator.initialize(keySize, new SecureRandom());
			KeyPair keyPair = generator.generateKeyPair();
			X509Certificate cert = createCertificate(keyPair, certSignatureAlgorithm, certValidityYears, dn);

			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, storePass);
			store.setKeyEntry(keyName, keyPair.getPrivate(), keyPass, new Certificate[] { cert });
			OutputStream out = new FileOutputStream(storePath);
			try {
				store.store(out, storePass);
			} finally {
				out.close();
			}
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** A self-signed certificate (X.509 v1) of the key pair for dn, signed with signatureAlgorithm. */
	public static X509Certificate createCertificate(KeyPair keyPair, String signatureAlgorithm, int validityYears,
			DistinguishedNameValues dn) throws GeneralSecurityException {
		byte[] sigAlgId = Der.sequence(Der.oid(ZipSigner.signatureOid(signatureAlgorithm)), Der.nul());
		byte[] name = encodeName(dn);
		Calendar cal = Calendar.getInstance();
		Date notBefore = cal.getTime();
		cal.add(Calendar.YEAR, validityYears);
		Date notAfter = cal.getTime();
		BigInteger serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);

		byte[] tbs = Der.sequence(
				Der.integer(serial),
				sigAlgId,
				name,
				Der.sequence(Der.time(notBefore), Der.time(notAfter)),
				name,
				keyPair.getPublic().getEncoded());

		Signature signer = Signature.getInstance(signatureAlgorithm);
		signer.initSign(keyPair.getPrivate());
		signer.update(tbs);
		byte[] signature = signer.sign();

		byte[] encoded = Der.sequence(tbs, sigAlgId, Der.bitString(signature));
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
	}

	// Name ::= SEQUENCE OF SET OF { type, value }, from the most general part (country) down.
	private static byte[] encodeName(DistinguishedNameValues dn) {
		List<byte[]> rdns = new ArrayList<byte[]>();
		if (dn.country != null) rdns.add(rdn("2.5.4.6", Der.printableString(dn.country)));
		if (dn.organization != null) rdns.add(rdn("2.5.4.10", Der.utf8String(dn.organization)));
		if (dn.organizationalUnit != null) rdns.add(rdn("2.5.4.11", Der.utf8String(dn.organizationalUnit)));
		if (dn.commonName != null) rdns.add(rdn("2.5.4.3", Der.utf8String(dn.commonName)));
		return Der.sequence(rdns.toArray(new byte[rdns.size()][]));
	}

	private static byte[] rdn(String typeOid, byte[] value) {
		return Der.set(Der.sequence(Der.oid(typeOid), value));
	}
}
