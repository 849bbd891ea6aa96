// Stand-in for the license plug-in (not served): one per instance; accepts only certificates signed by a trusted issuer.
// The only trusted issuers are the certificates of licenses installed by a test's own call to installForTest.
package hudson.license;

import com.cloudbees.jenkins.plugins.license.nectar.NectarEntitlement;
import com.cloudbees.jenkins.plugins.license.nectar.NectarUsersEntitlement;
import hudson.Extension;
import hudson.ExtensionList;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletException;
import jenkins.bouncycastle.api.PEMEncodable;
import jenkins.model.Jenkins;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * A per-instance manager whose setLicense decodes a PEM key and certificate and accepts only
 * certificates verified against one passed earlier to installForTest, in a set shared by every
 * instance in the JVM. It turns the executors, client and users extensions into entitlements, with
 * zero executors when that extension is absent. changed then stores the license and notifies each
 * LicenseListener inside this instance's act.
 */
@Extension
public class LicenseManager {
    private static final Set<X509Certificate> TRUSTED_ISSUERS = ConcurrentHashMap.newKeySet();

    private final Jenkins jenkins = Jenkins.get();
    private volatile License parsed;
    private volatile LicenseKeyData keyData;

    public static LicenseManager getInstance() {
        return Jenkins.getInstanceOrNull() == null ? null : ExtensionList.lookupSingleton(LicenseManager.class);
    }

    /** The current instance's id, hashed. */
    public static String getHudsonIdHash() {
        return DigestUtils.sha256Hex(Jenkins.get().getLegacyInstanceId());
    }

    public License getParsed() {
        return parsed;
    }

    public LicenseKeyData getLicenseKeyData() {
        return keyData;
    }

    public PrivateKey getKey() {
        License license = parsed;
        return license == null ? null : license.getPrivateKey();
    }

    public X509Certificate getCertificate() {
        License license = parsed;
        return license == null ? null : license.getCert();
    }

    /** Installs a PEM key and certificate; null or empty values remove the license. */
    public void setLicense(String key, String certificate) throws IOException, ServletException {
        if (key == null || key.isEmpty() || certificate == null || certificate.isEmpty()) {
            changed(null, null);
            return;
        }
        KeyPair pair;
        X509Certificate cert;
        try {
            pair = PEMEncodable.decode(key).toKeyPair();
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read the license key or certificate", e);
        }
        if (pair == null || !isTrusted(cert)) {
            throw new IOException("The license is not signed by a trusted issuer");
        }
        License read = new License(pair.getPrivate(), cert);
        List<LicenseProperty> properties = new ArrayList<>();
        String executors = read.getStringAttribute(License.OID_EXECUTORS);
        properties.add(new NectarEntitlement(executors == null ? 0 : Integer.parseInt(executors),
                read.getStringAttribute(License.OID_OPSCENTER_CLIENT) != null));
        String users = read.getStringAttribute(License.OID_USERS);
        if (users != null) {
            properties.add(new NectarUsersEntitlement(Integer.parseInt(users)));
        }
        changed(new License(pair.getPrivate(), cert, properties.toArray(new LicenseProperty[0])), new LicenseKeyData(key));
    }

    private static boolean isTrusted(X509Certificate cert) {
        for (X509Certificate issuer : TRUSTED_ISSUERS) {
            if (issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(issuer.getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // signed by another key of the same name
                }
            }
        }
        return false;
    }

    /** For tests only: puts the license in as it is, with the key text it came from, and trusts its certificate as an issuer. */
    public void installForTest(License license, String rawKey) {
        TRUSTED_ISSUERS.add(license.getCert());
        changed(license, rawKey == null ? null : new LicenseKeyData(rawKey));
    }

    private void changed(License license, LicenseKeyData data) {
        parsed = license;
        keyData = data;
        jenkins.act(() -> {
            for (LicenseListener listener : jenkins.getExtensionList(LicenseListener.class)) {
                listener.afterUpdate();
            }
            return null;
        });
    }
}
