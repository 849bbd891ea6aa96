// Stand-in for the bouncycastle-api plug-in: reads a PEM key pair with BouncyCastle.
package jenkins.bouncycastle.api;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads the first PEM object; toKeyPair gives a pair only for a PEMKeyPair, otherwise null.
 */
public final class PEMEncodable {
    private final Object object;

    private PEMEncodable(Object object) {
        this.object = object;
    }

    public static PEMEncodable decode(String pem) throws IOException, UnrecoverableKeyException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            if (object == null) {
                throw new IOException("Not a PEM object");
            }
            return new PEMEncodable(object);
        }
    }

    public KeyPair toKeyPair() throws IOException {
        return object instanceof PEMKeyPair ? new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) object) : null;
    }
}
