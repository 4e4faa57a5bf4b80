// Stand-in for kellinwood.security.zipsigner.optional.DistinguishedNameValues (kellinwood
// zip-signer, which no registry serves): the subject of a self-signed certificate. Only the
// members the project calls; CertCreator encodes it.
package kellinwood.security.zipsigner.optional;

public class DistinguishedNameValues {
	public String country;
	public String organization;
	public String organizationalUnit;
	public String commonName;

	public void setCountry(String country) {
		this.country = country;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
}
