// Stand-in for kellinwood.security.zipsigner.optional.CustomKeySigner (kellinwood zip-signer,
// which no registry serves): signs a zip with a key taken from a key store file (PKCS#12, as
// CertCreator writes them). Only the member the project calls.
package kellinwood.security.zipsigner.optional;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import kellinwood.security.zipsigner.ZipSigner;

public class CustomKeySigner {

	public static void signZip(ZipSigner zipSigner, String keystorePath, char[] keystorePw, String certAlias,
			char[] certPw, String signatureAlgorithm, String inputZipFilename, String outputZipFilename)
			throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystorePath);
		try {
			store.load(in, keystorePw);
		} finally {
			in.close();
		}
		PrivateKey key = (PrivateKey) store.getKey(certAlias, certPw);
		X509Certificate cert = (X509Certificate) store.getCertificate(certAlias);
		if (key == null || cert == null) {
			throw new IllegalArgumentException("No key named " + certAlias + " in " + keystorePath);
		}
		zipSigner.setKeys(certAlias, cert, key, signatureAlgorithm);
		zipSigner.signZip(inputZipFilename, outputZipFilename);
	}
}
