// Stand-in for the license plug-in (not served): a key, its certificate and the properties read from it.
package hudson.license;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

/**
 * Holds a private key, its certificate and properties; getProperty returns the first property of
 * the given type or null, and getStringAttribute reads an extension as an ASN.1 string, null when
 * absent or unreadable.
 */
public class License {
    /** Certificate extensions that a sub-license carries, as UTF-8 strings (this stand-in's own numbers). */
    public static final String OID_OPSCENTER_CLIENT = "1.3.6.1.4.1.55555.1.1";
    public static final String OID_TEST_MASTER = "1.3.6.1.4.1.55555.1.2";
    public static final String OID_EXECUTORS = "1.3.6.1.4.1.55555.1.3";
    public static final String OID_USERS = "1.3.6.1.4.1.55555.1.4";

    private final PrivateKey privateKey;
    private final X509Certificate cert;
    private final List<LicenseProperty> properties;

    public License(PrivateKey privateKey, X509Certificate cert, LicenseProperty... properties) {
        this.privateKey = privateKey;
        this.cert = cert;
        this.properties = List.of(properties);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public long getExpirationDate() {
        return cert.getNotAfter().getTime();
    }

    public <T extends LicenseProperty> T getProperty(Class<T> type) {
        for (LicenseProperty p : properties) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    public String getStringAttribute(String oid) {
        byte[] value = cert.getExtensionValue(oid);
        if (value == null) {
            return null;
        }
        try {
            ASN1Primitive text = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
            return text instanceof ASN1String ? ((ASN1String) text).getString() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
